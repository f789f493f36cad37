/*
 * Repeats a task on an Android Handler. start posts the runnable after timeInterval. Each run
 * increments currentCount, passes it to doAction, then reposts itself until currentCount equals
 * maxCount, when finish resets it. stop pauses and keeps the count, doContinue resumes from it,
 * and reStart starts again from zero. isRun stops a second post while already running.
 */
package com.evrenor.evrenor.tools.TimerGroup;

import android.os.Handler;

public class TimerManager {
    private Boolean isRun = false; //是否在运行的状态
    private int timeInterval = 1000; // 时间间隔
    private int currentCount = 0;// 当前执行时间次数，更新次数
    /**
     * currentCount starts at 1 on the first tick, so the default -1, or zero, is never matched and
     * the timer runs until stopped.
     */
    private int maxCount = -1;// 预设最大执行次数

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so ticks run on that
     * thread.
     */
    private Handler handler = new Handler();
    private TimerEvent timerEvent = null;
    public TimerManager(int timeInterval, int maxCount, TimerEvent event) {
        this.timeInterval = timeInterval;
        this.maxCount = maxCount;
        this.timerEvent = event;
    }
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
                currentCount++;
                if (timerEvent != null) {
                    timerEvent.doAction(currentCount);
                }
                // With maxCount 3, ticks 1, 2 and 3 call doAction, and the third calls finish
                // instead of reposting.
                if (currentCount == maxCount) {
                    finish();
                }else{
                    handler.postDelayed(this, timeInterval);
                }

        }
    };
    //启动计时器
    public void start() {
        if (!isRun) {
            handler.postDelayed(runnable, timeInterval);
            isRun = true;
        }
    }
    //重启
    public void reStart() {
        if (!isRun) {
            handler.postDelayed(runnable, timeInterval);
            currentCount = 0;
            isRun = true;
        }
    }
    //继续
    public void doContinue() {
        if (!isRun) {
            handler.postDelayed(runnable, timeInterval);
            isRun = true;
        }
    }
    //停止计时器
    public void stop() {
        handler.removeCallbacks(runnable);
        isRun = false;
        if (timerEvent != null)
            timerEvent.onStop();
    }
    //结束计时器
    public void finish() {
        handler.removeCallbacks(runnable);
        isRun = false;
        currentCount = 0;
        if (timerEvent != null)
            timerEvent.atFinish();
    }
    //是否在运行状态
    public boolean isRunning() {
        return isRun;
    }
}
