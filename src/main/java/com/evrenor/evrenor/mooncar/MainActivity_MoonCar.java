/*
 * Runs a screen where the user builds a list of car commands and plays them on a WiFi-linked
 * device, with a route drawing and a video view beside the list. Movement commands (types 0–3) and
 * sail/mast switches (types 6–8) are added or inserted through dialogs into programmingList, and
 * each edit redraws the route from the whole list in LineSurfaceView. Execution and pausing are
 * driven through LineSurfaceView and the static state of SerialPortOrderController. Status frames
 * from the device arrive on the EventBus tag "GetWifiSendData" and move that state forward. The
 * WiFi path is: location permission → bind receiver → scan for an SSID with the target prefix →
 * link → on CONNECTED, reset the order id, init the native library and register for EventBus.
 * Until a reset is acknowledged, isInitOrder stays false, and while linked the command buttons are
 * refused.
 */
package com.evrenor.evrenor.mooncar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.joyhonest.wifination.JH_GLSurfaceView;
import com.joyhonest.wifination.wifination;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.mooncar.controller.MastStateControl;
import com.evrenor.evrenor.mooncar.controller.SerialPortOrderController;
import com.evrenor.evrenor.mooncar.controller.VideoController;
import com.evrenor.evrenor.mooncar.controller.moonCar.CarAnimaEvent;
import com.evrenor.evrenor.mooncar.customView.LineSurfaceView;
import com.evrenor.evrenor.mooncar.customView.dialogView.CustomActionTypeDialog;
import com.evrenor.evrenor.mooncar.customView.dialogView.CustomActionTypeDialogEvent;
import com.evrenor.evrenor.mooncar.customView.dialogView.CustomDialog;
import com.evrenor.evrenor.mooncar.customView.dialogView.CustomDialogEvent;
import com.evrenor.evrenor.mooncar.customView.dialogView.OnOffDialog;
import com.evrenor.evrenor.mooncar.pojo.ProgrammingPojo;
import com.evrenor.evrenor.mooncar.tools.WifiTools.WifiBroadCastReceiver;
import com.evrenor.evrenor.mooncar.tools.WifiTools.WifiUtils;
import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionCheckEvent;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.SystemUtils.ByteUtils;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;
import com.evrenor.evrenor.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Holds all screen state in instance fields, apart from the two static list positions that the
 * adapter and the callbacks read.
 */
public class MainActivity_MoonCar extends Activity {

    /**
     * 初始化数据部分
     */
    //5 控制区域
    private FrameLayout videoControllArea;
    private FrameLayout routeArea;
    //
    //7 视频区域
    private VideoController videoController;
    //7.1 按钮
    private ImageButton wifi_btn;
    private ImageButton error_light_btn;
    private ImageButton video_btn;
    private TextView powerTV;
    //6 轨道及编程按钮区域
    //6.1 轨道
    private LineSurfaceView lineSurfaceView;
    //6.1 编程列表
    private ListView programmingListView;
    /**
     * The adapter has no list of its own; it reads programmingList of the enclosing activity on
     * every call.
     */
    private ProgrammgingAdapter programmingAdapter;
    private ArrayList<ProgrammingPojo> programmingList;
    /**
     * Index of the highlighted row, or -1 for none. The adapter paints this row with mainColor,
     * and inserts from the dialogs go to this index, pushing the selected row down.
     */
    public static int currentSelectItemPosition;
    /**
     * Only reset to -1 and read here; the go button and the animation-finish callback highlight
     * the row that follows it.
     */
    public static int currentExecuteItemPosition;
    //0 工具
    private int screenWidth;
    private int screenHeight;
    private int gameWidth;
    private int gameHeight;
    private LinearLayout gameLayout;//根布局为此控件
    //1 dialog控件
    private CustomDialog customDialog;
    private CustomActionTypeDialog actionTypeDialog;
    private OnOffDialog onoffDialog;
    //2 wifi以及设备，socket连接
    private WifiUtils wifiUtils;
    private WifiInfo connectInfo;
    /**
     * Set and cleared only through updateWifiUI. It gates the on/off dialogs, the go and 360
     * buttons, and whether a clear order is sent.
     */
    private boolean isLinkedDevice=false;
    /**
     * Set on each CONNECTED event and consumed by the next status frame, so
     * MastStateControl.syncState runs once per connection.
     */
    private boolean isSyncMastState=false;
    private boolean is360Order=false;//用于判断当前发送的是否为360命令
    /**
     * Set true only when a frame reports order id 0 while SerialPortOrderController.isDoClean is
     * set, and cleared on disconnect. While linked and false, checkInitOrder refuses the command
     * buttons.
     */
    private boolean isInitOrder=false;//用于判断当前发送的order是否复位过，以确认初始化完成
    /**
     * Cached with currentPowerOn so setPowerVal rewrites the label only when either value changes.
     */
    private int currentPowerVal = 0;
    private boolean currentPowerOn = false;
    /**
     * SSID prefix that checkWifiName matches against, both for the current connection and for scan
     * results.
     */
    private String targetName = "FPV-WIFI-";
    /**
     * Last order id the device reported as finished. It is set back to 0 by the reset
     * acknowledgement and compared with each incoming id to accept a finish only once.
     */
    private int deviceOrderId = 0;//当前执行的指令id
    /**
     * Only transitions of this flag change the error icon, so repeated frames with the same
     * obstacle bit do nothing.
     */
    private boolean isHasObstacle = false;//当前是否检测到障碍物

