/*
 * Animates a car's position and heading with Android property animators and reports when an
 * animation ends. moveToPoint plays x and y ValueAnimators together, writing each frame into
 * currentPoint. carRotate sets currentDegree to the target heading at once, then animates from 0
 * to the requested angle while keeping currentNeedDegree relative to lastDegree. Both store the
 * caller's CarAnimaEvent and set currentState to onStart; animaControl then pauses, resumes or
 * ends whichever animator the latest call built. currentPoint must be set, as resetCar does from
 * centerPoint, before the first move.
 */
package com.evrenor.evrenor.mooncar.controller.moonCar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.evrenor.evrenor.mooncar.customView.LineSurfaceView;
import com.evrenor.evrenor.mooncar.pojo.PointPojo;

public class MoonCarObject {

    /**
     * 当前坐标
     */
    public PointPojo currentPoint;
    /**
     * x轴动画效果
     */
    private ValueAnimator xAnima;
    /**
     * y轴动画效果
     */
    private ValueAnimator yAnima;
    /**
     * 集合一起播放
     */
    private AnimatorSet animatorSet;
    /**
     * 初始角度,角度制，canvas的起跑线是0度
     * 这里是方便视角查看，便于方案角度切换方案
     */
    public int firstDegree = 90;
    /**
     * 当前角度
     */
    public int currentDegree = firstDegree = LineSurfaceView.degreeCalculation(firstDegree, 90, false);

    /**
     * 当前所需旋转角度(实时更新)
     */
    public int currentNeedDegree = 0;
    /**
     * 上一个所需旋转角度
     */
    private int lastDegree = 0;
    /**
     * 当前所需旋转角度
     */
    private int rotateNeedDegree = 0;
    /**
     * 是否是加法器
     */
    public boolean isAdd;

    /**
     * 动画状态
     */
    public animaState currentState = animaState.notStart;


    /**
     * 动画事件
     */
    private CarAnimaEvent finishEvent;

    /**
     * 车辆中心点
     */
    public PointPojo centerPoint;

    /**
     * 移动速度
     */
    public int runSpeed = 4;

    /**
     * 旋转速度
     */
    public int rotateSpeed = 11;

    /**
     * 是否是旋转动作
     */
    private boolean isRotateAnima;

    /**
     * 当前正在进行的旋转动画
     */
    private ValueAnimator rotateAnima;

    /**
     * 动画效果
     */
    private Animator animator;


