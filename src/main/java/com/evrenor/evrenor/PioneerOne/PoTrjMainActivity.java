/*
 * Runs a driving screen that steers and throttles a Bluetooth-linked vehicle from on-screen
 * buttons and sizes its layout to a 16:9 game area. A bound Bluetooth helper reports link events
 * to btStateListener. On success that listener takes the helper's OrderUtils, hands it to the
 * steering-wheel and speed-pan views and sends the init order. On disconnect it reconnects to the
 * saved address only while the page is shown and the link was not marked unlinked. Arrow and
 * throttle/brake touches start a TimerManager whose callback drives the views from the isLeft and
 * isGo fields. The N/R/D gear taps go through TrjBtnControl, which also decides which buttons
 * respond.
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
 * Acts as the click listener for the three gear TextViews, while the arrow, throttle and Bluetooth
 * buttons get their own listeners in initView.
 */
public class PoTrjMainActivity extends AppCompatActivity implements View.OnClickListener {

    // 日志TAG
    private String Tag = "PioneerOne_Trj";

    /**
     * 屏幕高度宽度，游戏高度宽度
     */
    private int screenHeight, screenWidth, gameHeight, gameWidth;


    /*
    蓝牙部分
     */
    // 蓝牙服务帮助类
    private BlueTooth4p0_Helper btHelper;
    // 蓝牙指令
    private OrderUtils orderUtils;
    // 扫描蓝牙设备 & 开启蓝牙权限 请求码
    private static final int REQUEST_CONNECT_DEVICE = 1, REQUEST_ENABLE_BT = 2;
    // 选择的蓝牙设备地址
    private static String btAddress;
    // 锁屏管理
    private ScreenActionUtils screenActionUtils;

    // 当前Activity的状态
    private ScreenActionUtils.ActivityDisplayStatus activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.normal;

    // 当前需要连接蓝牙
    private DoSomethingUtils needToLinkBT;

    /*
    弹出Toast
     */
    // UI线程任务的标志
    private final int handler_msg_toast_flag = 10000;

    /*
    SVProgressHUD
     */
    private SVProgressHUD svProgressHUD;
    /**
     * These are msg.what codes for mhandler and must stay distinct from each other and from the
     * toast flag, since handleMessage switches on them.
     */
    private final int handler_msg_show_circle_flag = 1, handler_msg_hide_circle_flag = 2;

    /*
    视图UI
     */
    private ImageButton btn_arrow_left, btn_arrow_right, btn_accelerate, btn_slow, btn_bluetooth;
    private TextView btn_n, btn_r, btn_d;
    private SteeringWheelView swView;
    private SpeedPanView spView;

    /**
     * Passed as the first TimerManager argument for both the steering and the throttle timers, so
     * changing it affects both.
     */
    private static final int touchActionDuration = 2;
    /**
     * Holds the gear and link state that gates every button. It is created in initView in the same
     * onBTUnLink state that a disconnect and onResume set.
     */
    private TrjBtnControl trjBtnControl;


    // 输出日志TAG
    private String TAG = "BT";


    /**
     * UI线程Handler,处理UI相关的任务
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is cast to String for the toast and show cases, so senders of those codes
            // must attach a String. The hide case ignores obj.
            switch (msg.what) {
                case handler_msg_toast_flag:
                    ToastUtils.normalToast(PoTrjMainActivity.this, (String) msg.obj);
                    break;
                case handler_msg_show_circle_flag:
                    svProgressHUD.showWithStatus((String) msg.obj, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
                    break;
                case handler_msg_hide_circle_flag:
                    svProgressHUD.dismiss();
                    break;
            }
        }
    };


    /*
    记时器相关
     */
    private TimerManager arrowTouchTM;
    private TimerManager acceleratorTouchTM;

    /**
     * 左右按键的转动状态
     */
    private boolean isLeft = true;
    /**
     * onNull means no arrow is held, onOne the left arrow and onTwo the right one. Only one arrow
     * can drive the wheel at a time.
     */
    private DoubleBtnState arrowBtnState = DoubleBtnState.onNull;

