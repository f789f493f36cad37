/*
 * Runs a four-step steering calibration over Bluetooth. When the service binds and reports a
 * connection, it takes the order helper, turns calibration mode on and sends the first target
 * position. Holding an arrow runs a linear animator that moves a shared steering value toward 1 or
 * 255 at 45 per second, sending start when the sweep begins and stop when it ends or is cancelled.
 * Each confirm press stores the current value for the step, sends the next position and moves the
 * lit indicator. The fourth press sends all four values and closes the screen; leaving turns
 * calibration off and unbinds the service.
 */
package com.evrenor.evrenor.PioneerOne;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evrenor.evrenor.PioneerOne.DialogView.PoCalibrationDialog;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Helper;
import com.evrenor.evrenor.tools.BlueToothGroup.BlueTooth4p0_Service;
import com.evrenor.evrenor.tools.ToastUtils;

public class PoCalibrationActivity extends AppCompatActivity {
    private BlueTooth4p0_Helper btHelper;
    private ValueAnimator rotateValAnima;
    private OrderUtils orderUtils;

    private ImageView circleImg1, circleImg2, circleImg3, circleImg4;
    private TextView circleText1, circleText2, circleText3, circleText4;
    /**
     * Ranges 1 to 4 and picks both the confirm case and the lit indicator; the confirm handler
     * finishes at 4 before it would advance to 5.
     */
    private int currentCalibrationPosition=1;//当前校准步骤
    /**
     * Filled one per confirm step in the order maxLeft, LTC, maxRight, RTC, but handed to
     * setInitOrder as maxLeft, RTC, LTC, maxRight.
     */
    private int maxLeft,maxRight,LTC,RTC;//需要记录的四个参数

    private int screenWidth, screenHeight;//屏幕宽高
    private int gameWidth,gameHeight;


    /**
     * Records which arrow owns the current turn: onOne for left, onTwo for right, onNull when
     * none, so only one arrow can steer at a time.
     */
    private DoubleBtnState arrowBtnState = DoubleBtnState.onNull;
    private enum DoubleBtnState{
        onNull, onOne, onTwo
    }

    private boolean isLeft = true;//驾驶导引的左右键按下标志

