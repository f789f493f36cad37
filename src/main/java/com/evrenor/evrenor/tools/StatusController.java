/*
 * Static helpers that change an Activity window's status bar: full-screen or translucent flags,
 * status-bar text and background colour, and top padding so content clears the bar.
 * translucentStatusBar lets content draw under a transparent status bar and must run before the
 * content view is set. setStatusHeight then pushes the layout down by the status bar height.
 * Nothing is stored between calls; each method acts directly on the window or view it is given.
 */
package com.evrenor.evrenor.tools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Android5.0以上控制状态栏的类，6.0以上也可以修改状态里文字颜色
 */
public class StatusController
{
    /**
     * @param activity Activity
     * @param Full_Screen_Style
     * Full_Screen是全屏，就是界面充满整个屏幕，连同状态栏都占上，不留余地
     * Translucent_Status是小窗，也就是界面在状态栏下方，有一定距离
     * Full_Screen Translucent_Status
     * 设置状态栏显示属性
     */
    public static void setFullScreenApp(AppCompatActivity activity,WindowStyle Full_Screen_Style)
    {
        // setHideActionBar has an empty body, so only the window flags change.
        setFullScreen(activity, Full_Screen_Style);
        setHideActionBar(activity);
    }

    public enum WindowStyle
    {
        Full_Screen,//全屏
        Translucent_Status,//透明状态栏
        normal_Status//正常显示
    }

    /**
     * 设置全屏 沉浸式(露出自己的状态栏)
     * @param activity
     */
    public static void setFullScreen(Activity activity,WindowStyle statusBarStyle)
    {
        // normal_Status, and Translucent_Status below API 23, both fall through to
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if(statusBarStyle == WindowStyle.Full_Screen)
        {
            flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else if(statusBarStyle == WindowStyle.Translucent_Status && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        else
        {
            flag = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }
        // Passing flag as both value and mask sets just that one flag. Flags set by earlier calls
        // are not cleared.
        activity.getWindow().setFlags(flag,flag);
    }

    /**
     * 隐藏App自己的ActionBar，当前不做任何处理
     * @param activity
     */
    public static void setHideActionBar(AppCompatActivity activity)
    {
    }

    /**
     * 改变状态栏文字颜色，但是6.0以下没有此功能
     * @param activity
     * @param isDarkText  是否深色文字
     */
    public static void changeStatusTextColor(Activity activity, boolean isDarkText)
    {
        Window window = activity.getWindow();
        // 深色文字时加上 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，否则使用 SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        int systemUiFlags = isDarkText?View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR:View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // setSystemUiVisibility replaces the whole flag set, so flags such as LAYOUT_STABLE from
        // translucentStatusBar are dropped. Below API 23 nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {  //android6.0以上实现状态栏图标的颜色传化
            window.getDecorView().setSystemUiVisibility(systemUiFlags);
        }
    }

    /**
     * 改变沉浸式状态栏设置颜色，只有5.0以上才能起效果
     * @param activity
     * @param color
     */
    public static void changeStatusBGColor(Activity activity, @ColorInt int color)
    {
        Window window = activity.getWindow();
        // The window paints the status bar colour only while it draws system bar backgrounds, so
        // that flag is added before the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * 设置状态栏的高度，5.0以上  需要在顶部设置paddingtop高度
     * 高度为statusBarHeight, 并且长度匹配父控件
     * @param activity
     */
    public static void setStatusHeight(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Pads the first child of the content frame, which is the root of the layout passed to
            // setContentView, so that layout must already be set.
            ViewGroup mContentView = (ViewGroup) activity.findViewById (Window.ID_ANDROID_CONTENT);
            View view = mContentView.getChildAt(0);
            setStatusHeight(activity, view, false);
        }
    }

    /**
     * 设置状态栏的高度，5.0以上  需要在顶部设置paddingtop高度
     * 高度为statusBarHeight, 并且长度匹配父控件
     * @param activity
     * @param view
     */
    public static void setStatusHeight(Activity activity, View view, boolean backHeight)
    {
        // Uses the view's current top padding as the base and always adds the status bar height.
        setStatusHeight(activity, view, view.getPaddingTop(), true, backHeight);
    }

    /**
     * 设置状态栏的高度，5.0以上  需要在顶部设置paddingtop高度
     * 高度为statusBarHeight, 并且长度匹配父控件
     * @param activity
     * @param view
     * @param top  view 本来的预设高度，或者view内部paddingTop的高度
     * @param isStatusbar   true是加上statusbar的高度
     * @param backHeight   true时view的高度也加上statusbar的高度
     */
    public static void setStatusHeight(Activity activity, View view, int top, boolean isStatusbar, boolean backHeight)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int statusBarHeight = 0;
            if(isStatusbar)
                statusBarHeight = AppUtils.getStatusBarHeight(activity); // 获取状态栏高度
            System.out.println("debug 需要设置的高度，statusBarHeight：" + statusBarHeight);
            System.out.println("debug 原本的高度, paddingTop：" + top);
            // Example: top 10 with a 24 px status bar gives top padding 34. A second call through
            // the overloads that read paddingTop adds another 24.
            view.setPadding(view.getPaddingLeft(), top + statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
            if(isStatusbar && backHeight)
            {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A fixed height of 48 px becomes 72 px, so the added padding does not squeeze the
                // content.
                layoutParams.height = layoutParams.height + statusBarHeight;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * <b>设置沉浸式透明状态栏样式</b>
     * @param activity
     */
    public static void translucentStatusBar(Activity activity)
    {
        //requestFeature() 必须放在加载contentView之前.
        activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            // The translucent flags are cleared because they would take precedence over the
            // transparent colour set below.
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // LAYOUT_FULLSCREEN lets content lay out under the status bar, which is why the
            // setStatusHeight padding is needed afterwards.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