    /**
     * 移动
     */
    public void moveToPoint(PointPojo nextPoint,int linePixel,CarAnimaEvent animaEvent) {
        // Each call replaces the stored callback, so only the caller of the latest move or
        // rotation is notified.
        this.finishEvent = animaEvent;
        this.isRotateAnima = false;
        // 设置动画效果，移动到哪个点
        xAnima = ValueAnimator.ofFloat(currentPoint.x, nextPoint.x);
        xAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentPoint.x = (float) animation.getAnimatedValue();
            }
        });

        // 设置动画效果，移动到哪个点
        yAnima = ValueAnimator.ofFloat(currentPoint.y, nextPoint.y);
        yAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentPoint.y = (float) animation.getAnimatedValue();
            }
        });
        // For example, linePixel 10 and runSpeed 4 give 2500 ms.
        animatorSet = new AnimatorSet();
        // 设置毫秒数 = 像素 / 速率(像素/s)
        animatorSet.setDuration((int)(((float)linePixel / runSpeed)*1000));
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setAnimaFinish();
            }
        });
        // Both axes share the set's duration and linear interpolator, so x and y advance in step
        // and the car follows a straight line to nextPoint.
        animatorSet.playTogether(xAnima, yAnima);
        // Set before start so that setAnimaFinish, run from the end listener, sees onStart and
        // notifies finishEvent.
        currentState = animaState.onStart;
        animatorSet.start();
    }

    /**
     * 动画结束后，执行反馈监听
     */
    private void setAnimaFinish(){
        // The callback runs only when the animation ended while running; an end reached while
        // paused, as resetCar forces, just returns the state to notStart without notifying.
        if(currentState == animaState.onStart){
            currentState = animaState.notStart;
            finishEvent.animaFinish();
        }else{
            currentState = animaState.notStart;
        }
    }

    //车辆旋转
    public void carRotate(int needDegree,boolean isAdder,CarAnimaEvent animaEvent){
        this.finishEvent = animaEvent;
        this.isRotateAnima = true;
        this.isAdd = isAdder;
        if(isAdder){
            // The target heading is applied before the animation starts; an adder turn subtracts,
            // so from 90 a 30-degree adder turn gives 60 before checkDegree.
            currentDegree -= needDegree;
        }else{
            currentDegree += needDegree;
        }
        currentDegree = LineSurfaceView.checkDegree(currentDegree);
        rotateAnima = ValueAnimator.ofInt(0,needDegree);
        // Duration is degrees divided by rotateSpeed, in seconds, then truncated: 90 degrees at
        // speed 11 gives 8181 ms.
        rotateAnima.setDuration((int)(((float)needDegree / rotateSpeed)*1000));
        rotateAnima.setInterpolator(new LinearInterpolator());
        rotateAnima.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Recomputes from the last animated value, so currentNeedDegree ends at lastDegree
                // plus or minus needDegree; checkDegree's result then becomes lastDegree, the base
                // for the next rotation.
                updateNeedDegree();
                currentNeedDegree = LineSurfaceView.checkDegree(currentNeedDegree);
                lastDegree = currentNeedDegree;
                setAnimaFinish();
            }
        });
        rotateAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values run from 0 to needDegree; each frame sets currentNeedDegree from
                // lastDegree, e.g. lastDegree 30, adder, value 45 gives -15.
                rotateNeedDegree = Math.abs((int)animation.getAnimatedValue());
                updateNeedDegree();
            }
        });
        currentState = animaState.onStart;
        rotateAnima.start();
    }


    /**
     * 重置车子
     */
    public void resetCar(){
        // Only a paused animator is ended here, before the reset, since end() jumps to the final
        // values. animator is assigned only in changeAnima, so it stays null until a control call.
        if(animator != null && currentState == animaState.onPause){
            animator.end();
        }
        // A new object, so later moves that write currentPoint.x and y leave centerPoint
        // unchanged.
        currentPoint = new PointPojo(centerPoint.x,centerPoint.y);
        // firstDegree holds the degreeCalculation result from the field initializer, the same
        // value currentDegree started with.
        currentDegree = firstDegree;
        currentNeedDegree = 0;
        lastDegree = 0;

    }

    /**
     * 动画状态控制
     * @param state     不是初始状态才能进入此方法
     */
    public void animaControl(animaState state){
        // Returns early when nothing is running or paused, so changeAnima only ever acts on an
        // animator that a move or rotation created.
        if(currentState == animaState.notStart) return;
        changeAnima(state);
    }

    /**
     * 更新角度
     */
    private void updateNeedDegree(){
        if(isAdd){
            currentNeedDegree = lastDegree - rotateNeedDegree;
        }else{
            currentNeedDegree = lastDegree + rotateNeedDegree;
        }
    }

    /**
     * 切换动画状态
     */
    private void changeAnima(animaState state){

        // 是旋转动画 = true
        if(isRotateAnima){
            animator = rotateAnima;
        }else{
            animator = animatorSet;
        }

        switch (state){
            // 暂停
            case onPause:
                animator.pause();
                currentState =animaState.onPause;
                break;
            // 恢复
            case onStart:
                animator.resume();
                currentState =animaState.onStart;
                break;
            // 结束
            case notStart:
                // end() jumps to final values and fires the end listener; the state is left for
                // setAnimaFinish, which notifies only if it was onStart.
                animator.end();
                break;

        }
    }

    /**
     * 动画状态 等待、开始、暂停、
     */
    public enum animaState {
        notStart,onStart,onPause
    }

}