    private String Tag = "PioneerOne_Calibration";
    private int handler_msg_toast_flag = 0;
    /**
     * Lets callbacks post a toast to the main thread: a message whose what equals
     * handler_msg_toast_flag carries the text in obj.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 此处为子线程发过来的消息，也就是非主线程给主线程的消息
            if (msg.what == handler_msg_toast_flag){
                ToastUtils.normalToast(PoCalibrationActivity.this,(String)msg.obj);//简单显示
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pioneer_activity_calibration);
        initView();
    }

    private void initView() {
        //获取屏幕尺寸
        Point point = AppUtils.getDeviceScreen(PoCalibrationActivity.this);
        screenHeight = point.y;
        screenWidth = point.x;
        // Fits the largest 1920:1080 box inside the screen. For a 2340x1080 screen the ratio 2.17
        // is wider than 1.78, so the height stays 1080 and the width becomes (int)(1.78 * 1080) =
        // 1920; a narrower screen keeps its width and shrinks the height instead.
        float scale_screen = (float)screenWidth / (float)screenHeight;
        float scale_game = 1920f / 1080f;
        if (scale_screen > scale_game){
            //以高度为贴合点
            gameHeight = screenHeight;
            gameWidth = (int) (scale_game * gameHeight);
        }else if (scale_screen < scale_game){
            //以宽度为贴合点
            gameWidth = screenWidth;
            gameHeight = (int) (gameWidth / scale_game);
        }else {
            gameHeight = screenHeight;
            gameWidth = screenWidth;
        }
        Log.i(Tag,"屏幕高度：" + screenHeight + "，屏幕宽度：" + screenWidth);
        Log.i(Tag,"游戏高度：" + gameHeight + "，游戏宽度：" + gameWidth);
        Log.i(Tag,"屏幕比例：" + scale_screen + "，游戏比例：" + scale_game);
        // Gives gameLayout the fitted size so its content keeps the fixed ratio on any screen.
        View game_layout = findViewById(R.id.gameLayout);
        ViewGroup.LayoutParams ll = game_layout.getLayoutParams();
        ll.height = gameHeight;
        ll.width = gameWidth;
        game_layout.setLayoutParams(ll);

        //提前查找指示灯的view
        circleImg1 = findViewById(R.id.circleImg1);
        circleImg2 = findViewById(R.id.circleImg2);
        circleImg3 = findViewById(R.id.circleImg3);
        circleImg4 = findViewById(R.id.circleImg4);
        circleText1 = findViewById(R.id.circleText1);
        circleText2 = findViewById(R.id.circleText2);
        circleText3 = findViewById(R.id.circleText3);
        circleText4 = findViewById(R.id.circleText4);

        //初始化属性动画
        rotateValAnima = new ValueAnimator();
        // Each frame writes the animated value into orderUtils.currentSWVal, the value confirm
        // records and the next turn starts from; the animator starts only from an arrow touch,
        // which already requires orderUtils to be set.
        rotateValAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value is an int because the range is set with setIntValues.
                // 记录当前角度
                orderUtils.currentSWVal = (int)animation.getAnimatedValue();
                System.out.println("值为：" + orderUtils.currentSWVal);
            }
        });
        rotateValAnima.setInterpolator(new LinearInterpolator());//线性匀速插值
        // onAnimationEnd runs both when a sweep reaches its end value and after cancel() in
        // turnStop, so the stop order is sent in either case.
        rotateValAnima.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                orderUtils.steeringWheelStop();//发送停止转向指令
                System.out.println("动画播放完成");
            }
        });

        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the arrows, confirm waits for orderUtils, which is null until connected.
                if (orderUtils == null) return;
                // Cases 1 to 3 store the value for this step and request the next position, then
                // fall through to advance the indicator; case 4 returns first, so the step never
                // goes past 4.
                switch (currentCalibrationPosition){
                    case 1:
                        maxLeft = orderUtils.currentSWVal;//记录角度
                        orderUtils.changeCalibrationPosition(orderUtils.calibration_position_left_to_center);//直接发送下一个对齐指令
                        break;
                    case 2:
                        LTC = orderUtils.currentSWVal;
                        orderUtils.changeCalibrationPosition(orderUtils.calibration_position_max_right);//发送下一个对齐指令
                        break;
                    case 3:
                        maxRight = orderUtils.currentSWVal;
                        orderUtils.changeCalibrationPosition(orderUtils.calibration_position_right_to_center);//发送最后一个对齐指令
                        break;
                    case 4:
                        RTC = orderUtils.currentSWVal;
                        orderUtils.setInitOrder(maxLeft,RTC,LTC,maxRight);//结束校准，把最后的所有据按照为新初始值
                        ToastUtils.normalToast(PoCalibrationActivity.this,"校准完毕");
                        finish();
                        return;
                }
                changePosition(currentCalibrationPosition + 1);
            }
        });
        // Shared by both arrows; it returns false so the views still get their default handling.
        View.OnTouchListener arrowTouchEvent = new View.OnTouchListener() {//提前设置一个公共的触摸事件，变量setOnTouchListener会比较方便
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (orderUtils == null){
                    System.out.println("orderUtils 是空的");
                    return false;
                }

                // Any view other than the left arrow is taken as the right arrow.
                boolean isBtnLeft = (v.getId() == R.id.btn_arrow_left);//判断是否是左边

                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    arrowKeyDown(isBtnLeft);
                }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    arrowKeyUp(isBtnLeft);
                }
                return false;
            }
        };
        findViewById(R.id.btn_arrow_left).setOnTouchListener(arrowTouchEvent);
        findViewById(R.id.btn_arrow_right).setOnTouchListener(arrowTouchEvent);


        findViewById(R.id.helpBtn).setOnClickListener(new View.OnClickListener() {//启动帮助界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PoCalibrationActivity.this, PoCalibrationDialog.class);
                startActivity(intent);//启动页面
            }
        });
        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//直接销毁页面
            }
        });

        // Only when the link is already connected does this set orderUtils, listen for disconnects
        // and send the max-left position for step 1; otherwise orderUtils stays null and the
        // arrows and confirm do nothing.
        btHelper = new BlueTooth4p0_Helper(this, new BlueTooth4p0_Helper.BTServiceBindListener() {
            @Override
            public void onBindSuccess() {
                if (btHelper.isBTConnecting()){//如果为连接状态，设置蓝牙最新连接的状态监听
                    btHelper.setBTListener(btListener);
                    orderUtils = btHelper.getPoOrderUtils();
                    orderUtils.setCalibration(true);//告诉服务，进入校准程序
                    orderUtils.changeCalibrationPosition(orderUtils.calibration_position_max_left);
                }
            }
        });
    }

    /**
     * Dims the old indicator before changing the index, then lights the new one; asking for the
     * current step does nothing.
     */
    private void changePosition(int position){
        System.out.println("position 的值为：" + position);
        if (position == currentCalibrationPosition){
            return;//不必重复修改
        }
        changeViewLight(currentCalibrationPosition,false);//取消上一个的高亮
        currentCalibrationPosition = position;
        changeViewLight(currentCalibrationPosition,true);//点亮此次序号的高亮
    }

