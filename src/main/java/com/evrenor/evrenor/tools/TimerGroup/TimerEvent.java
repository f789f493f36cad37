/*
 * Callbacks TimerManager fires on each tick, on stop and on finishing.
 */
package com.evrenor.evrenor.tools.TimerGroup;

/*
定义时间事件接口对象
 */

public interface TimerEvent {
    void atFinish();
    void doAction(int currentCount);
    void onStop();
}
