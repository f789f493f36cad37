/*
 * Draws a speed dial and a rotating pointer on a transparent SurfaceView stacked on top, and moves
 * the pointer together with the speed value kept in the shared OrderUtils. addSpeedAction swings
 * the pointer from its current angle toward -90 while the speed runs to the max or min value.
 * slowSpeedAction swings it back to 90 while the speed returns to the normal value. Both play two
 * ValueAnimators in one AnimatorSet. run draws frames wherever ThreadUtils.post runs it, looping
 * while isDraw holds, or drawing one frame when isOnceDraw is set. setOrderUtils must come before
 * either action, since both read and write orderUtils.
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

public class SpeedPanView extends SurfaceView implements SurfaceHolder.Callback, Runnable {


    /**
     * Lets initData run only on the first surfaceCreated, so the bitmaps are not scaled a second
     * time when the surface is created again.
     */
    private boolean isInit = false;
    private float vWidth, vHeight;
    private Paint mpaint,cleanPaint;

//    各种资源
    private Bitmap pointerBit, sppBit;

//    绘制相关
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;
    private Context mContext;
    /**
     * Keeps the run loop going; it is cleared by stopAnima, by a null canvas, or after one frame
     * when isOnceDraw is set.
     */
    private boolean isDraw = false;
//    判断是否只绘制一次
    private boolean isOnceDraw = true;

//    动画相关参数
    private final int firstNeedDegree = 90;
    /**
     * The drawn angle is lastDegree plus or minus rotateNeedDegree, where lastDegree is the angle
     * at the start of the running animation and rotateNeedDegree is how far it has turned.
     */
    private int lastDegree, currentNeedDegree, rotateNeedDegree = 0;
    private boolean isLeft = true;
    private final int maxDegree = 180;
    private final int maxNeedDegree = -90;
    /**
     * Turn rate in degrees per second for normal swings; setSpeed changes it, while quickSpeed is
     * used for quick slow-downs.
     */
    private int slowSpeed = 90;
    private final int quickSpeed = 360;
    private AnimatorSet animatorSet;
    private ValueAnimator rotateAnima, rotateValAnima;

