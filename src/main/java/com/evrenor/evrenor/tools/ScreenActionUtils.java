/*
 * Wraps a BroadcastReceiver registered at runtime that turns screen-off, screen-on, user-present
 * and close-system-dialogs broadcasts into calls on an SAEventI listener. The constructor builds
 * the filter and registers at once, so a new instance is already listening. unRegisterReceiver
 * stops delivery, and registerReceiver can start it again afterwards on the same Context.
 */
package com.evrenor.evrenor.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 手机屏幕解锁
 */
public class ScreenActionUtils
{

    public enum ActivityDisplayStatus
    {
        normal, destroy, srceenOff;
    }


    public interface ScreenActionEvent
    {

        /**
         * 屏幕锁定回调
         */
        public abstract void onScreenOff();

        /**
         * 屏幕点亮
         */
        public abstract void onScreenOn();

        /**
         * 手动解锁
         */
        public abstract void onScreenUnlock();

        /**
         * home键回调通知
         */
        public abstract void onCloseSystemDialogs();

    }

    /**
     * Supplies empty bodies for every callback, so a listener overrides only the events it cares
     * about.
     */
    public static abstract class SAEventI implements ScreenActionEvent
    {

        @Override
        public void onScreenOff()
        {

        }

        @Override
        public void onScreenOn()
        {

        }

        @Override
        public void onScreenUnlock()
        {

        }

        @Override
        public void onCloseSystemDialogs()
        {

        }

    }


    final String Tag = "ScreenActionUtils";

    private SAEventI saEvent;

    private final IntentFilter filter;

    /**
     * 屏幕状态广播接收器，动态注册
     */
    private BroadcastReceiver mScreenReceiver;

    /**
     * 上下文Context
     */
    private Context mContext;

    public ScreenActionUtils(Context mContext, SAEventI saEvent)
    {
        filter = new IntentFilter();
        //屏幕灭屏广播
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        //屏幕亮屏广播
        filter.addAction(Intent.ACTION_SCREEN_ON);
        //屏幕解锁广播
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // 当长按电源键弹出“关机”对话或者锁屏时系统会发出这个广播
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.mContext = mContext;
        this.saEvent = saEvent;
        registerReceiver();
    }

    public void registerReceiver()
    {
        // The receiver is created lazily and then reused. unRegisterReceiver clears it, so the
        // next registration builds a fresh one.
        if (mScreenReceiver == null)
        {
            mScreenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.d(Tag, "onReceive");
                    // Exactly one callback runs per broadcast, chosen by its action. Any other
                    // action is ignored.
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action))
                    { // 开屏
                        saEvent.onScreenOn();
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action))
                    { // 锁屏
                        saEvent.onScreenOff();
                    } else if (Intent.ACTION_USER_PRESENT.equals(action))
                    { // 解锁
                        saEvent.onScreenUnlock();
                    }
                    else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
                    {
                        // 点击了home键
                        saEvent.onCloseSystemDialogs();
                    }
                }
            };
        }
        Log.d(Tag, "registerReceiver");
        mContext.registerReceiver(mScreenReceiver, filter);// 注册一个广播
    }

    public void unRegisterReceiver()
    {
        Log.d(Tag, "unRegisterReceiver");
        // The receiver must currently be registered on mContext, otherwise
        // Context.unregisterReceiver throws IllegalArgumentException.
        mContext.unregisterReceiver(mScreenReceiver); // 取消广播注册
        mScreenReceiver = null;
    }

}
