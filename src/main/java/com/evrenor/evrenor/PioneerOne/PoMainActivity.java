/*
 * Runs a landscape control screen for a Bluetooth-linked vehicle with steering arrows, throttle
 * and brake buttons, and a P/N/R/D gear selector, shown in a 16:9 area fitted to the device
 * screen. The link is set up from the bluetooth button: a permission check, then
 * PoDeviceListActivity, whose chosen address is stored in btAddress and passed to
 * BlueTooth4p0_Helper. When a connection succeeds, btStateListener takes the helper's OrderUtils
 * and gives it to the steering and speed views, so commands only flow after a link exists. Held
 * buttons start TimerManager ticks that drive the views until release, and the DoubleBtnState
 * fields keep each pair of buttons to one active hold. activityDisplayStatus, btnControl's state
 * and btAddress together decide whether a dropped link is reconnected.
 */
package com.evrenor.evrenor.PioneerOne;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.evrenor.evrenor.PioneerOne.ExpandView.SpeedPanView;
import com.evrenor.evrenor.PioneerOne.ExpandView.SteeringWheelView;
import com.evrenor.evrenor.R;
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

/**
 * Handles the gear labels itself through onClick; the other controls get anonymous or field
 * listeners assigned in initView.
 */
public class PoMainActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Passed to startActivityForResult when the device list opens, and matched in onActivityResult
     * to read the picked address.
     */
    private final static int REQUEST_CONNECT_DEVICE = 1;    //宏定义查询设备句柄
    private final static int REQUEST_ENABLE_BT = 2;      //宏定义请求开启蓝牙
    /**
     * 蓝牙连接状态显示工具
     */
    private SVProgressHUD svProgressHUD;
    /**
     * 触屏类型
     */
    private enum DoubleBtnState {
        /**
         * onOne stands for the left arrow or the throttle, onTwo for the right arrow or the brake,
         * and onNull means no button of that pair is held.
         */
        onNull,
        onOne,
        onTwo
    }
    /**
     * 蓝牙辅助
     */
    private BlueTooth4p0_Helper btHelper;
    /**
     * 构造方向盘，油门和刹车的命令
     */
    private OrderUtils orderUtils;
    private SpeedPanView spView;
    private SteeringWheelView swView;
    /**
     * 左右转、油门刹车和蓝牙按钮
     */
    private ImageButton btn_arrow_left,btn_arrow_right;
    private ImageButton btn_accelerate,btn_slow;
    private ImageButton btn_bluetooth;

    private TextView btn_text_p,btn_text_n,btn_text_r,btn_text_d;
    private ScreenActionUtils screenActionUtils;
    /**
     * First argument of both hold timers, so steering and speed ticks share the same settings.
     */
    private final static int touchActionDuration = 2;

    /**
     * Message codes for mhandler: a toast whose text is in msg.obj, and showing or hiding the
     * connection HUD.
     */
    private final int handler_msg_toast_flag = 10000;
    private final int handler_msg_show_circle_flag = 1;
    private final int handler_msg_hide_circle_flag = 2;

    /**
     * 按钮逻辑判定
     */
    private BtnControl btnControl;
    /**
     * 方向盘按下时的定时器
     */
    private TimerManager arrowTouchTM;
    /**
     * 油门刹车键按下时的定时器
     */
    private TimerManager acceleratorTouchTM;
    /**
     * 该变量用来判定当前左右按钮的触发，防止多个按钮触发冲突
     */
    private DoubleBtnState arrowBtnState = DoubleBtnState.onNull;
    /**
     * 左转还是右转
     */
    private boolean isLeft = true;
    /**
     * 该变量用来判定当前加减速按钮的触发，防止多个按钮触发冲突
     */
    private DoubleBtnState acceleratorState = DoubleBtnState.onNull;
    /**
     * 是加速还是减速
     */
    private boolean isGo = true;

    private String TAG = "BT";

    /**
     * Screen size in pixels and the largest 16:9 area that fits inside it, filled in by initView.
     */
    private int screenHeight,screenWidth,gameHeight,gameWidth;
    private DoSomethingUtils needToLinkBT;

    /**
     * 记录当前Activity的显示状态
     */
    private ScreenActionUtils.ActivityDisplayStatus activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.normal;

    private String Tag = "PioneerOne";
    /**
     * 判断是单杠还是多功能培训车
     */
    private boolean isDanGang_value = false;
    /**
     * Intent extra read in initView; the caller sets it to pick the title image and whether the
     * arrow buttons are shown.
     */
    public static String intent_key_isDanGang = "isDanGang";

    /**
     * Static, so the last picked device address outlives this activity instance;
     * connectDeviceLocal does nothing while it is null.
     */
    private static String btAddress;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the thread that builds
     * the activity, which is the main thread.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case handler_msg_toast_flag:
                    ToastUtils.normalToast(PoMainActivity.this, (String) msg.obj);
                    break;
                case handler_msg_show_circle_flag:

                    break;
                case handler_msg_hide_circle_flag:
                    // Hides the HUD on the handler's thread; onBTDisconnect routes its dismissal
                    // through here rather than calling dismiss directly.
                    svProgressHUD.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_activity_main);

        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // All views, listeners, timers and the Bluetooth helper are set up here, after the layout
        // is inflated.
        initView();
    }

    private void initView(){



        // Defaults to false when the extra is missing.
        isDanGang_value = getIntent().getBooleanExtra(intent_key_isDanGang,false);

        Point screenlocal = AppUtils.getDeviceScreen(this);
        screenHeight = screenlocal.y;
        screenWidth = screenlocal.x;

        // Fits a 16:9 box into the screen. For a 2340x1080 screen the ratio 2.17 is wider than
        // 1.78, so the height stays 1080 and the width becomes 1920. For a 1280x800 screen (ratio
        // 1.6) the width stays 1280 and the height becomes (int)(1280 / 1.78) = 720.
        float screenRate = (float) screenWidth / screenHeight;
        float baseRate = 16f / 9;
        if (screenRate > baseRate) {
            gameHeight = screenHeight;
            gameWidth = (int) (screenHeight * baseRate);
        }else if (screenRate < baseRate){
            gameHeight = (int) (screenWidth / baseRate);
            gameWidth = screenWidth;
        }else {
            gameHeight = screenHeight;
            gameWidth = screenWidth;
        }

        Log.i(Tag, "屏幕高度：" + screenHeight + "，屏幕宽度：" + screenWidth);
        Log.i(Tag, "游戏高度：" + gameHeight + "，游戏宽度：" + gameWidth);
        Log.i(Tag, "屏幕比例：" + screenRate + "，游戏比例：" + baseRate);

        /**
         * 调整图片的比例
         */
        View gameLayout = findViewById(R.id.gameLayout);
        // The layout's size is overwritten with the computed play area, so the layout XML doesn't
        // set the final size.
        ViewGroup.LayoutParams viewParams = gameLayout.getLayoutParams();
        viewParams.height = gameHeight;
        viewParams.width = gameWidth;
        gameLayout.setLayoutParams(viewParams);
        ImageView topBgImgV = (ImageView) findViewById(R.id.topBgImgV);
        ViewGroup.LayoutParams topBgImgV_params = topBgImgV.getLayoutParams();
        // The top background takes 40% of the play height, for example 288 px of 720.
        topBgImgV_params.height = (int) (gameHeight * 0.4d);
        topBgImgV.setLayoutParams(topBgImgV_params);


        /**
         * 蓝牙服务
         */
        btHelper = new BlueTooth4p0_Helper(this, new BlueTooth4p0_Helper.BTServiceBindListener() {
            @Override
            public void onBindSuccess() {
                // The state listener is attached only once the service is bound, because the
                // helper has nothing to report to before then.
                btHelper.setBTListener(btStateListener);
                // Runs a connect that onScreenOn deferred while Bluetooth was off. The flag is
                // cleared after running, so the connect happens once per request. needToLinkBT is
                // assigned just below and must exist by the time this callback runs.
                if(needToLinkBT.isNeedToDo){
                    needToLinkBT.run();
                    needToLinkBT.isNeedToDo = false;
                    System.out.println("debug 执行连接蓝牙操作");
                }
            }
        });
        //这里做蓝牙的后续操作
        needToLinkBT = new DoSomethingUtils();
        // The deferred action is connectDeviceLocal, so it reconnects to btAddress only if a
        // device was picked earlier.
        needToLinkBT.setRunnable(new Runnable() {
            @Override
            public void run() {
                connectDeviceLocal();
            }
        });

        // Each tick reads the isLeft field, so arrowKeyDown must set isLeft before start(); the
        // tick itself sends nothing and leaves the command to swView.
        arrowTouchTM = new TimerManager(touchActionDuration,1, new TimeCallBack() {
            @Override
            public void doAction(int time) {
                swView.turnStart(isLeft);
            }

            @Override
            public void atFinish() {
            }
        });

        acceleratorTouchTM = new TimerManager(touchActionDuration,1, new TimeCallBack() {
            @Override
            public void doAction(int time) {
                // Each tick reads isGo through startToAccelerator, which acceleratorKeyDown sets
                // before starting the timer.
                startToAccelerator();
            }

            @Override
            public void atFinish() {
            }
        });

        /**
         * 初始化按钮
         */
        btn_arrow_left = (ImageButton) findViewById(R.id.btn_arrow_left);
        btn_arrow_right = (ImageButton) findViewById(R.id.btn_arrow_right);
        btn_accelerate = (ImageButton) findViewById(R.id.btn_accelerate);
        btn_slow = (ImageButton) findViewById(R.id.btn_slow);
        btn_bluetooth = (ImageButton) findViewById(R.id.btn_bluetooth);

        btn_text_p = (TextView) findViewById(R.id.btn_text_p);
        btn_text_n = (TextView) findViewById(R.id.btn_text_n);
        btn_text_r = (TextView) findViewById(R.id.btn_text_r);
        btn_text_d = (TextView) findViewById(R.id.btn_text_d);

        /**
         * 修改右上角的标题图片
         */
        ImageView rightImageV = (ImageView) findViewById(R.id.rightImageV);
        int rightImageVRes;
        // The title image follows the vehicle type read from the intent extra.
        if(isDanGang_value){
            rightImageVRes = R.drawable.po_pic_title_text1_old;
        }else {
            rightImageVRes = R.drawable.po_pic_title_text2;
        }
        rightImageV.setImageResource(rightImageVRes);

        /**
         * 方向盘和速度调节仪表盘
         */
        swView = (SteeringWheelView) findViewById(R.id.swView);
        spView = (SpeedPanView) findViewById(R.id.spView);

        // The four gear labels share this activity's onClick, which separates them by view id.
        btn_text_p.setOnClickListener(this);
        btn_text_n.setOnClickListener(this);
        btn_text_r.setOnClickListener(this);
        btn_text_d.setOnClickListener(this);

        /**
         * 单杠车隐藏左右转按钮
         */
        if(isDanGang_value){
            // The listeners below are still attached; the hidden buttons just can't be touched.
            btn_arrow_left.setVisibility(View.GONE);
            btn_arrow_right.setVisibility(View.GONE);
        }

        // Both buttons of each pair share one listener, which tells them apart by view id.
        btn_arrow_left.setOnTouchListener(arrowTouchEvent);
        btn_arrow_right.setOnTouchListener(arrowTouchEvent);
        btn_accelerate.setOnTouchListener(acceleratorTouchEvent);
        btn_slow.setOnTouchListener(acceleratorTouchEvent);
        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 如果正在连接中就不再打开连接扫描界面
                 */
                if(btHelper.isBTConnecting()) return;
                // The device list opens only when permission is granted and setBTEnable(true)
                // returns true. The picked device comes back through onActivityResult.
                btHelper.checkBTPermission(PoMainActivity.this, new PermissionCheckEvent() {
                    @Override
                    public void permissionSuccess() {
                        if(btHelper.setBTEnable(true)){
                            Intent serverIntent = new Intent(PoMainActivity.this, PoDeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        }
                    }

                    @Override
                    public void permissionFailed() {
                        ToastUtils.sendMsg(mhandler,handler_msg_toast_flag,"权限不足，无法使用蓝牙设备");
                    }
                });
            }
        });
        /**
         * 返回
         */
        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toBackFunc();
            }
        });
        /**
         * 执行校准
         */
        findViewById(R.id.calibrationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calibration needs a live link: a null helper or a helper that is not connecting
                // shows a toast and stays on this screen.
                if( btHelper == null || !btHelper.isBTConnecting()){
                    ToastUtils.normalToast(PoMainActivity.this,"请连接蓝牙后再进行校准操作",true);
                    return;
                }
                Intent intent = new Intent(PoMainActivity.this,PoCalibrationActivity.class);
                startActivity(intent);
            }
        });

        // Starts in the unlinked state with no label highlighted; onBTConnectSuccess moves it to
        // neutral.
        btnControl = new BtnControl(this, BtnControl.BtnState.onBTUnLink,null);

        /**
         * 屏幕状态改变监控
         */
        screenActionUtils = new ScreenActionUtils(this, new ScreenActionUtils.SAEventI(){
            @Override
            public void onScreenOn() {
                super.onScreenOn();
                // Coming back from screen-off counts as normal display, which allows
                // onBTDisconnect to reconnect again.
                activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.normal;
                /***
                 * 返回时检测蓝牙的状态
                 */
                if(btHelper != null){
                    // If Bluetooth is off, it is switched on and the connect is only flagged,
                    // because connecting now would fail. If Bluetooth is on, the reconnect runs at
                    // once.
                    if(!btHelper.isBTEnable()){
                        needToLinkBT.isNeedToDo = true;
                        btHelper.setBTEnable(true);
                    }else {
                        needToLinkBT.run();
                    }
                }
            }

            @Override
            public void onScreenOff() {
                super.onScreenOff();
            }
        });
        /**
         * 用户连接状态显示
         */
        svProgressHUD = new SVProgressHUD(this);

    }


    /**
     * 按钮长按事件执行集合方法，用来控制左右旋转箭头
     */
    private View.OnTouchListener arrowTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only a press needs the link: a release or a cancelled touch ends the hold even after
            // the link dropped.
            if(checkBTReady() || motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                // A touch passes the gate if the link is up or if it is not a press.
                boolean isLeftTemp;
                if (view.getId() == R.id.btn_arrow_left) {
                    isLeftTemp = true;
                } else {
                    isLeftTemp = false;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowKeyDown(isLeftTemp);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    arrowKeyUp(isLeftTemp);
                }
            }else {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    System.out.println("蓝牙服务没有初始化");
                    btnControl.showStateToast();
                }
            }
            // Returning false leaves the event unconsumed, so the button still runs its own touch
            // handling. Only DOWN, UP and CANCEL are acted on.
            return false;
        }
    };

    /**
     * 按钮长按事件执行集合方法，用来控制油门刹车
     */
    private View.OnTouchListener acceleratorTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Same gate as the arrow listener, but a press refused here is only logged and shows
            // no toast.
            if(checkBTReady() || motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                boolean isAccelerateTemp;
                if (view.getId() == R.id.btn_accelerate) {
                    isAccelerateTemp = true;
                } else {
                    isAccelerateTemp = false;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    acceleratorKeyDown(isAccelerateTemp);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    acceleratorKeyUp(isAccelerateTemp);
                }
            }else {
                System.out.println("蓝牙服务没有初始化");
            }
            return false;
        }
    };


    /**
     * Both arrows are checked against the left arrow's id, so one btnControl rule covers the pair.
     */
    private void arrowKeyDown(boolean isLeftClicked){
        String LorR = isLeftClicked?"左键":"右键";
        System.out.println(LorR + "按下");
        if(!btnControl.getClickable(R.id.btn_arrow_left)){
            btnControl.showStateToast();
            return;
        }
        /**
         * 如果当前arrowBtnState的状态不为default时，不响应任何新的事件
         */
        if(arrowBtnState != DoubleBtnState.onNull) return;
        // Claims the pair for the pressed side. For example, with left held (onOne), pressing
        // right returns at the check above, and releasing right is ignored in arrowKeyUp because
        // onTwo does not match; only releasing left ends the hold.
        arrowBtnState = isLeftClicked?DoubleBtnState.onOne:DoubleBtnState.onTwo;
        isLeft = isLeftClicked;
        // Starts the repeating steering ticks, which run until arrowKeyUp.
        arrowTouchTM.start();
    }

    private void arrowKeyUp(boolean isLeftClicked){
        String LorR = isLeftClicked?"左键":"右键";
        System.out.println(LorR + "抬起");
        DoubleBtnState currentState = isLeftClicked?DoubleBtnState.onOne:DoubleBtnState.onTwo;
        // Only the button that claimed the pair can release it, so a stray UP from the other arrow
        // neither stops the timer nor resets the state.
        if(arrowBtnState != currentState) return;
        // The timer is stopped only while it is still running, but the state reset and turnStop
        // below happen either way.
        if(arrowTouchTM.isRunning()){
            arrowTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }
        /**
         * 松开后重置状态
         */
        arrowBtnState = DoubleBtnState.onNull;

        // Steering stops on every valid release, whether or not the timer had already ended.
        swView.turnStop();
    }

    private void acceleratorKeyDown(boolean isGoClicked){
        String GorB = isGoClicked?"油门键":"刹车键";
        System.out.println(GorB + "按下");
        // Throttle and brake are both checked against the throttle's id.
        if(!btnControl.getClickable(R.id.btn_accelerate)){
            btnControl.showStateToast();
            return;
        }
        /**
         * 如果当前acceleratorState的状态不为default时，不响应任何新的事件
         */
        if(acceleratorState != DoubleBtnState.onNull) return;
        // Same claim-the-pair rule as the arrows: onOne for throttle, onTwo for brake; isGo must
        // be set before the timer reads it.
        acceleratorState = isGoClicked?DoubleBtnState.onOne:DoubleBtnState.onTwo;
        isGo = isGoClicked;
        acceleratorTouchTM.start();
    }

    private void acceleratorKeyUp(boolean isGoClicked){
        String GorB = isGoClicked?"油门键":"刹车键";
        System.out.println(GorB + "抬起");
        DoubleBtnState currentState = isGoClicked?DoubleBtnState.onOne:DoubleBtnState.onTwo;
        // Releases from the button that does not hold the pair are ignored.
        if(acceleratorState != currentState) return;
        if(acceleratorTouchTM.isRunning()){
            acceleratorTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }
        /**
         * 松开后重置状态
         */
        acceleratorState = DoubleBtnState.onNull;

        // Releasing either pedal calls slowSpeedAction(false), unlike the brake tick, which passes
        // true.
        spView.slowSpeedAction(false);
    }
    /**
     * 加减速图标渐变
     */
    private void startToAccelerator(){
        // Called on every tick of acceleratorTouchTM; throttle and brake map to different
        // SpeedPanView actions.
        if(isGo){
            spView.addSpeedAction();
        }else {
            spView.slowSpeedAction(true);
        }
    }

    /**
     * 蓝牙连接绑定状态监听
     */
    private BlueTooth4p0_Service.BTStateListener btStateListener = new BlueTooth4p0_Service.BTStateListener() {
        @Override
        public void onBTScanFinish() {
            System.out.println("蓝牙扫描结束");
        }

        @Override
        public void onBTConnectStart() {

        }

        @Override
        public void onBTConnectSuccess() {
            //蓝牙连接成功
            orderUtils = btHelper.getPoOrderUtils();
            // Values are set on the new OrderUtils before it is handed to the views, so the views
            // never get an object that hasn't been set up.
            orderUtils.updateVal(10,128,200,128);
            // A new link puts the gear selector in neutral with the N label marked.
            btnControl.changeState(BtnControl.BtnState.onNull,btn_text_n);
            spView.setOrderUtils(orderUtils);
            swView.setOrderUtils(orderUtils);
            changeBTBtnState(true);
            // The initial order is prepared only after both views hold this OrderUtils.
            orderUtils.setInitOrder();
            /**
             * 蓝牙连接成功
             */
            ToastUtils.sendMsg(mhandler,handler_msg_toast_flag,getResources().getString(R.string.btConnectedText));
        }

        @Override
        public void onBTDisconnect() {
            System.out.println("蓝牙连接被动断开");
            // The HUD is dismissed through mhandler, not called directly from this callback.
            if(svProgressHUD.isShowing()) {
                mhandler.sendEmptyMessage(handler_msg_hide_circle_flag);
            }

            changeBTBtnState(false);
            /**
             * 只有当程序当前状态是在正常显示状态并且按钮状态不是蓝牙未连接时，才执行重连逻辑
             */
            if(activityDisplayStatus == ScreenActionUtils.ActivityDisplayStatus.normal){
                // The reconnect check runs before the state is set to onBTUnLink at the end of
                // this method. If a second disconnect arrives with no success in between, the
                // state is already onBTUnLink, so it does not trigger another reconnect.
                // toBackFunc sets destroy first, so leaving the screen never reconnects.
                if(btnControl.currentBtnState != BtnControl.BtnState.onBTUnLink){
                    // Posting puts the reconnect on mhandler's thread, after this callback
                    // returns.
                    mhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /**
                             * 在正常显示状态下，触发重新连接
                             */
                            connectDeviceLocal();
                            System.out.println("debug 触发重新连接");
                        }
                    });
                }
            }

            //蓝牙连接断开
            btnControl.changeState(BtnControl.BtnState.onBTUnLink,null);

        }

        @Override
        public void onBTDeviceFound(BluetoothDevice bluetoothDevice) {

        }
    };

    private void changeBTBtnState(final boolean isConnected){
        // Wrapped in runOnUiThread so the Bluetooth callbacks can call it from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable lightBtDrawable = getDrawable(R.drawable.po_pic_icon_bluetooth_light);
                Drawable normalBtnDrawable = getDrawable(R.drawable.po_pic_icon_bluetooth_normal);
                btn_bluetooth.setImageDrawable(isConnected?lightBtDrawable:normalBtnDrawable);
            }
        });
    }
    /**
     * 返回按钮的执行方法
     */
    private void toBackFunc(){
        // Set before disconnecting so that the onBTDisconnect this causes does not reconnect, and
        // so that onDestroy knows the receiver is already unregistered.
        activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.destroy;
        if(btHelper != null)   /*退出时断开蓝牙连接*/{
            btHelper.disconnectBTDevice();
        }
        // Unregistered here so the screen-on callback can't reconnect once the user is leaving.
        screenActionUtils.unRegisterReceiver();
        finish();
    }
    /**
     * 执行校验
     */
    private void calibrationFunc(){
        if(checkBTReady()) {

        }else {
            btnControl.showStateToast();
        }

    }
    @Override
    public void onClick(View view) {
        // Each gear label is checked against the current btnControl state before any change is
        // made.
        if(!btnControl.getClickable(view.getId())){
            btnControl.showStateToast();
            return;
        }
        switch (view.getId()){
            case R.id.btn_text_p:
                btnControl.changeState(BtnControl.BtnState.onParking,btn_text_p);
                break;
            case R.id.btn_text_n:
                btnControl.changeState(BtnControl.BtnState.onNull,btn_text_n);
                break;
            case R.id.btn_text_r:
                // R and D both use the runnable state and differ only in the direction flag
                // written to orderUtils.
                orderUtils.isForward = false;
                btnControl.changeState(BtnControl.BtnState.onRunnable,btn_text_r);
                break;
            case R.id.btn_text_d:
                orderUtils.isForward = true;
                btnControl.changeState(BtnControl.BtnState.onRunnable,btn_text_d);
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The result is handed to PermissionHelper after the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //请求权限结果
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 检测蓝牙是否准备就绪
     * @return
     */
    private boolean checkBTReady(){
        // A missing helper counts as not ready; otherwise readiness is whatever isBTConnecting
        // reports.
        if(btHelper != null) return btHelper.isBTConnecting();
        return false;
    }

    /**
     * 蓝牙连接返回结果回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult "+resultCode );
        /**
         * 蓝牙Activity设备连接
         */
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            // A cancelled device list leaves btAddress and the link unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // The address is stored before connecting so that later reconnects reuse it.
                btAddress = data.getExtras().getString(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                connectDeviceLocal();
            }
        }
    }

    /**
     * 连接蓝牙服务
     */
    private void connectDeviceLocal(){
        // With no device ever picked, nothing happens and no toast is shown.
        if(btAddress!=null) {
            btHelper.connectionBTDevice(btAddress);
            // handleMessage is called directly, so the toast is shown on the current thread right
            // away instead of being queued.
            mhandler.handleMessage(AppUtils.getNormalMessage(handler_msg_toast_flag,getResources().getString(R.string.btConnectingText)));
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();

        if(btHelper != null) {
            // Re-attaches this activity's listener every time it returns to the front. If no link
            // is up, the icon and gear state are reset to unlinked.
            btHelper.setBTListener(btStateListener);

            if(!btHelper.isBTConnecting()) {
                changeBTBtnState(false);
                //蓝牙未连接
                btnControl.changeState(BtnControl.BtnState.onBTUnLink, null);
            }
        }
    }

    /**
     * 点击返回按钮
     */
    @Override
    public void onBackPressed() {
        //点击返回，关闭当前Activity
        toBackFunc();
    }
    /**
     * 退出时需要做的事件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // toBackFunc has unregistered the screen receiver; any other way out unregisters it here.
        if(activityDisplayStatus != ScreenActionUtils.ActivityDisplayStatus.destroy){
            // Unregisters only when toBackFunc did not already do it.
            screenActionUtils.unRegisterReceiver();
        }
        //断开蓝牙连接并解绑蓝牙服务
        if(btHelper != null){
            // Disconnects only if a link is active; the service is unbound whether or not it was
            // connected.
            if(btHelper.isBTConnecting()) {
                btHelper.disconnectBTDevice();
            }
            btHelper.unbindBTService();
        }
    }

    private void initBTService(){

    }
}
