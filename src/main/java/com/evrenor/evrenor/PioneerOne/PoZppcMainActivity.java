/*
 * Runs a remote-drive screen that sends steering, speed and gear orders to a Bluetooth device. The
 * 16:9 game area is fitted inside the screen. Holding an arrow, accelerator or brake button starts
 * a TimerManager, whose ticks drive the steering-wheel or speed-pan view; both views send their
 * values through the OrderUtils taken from btHelper on connect. Connecting goes from the Bluetooth
 * button to the permission check, then adapter enable, then the device-list activity, then
 * onActivityResult, then connectDeviceLocal. The state listener posts HUD and toast messages to
 * mhandler and reconnects after an unexpected drop. Screen-on also reconnects; if the adapter is
 * off, the connect waits in needToLinkBT until the service-bind callback runs it.
 */
package com.evrenor.evrenor.PioneerOne;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.evrenor.evrenor.PioneerOne.ExpandView.SpeedPanView;
import com.evrenor.evrenor.PioneerOne.ExpandView.SteeringWheelView;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Helper;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Service;
import com.evrenor.evrenor.tools.DoSomethingUtils;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionCheckEvent;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;
import com.evrenor.evrenor.tools.ScreenActionUtils;
import com.evrenor.evrenor.tools.TimerGroup.TimeCallBack;
import com.evrenor.evrenor.tools.TimerGroup.TimerManager;
import com.evrenor.evrenor.tools.ToastUtils;

/*
* 先锋号1的App端游戏入口
* */
public class PoZppcMainActivity extends AppCompatActivity implements View.OnClickListener{

    private String Tag="PioneerOne_Trj";
    private static final int REQUEST_ENABLE_BT=2;
    /**
     * Request code for the device-list activity; onActivityResult matches on it to read the chosen
     * address.
     */
    private static final int REQUEST_CONNECT_DEVICE =1;
    private int screenHeight;
    private int screenWidth;
    private int gameHeight;     //游戏的UI宽高，兼容屏幕比
    private int gameWidth;

    private ImageButton btn_bluetooth;      //右上角的蓝牙连接按钮
    private LinearLayout btn_n,btn_r,btn_d;
    private ImageButton btn_slow,btn_accelerate;
    private ImageButton btn_arrow_left,btn_arrow_right;
    private SVProgressHUD svProgressHUD;    //加载动画，蓝牙连接过程中显示
    /**
     * Set to normal on screen-on, srceenOff on screen-off and destroy in toBackFunc.
     * onBTDisconnect reconnects only while it is normal, and onDestroy reads it to avoid
     * unregistering the screen receiver twice.
     */
    private ScreenActionUtils.ActivityDisplayStatus activityDisplayStatus=ScreenActionUtils.ActivityDisplayStatus.normal;     //页面显示的状态

    private SteeringWheelView swView;       //方向盘控件
    private SpeedPanView spView;            //油门(车速)仪表盘控件
    private TimerManager arrowTouchTM;      //方向盘的旋转动作计算器
    private TimerManager acceleratorTouchTM;//油门的动作计算器
    private OrderUtils orderUtils;             //指令主类

    private BlueTooth4p0_Helper btHelper;   //蓝牙连接管理类
    /**
     * Static, so it outlives this activity instance; while it is null, connectDeviceLocal does
     * nothing.
     */
    private static String btAddress;            //最后一次连接的设备地址
    private static final int touchActionDuration=2; //动作计算的步长
    /**
     * Holds a pending connect and its isNeedToDo flag; onScreenOn sets the flag and the bind
     * callback runs it once, then clears it.
     */
    private DoSomethingUtils needToLinkBT;      //执行连接蓝牙操作接口
    private ScreenActionUtils screenActionUtils;    //锁屏解锁监听工具

    /**
     * Holds the gear state (currentBtnState) and decides through getClickable whether a press may
     * act; onBTUnLink marks "no link".
     */
    private ZqqcBtnControl zqqcBtnControl;

