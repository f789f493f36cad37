/*
 * Draws a steering-wheel bitmap on a translucent SurfaceView and animates its angle together with
 * a numeric steering value kept in OrderUtils. turnStart runs a linear AnimatorSet toward ±450
 * degrees and toward minSWVal or maxSWVal. turnStop cancels any running set and returns to 0
 * degrees and a chosen centre value at twice the speed. Each animation update rebuilds
 * currentNeedDegree from lastDegree, and a loop posted through ThreadUtils redraws while isDraw is
 * set; isOnceDraw makes that loop stop after one frame. setOrderUtils must be called with a
 * non-null object before turnStart or turnStop, because both read it.
 */
package com.evrenor.evrenor.PioneerOne.ExpandView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import com.evrenor.evrenor.PioneerOne.OrderUtils;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.PicUtils;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;

/**
 * 使用surfaceview来实现角度转动，数值变化
 */
public class SteeringWheelView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private Canvas canvas;//具体画布
    private SurfaceHolder surfaceHolder;//画布容器

    private Bitmap svBit;//具体图像
    private Paint svbPaint;//画笔

    private float vWidth, vHeight;//控件宽高

    private Context mContext;

    private boolean isInit = false;//属性值是否初始化
    private boolean isDraw = false;//绘制循环是否在运行
    private boolean isOnceDraw = true;//只画一次

    private final int firstNeedDegree = 0;
    /**
     * Positive values turn the wheel left, because onDrawing rotates the canvas by the negated
     * angle; during turnStart the value stays within -450 to 450.
     */
    private int currentNeedDegree;//当前需要旋转的角度
    /**
     * This is the distance travelled from lastDegree in the current animation, from 0 up to the
     * full span; its sign comes from isLeft.
     */
    private int rotateNeedDegree = 0;//每次值变化旋转的角度
    private int lastDegree;//上次需要旋转的角度

    private OrderUtils orderUtils;

    private ValueAnimator rotateAnima;//转动动画
    private ValueAnimator rotateValAnima;//数值变化动画
    private AnimatorSet animatorSet;//动画集合

    private boolean isLeft = true;//是否朝左

    private final int maxDegree = 450;//最大度数

    private final int maxLeftNeedDegree = 450;//最大左转度数
    private final int maxRightNeedDegree = -450;//最大右转度数

    /**
     * Durations come from this speed: 0 to 450 takes 2000 ms in turnStart, and 450 back to 0 takes
     * 1000 ms in turnStop at double speed.
     */
    private final int rotateSpeed = 225;//运动速度：每秒转动225度

    public SteeringWheelView(Context context) {
        super(context);
        initView(context);
    }

    public SteeringWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SteeringWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        mContext = context;

        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // The bitmap is unscaled here; initData scales it once the surface exists and the view
        // width is known.
        svBit= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.po_pic_icon_steering_wheel);
        svbPaint = new Paint(Paint.DITHER_FLAG);
        svbPaint.setAntiAlias(true);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        rotateAnima = new ValueAnimator();
        rotateAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to the span, and updateNeedDegree applies the
                // direction.
                rotateNeedDegree = Math.abs((Integer) animation.getAnimatedValue());
                updateNeedDegree();
            }
        });

        rotateValAnima = new ValueAnimator();
        rotateValAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The steering value is written straight into orderUtils on every frame, so
                // orderUtils must stay non-null while the set runs.
                orderUtils.currentSWVal = (int)animation.getAnimatedValue();
            }
        });

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // With isOnceDraw true, the draw loop paints one more frame at the final angle and
                // then ends.
                isOnceDraw = true;
                /**
                 * 每次旋转后，存储本次的旋转度数到lastDegree，
                 * 下次旋转时在此基础上累加。旋转时使用线性补间动画，所以是均匀速转。
                 */
                lastDegree = currentNeedDegree;

                // For ints this holds only when currentSWVal equals the centre value exactly, so a
                // turnStart run that ends at the min or max value does not call steeringWheelStop.
                if(orderUtils.currentSWVal < orderUtils.currentSW_CenterVal + 1 && orderUtils.currentSWVal > orderUtils.currentSW_CenterVal - 1)
                //旋转结束
                orderUtils.steeringWheelStop();
                System.out.println("动画播放完成");
            }
        });
        animatorSet.playTogether(rotateAnima,rotateValAnima);
    }

    private void initData(){
        vWidth = (float) getWidth();
        vHeight = (float) getHeight();

        currentNeedDegree = 0;//当前指针位于最上方
        lastDegree = 0;//同上
        // Scales to 85% of the view width, so it relies on getWidth being non-zero by the time
        // surfaceCreated runs.
        svBit = PicUtils.scaleBit(svBit,true,(float) (vWidth * 0.85));//缩放图像,根据需求
    }

    /**
     * 替换背景图片
     * @param id
     */
    public void setImage(int id){
        svBit = BitmapFactory.decodeResource(mContext.getResources(), id);
        // initData scales only the first image, so one set after it is scaled here.
        if (isInit) svBit = PicUtils.scaleBit(svBit,true,(float) (vWidth * 0.85));
    }

    /**
     * 初始化指令类
     * @param orderUtils
     */
    public void setOrderUtils(OrderUtils orderUtils){
        // Cancelling before the field is cleared lets onAnimationEnd, which reads orderUtils,
        // still see the old object.
        if(orderUtils == null && animatorSet.isRunning()){
            animatorSet.cancel();
        }
        this.orderUtils = orderUtils;
    }

    /**
     * 方向盘需要旋转
     * @param isLeft true为左，false为右
     */
    public void turnStart(boolean isLeft){
        this.isLeft = isLeft;
        // isOnceDraw false keeps the draw loop running until the animation ends.
        isOnceDraw = false;
        startDrawing();
        /**
         * 如果需要左转，则传递最大左转度数maxLeftNeedDegree。下面同理
        */
        startRotateAnima(currentNeedDegree,isLeft ? maxLeftNeedDegree : maxRightNeedDegree,orderUtils.currentSWVal,
                isLeft ? orderUtils.minSWVal : orderUtils.maxSWVal,rotateSpeed);
    }

    /**
     * 方向盘需要回正
     */
    public void turnStop(){
        // Cancelling fires onAnimationEnd, which saves the angle reached into lastDegree and sets
        // isOnceDraw to true, so isOnceDraw is reset below.
        if(animatorSet.isRunning()){
            animatorSet.cancel();
            System.out.println("debug 取消动画");
        }
        // Returning to 0 runs toward zero from the side the wheel is on. For example, at 300 isLeft
        // becomes false, the angle is 300 - n, and it reaches 0 at n = 300.
        isLeft = currentNeedDegree < 0;
        isOnceDraw = false;
        startDrawing();
        // Picks the centre value. With LC=100 and RC=120, a value of 90 goes to 100, 130 goes to
        // 120, and 110 (or 100, or 120) goes to the midpoint 110.
        if(orderUtils.currentSWVal < orderUtils.normalSW_LC_Val && orderUtils.currentSWVal < orderUtils.normalSW_RC_Val){
            orderUtils.currentSW_CenterVal = orderUtils.normalSW_LC_Val;
        }else if(orderUtils.currentSWVal > orderUtils.normalSW_LC_Val && orderUtils.currentSWVal > orderUtils.normalSW_RC_Val){
            orderUtils.currentSW_CenterVal = orderUtils.normalSW_RC_Val;
        }else {
            orderUtils.currentSW_CenterVal = (orderUtils.normalSW_LC_Val+orderUtils.normalSW_RC_Val)/2;
        }
        /**
         * 回正，将目标角度设为 0
        */
        startRotateAnima(currentNeedDegree,0,orderUtils.currentSWVal,orderUtils.currentSW_CenterVal,rotateSpeed * 2);
    }

    /**
     * Returns false when no set has been built or the set is idle.
     */
    public boolean animaIsRunning(){
        if(animatorSet != null && animatorSet.isRunning()){
            return true;
        }else {
            return  false;
        }
    }
    /**
     * 开始转动画
     * @param startDegree 开始旋转角度
     * @param endDegree 结束旋转角度
     */
    private void startRotateAnima(int startDegree,int endDegree, int startVal, int endVal,long speed){
        // Updates are measured from the angle where this animation begins, which also covers a
        // start from the middle of a cancelled turn.
        lastDegree = currentNeedDegree;
        int realDegree = Math.abs(endDegree - startDegree);
        // For example, 300 degrees at 225 per second gives 1333 ms; a span of 0 gives a zero
        // duration.
        int realMill = (int)(((float)realDegree / speed) * 1000);
        System.out.println("**************************");
        System.out.println("旋转动画准备开始，参数如下");
        System.out.println("初始度数："+startDegree);
        System.out.println("终点度数："+endDegree);
        System.out.println("初始数值："+startVal);
        System.out.println("终点数值："+endVal);
        System.out.println("实际角度："+realDegree);
        System.out.println("旋转速度："+speed + " 每秒");
        System.out.println("实际毫秒："+realMill);
        System.out.println("**************************");
        // Both animators share the set's duration and linear interpolator, so the angle and the
        // value move in step.
        rotateAnima.setIntValues(0,realDegree);
        rotateValAnima.setIntValues(startVal,endVal);
        animatorSet.setDuration(realMill);
        animatorSet.start();
        // The start call is made after the set has started, so the animation is already running
        // when orderUtils is notified.
        orderUtils.steeringWheelStart();
    }

    /**
     * 更新当前度数
     */
    private void updateNeedDegree(){
        // For example, lastDegree 100, isLeft false and an offset of 40 give 60.
        if(isLeft){
            currentNeedDegree = lastDegree + rotateNeedDegree;//加上上圈数
        }else {
            currentNeedDegree = lastDegree - rotateNeedDegree;//减去本次旋转度数
        }
        System.out.println("当前数值："+currentNeedDegree+"，需要旋转的数值："+rotateNeedDegree+"，last值为："+lastDegree);
    }

    //设置绘制属性
    private void setBit() {
        // Draws a single frame at the current angle, as used by surfaceChanged.
        isOnceDraw = true;
        startDrawing();
    }

    private void startDrawing(){
        isDraw = true;
        // isDraw is set before posting so that run enters its loop.
        ThreadUtils.post(this);
    }

    private void drawClean(){
        // CLEAR wipes the canvas; switching to SRC makes the bitmap replace pixels instead of
        // blending with what is left.
        svbPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(svbPaint);
        svbPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private void onDrawing(){
        try{
            canvas = surfaceHolder.lockCanvas();
            // No surface yet or any more: the loop ends, and surfaceChanged draws again.
            if (canvas == null) {
                isDraw = false;
                return;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//背景
            drawClean();
            canvas.save();
            //画布翻转顺时针 -> 指针逆时针旋转
            canvas.rotate(- currentNeedDegree,vWidth / 2,vHeight / 2);
            canvas.drawBitmap(svBit,(vWidth - svBit.getWidth())/2,(vHeight - svBit.getHeight())/2,svbPaint);//指针
            canvas.restore();
        }finally {
            if(canvas != null){
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // With isOnceDraw false, run calls onDrawing again and repeats frame after frame.
            if(isOnceDraw){
                isDraw = false;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("debug suface创建");
        // Only the first surface creation sets sizes and angles, so a recreated surface keeps the
        // current angle and the already scaled bitmap.
        if(!isInit){
            initData();
            isInit = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println("debug suface变化");
        setBit();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("debug suface销毁");
    }

    @Override
    public void run() {
        // Loops until onDrawing clears isDraw, after a single frame or when no canvas can be
        // locked.
        while (isDraw){
            onDrawing();
        }
    }
}