    /**
     * 油门减速
     */
    private boolean isGo = true;
    /**
     * Same scheme as arrowBtnState: onOne is the accelerate key and onTwo the slow key.
     */
    private DoubleBtnState acceleratorState = DoubleBtnState.onNull;

    /**
     * 左右方向键的事件控制
     */
    private View.OnTouchListener arrowTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a press needs the link: a release or a cancelled touch ends the hold even after
            // the link dropped.
            if (checkBTReady() || event.getAction() != MotionEvent.ACTION_DOWN) {
                // Any view other than the left arrow counts as right. This local shadows the
                // field, which arrowKeyDown sets for the timer.
                boolean isLeft = v.getId() == R.id.btn_arrow_left;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowKeyDown(isLeft);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    arrowKeyUp(isLeft);
                }
            } else {
                // Reaching this branch already means a press on a missing link, since every other
                // action passes the check above.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    System.out.println("蓝牙服务没有初始化");
                    trjBtnControl.showStateToast();
                }
            }
            // Returning false leaves the event unconsumed, so the button still handles the touch
            // itself.
            return false;
        }
    };

    /**
     * 油门减速按键事件控制
     */
    private View.OnTouchListener acceleratorTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (checkBTReady() || event.getAction() != MotionEvent.ACTION_DOWN) {

                boolean isGo = v.getId() == R.id.btn_accelerate;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    acceleratorKeyDown(isGo);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    acceleratorKeyUp(isGo);
                }
            } else {
                // Only a press while unlinked gets here. Unlike the arrows, no state toast is
                // shown.
                System.out.println("蓝牙服务没有初始化");
            }
            return false;
        }
    };

    /**
     * 蓝牙相关动作监听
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

            // mhandler was created on the main thread, so sending through it dismisses the HUD
            // there whatever thread reports the link.
            mhandler.sendEmptyMessage(handler_msg_hide_circle_flag);

            // orderUtils stays null until the first successful link and is fetched again on each
            // reconnect.
            orderUtils = btHelper.getPoOrderUtils();

            orderUtils.updateVal(1, 128, 255, 128);
            // This is the same call the N button makes, so every connect or reconnect starts back
            // in neutral rather than in R or D.
            trjBtnControl.changeState(BtnControl.BtnState.onNull, btn_n);

            // 给方向盘和速度盘设置指令控制中心
            spView.setOrderUtils(orderUtils);
            // Both views share this one OrderUtils instance.
            swView.setOrderUtils(orderUtils);
            // 蓝牙连接上
            changeBTBtnState(true);


            // 发送初始化指令
            orderUtils.setInitOrder();


            // 提示连接成功
            ToastUtils.sendMsg(mhandler, handler_msg_toast_flag, getResources().getString(R.string.btConnectedText));
        }

        @Override
        public void onBTDisconnect() {
            System.out.println("蓝牙连接被动断开");
            if (svProgressHUD.isShowing()) {
                mhandler.sendEmptyMessage(handler_msg_hide_circle_flag);
            }
            changeBTBtnState(false);

            // 当前页面还在并且 当前连接没有被手动断开的情况下，重新开启连接服务
            if (activityDisplayStatus == ScreenActionUtils.ActivityDisplayStatus.normal && trjBtnControl.currentBtnState != BtnControl.BtnState.onBTUnLink) {
                // 自动重连
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectDeviceLocal();
                        System.out.println("debug 触发重新连接");
                    }
                });
            }

            // After this, a later disconnect won't auto-reconnect until onBTConnectSuccess moves
            // the state back to onNull.
            trjBtnControl.changeState(BtnControl.BtnState.onBTUnLink, null);

        }

        @Override
        public void onBTDeviceFound(BluetoothDevice device) {

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_trj_activity_main);

        // 全屏显示参数
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
    }


    private void initView() {
        // 获取设备屏幕高度宽度信息
        Point point = AppUtils.getDeviceScreen(this);
        screenHeight = point.y;
        screenWidth = point.x;

        // 计算屏幕比例，游戏区域按16:9适配
        float ratio = (float) screenWidth / screenHeight;
        // For a 2340x1080 screen the ratio is about 2.167, so gameHeight is 1080 and gameWidth is
        // (int)(1080*1.7777778F) = 1920. For 1280x800 the ratio is 1.6, giving gameWidth 1280 and
        // gameHeight 720. The else branch keeps the full screen only when the float ratio equals
        // the constant exactly.
        if (ratio > 1.7777778F) {
            gameHeight = screenHeight;
            gameWidth = (int) (gameHeight * 1.7777778F);
        } else if (ratio < 1.7777778F) {
            gameWidth = screenWidth;
            gameHeight = (int) (gameWidth / 1.7777778F);
        } else {
            gameWidth = screenWidth;
            gameHeight = screenHeight;
        }

        Log.i(Tag, "屏幕高度：" + screenHeight + "，屏幕宽度：" + screenWidth);
        Log.i(Tag, "游戏高度：" + gameHeight + "，游戏宽度：" + gameWidth);
        Log.i(Tag, "屏幕比例：" + ratio + "，游戏比例：" + 1.7777778F);

        View rootView = findViewById(R.id.gameLayout);
        ViewGroup.LayoutParams rootLayoutParams = rootView.getLayoutParams();
        // Only the root gameLayout is resized. Its children lay out inside the letterboxed game
        // area.
        rootLayoutParams.height = gameHeight;
        rootLayoutParams.width = gameWidth;
        rootView.setLayoutParams(rootLayoutParams);

        ImageView topBgImgV = findViewById(R.id.topBgImgV);
        ViewGroup.LayoutParams topBgLayoutParams = topBgImgV.getLayoutParams();
        // 顶部背景高度 占游戏高度的48%
        topBgLayoutParams.height = (int) (gameHeight * 0.48);
        topBgImgV.setLayoutParams(topBgLayoutParams);

        // onBindSuccess re-attaches btStateListener and consumes needToLinkBT, which is assigned
        // further down in initView.
        btHelper = new BlueTooth4p0_Helper(this, new BlueTooth4p0_Helper.BTServiceBindListener() {
            @Override
            public void onBindSuccess() {
                // 设置蓝牙相关监听器
                btHelper.setBTListener(btStateListener);

                // 设置了需要执行 则需要执行，可以是连接蓝牙操作
                if (needToLinkBT.isNeedToDo) {
                    // This is a one-shot run: the flag is cleared straight after, so a later bind
                    // does not connect again unless onScreenOn sets it.
                    needToLinkBT.run();
                    // 标记下次不需要执行
                    needToLinkBT.isNeedToDo = false;

                    System.out.println("debug 执行连接蓝牙操作");

                }
            }
        });


        // 准备需要执行的事件
        needToLinkBT = new DoSomethingUtils();
        needToLinkBT.setRunnable(new Runnable() {
            @Override
            public void run() {
                connectDeviceLocal();
            }
        });

        /*
         * 左右方向键记时器初始化
         */
        arrowTouchTM = new TimerManager(touchActionDuration, 1, new TimeCallBack() {
            @Override
            public void doAction(int lastTime) {
                swView.turnStart(isLeft);
            }

            @Override
            public void atFinish() {

            }
        });
        /*
         * 油门刹车键记时器初始化
         */
        acceleratorTouchTM = new TimerManager(touchActionDuration, 1, new TimeCallBack() {
            @Override
            public void doAction(int lastTime) {
                startToAccelerator();
            }

            @Override
            public void atFinish() {

            }
        });

        btn_arrow_left = findViewById(R.id.btn_arrow_left);
        btn_arrow_right = findViewById(R.id.btn_arrow_right);
        btn_accelerate = findViewById(R.id.btn_accelerate);
        btn_slow = findViewById(R.id.btn_slow);
        btn_bluetooth = findViewById(R.id.btn_bluetooth);

        btn_n = findViewById(R.id.btn_n);
        btn_r = findViewById(R.id.btn_r);
        btn_d = findViewById(R.id.btn_d);


        swView = findViewById(R.id.swView);
        spView = findViewById(R.id.spView);
        spView.configDraw = false;
        swView.setImage(R.drawable.po_pic_trj_steering_wheel);

        btn_n.setOnClickListener(this);
        btn_r.setOnClickListener(this);
        btn_d.setOnClickListener(this);


        // The two arrows share one listener, and so do throttle and brake. The view id tells each
        // pair apart.
        btn_arrow_left.setOnTouchListener(arrowTouchEvent);
        btn_arrow_right.setOnTouchListener(arrowTouchEvent);
        btn_accelerate.setOnTouchListener(acceleratorTouchEvent);
        btn_slow.setOnTouchListener(acceleratorTouchEvent);
        //绑定点击按钮来开启扫描蓝牙，连接蓝牙操作
        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已连接时不再处理
                if (btHelper.isBTConnecting()) {
                    return;
                }

                // 检查蓝牙权限问题
                btHelper.checkBTPermission(PoTrjMainActivity.this, new PermissionCheckEvent() {
                    @Override
                    public void permissionSuccess() {

                        // The device list opens only when setBTEnable(true) returns true. The
                        // chosen address comes back through onActivityResult under
                        // REQUEST_CONNECT_DEVICE.
                        if (btHelper.setBTEnable(true)) {
                            Intent serverIntent = new Intent(PoTrjMainActivity.this, PoDeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        }
                    }

                    @Override
                    public void permissionFailed() {
                        ToastUtils.sendMsg(mhandler, handler_msg_toast_flag, "权限不足，无法使用蓝牙设备");
                    }
                });
            }
        });

        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBackFunc();
            }
        });

        findViewById(R.id.calibrationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != btHelper && btHelper.isBTConnecting()) {
                    Intent serverIntent = new Intent(PoTrjMainActivity.this, PoCalibrationActivity.class);
                    startActivity(serverIntent);
                } else {
                    ToastUtils.normalToast(PoTrjMainActivity.this, "请连接蓝牙后再进行校准操作", true);
                }
            }
        });


        /*
         初始化按键控制类
         */
        trjBtnControl = new TrjBtnControl(this, BtnControl.BtnState.onBTUnLink, null);
        /*
        初始化 屏幕状态监听
         */
        screenActionUtils = new ScreenActionUtils(this, new ScreenActionUtils.SAEventI() {
            @Override
            public void onScreenOn() {
                super.onScreenOn();
                // Turning the screen on reconnects to the last chosen address, either now or after
                // the service binds. connectDeviceLocal does nothing if no address was ever
                // chosen.
                activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.normal;
                if (btHelper != null) {

                    // 检查是否开启蓝牙 没有开启 蓝牙就去开启蓝牙
                    if (!btHelper.isBTEnable()) {
                        // Consumed by onBindSuccess rather than here.
                        needToLinkBT.isNeedToDo = true;
                        btHelper.setBTEnable(true);
                    } else {
                        // 启动连接
                        connectDeviceLocal();
                    }
                }
            }

            @Override
            public void onScreenOff() {
                super.onScreenOff();
                // Any status other than normal stops onBTDisconnect from auto-reconnecting while
                // the screen is off.
                activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.srceenOff;
            }
        });


        svProgressHUD = new SVProgressHUD(this);
    }


    /**
     * 左键/右键按下
     */
    private void arrowKeyDown(boolean isLeft) {
        String msg = isLeft ? "左键" : "右键";
        System.out.println(msg + "按下");

        // Both arrows are checked against the left arrow's id, so they share one clickability
        // rule. The same holds for throttle and brake below.
        if (!trjBtnControl.getClickable(R.id.btn_arrow_left)) {
            trjBtnControl.showStateToast();
            return;
        }

        // If left is held, a right press is ignored, and the matching right release is ignored too
        // because the state stays onOne.
        if (arrowBtnState != DoubleBtnState.onNull)
            return;

        if (isLeft) {
            arrowBtnState = DoubleBtnState.onOne;
        } else {
            arrowBtnState = DoubleBtnState.onTwo;
        }
        // 记录是向左还是右转
        this.isLeft = isLeft;
        // Reached only from onNull, so the timer is never started twice without a release in
        // between.
        arrowTouchTM.start();

    }

    /**
     * 左键/右键抬起
     */
    private void arrowKeyUp(boolean isLeft) {
        String msg = isLeft ? "左键" : "右键";
        System.out.println(msg + "抬起");

        // For example, left down sets onOne, and a right-up then computes onTwo and returns, so
        // the wheel keeps turning left until the left arrow is released.
        DoubleBtnState btnState = isLeft ? DoubleBtnState.onOne : DoubleBtnState.onTwo;

        if (arrowBtnState != btnState)
            return;

        // The timer is finished only if still running, but turnStop runs either way once the held
        // key is released.
        if (arrowTouchTM.isRunning()) {
            arrowTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }

        arrowBtnState = DoubleBtnState.onNull;

        // Running this after the state reset lets a new press start cleanly even if turnStop is
        // slow.
        swView.turnStop();
    }


    /**
     * 加速键慢慢加速，减速键慢慢减速
     */
    private void acceleratorKeyDown(boolean isGo) {
        String msg = isGo ? "油门键" : "刹车键";
        System.out.println(msg + "按下");

        if (!trjBtnControl.getClickable(R.id.btn_accelerate)) {
            trjBtnControl.showStateToast();
            return;
        }
        if (acceleratorState != DoubleBtnState.onNull)
            return;

        if (isGo) {
            acceleratorState = DoubleBtnState.onOne;
        } else {
            acceleratorState = DoubleBtnState.onTwo;
        }

        // Must be written before start because the timer callback reads it through
        // startToAccelerator.
        this.isGo = isGo;
        acceleratorTouchTM.start();
    }


    /**
     * 油门键/刹车键抬起
     */
    private void acceleratorKeyUp(boolean isGo) {
        String msg = isGo ? "油门键" : "刹车键";
        System.out.println(msg + "抬起");

        DoubleBtnState btnState = isGo ? DoubleBtnState.onOne : DoubleBtnState.onTwo;

        if (acceleratorState != btnState)
            return;

        if (acceleratorTouchTM.isRunning()) {
            acceleratorTouchTM.finish();
            System.out.println("还在计算中，做停止动作");
        }
        acceleratorState = DoubleBtnState.onNull;

        // Release calls slowSpeedAction with false for either key, while a held brake calls it
        // with true from startToAccelerator.
        spView.slowSpeedAction(false);
    }

    /**
     * 开始加速或者减速
     */
    private void startToAccelerator() {
        if (isGo) {
            spView.addSpeedAction();
        } else {
            spView.slowSpeedAction(true);
        }
    }


    /**
     * 改变蓝牙按钮状态
     *
     * @param isLight 是否显示为已连接
     */
    private void changeBTBtnState(final boolean isLight) {
        // Called from Bluetooth callbacks and onResume, so the drawable change is pushed onto the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_bluetooth.setImageDrawable(isLight ?
                        PoTrjMainActivity.this.getDrawable(R.drawable.po_pic_icon_bluetooth_light) :
                        PoTrjMainActivity.this.getDrawable(R.drawable.po_pic_icon_bluetooth_normal));
            }
        });

    }


    /**
     * 返回上一页面
     */
    private void toBackFunc() {
        // Status is set to destroy before disconnecting, so the resulting onBTDisconnect does not
        // auto-reconnect and onDestroy skips unregistering again.
        activityDisplayStatus = ScreenActionUtils.ActivityDisplayStatus.destroy;
        if (btHelper != null)
            btHelper.disconnectBTDevice();

        screenActionUtils.unRegisterReceiver();
        finish();
    }

    private void calibrationFunc() {
        if (!checkBTReady()) {
            trjBtnControl.showStateToast();
        }
    }

    /**
     * n r d 按键事件
     */
    @Override
    public void onClick(View v) {
        // 点击按钮是否有效，有些按钮点击后就不允许再点击了
        if (!trjBtnControl.getClickable(v.getId())) {
            // A refused tap shows the current state's toast instead of changing gear.
            trjBtnControl.showStateToast();
            return;
        }

        // R and D set the direction on orderUtils before changing state, while N leaves isForward
        // as it was.
        switch (v.getId()) {
            case R.id.btn_n:
                trjBtnControl.changeState(BtnControl.BtnState.onNull, btn_n);
                break;
            case R.id.btn_r:
                orderUtils.isForward = false;
                // 转换前进后退
                trjBtnControl.changeState(BtnControl.BtnState.onRunnable, btn_r);
                break;
            case R.id.btn_d:
                orderUtils.isForward = true;
                // 转换前进后退
                trjBtnControl.changeState(BtnControl.BtnState.onRunnable, btn_d);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding here lets the PermissionCheckEvent given to checkBTPermission receive its
        // result.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    //  检查蓝牙是否已连接
    private boolean checkBTReady() {
        // False when the helper is missing, so touch handlers treat that like an unlinked state.
        return btHelper != null && btHelper.isBTConnecting();
    }

    private void initBTService() {


    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult " + resultCode);
        // Only the device-list result is handled here, and REQUEST_ENABLE_BT has no case.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // A cancelled pick leaves btAddress as it was. The field is static, so it lasts
                // beyond this activity instance for screen-on and auto reconnects.
                if (resultCode == Activity.RESULT_OK) {
                    // 获得要链接的蓝牙设备地址
                    btAddress = data.getExtras().getString(PoDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // 连接设备
                    connectDeviceLocal();
                }
                break;
        }
    }

    /**
     * 连接本地蓝牙设备
     */
    private void connectDeviceLocal() {

        // 地址不为空才开始连接蓝牙
        if (null != btAddress) {
            // With a null address neither the connect nor the HUD happens.
            btHelper.connectionBTDevice(btAddress);
            // handleMessage is called directly, not sent, so the HUD is shown on the calling
            // thread before this method returns.
            mhandler.handleMessage(AppUtils.getNormalMessage(handler_msg_show_circle_flag, getResources().getString(R.string.btConnectingText)));
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume re-attaches the listener each time. When unlinked it resets the icon and state
        // to onBTUnLink, which also blocks auto-reconnect on the next disconnect.
        if (btHelper != null) {
            // 重设蓝牙监听器
            btHelper.setBTListener(btStateListener);
            // 没有连接
            if (!btHelper.isBTConnecting()) {
                changeBTBtnState(false);
                trjBtnControl.changeState(BtnControl.BtnState.onBTUnLink, null);
            }
        }

    }

    public void onBackPressed() {
        // Back goes through toBackFunc so the link is dropped and the status set before finishing.
        toBackFunc();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // toBackFunc has unregistered the screen receiver; any other way out unregisters it here.
        if (activityDisplayStatus != ScreenActionUtils.ActivityDisplayStatus.destroy)
            screenActionUtils.unRegisterReceiver();
        // The device is disconnected only if linked, but the service is always unbound once the
        // helper exists.
        if (btHelper != null) {
            if (btHelper.isBTConnecting()) {
                btHelper.disconnectBTDevice();
            }
            btHelper.unbindBTService();
        }
    }


    /**
     * 双键的状态机
     */
    private enum DoubleBtnState {
        /**
         * onNull means nothing is held, onOne the first key of a pair (left arrow or accelerate)
         * and onTwo the second (right arrow or slow).
         */
        onNull, onOne, onTwo
    }

}
