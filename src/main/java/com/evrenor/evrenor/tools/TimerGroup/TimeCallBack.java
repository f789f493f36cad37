/*
 * Gives empty defaults for every TimerEvent callback, so a subclass overrides only what it needs.
 */
package com.evrenor.evrenor.tools.TimerGroup;

public abstract class TimeCallBack implements TimerEvent {
    @Override
    public void doAction(int currentCount) {}
    @Override
    public void onStop() {}
    @Override
    public void atFinish() {}
}