//    为 false 时绘制线程不再绘制
    public boolean configDraw = true;

    private OrderUtils orderUtils;

    public SpeedPanView(Context context) {
        super(context);
        initView(context);
    }

    public SpeedPanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SpeedPanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        pointerBit = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.po_pic_icon_pointer);
        sppBit = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.po_pic_icon_speed_pan);
        mpaint = new Paint(Paint.DITHER_FLAG);
        mpaint.setAntiAlias(true);
        cleanPaint = new Paint();
        cleanPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        rotateAnima = new ValueAnimator();
        rotateAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs from 0 up to the full turn, so the value is already non-negative;
                // updateNeedDegree applies the direction.
                rotateNeedDegree = Math.abs((int) animation.getAnimatedValue());
                updateNeedDegree();
            }
        });
        rotateValAnima = new ValueAnimator();
        rotateValAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the interpolated speed straight into the shared OrderUtils, so
                // the speed value follows the pointer over the same duration.
                orderUtils.currentSpeedVal = (int) animation.getAnimatedValue();
            }
        });
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isOnceDraw = true;
                lastDegree = currentNeedDegree;
                // Calls speedStop only when the final speed lies strictly between 123 and 133,
                // that is 124 to 132.
                if (orderUtils.currentSpeedVal < 133 && orderUtils.currentSpeedVal > 123) {
                    orderUtils.speedStop();
                }
                System.out.println("动画播放完成");
            }
        });
        animatorSet.playTogether(rotateAnima, rotateValAnima);
    }

    public void setSpeed(int speed) {
        this.slowSpeed = speed;
    }

    private void initData() {
        vWidth = getWidth();
        vHeight = getHeight();
        currentNeedDegree = firstNeedDegree;
        lastDegree = firstNeedDegree;
        // The pointer is scaled against 40% of the view height and the dial against the full view
        // width, so both need the real size known at surface creation.
        pointerBit = PicUtils.scaleBit(pointerBit, false, (float) (vHeight * 0.4));
        sppBit = PicUtils.scaleBit(sppBit, true, vWidth);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!isInit) {
            initData();
            isInit = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size or format change redraws a single static frame.
        setBit();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void setOrderUtils(OrderUtils orderUtils) {
        // Cancels while the old orderUtils is still assigned, because the end callback reads
        // orderUtils.currentSpeedVal.
        if (orderUtils == null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        this.orderUtils = orderUtils;
    }

    public void addSpeedAction() {
        // Must run before isOnceDraw is set to false: cancelling fires the end callback, which
        // sets isOnceDraw back to true.
        stopAnima();
        isLeft = false;
        isOnceDraw = false;
        startDrawing();
        int cur = currentNeedDegree;
        int startSpeed = orderUtils.currentSpeedVal;
        // Forward runs toward maxSpeedVal and reverse toward minSpeedVal, while the pointer always
        // heads to -90.
        int endSpeed = orderUtils.isForward ? orderUtils.maxSpeedVal : orderUtils.minSpeedVal;
        startRotateAnima(cur, maxNeedDegree, startSpeed, endSpeed, slowSpeed);
    }

    public void slowSpeedAction(boolean isQuickSlowSpeed) {
        stopAnima();
        isLeft = true;
        isOnceDraw = false;
        startDrawing();
        int cur = currentNeedDegree;
        int startSpeed = orderUtils.currentSpeedVal;
        int endSpeed = orderUtils.normalSpeedVal;
        // A quick slow-down turns at 360 degrees per second; otherwise slowSpeed is used.
        startRotateAnima(cur, firstNeedDegree, startSpeed, endSpeed, isQuickSlowSpeed ? quickSpeed : slowSpeed);
    }

    public boolean animaIsRunning() {
        // Only rotateAnima is checked; it shares the AnimatorSet duration with the speed animator.
        return rotateAnima != null && rotateAnima.isRunning();
    }

    private void startRotateAnima(int start, int to, int startSpeed, int toSpeed, long speed) {
        // Fixes the base angle for updateNeedDegree, so a swing that starts mid-way continues from
        // where the pointer stands.
        lastDegree = currentNeedDegree;
        int realDegree = Math.abs(to - start);
        System.out.println("*********** 指针旋转 **********");
        System.out.println("初始值：" + start);
        System.out.println("结束值：" + to);
        System.out.println("实际值：" + realDegree);
        System.out.println("速度：" + speed);
        System.out.println("******************************");
        rotateAnima.setIntValues(0, realDegree);
        rotateValAnima.setIntValues(startSpeed, toSpeed);
        orderUtils.speedStart();
        // Duration is degrees divided by degrees per second, in milliseconds; for example 90 to
        // -90 is 180 degrees, giving 2000 ms at 90 per second or 500 ms at 360.
        animatorSet.setDuration((int) (((float) realDegree) / speed * 1000));
        animatorSet.start();
    }

    private void updateNeedDegree() {
        if (isLeft) {//指针往左转，角度逐渐变大
            currentNeedDegree = lastDegree + rotateNeedDegree;
        } else {
            // Turning right lowers the angle, for example from 90 toward -90.
            currentNeedDegree = lastDegree - rotateNeedDegree;
        }
        System.out.println("拿到新数值：" + currentNeedDegree + "， 应当旋转的数值：" + rotateNeedDegree);
    }

    private void stopAnima() {
        if (animatorSet.isRunning()) {
            animatorSet.cancel();
            // Keeps the angle reached so the next swing starts from it, and stops the current draw
            // loop before startDrawing restarts it.
            lastDegree = currentNeedDegree;
            isDraw = false;
        }
    }

    private void setBit() {
        isOnceDraw = true;
        startDrawing();
    }

    private void startDrawing() {
        isDraw = true;
        // Sets isDraw before posting so the loop in run does not end at once.
        ThreadUtils.post(this);
    }

    @Override
    public void run() {
        // Keeps drawing frames while isDraw holds. With configDraw false it ends at once, drawing
        // nothing.
        while (isDraw && configDraw) {
            if (configDraw){
                onDrawing();
            }
        }
    }

    private void drawClean(){
        canvas.drawPaint(cleanPaint);
    }

    private void onDrawing() {
        try {
            this.canvas = surfaceHolder.lockCanvas();
            // No surface yet or any more: the loop ends, and surfaceChanged draws again.
            if (canvas == null) {
                isDraw = false;
                return;
            }
            // Clears the whole surface to transparent so the previous pointer position does not
            // stay visible.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            drawClean();

            canvas.drawBitmap(sppBit, (vWidth - sppBit.getWidth()) / 2f, (vHeight - sppBit.getHeight()) / 2f, mpaint);

            canvas.save();
            // Negated so a positive angle turns counter-clockwise. The pivot is the horizontal
            // center, at 33% of the height above the bottom, so 90 points the pointer left and -90
            // right.
            canvas.rotate(-currentNeedDegree, vWidth / 2f, vHeight - (int) (vHeight * 0.33));
            canvas.drawBitmap(pointerBit, (vWidth - pointerBit.getWidth()) / 2f, (int) (vHeight * 0.3), null);
            canvas.restore();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // In single-frame mode this ends the run loop after the frame just posted.
            if (isOnceDraw) isDraw = false;
        }
    }
}