    /**设置某个序号的指示灯是否高亮*/
    private void changeViewLight(int position,boolean isHighLight){
        // Numbers outside 1 to 4 return without touching any view.
        ImageView index_img_temp;
        TextView index_text_temp;
        switch (position){
            case 1:
                index_img_temp = circleImg1;
                index_text_temp = circleText1;
                break;
            case 2:
                index_img_temp = circleImg2;
                index_text_temp = circleText2;
                break;
            case 3:
                index_img_temp = circleImg3;
                index_text_temp = circleText3;
                break;
            case 4:
                index_img_temp = circleImg4;
                index_text_temp = circleText4;
                break;
            default:
                return;//序号超过范围，取消操作，直接退出
        }
        if (isHighLight){
            //如果设置为高亮
            index_img_temp.setImageDrawable(getDrawable(R.drawable.po_pic_circle_high_light));
            index_text_temp.setTextColor(ContextCompat.getColor(this,R.color.main_lightGreen));
        }else {
            index_img_temp.setImageDrawable(getDrawable(R.drawable.po_pic_circle_gray));
            index_text_temp.setTextColor(ContextCompat.getColor(this,R.color.po_picTextGray));
        }
    }

    /**驾驶导引的左右键按下*/
    private void arrowKeyDown(boolean isLeft){
        String tempLog = isLeft ? "左键" : "右键";
        System.out.println(tempLog + "按下");
        // A second press while a turn is running is ignored, so pressing the other arrow neither
        // restarts nor reverses the sweep.
        if (arrowBtnState != DoubleBtnState.onNull){
            return;//非空，抬起动作没有完成
        }else {
            if (isLeft){
                arrowBtnState = DoubleBtnState.onOne;
            }else {
                arrowBtnState = DoubleBtnState.onTwo;
            }
            this.isLeft = isLeft;
            turnStart();//开始转向
        }
    }
    /**驾驶导引的左右键抬起*/
    private void arrowKeyUp(boolean isLeft){
        String tempLog = isLeft ? "左键" : "右键";
        System.out.println(tempLog + "抬起");
        DoubleBtnState tempState = isLeft ? DoubleBtnState.onOne : DoubleBtnState.onTwo;
        // Only releasing the arrow that started the turn stops it; releasing the other one is
        // ignored.
        if (arrowBtnState != tempState){
            return;//抬起的与按下的不是同一个键，抬起动作没有完成
        }else {
            arrowBtnState = DoubleBtnState.onNull;
            turnStop();//停止转向
        }
    }
    /**开始转向*/
    private void turnStart(){
        // Starting from the last recorded value lets consecutive presses continue from where the
        // previous sweep stopped.
        int startVal = orderUtils.currentSWVal;//起始的角度
        int endVal = isLeft ? 1 : 255;//终点角度
        long speed = 45;//每秒的角度差值
        startRotateAnima(startVal,endVal,speed);
    }

    /***
     * @param iniVal 初始角度
     * @param endVal 终点角度
     * @param speed 每秒的角度
     */
    private void startRotateAnima(int iniVal, int endVal, long speed){
        // Duration is the distance divided by the speed, in milliseconds. Turning left from 128 to
        // 1 gives 127 / 45 * 1000 = 2822.2, truncated to 2822 ms; a start value already equal to
        // the end gives 0 ms.
        int realVal = Math.abs(endVal - iniVal);//实际角度大小
        int realTime = (int) ((float)realVal / speed * 1000);//实际的动画时长，角度除以每秒多少°

        System.out.println("**************************");
        System.out.println("旋转动画准备开始，参数如下");
        System.out.println("初始度数：" + iniVal);
        System.out.println("终点度数：" + endVal);
        System.out.println("实际角度：" + realVal);
        System.out.println("旋转速度：" + speed + " 每秒");
        System.out.println("实际毫秒：" + realTime);
        System.out.println("**************************");
        rotateValAnima.setIntValues(iniVal,endVal);//确定转动的范围
        rotateValAnima.setDuration(realTime);//设置转动时长
        rotateValAnima.start();//开启动画
        // The start order goes out after the animator starts, so the value begins changing as the
        // order is sent.
        orderUtils.steeringWheelStart();//发送开始转向指令
    }

    /**停止转向*/
    private void turnStop(){
        // Cancels only a sweep still in progress; a finished sweep has already sent its stop order
        // from the end listener.
        if (rotateValAnima.isRunning()){
            rotateValAnima.cancel();//取消动画
            System.out.println("debug 取消动画");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // orderUtils is null when no connection was seen at bind time, so calibration mode was
        // never turned on.
        if (orderUtils != null){
            orderUtils.setCalibration(false);//告诉服务，取消校准程序
        }
        if (btHelper != null){
            btHelper.unbindBTService();
        }
    }

    /**蓝牙连接状态监听，有可能蓝牙由于意外断开连接*/
    private BlueTooth4p0_Service.BTStateListener btListener = new BlueTooth4p0_Service.BTStateListener() {
        @Override
        public void onBTDeviceFound(BluetoothDevice device) {

        }

        @Override
        public void onBTScanFinish() {

        }

        @Override
        public void onBTConnectStart() {

        }

        @Override
        public void onBTConnectSuccess() {

        }

        @Override
        public void onBTDisconnect() {
            //蓝牙断开连接
            if (btHelper != null){
                btHelper.unbindBTService();
                ToastUtils.sendMsg(mhandler,handler_msg_toast_flag,"蓝牙已断开");
                finish();//直接销毁界面
            }
        }
    };
}