    /**
     * 调试信息
     */
    private String Tag = "MainActivity";


    /**
     * Bound to the main thread, so ToastUtils.sendMsg with AppConfig.handler_flag_showToast can show
     * toasts from WiFi and permission callbacks.
     */
    private Handler mHandler = new Handler() {
        // Handles only the toast flag; msg.obj + "" turns a null object into the text "null"
        // instead of failing.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppConfig.handler_flag_showToast:
                    System.out.println("内容："+msg.obj);
                    ToastUtils.normalToast(MainActivity_MoonCar.this, msg.obj + "");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusController.setFullScreen(this, StatusController.WindowStyle.Full_Screen);
        setContentView(R.layout.activity_main_mooncar);
        // Must run after setContentView, because every findViewById inside it needs the inflated
        // layout.
        initView();
    }

    /**
     * 初始化控件并设置尺寸
     */
    private void initView() {
        //设置当前位置
        currentSelectItemPosition = -1;
        // -1 marks that no row is highlighted and none has been executed.
        currentExecuteItemPosition = -1;
        //1 获取设备尺寸信息
        Point point = AppUtils.getDeviceScreen(this);
        screenHeight = point.y;
        screenWidth = point.x;
        //2 获取游戏尺寸区域
        float screenRatio = (float) screenWidth / (float) screenHeight;
        float gameRatio = 1.7777778f;//16:9
        if (screenRatio > gameRatio) {
            gameHeight = screenHeight;
            gameWidth = (int) (gameHeight * gameRatio);
        } else if (screenRatio < gameRatio) {
            gameHeight = (int) ((float) screenWidth / gameRatio);
            gameWidth = screenWidth;
        } else {
            gameHeight = screenHeight;
            gameWidth = screenWidth;
        }
        //3 输出说明
        Log.i(Tag, "屏幕高度：" + screenHeight + "，屏幕宽度：" + screenWidth);
        Log.i(Tag, "游戏高度：" + gameHeight + "，游戏宽度：" + gameWidth);
        Log.i(Tag, "屏幕比例：" + screenRatio + "，游戏比例：" + gameRatio);
        //4 重新设置控件大小
        gameLayout = (LinearLayout) findViewById(R.id.gameLayout);
        ViewGroup.LayoutParams linearLayoutParams = gameLayout.getLayoutParams();
        linearLayoutParams.height = gameHeight;
        linearLayoutParams.width = gameWidth;
        gameLayout.setLayoutParams(linearLayoutParams);
        //6 控制区域
        int areaHeight = (int) (gameHeight * 0.7);
        int areaWidth = (int) (gameHeight * 0.7);
        //6.1 轨道及编程按钮区域
        //6.1.1 视频
        videoControllArea = findViewById(R.id.videoControllArea);
        ViewGroup.LayoutParams videoParams = videoControllArea.getLayoutParams();
        videoParams.width = areaWidth;
        videoParams.height = areaHeight;
        videoControllArea.setLayoutParams(videoParams);
        //6.1.2 轨道
        routeArea = findViewById(R.id.routeArea);
        ViewGroup.LayoutParams routeParams = routeArea.getLayoutParams();
        routeParams.width = areaWidth;
        routeParams.height = areaHeight;
        routeArea.setLayoutParams(routeParams);
        //绑定编程列表点击选中
        programmingListView=(ListView)findViewById(R.id.programmingListView);
        //绑定轨道view
        lineSurfaceView =  (LineSurfaceView) findViewById(R.id.lineSurfaceView);
        //设置命令动画结束时触发的回调函数
        lineSurfaceView.setOrderAnimaFinishEvent(new CarAnimaEvent() {
            @Override
            public void animaFinish() {
                //判断是否存在下一个命令，如有，高亮，没有，走完
                if(MainActivity_MoonCar.currentSelectItemPosition+2<=programmingList.size()){
                    //不是最后一个命令
                    changeSelectedItem(currentExecuteItemPosition + 1);
                }else{
                    //最后一个命令，列表强制刷新，清除高亮
                    changeSelectedItem(-1);
                }
            }
        });
        //4 电量无
        powerTV = (TextView) findViewById(R.id.powerTV);
        //5 故障灯
        error_light_btn = (ImageButton) findViewById(R.id.video_btn_reduce);
        //6 对话框
        customDialog = new CustomDialog(this, new CustomDialogEvent() {
            @Override
            public void onSubmit(int actionType, int actionVal, boolean isAdd) {
                if (isAdd) {
                    addAction(actionType, actionVal);
                } else {
                    insertAction(actionType, actionVal, currentSelectItemPosition);
                }
            }
            @Override
            public void onCancel() {

            }
        });
        // Same add-or-insert split as the value dialog, used for the sail and mast switches.
        onoffDialog= new OnOffDialog(this,new CustomDialogEvent(){
            @Override
            public void onSubmit(int actionType, int actionVal, boolean isAdd) {
                if(isAdd) {
                    addAction(actionType, actionVal);
                }else{
                    insertAction(actionType,actionVal,currentSelectItemPosition);
                }
            }
            @Override
            public void onCancel() {

            }
        });
        // Opened by the insert button. Types 0–3 go to the value dialog and other types to the
        // on/off dialog, both with isAdd false, so the result is inserted at the selection.
        actionTypeDialog = new CustomActionTypeDialog(this, new CustomActionTypeDialogEvent() {
            @Override
            public void onViewOnClick(final int actionType) {
                //0 前进，1 后退，2 左转，3 右转
                if(actionType == 0 || actionType == 1
                        ||actionType == 2 || actionType == 3)
                    showCustomDialog(actionType, false);
                else
                    showOnOffDialog(actionType, false);
            }
        });
        //6.2 视频控制
        videoController = new VideoController(this, (JH_GLSurfaceView) findViewById(R.id.videoView));
        //7 端点设置
        wifination.naSetFlip(true);
        wifi_btn = (ImageButton) findViewById(R.id.wifi_btn);
        video_btn=(ImageButton)findViewById(R.id.video_btn_switch);
        //初始化数据
        initData();
        //wifi
        initWifi();
    }