    /**
     * Private message codes for mhandler, used next to AppConfig.handler_msg_toast_flag.
     */
    private final int handler_msg_show_circle_flag=1;
    private final int handler_msg_hide_circle_flag=2;

    private String TAG="BT";

    private void initBTService(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_zqqc_activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The fullscreen flag is set after setContentView, and all views are wired in initView.
        initView();
    }

    //初始化控件
    private void initView(){
        //获取屏幕信息，计算游戏宽高
        Point screenPoint= AppUtils.getDeviceScreen(this);
        screenHeight=screenPoint.y;
        screenWidth=screenPoint.x;
        // The game area keeps 16:9 inside the screen. For example, 2340x1080 gives a ratio of
        // 2.17, which is above 1.78, so the height stays 1080 and the width becomes
        // (int)(1.7777778*1080)=1920. A 1280x960 screen gives a ratio of 1.33, so the width stays
        // 1280 and the height becomes 720. An exact float match uses the whole screen.
        float screenRatio=(float)screenWidth/screenHeight;
        float standRatio=(float)16/9;
        if(screenRatio>standRatio){
            gameHeight=screenHeight;
            gameWidth=(int) (standRatio*gameHeight);
        }else if(screenRatio<standRatio){
            gameWidth=screenWidth;
            gameHeight=(int)(gameWidth/standRatio);
        }else{
            gameHeight=screenHeight;
            gameWidth=screenWidth;
        }
        Log.i(Tag,"屏幕高度："+screenHeight+"，屏幕宽度："+screenWidth);
        Log.i(Tag,"游戏高度："+gameHeight+"，游戏宽度："+gameWidth);
        Log.i(Tag,"屏幕比例："+screenRatio+"，游戏比例："+standRatio);

        View baseLay=findViewById(R.id.gameLayout);
        ViewGroup.LayoutParams layParam1=baseLay.getLayoutParams();
        layParam1.height=gameHeight;
        layParam1.width=gameWidth;
        baseLay.setLayoutParams(layParam1);

        ImageView topBgImgV=(ImageView)findViewById(R.id.topBgImgV);
        ViewGroup.LayoutParams layParam2=topBgImgV.getLayoutParams();
        // The top background takes 48% of the game height, for example (int)(1080*0.48)=518.
        layParam2.height=(int)(gameHeight*0.48);
        topBgImgV.setLayoutParams(layParam2);

        // When the service binds, the state listener is attached and any pending connect runs
        // exactly once. The callback reads needToLinkBT, so that field must be assigned before the
        // bind completes.
        btHelper=new BlueTooth4p0_Helper(this, new BlueTooth4p0_Helper.BTServiceBindListener() {
            @Override
            public void onBindSuccess() {
                btHelper.setBTListener(btStateListener);
                if(needToLinkBT.isNeedToDo){
                    needToLinkBT.run();
                    needToLinkBT.isNeedToDo=false;
                    System.out.println("debug 执行连接蓝牙操作");
                }
            }
        });

        //屏幕解锁后，如果蓝牙没有打开，则在蓝牙服务绑定成功后再连接设备
        needToLinkBT=new DoSomethingUtils();
        needToLinkBT.setRunnable(new Runnable() {
            @Override
            public void run() {
                connectDeviceLocal();
            }
        });

        // Each tick turns the wheel toward isLeft; arrowKeyDown sets isLeft before start() and
        // arrowKeyUp calls finish().
        arrowTouchTM=new TimerManager(touchActionDuration,1, new TimeCallBack() {
            @Override
            public void doAction(int count) {
                swView.turnStart(isLeft);
            }


            @Override
            public void atFinish() {

            }
        });

        // Each tick calls startToAccelerator, which reads isGo set by acceleratorKeyDown.
        acceleratorTouchTM=new TimerManager(touchActionDuration,1, new TimeCallBack() {
            @Override
            public void doAction(int count) {
                startToAccelerator();
            }


            @Override
            public void atFinish() {

            }

        });

        btn_arrow_left=(ImageButton)findViewById(R.id.btn_arrow_left);
        btn_arrow_right=(ImageButton)findViewById(R.id.btn_arrow_right);
        btn_accelerate =(ImageButton)findViewById(R.id.btn_accelerate);
        btn_slow=(ImageButton)findViewById(R.id.btn_slow);
        btn_bluetooth=(ImageButton)findViewById(R.id.btn_bluetooth);

        //D N R 的LinearLayout容器
        btn_n=(LinearLayout)findViewById(R.id.btn_n);
        btn_r=(LinearLayout)findViewById(R.id.btn_r);
        btn_d=(LinearLayout)findViewById(R.id.btn_d);

        swView=(SteeringWheelView) findViewById(R.id.swView);
        spView=(SpeedPanView)findViewById(R.id.spView);

        spView.configDraw=false;

        swView.setImage(R.drawable.po_pic_zqqc_steering_wheel); //加载方向盘图片资源

        btn_n.setOnClickListener(this);
        btn_r.setOnClickListener(this);
        btn_d.setOnClickListener(this);

        // Each pair shares one listener, which tells the two buttons apart by view id.
        btn_arrow_left.setOnTouchListener(arrowTouchEvent);
        btn_arrow_right.setOnTouchListener(arrowTouchEvent);
        btn_accelerate.setOnTouchListener(acceleratorTouchEvent);
        btn_slow.setOnTouchListener(acceleratorTouchEvent);

        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //进行蓝牙搜索设备
                // Clicks are ignored while a link is up. Otherwise the device list opens only
                // after permission is granted and setBTEnable(true) returns true.
                if(btHelper.isBTConnecting()){
                    return;
                }
                btHelper.checkBTPermission(PoZppcMainActivity.this, new PermissionCheckEvent() {
                    @Override
                    public void permissionSuccess() {
                        if(btHelper.setBTEnable(true)){
                            Intent serverIntent = new Intent(PoZppcMainActivity.this, PoDeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        }
                    }

                    @Override
                    public void permissionFailed() {    //拒绝了蓝牙权限，展示弹出Toast
                        // The toast goes through mhandler so that it is shown by the handler's
                        // thread.
                        ToastUtils.sendMsg(mhandler,AppConfig.handler_msg_toast_flag,"权限不足，无法使用蓝牙设备");
                    }
                });
            }
        });

        //返回按钮的点击事件
        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBackFunc();
            }
        });
        //校准（说明）按钮的点击事件
        findViewById(R.id.calibrationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration opens only with a live link.
                if(btHelper!=null && btHelper.isBTConnecting()){
                    Intent intent=new Intent(PoZppcMainActivity.this,PoCalibrationActivity.class);
                    startActivity(intent);
                }else{
                    ToastUtils.normalToast(PoZppcMainActivity.this,"请连接蓝牙后再进行校准操作",true);
                }
            }
        });

        //控制D N R的btn类
        zqqcBtnControl=new ZqqcBtnControl(this, BtnControl.BtnState.onBTUnLink,null);

        // Screen-on marks the page normal and reconnects to btAddress. If the adapter is off, it
        // flags needToLinkBT and enables the adapter, leaving the connect to the bind callback.
        // Screen-off marks srceenOff, so a drop while the screen is off is not reconnected.
        screenActionUtils=new ScreenActionUtils(this, new ScreenActionUtils.SAEventI() {
            @Override
            public void onScreenOn() {
                super.onScreenOn();
                activityDisplayStatus=ScreenActionUtils.ActivityDisplayStatus.normal;
                if(btHelper!=null){
                    if(!btHelper.isBTEnable()){
                        needToLinkBT.isNeedToDo =true;
                        btHelper.setBTEnable(true);
                    }else{
                        connectDeviceLocal();
                    }
                }
            }

            @Override
            public void onScreenOff() {
                super.onScreenOff();
                activityDisplayStatus=ScreenActionUtils.ActivityDisplayStatus.srceenOff;
            }
        });
        svProgressHUD=new SVProgressHUD(this);
    }

    /**
     * Records which button of a pair owns the current hold: onNull means none, onOne means the
     * left arrow or accelerator, and onTwo means the right arrow or brake.
     */
    private enum DoubleBtnState{
        onNull,
        onOne,
        onTwo
    }
    private DoubleBtnState arrowBtnState=DoubleBtnState.onNull;
    /**
     * Read on every arrow timer tick; it is only changed when a new hold starts.
     */
    private boolean isLeft=true;

    private View.OnTouchListener arrowTouchEvent=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only a press needs the link: a release or a cancelled touch ends the hold even after
            // the link dropped.
            if(checkBTReady() || motionEvent.getAction()!=MotionEvent.ACTION_DOWN){
                boolean left=view.getId()==R.id.btn_arrow_left;
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    arrowKeyDown(left);
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    arrowKeyUp(left);
                }
            }else{
                // Without a link only a press shows the toast, so move and release events stay
                // silent.
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    System.out.println("蓝牙服务没有初始化");
                    zqqcBtnControl.showStateToast();
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    };


    private void arrowKeyDown(boolean leftDown){
        String str=(leftDown?"左键":"右键")+"按下";
        System.out.println(str);
        // Both arrows are gated by the left arrow's id in getClickable.
        if(!zqqcBtnControl.getClickable(R.id.btn_arrow_left)){  //不可点击的情况，打印提示语句
            zqqcBtnControl.showStateToast();
            return;
        }
        // A second press while one button is held is ignored, so the first button keeps control.
        if(arrowBtnState!=DoubleBtnState.onNull) return;

        if(leftDown){
            arrowBtnState=DoubleBtnState.onOne;
        }else{
            arrowBtnState=DoubleBtnState.onTwo;
        }
        isLeft=leftDown;
        arrowTouchTM.start();
    }



    private void arrowKeyUp(boolean leftDown){
        String str=(leftDown?"左键":"右键")+"抬起";
        System.out.println(str);
        // Only releasing the owning button ends the hold. For example, press left (onOne), press
        // right (ignored), release right: the state is onOne, not onTwo, so this returns and left
        // keeps turning.
        if(arrowBtnState!=(leftDown?DoubleBtnState.onOne:DoubleBtnState.onTwo)) return;
        // The timer is stopped before the state resets, so no further turnStart tick follows
        // turnStop.
        if(arrowTouchTM.isRunning()) {
            arrowTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }
        arrowBtnState=DoubleBtnState.onNull;
        swView.turnStop();
    }

    private DoubleBtnState acceleratorState=DoubleBtnState.onNull;
    private boolean isGo=true;      //true为油门，false为刹车
    private View.OnTouchListener acceleratorTouchEvent=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Same gating as the arrows, except that a press without a link only logs and shows no
            // toast.
            if(checkBTReady() || motionEvent.getAction()!=MotionEvent.ACTION_DOWN){
                boolean accelerator=view.getId()==R.id.btn_accelerate;
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    acceleratorKeyDown(accelerator);
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
                    acceleratorKeyUp(accelerator);
                }
            }else{
                System.out.println("蓝牙服务没有初始化");
            }
            return false;
        }
    };


    private void acceleratorKeyDown(boolean acceleratorDown){
        String str=(acceleratorDown?"油门键":"刹车键")+"按下";
        System.out.println(str);
        // Accelerator and brake are both gated by the accelerator's id.
        if(!zqqcBtnControl.getClickable(R.id.btn_accelerate)){  //不可点击的情况，打印提示语句
            zqqcBtnControl.showStateToast();
            return;
        }
        if(acceleratorState!=DoubleBtnState.onNull) return;

        if(acceleratorDown){
            acceleratorState=DoubleBtnState.onOne;
        }else{
            acceleratorState=DoubleBtnState.onTwo;
        }
        isGo=acceleratorDown;
        acceleratorTouchTM.start();
    }



    private void acceleratorKeyUp(boolean acceleratorDown){
        String str=(acceleratorDown?"油门键":"刹车键") +"抬起";
        System.out.println(str);
        // As with the arrows, releasing the button that does not own the hold leaves the hold
        // running.
        if(acceleratorState!=(acceleratorDown?DoubleBtnState.onOne:DoubleBtnState.onTwo)) return;
        if(acceleratorTouchTM.isRunning()) {
            acceleratorTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }
        acceleratorState=DoubleBtnState.onNull;
        // Releasing either key calls slowSpeedAction(false), while holding the brake calls
        // slowSpeedAction(true) on each tick.
        spView.slowSpeedAction(false);
    }

    /**
     * Called on each accelerator-timer tick; isGo picks between raising speed and the braking
     * call.
     */
    private void startToAccelerator(){  //按压油门或刹车
        if(isGo){
            spView.addSpeedAction();
        }else{
            spView.slowSpeedAction(true);
        }
    }

    /**
     * Switches to the UI thread before changing the icon, because the Bluetooth listener callbacks
     * also call this.
     */
    private void changeBTBtnState(final boolean state){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_bluetooth.setImageDrawable(state?getDrawable(R.drawable.po_pic_icon_bluetooth_light):getDrawable(R.drawable.po_pic_icon_bluetooth_normal));
            }
        });

    }

    //返回按钮点击
    private void toBackFunc(){
        // The status is set to destroy before disconnecting. A disconnect callback that follows
        // then sees a status other than normal and does not reconnect, and onDestroy skips a
        // second unregister.
        activityDisplayStatus=ScreenActionUtils.ActivityDisplayStatus.destroy;
        if(btHelper!=null) btHelper.disconnectBTDevice();
        screenActionUtils.unRegisterReceiver();
        finish();
    }

    //校准按钮点击
    private void calibrationFunc(){
        if(checkBTReady()){

        }else{
            zqqcBtnControl.showStateToast();
        }
    }

    @Override
    public void onClick(View v) {   //关于D N R的点击事件
        // R and D set orderUtils.isForward before moving to onRunnable with the chosen view; N
        // returns to onNull. Any blocked click shows the state toast.
        if(zqqcBtnControl.getClickable(v.getId())){
            switch (v.getId()){
                case R.id.btn_n:
                    zqqcBtnControl.changeState(BtnControl.BtnState.onNull,btn_n);
                    break;
                case R.id.btn_r:
                    orderUtils.isForward=false;
                    zqqcBtnControl.changeState(BtnControl.BtnState.onRunnable,btn_r);
                    break;
                case R.id.btn_d:
                    orderUtils.isForward=true;
                    zqqcBtnControl.changeState(BtnControl.BtnState.onRunnable,btn_d);
                    break;
            }
        }else{
            zqqcBtnControl.showStateToast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes results to PermissionHelper, which checkBTPermission also uses, so its
        // permissionSuccess or permissionFailed callback can fire.
        PermissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }


    /**
     * Returns false before btHelper exists; otherwise it returns the helper's isBTConnecting,
     * which gates every control here.
     */
    private boolean checkBTReady(){
        if(btHelper!=null){
            return btHelper.isBTConnecting();
        }
        return false;
    }

    private BlueTooth4p0_Service.BTStateListener btStateListener=new BlueTooth4p0_Service.BTStateListener() {
        @Override
        public void onBTDeviceFound(BluetoothDevice mDevice) {

        }

        @Override
        public void onBTScanFinish() {
            System.out.println("蓝牙扫描结束");
        }

        @Override
        public void onBTConnectStart() {

        }

        @Override
        public void onBTConnectSuccess() {
            // The order matters: orderUtils is fetched and seeded with updateVal(1,128,255,128)
            // before the gear moves to N and before both views receive it, because gear clicks and
            // view actions dereference it. setInitOrder then runs, and a toast confirms the link.
            mhandler.sendEmptyMessage(handler_msg_hide_circle_flag);
            orderUtils=btHelper.getPoOrderUtils();
            orderUtils.updateVal(1,128,255,128);
            zqqcBtnControl.changeState(BtnControl.BtnState.onNull,btn_n);
            spView.setOrderUtils(orderUtils);
            swView.setOrderUtils(orderUtils);
            changeBTBtnState(true);
            orderUtils.setInitOrder();
            //发送成功连接蓝牙的Toast
            ToastUtils.sendMsg(mhandler,
                    AppConfig.handler_msg_toast_flag,
                    getResources().getString(R.string.btConnectedText));
        }

        @Override
        public void onBTDisconnect() {
            System.out.println("蓝牙连接被动断开");
            if(svProgressHUD.isShowing()){
                mhandler.sendEmptyMessage(handler_msg_hide_circle_flag);
            }
            changeBTBtnState(false);
            System.out.println("debug activityDisplayStatus 的值: "+activityDisplayStatus);
            // A drop is reconnected only when the page is normal and the gear state was not
            // already onBTUnLink, meaning a link existed. The reconnect is posted so it runs after
            // this callback returns. The state is set to onBTUnLink only after this check, so a
            // repeated disconnect callback does not reconnect again.
            if(activityDisplayStatus== ScreenActionUtils.ActivityDisplayStatus.normal
                    && zqqcBtnControl.currentBtnState != BtnControl.BtnState.onBTUnLink){
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectDeviceLocal();
                        System.out.println("debug 触发重新连接");
                    }
                });

            }
            zqqcBtnControl.changeState(BtnControl.BtnState.onBTUnLink,null);
        }
    };

    /**
     * Created while the activity is constructed, so it uses that thread's looper. It handles three
     * codes: a toast with text from msg.obj, showing the HUD with the status from msg.obj, and
     * dismissing the HUD.
     */
    private Handler mhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case AppConfig.handler_msg_toast_flag:     //Toast提示
                    ToastUtils.normalToast(PoZppcMainActivity.this,(String)msg.obj);
                    break;
                case handler_msg_show_circle_flag:  //显示蓝牙连接中动画
                    svProgressHUD.showWithStatus((String) msg.obj, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
                    break;
                case handler_msg_hide_circle_flag:  //取消显示蓝牙连接中的动画
                    svProgressHUD.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:    //连接蓝牙返回
                if(resultCode== Activity.RESULT_OK){
                    // The address comes from the device list's result extras and is kept in the
                    // static field, so later reconnects reuse it.
                    btAddress=data.getExtras()
                            .getString(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    connectDeviceLocal();
                }
                break;
        }
    }

    private void connectDeviceLocal(){  //连接设备，回连或点击连接使用
        if(btAddress!=null){
            btHelper.connectionBTDevice(btAddress);
            //显示蓝牙连接中动画
            mhandler.handleMessage(AppUtils.getNormalMessage(handler_msg_show_circle_flag,getResources().getString(R.string.btConnectingText)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state listener is re-attached on every resume. If no link is up, the icon and gear
        // state are reset to unlinked.
        if(btHelper!=null){
            btHelper.setBTListener(btStateListener);
            if(!btHelper.isBTConnecting()){
                changeBTBtnState(false);
                zqqcBtnControl.changeState(BtnControl.BtnState.onBTUnLink,null);
            }
        }

    }

    @Override
    public void onBackPressed() {
        toBackFunc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // toBackFunc has unregistered the screen receiver; any other way out unregisters it here.
        if(activityDisplayStatus!=ScreenActionUtils.ActivityDisplayStatus.destroy) screenActionUtils.unRegisterReceiver();
        if(btHelper!=null){
            // Disconnects only when a link is up, but always unbinds the service.
            if(btHelper.isBTConnecting()) btHelper.disconnectBTDevice();
            btHelper.unbindBTService();     //解绑蓝牙服务
        }
    }

}