    /**
     * 初始化wifi并检查相关权限
     */
    private void initWifi() {
        // Scan results need the location permission, so the WiFi helper is created only after it
        // is granted. Refusal closes the activity, which leaves wifiUtils null for onDestroy. On
        // success the storage permission check is chained.
        PermissionHelper.checkPermission(this, new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                wifiUtils=WifiUtils.getShare(getApplicationContext());
                wifiUtils.bindListen(MainActivity_MoonCar.this,new WifiBroadCastReceiver(wifiEvent));
                checkPermissions();
            }
            @Override
            public void permissionFailed() {
                ToastUtils.sendMsg(mHandler, AppConfig.handler_flag_showToast, "权限不足，无法读取网络信息");
                doFinish();
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The list is created before the adapter because the adapter reads it in getCount.
        programmingList = new ArrayList<>();
        programmingAdapter = new ProgrammgingAdapter(this);
        programmingListView.setAdapter(programmingAdapter);
        programmingListView.setOnItemClickListener(itemClickListener);
    }
    /***************************申请权限进入程序****************************/

    private void checkPermissions() {
        // Storage access only gates the video file setup; refusal just shows a toast and the
        // screen stays usable.
        PermissionHelper.checkPermission(this, new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                videoController.initFiles();
            }
            @Override
            public void permissionFailed() {
                ToastUtils.sendMsg(mHandler, AppConfig.handler_flag_showToast, "权限不足，将会影响部分功能使用");
            }
        }, android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that PermissionHelper can fire the success or failure callback that was
        // registered with checkPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /***************************弹框****************************/

    /**
     * 展示自定义dialog（前进，后退，左转，右转）
     * @param actionType
     */
    private void showCustomDialog(int actionType, boolean isAdd) {

        // With an empty list there is no row to insert before, so the command is always appended.
        if(programmingList.size() < 1) {
            isAdd = true;
        }
        String title ="";
        switch (actionType){
            case 0:
                title="请输入前进距离(单位：cm)";
                break;
            case 1:
                title="请输入后退距离(单位：cm)";
                break;
            case 2:
                title="请输左转角度";
                break;
            case 3:
                title="请输右转角度";
                break;
            // Any other type returns without showing a dialog.
            default:
                return;
        }

        //当前选中位置不合法时只能在尾部添加
        if(!checkLegalCurrentSelectPosition()) {
            isAdd = true;
        }
        customDialog.setTitle(actionType, title, isAdd);
        customDialog.show();
    }

    /**
     * 展示帆板，桅杆开关
     * @param actionType
     * @param isAdd
     */
    public void showOnOffDialog(int actionType,boolean isAdd){
        // Unlike the movement dialogs, the switch dialogs require a linked device.
        if(!isLinkedDevice){
            ToastUtils.normalToast(this,"请先连接设备");
            return;
        }
        //当指令小于等于0或选中位置不合法时直接进行添加，不需要确认
        if(programmingList.size()<1||!checkLegalCurrentSelectPosition()){
            isAdd=true;
        }

        String title="";
        switch (actionType){
            case 6:
                title="左帆开关";
                break;
            case 7:
                title="右帆开关";
                break;
            case 8:
                title="桅杆开关";
                break;
            default:
                return;
        }

        onoffDialog.setTitle(actionType,title,isAdd);
        onoffDialog.show();
    }
    /***************************编程列表各类操作****************************/

    /**
     * 在列表尾部添加命令
     * @param actionType
     * @param actionVal
     */
    private void addAction(int actionType,int actionVal) {
        // Appending is an insert at index size, which ArrayList.add accepts.
        insertAction(actionType, actionVal, programmingList.size());
    }

    /**
     * 在列表插入动作
     * @param actionType
     * @param actionVal
     * @param pos
     */
    private void insertAction(int actionType,int actionVal,int pos){
        //1 插入
        programmingList.add(pos,new ProgrammingPojo(actionType, actionVal));
        //2 执行了高亮
        changeSelectedItem(pos);
        //3 画地图
        lineSurfaceView.setLine(programmingList);
    }
    /**
     * 移除具体某个动作
     * @param isClean 是否清空命令，仅清空命令为true
     */
    private void deleteAction(boolean isClean) {
        // With isClean false and no selection (-1), nothing happens and no refresh is done.
        if(isClean||currentSelectItemPosition>=0){
            if(isClean){
                //直接清空列表
                programmingList.clear();
                currentSelectItemPosition = -1;
                currentExecuteItemPosition =-1;
                MastStateControl.syncState();
                if(isLinkedDevice){
                    lineSurfaceView.sendClearOrder();
                }
            }else{
                //具体判断删除的操作，决定是否删除
                ProgrammingPojo programmingPojo=programmingList.get(currentSelectItemPosition);
                if(programmingPojo.isExecute()){
                    //如果时已被执行的命令，则不进行删除
                    Toast.makeText(this, "不能删除已经执行的命令", Toast.LENGTH_SHORT).show();
                    return;
                }
                int actionType=programmingPojo.getActionType();

                // Switch rows are removed last-in-first-out. With [forward, left sail, mast],
                // deleting the left sail is refused while the later mast row exists, and deleting
                // the mast row is allowed.
                if(MastStateControl.isMast(actionType)){
                    //其后还有帆板或桅杆命令时不允许删除
                    for(int i=currentSelectItemPosition+1;i<programmingList.size();i++){
                        if(MastStateControl.isMast(programmingList.get(i).getActionType())){
                            Toast.makeText(this,"只能按顺序删除桅杆帆板命令，否则将损坏设备",Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    //如果是开桅杆，帆板，则需删除后更新状态
                    MastStateControl.deleteMast(actionType,programmingPojo.getActionVal());
                }

                //需要删除的动作
                programmingList.remove(currentSelectItemPosition);
                int size=programmingList.size();

                if(size==currentSelectItemPosition)
                    currentSelectItemPosition--;
                //设置线条
                lineSurfaceView.setLine(programmingList);
            }
            // Refreshes even when the index is unchanged, so the removed row's background and
            // numbering are repainted.
            changeSelectedItem(currentSelectItemPosition);
        }
    }

    /**
     * 刷新列表
     */
    private void refreshListView() {
        programmingAdapter.notifyDataSetChanged();
    }
    /***************************命令控制****************************/

    /**
     * 转向，前进后退
     * @param view
     */
    public void programmingBtnListOnClick(View view) {
        // Two gates apply: checkInitOrder blocks only a linked device that is not yet reset, and
        // checkNormalControl blocks editing while an order runs or the car animates.
        if(checkInitOrder()){
            //已经初始化完毕，进行正常操作流程
            //如果当前正在执行命令，编程列表无法操作
            if(checkNormalControl()) {
                //此处根据获得对象的Id进行判断
                switch (view.getId()) {
                    case R.id.program_btn_backward:
                        showCustomDialog(1, true);
                        break;
                    case R.id.program_btn_left_sail:
                        // The switch buttons first refuse a repeat of the same switch type at the
                        // tail of the list.
                        if(checkMastRepeat(6))
                            showOnOffDialog(6, true);
                        break;
                    case R.id.program_btn_right_sail:
                        if(checkMastRepeat(7))
                            showOnOffDialog(7, true);
                        break;
                    case R.id.program_btn_mast:
                        if(checkMastRepeat(8))
                            showOnOffDialog(8, true);
                        break;
                    case R.id.program_btn_forward:
                        showCustomDialog(0, true);
                        break;
                    case R.id.program_btn_turn_left:
                        showCustomDialog(2, true);
                        break;
                    case R.id.program_btn_turn_right:
                        showCustomDialog(3, true);
                        break;
                    case R.id.program_btn_insert:
                        // Inserting before an executed row is refused; an empty list or an invalid
                        // selection still opens the type dialog.
                        if (programmingList.size() > 0 && checkLegalCurrentSelectPosition() && programmingList.get(currentSelectItemPosition).isExecute()) {
                            ToastUtils.normalToast(this, "不能再已执行命令前插入命令", true);
                        } else {
                            actionTypeDialog.show();
                        }
                        break;
                    case R.id.program_btn_delete:
                        deleteAction(false);
                        break;
                }
            }else{
                //提示命令执行中，无法编辑命令
                ToastUtils.normalToast(this,"命令执行中，无法编辑命令");
            }
        }
    }

    /**
     * 检查是否无法进行连续操作
     * 前提：排除已经执行的命令
     * @param actionType
     * @return
     */
    private boolean checkMastRepeat(int actionType){
        // Compares only the last row. A pending last row of the same type blocks the repeat, while
        // an executed one allows it. For example, a list ending in an unexecuted type 6 makes
        // another left-sail press return false.
        int size=programmingList.size();
        if(size<1)
            return true;

        ProgrammingPojo programmingPojo=programmingList.get(programmingList.size()-1);
        System.out.println("判断 mastId："+actionType+", lastOrder: "+programmingPojo.getActionType());
        if(programmingPojo.getActionType()==actionType&&!programmingPojo.isExecute()) {
            ToastUtils.normalToast(this, "连续开关帆板或桅杆容易损坏设备哦！", true);
            return false;
        }
        return true;
    }

    /**
     * 重置，直行，暂停
     * @param view
     */
    public void carControllerOnClick(View view) {
        switch (view.getId()) {
            case R.id.car_control_btn_clean:
                System.out.println("暂停，当前状态：SerialPortOrderController : "+ SerialPortOrderController.getOrderState());
                // Clearing is allowed only when nothing is running or animating. The pause prompt
                // is shown only when the init check passes.
                if(checkNormalControl()){
                    lineSurfaceView.setDrawClear();
                    deleteAction(true);
                }else{
                    if(checkInitOrder()){
                        ToastUtils.normalToast(this,"请先暂停命令");
                    }
                }
                break;
            // The go path needs a link and a finished reset. A stopped order is resumed; when
            // idle, execution starts only if the last row is still pending. A running state does
            // nothing.
            case R.id.car_control_btn_go:
                //检查设备
                if(!isLinkedDevice) {
                    ToastUtils.normalToast(this, "设备尚未连接，无法执行命令", true);
                    return;
                }
                //检查是否初始化完毕
                if(!checkInitOrder()){
                    return;
                }

                //未初始化或有命令正在执行，等待完成
                if(SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_stop_time){
                    //说明是暂停下来的命令
                    lineSurfaceView.pauseOrResumeAnima();
                }else if(SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_free_time){
                    //当前没有命令在执行的状态
                    if(!programmingList.isEmpty()
                            && !programmingList.get(programmingList.size()-1).isExecute()) {//如果存在未执行命令，就直接开始执行
                        // Highlights the row after the last executed one before the route
                        // animation starts moving.
                        changeSelectedItem(currentExecuteItemPosition + 1);
                        lineSurfaceView.startToMove();
                    } else {//列表为空或最后一个命令都被执行了，不会再执行任何命令
                        System.out.println("主页的命令空了");
                    }
                }
                break;
            case R.id.car_control_btn_stop:
                // The same call serves as pause and resume, depending on the current animation
                // state.
                if(checkInitOrder()) {
                    lineSurfaceView.pauseOrResumeAnima();
                }
                break;
            case R.id.car_control_btn_perview:
                doFinish();
                break;
        }
    }

    /**
     * 检查是否初始化完毕
     * @return
     */
    private boolean checkInitOrder(){
        // When no device is linked this returns true, so the list can be edited offline. Only a
        // linked device without a completed reset is refused, with a toast.
        if(isLinkedDevice){
            if(!isInitOrder){
                ToastUtils.normalToast(this,"设备尚未初始化完毕");
                return false;
            }
        }
        return true;
    }

    /**
     * 打开关闭视频等
     * @param view
     */
    public void videoControllerOnClick(View view) {
        switch (view.getId()) {
            // The WiFi button starts a search only while unlinked; once linked it does nothing.
            case R.id.wifi_btn:
                if(!isLinkedDevice){
                    useWifi();
                }
                break;
            case R.id.video_btn_video:
                videoController.recordVideo();
                break;
            case R.id.video_btn_switch:

                // Toggles playback and swaps the button icon to match the new state.
                if(videoController.isPlaying()){
                    videoController.playVideo(false);
                    video_btn.setImageResource(R.drawable.control_05_0110_off);
                }else{
                    videoController.playVideo(true);
                    video_btn.setImageResource(R.drawable.control_05_0110_on);
                }
                break;
            case R.id.video_btn_enlarge:
                lineSurfaceView.testContinue();
                break;
            case R.id.video_btn_picture:
                videoController.takePhoto();
                break;
            // The 360 turn needs a link and an idle controller. Setting is360Order makes the next
            // accepted finish frame call orderFinish(false).
            case R.id.video_btn_360:
                if(!isLinkedDevice){
                    ToastUtils.normalToast(this,"请链接设备后再进行操作",true);
                    return;
                }
                if(!checkNormalControl()){
                    ToastUtils.normalToast(this,"请停止命令后再进行操作",true);
                    return;
                }
                lineSurfaceView.turnRight360Order();
                is360Order=true;
                break;
        }
    }

    /**
     * 点击wifi连接时的事件
     */
    private void useWifi() {
        //当前wifi若没打开，则打开wifi
        if(wifiUtils.wifiManager.getWifiState()!=WifiManager.WIFI_STATE_ENABLED){
            wifiUtils.wifiManager.setWifiEnabled(true);
        }else{//如果当前已经打开，则搜索设备
            doWifiScan();
        }
    }

    /**
     * 接收来自机器的数据
     * @param datas
     */
    @Subscriber(tag = "GetWifiSendData")
    private void GetWifiSendData(byte[] datas) {
        int tempOrderId = ByteUtils.byteToInt(datas[1]);//第二位返回当前正在执行命令的id
        int[] stateArr = ByteUtils.byteToIntArr(datas[2]);//第三位返回当前控制的状态
        //按当前协议，前三位为上述值
        //命令执行完了会让bit7为0
        int commandStatus = stateArr[7];//是否正在执行命令
        int barrierStatus = stateArr[6];//是否发现障碍物
        //下面是关于帆，杆选择
        int selectLeft = stateArr[2];
        int selectRight = stateArr[1];
        int mastStatus = stateArr[0];

        //若返回的bit6为0，则特殊处理
        boolean findNewBarrier=false;
        // Bit 6 drives the obstacle flag. Clearing it lifts the obstacle stop in the route view,
        // and a new obstacle is marked for the check below.
        if(barrierStatus==0){
            if(isHasObstacle){
                //改变图标为无故障
                error_light_btn.setImageResource(R.drawable.control_05_0110_cut);
                isHasObstacle=false;
                lineSurfaceView.cancelObstacleStop();
            }
        }else{
            if(!isHasObstacle){
                //改变图标为故障
                error_light_btn.setImageResource(R.drawable.mooncar_error_light);
                isHasObstacle=true;
                findNewBarrier=true;
            }
        }

        //仅仅点击暂停时会进入此操作，是指为接收到暂停命令
        if(commandStatus==0&&SerialPortOrderController.readyToStop){
            System.out.println("debug，接收到暂停命令回调");
            SerialPortOrderController.readyToStop=false;
            lineSurfaceView.changeToStopState();
        }else if(findNewBarrier&&SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_running_time){
            lineSurfaceView.onObstacleHappen();
            is360Order=false;
        }
        //如果发现当前已经无命令执行，且tempOderId为自己预设的id，则表示命令执行完毕
        else if(commandStatus==0 && SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_running_time&&((tempOrderId==1&&deviceOrderId==255)||tempOrderId>deviceOrderId)
                && tempOrderId == SerialPortOrderController.getOrderId()) {
            //设备端执行命令结束，重置socket端的状态
            System.out.println("debug，接收到命令执行结束，deviceOrderId : "+deviceOrderId+" , tempOrderId : "+tempOrderId);
            deviceOrderId=tempOrderId;
            if(is360Order){
                //为360命令
                lineSurfaceView.orderFinish(false);
                is360Order=false;
            }else{
                lineSurfaceView.orderFinish();
            }
        }else if (tempOrderId == 0 && SerialPortOrderController.isDoClean){//上述完成后，检测设备是否重置命令状态，如果是，则重置命令
            SerialPortOrderController.isDoClean=false;
            lineSurfaceView.resetOrderId();
            deviceOrderId=0;
            isInitOrder=true;
            System.out.println("debug id重置成功");
        }
        //根据上述判断当前的帆板杆状态
        if(selectLeft==0){
            MastStateControl.isRealLeftOpen=false;
        }else{
            MastStateControl.isRealLeftOpen=true;
        }
        if(selectRight==0){
            MastStateControl.isRealRightOpen=false;
        }else{
            MastStateControl.isRealRightOpen=true;
        }

        if(mastStatus==0){
            MastStateControl.isRealMastOpen=false;
        }else{
            MastStateControl.isRealMastOpen=true;
        }
        //是否刷新当前的控制面板
        if(isSyncMastState){
            MastStateControl.syncState();
            isSyncMastState=false;
        }
    }

    /**
     * wifi模块状态变化的回调
     */
    @Subscriber(tag = "SDStatus_Changed")
    private void SDStatus_Changed(Integer currentStatus) {
        System.out.println("debug 2 wifi模块状态变化：" + currentStatus);
    }
    /**
     * wifi模块状态变化的回调
     */
    @Subscriber(tag = "OnStatusChamnge")
    private void OnStatusChamnge(int currentStatus) {
        System.out.println("debug 1 wifi模块状态变化：" + currentStatus);
    }

    /***************************相应动作****************************/


    /**
     * 视频和电量，更新标识
     * @param val   设置电量
     * @param isOn  isOn为true电量已开启，为false未开启
     */
    private void setPowerVal(int val, boolean isOn) {
        // The colour is chosen as follows: off uses white_transparent, on and under 20 uses
        // colorAccent, otherwise withe. For example, 15 and on gives colorAccent, and 0 and off
        // gives white_transparent.
        if (currentPowerVal != val || currentPowerOn != isOn) {
            currentPowerVal = val;
            currentPowerOn = isOn;
            int resId;
            powerTV.setText(currentPowerVal + "%");
            if (!currentPowerOn) {
                resId = R.color.white_transparent;
            } else {
                if (currentPowerVal < 20) {
                    resId = R.color.colorAccent;
                } else {
                    resId = R.color.withe;
                }
            }
            powerTV.setTextColor(ContextCompat.getColor(this, resId));
        }
    }

    /**
     * 改变选中的命令，使子项高亮显示
     * @param position 选中的位置
     */
    private void changeSelectedItem(int position) {
        // The static field is the only selection store; the adapter reads it during the refresh,
        // and the list then scrolls to the row.
        currentSelectItemPosition = position;
        refreshListView();
        programmingListView.smoothScrollToPosition(position);
    }

    /***************************wifi相关的操作****************************/

    /**
     * 搜索设备，
     * 如果发现符合要求的作品，则尝试连接
     */
    private void doWifiScan() {
        //开始搜索
        connectInfo= wifiUtils.getConnectionInfo();
        String connectName=WifiUtils.getNoQuotationMarksSSID(connectInfo.getSSID());
        if(!checkWifiName(connectName)){
            //没有连接上正确的设备网络，执行断开和搜索
            //此断开wifi并未执行取消保存并重新连接，因此可能会出现无法连接wifi情况
            boolean disconnected = wifiUtils.wifiManager.disconnect();
            System.out.println("断开连接结果："+disconnected);
            wifiUtils.startScan();
            ToastUtils.sendMsg(mHandler, AppConfig.handler_flag_showToast, "开始搜索设备");
        }
    }

    /**
     * wifi模块事件实现
     */
    private WifiBroadCastReceiver.WifiEvent wifiEvent = new WifiBroadCastReceiver.WifiEvent(){
        @Override
        public void onWifiStateChange(int state) {
            System.out.println("debug wifi 状态变更 : "+state);
            switch (state){
                //wifi模块可用
                case WifiManager.WIFI_STATE_ENABLED:
                    doWifiScan();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onGetScanResult() {
            //搜索结束，开始连接
            System.out.println("debug wifi 搜索成功，可以获取结果了");
            // Links the first SSID with the target prefix, using an empty password and the cipher
            // read from its capabilities. The loop stops after that one.
            List<ScanResult> resultList=wifiUtils.getScanResult();
            System.out.println("debug 搜索结果长度 ："+resultList.size());
            boolean isFindDevice = false;
            //搜索完毕，如果有目标设备，连接设备
            for(ScanResult scanResult:resultList){
                String SSID=scanResult.SSID;
                System.out.println("debug SSID ："+SSID);
                if(checkWifiName(SSID)){
                    WifiConfiguration wifiConfiguration=WifiUtils.createWifiConfig(scanResult.SSID,"",WifiUtils.getWifiCipher(scanResult.capabilities));
                    //保存该网络，连接
                    wifiUtils.linkWifi(wifiConfiguration);
                    isFindDevice = true;
                    break;
                }
            }
            if(!isFindDevice){
                ToastUtils.sendMsg(mHandler, AppConfig.handler_flag_showToast, "没有找到设备网络，请检查设备上电情况");
            }
        }

        @Override
        public void onNetworkStateChange(NetworkInfo.DetailedState state) {
            System.out.println("debug 连接状态变更："+state);
            switch (state){
                //已连接
                case CONNECTED:
                    if(isLinkedDevice)
                        return;
                    connectInfo=wifiUtils.getConnectionInfo();
                    String connectName=connectInfo.getSSID();
                    connectName=WifiUtils.getNoQuotationMarksSSID(connectName);
                    if(checkWifiName(connectName)) {
                        updateWifiUI(true);
                    }else{
                        //连接的网络名称不对
                        updateWifiUI(false);
                        return;
                    }
                    isSyncMastState=true;
                    lineSurfaceView.doResetOrderId();//直接复位command，防止任何异常
                    //连接后的具体操作
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            //防止在主线程进行操作，因此使用线程池
                           wifination.naInit("");
                           EventBus.getDefault().register(MainActivity_MoonCar.this);
                        }
                    });
                    break;
                //未连接，或连接失败
                default:
                    if(!isLinkedDevice)
                        return;
                    if(connectInfo!=null){
                        //取消连接
                        connectInfo=null;
                    }
                    updateWifiUI(false);
                    wifination.naStopReadUdp();
                    wifination.naStop();
                    if(SerialPortOrderController.getOrderState()==SerialPortOrderController.order_state_running_time){
                        lineSurfaceView.orderFinish();
                    }
                    break;
            }
        }
    };

    /**
     * 检查wifi名称是否为指定wifi信息
     * @param name
     * @return
     */
    private boolean checkWifiName(String name){
        // Prefix match on the SSID: "FPV-WIFI-1A" passes, while "FPV-WIF" and "" fail because they
        // are shorter than the prefix.
        if(name.isEmpty()||name.length()<targetName.length()){
            return false;
        }
        String targetWifiName=name.substring(0,targetName.length());
        return targetName.equals(targetWifiName);
    }

    /**
     * 更新wifi设备连接成功或失败时的UI显示
     * 更新isLinkedDevice以控制其他的功能
     */
    private void updateWifiUI(boolean isConnected){
        System.out.println("触发 wifi UI 变更："+isConnected);
        // Acts only on real transitions. A disconnect also zeroes the power label and clears
        // isInitOrder and is360Order, so a reconnect must pass the reset handshake again.
        if(isConnected&&!isLinkedDevice){
            //之前未连接设备
            isLinkedDevice=true;
            //改变wifi按钮图标为有连接
            wifi_btn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.mooncar_pic_wifi_withe));
            ToastUtils.sendMsg(mHandler, AppConfig.handler_flag_showToast, "设备连接成功");
        }else if((!isConnected)&&isLinkedDevice){
            //之前连接着设备
            isLinkedDevice=false;
            //改变wifi按钮图标为无法连接
            wifi_btn.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.mooncar_pic_wifi_grey));
            //改变电量文字
            setPowerVal(0, false);
            isInitOrder=false;
            is360Order=false;
        }
    }
    /**
     * 检查当前是否可以正常操作命令
     * 正常情况有：
     * 命令未在执行，没有点击继续命令（即继续命令时操作中暂停没有回调，故此方法需要考虑，否则会出现图片与命令不联动的情况）
     * @return 返回true或为能正常操作，返回false则无法操作命令
     */
    private boolean checkNormalControl(){
        // Editing is allowed only when the controller is not running and the route animation is
        // not moving; either one alone blocks it.
        System.out.println("检查当前 动画 状态："+lineSurfaceView.carIsMoving());
        System.out.println("检查当前 命令 状态："+SerialPortOrderController.getOrderState());
        return SerialPortOrderController.getOrderState() != SerialPortOrderController.order_state_running_time && !lineSurfaceView.carIsMoving();
    }
    /**
     * 检查当前选中的命令是否合法
     * @return  返回true为合法，返回false为不合法
     */
    private boolean checkLegalCurrentSelectPosition(){
        // A valid selection is 0..size-1; -1 and positions left past the end after removals both
        // fail.
        return currentSelectItemPosition>-1&&currentSelectItemPosition<programmingList.size();
    }

    /***************************系统事件****************************/

    /**
     * 程序被暂停的方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A running order is ended locally with orderFinish(false) when the screen leaves the
        // foreground.
        if(SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_running_time){
            //设备端执行命令结束，重置socket端的状态
            System.out.println("debug 3 onPause 测试报错2");
            lineSurfaceView.orderFinish(false);
        }
    }

    /**
     * 程序回到前台的方法
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * 程序被销毁的方法
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        System.out.println("debug onDestroy 销毁了");
        // Unregisters from EventBus and stops the native session when the activity is destroyed.
        EventBus.getDefault().unregister(this);
        wifination.naStop();
        //权限未通过时wifiUtils尚未创建
        if (wifiUtils != null) {
            wifiUtils.unBindListen();
        }
    }
    /**
     * 返回时的操作
     */
    @Override
    public void onBackPressed() {
        doFinish();
        super.onBackPressed();
    }


    /**
     * 命令点击事件
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Tapping a row only moves the highlight; it neither executes nor edits the command.
            changeSelectedItem(i);
        }
    };

    /**
     * 编程命令列表的Adapter
     */
    private class ProgrammgingAdapter extends BaseAdapter{
        /**
         * Item ids are simply positions, and every call reads the outer programmingList directly.
         */
        private LayoutInflater layoutInflater;
        public ProgrammgingAdapter(Context context){
            this.layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return programmingList.size();
        }

        @Override
        public Object getItem(int i) {
            return programmingList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View viewCache, ViewGroup viewGroup) {
            //listview缓存
            ViewHolder holder = null;
            //viewCache用于判断第一次初始化
            if(viewCache == null){
                holder = new ViewHolder();
                //加载实例
                viewCache = layoutInflater.inflate(R.layout.activity_main_mooncar_program_item, null);
                //复制缓存
                holder.actionText = (TextView) viewCache.findViewById(R.id.actionText);
                //重设缓存
                viewCache.setTag(holder);
            }else {
                //初始化完毕后直接获取第一次保存的ViewHolder
                holder = (ViewHolder) viewCache.getTag();
            }

            //此处显示具体数据
            int index = i + 1;
            String indexS = index + ".";
            if(index < 10) {
                indexS = "0" + indexS;
            }
            holder.actionText.setText(indexS + ((ProgrammingPojo)getItem(i)).getActionText());

            // 501–799 uses size 12 and 500 or less uses 10. At 800 and above the layout's own size
            // is kept; gameHeight never changes after initView, so recycled rows agree.
            if(gameHeight < 800 && gameHeight > 500){
                holder.actionText.setTextSize(12);
            }else if(gameHeight <= 500){
                holder.actionText.setTextSize(10);
            }

            // The selected row gets mainColor, executed rows transparentRed, and all others
            // transparent. Each branch sets a colour, so recycled views never keep a stale one.
            if(i != currentSelectItemPosition){
                if(programmingList.get(i).isExecute())
                    viewCache.setBackgroundColor(ContextCompat.getColor(MainActivity_MoonCar.this, R.color.transparentRed));
                else
                    viewCache.setBackgroundColor(ContextCompat.getColor(MainActivity_MoonCar.this ,R.color.transparent));
            }else{
                viewCache.setBackgroundColor(ContextCompat.getColor(MainActivity_MoonCar.this, R.color.mainColor));
            }
            return viewCache;
        }
    }

    /**
     * 主要用于接收Findviewbyid中的控件，并加以引用重用
     */
    class ViewHolder {
        public TextView actionText;
    }

    /**
     * Shared exit for permission refusal, the back key and the preview button.
     */
    public void doFinish(){
        finish();
    }
}
