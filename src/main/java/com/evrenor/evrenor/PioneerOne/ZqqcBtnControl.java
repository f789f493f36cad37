/*
 * Controls a button set in the same way as TrjBtnControl, but each selected button is a
 * LinearLayout whose second child is the TextView to color. The constructor builds one
 * id-to-clickable map per BtnControl.BtnState and then applies the starting state through
 * changeState. changeState swaps the active map, stores the state and moves the highlight.
 * getClickable and showStateToast read that stored map and state. The green2 and withe colors are
 * applied on the UI thread of the activity found from the context.
 */
package com.evrenor.evrenor.PioneerOne;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.ToastUtils;

import java.util.HashMap;
import java.util.Map;

class ZqqcBtnControl {
    private Context mContext;
    public BtnControl.BtnState currentBtnState;
    private LinearLayout currentSelectedBtn;
    private int grayColor, whiteColor;
    /**
     * Always one of the four maps below after construction, unless the state matches no case in
     * changeState.
     */
    private Map<Integer, Boolean> currentConfig;
    private Map<Integer, Boolean> configP, configN, configUnBT, configRun;

    public ZqqcBtnControl(Context mContext, BtnControl.BtnState btnState, LinearLayout currentSelectedBtn) {
        this.mContext = mContext;
        grayColor = mContext.getResources().getColor(R.color.green2);
        whiteColor = this.mContext.getResources().getColor(R.color.withe);
        configP = new HashMap<>();
        configN = new HashMap<>();
        configUnBT = new HashMap<>();
        configRun = new HashMap<>();

        Integer cp = R.id.btn_n;
        // Parking allows only the N button.
        configP.put(cp, true);
        cp = R.id.btn_r;
        configP.put(cp, false);
        cp = R.id.btn_d;
        configP.put(cp, false);
        cp = R.id.btn_arrow_left;
        configP.put(cp, false);
        cp = R.id.btn_accelerate;
        configP.put(cp, false);

        cp = R.id.btn_n;
        // The onNull state allows R, D and the left arrow but not N or accelerate.
        configN.put(cp, false);
        cp = R.id.btn_r;
        configN.put(cp, true);
        cp = R.id.btn_d;
        configN.put(cp, true);
        cp = R.id.btn_arrow_left;
        configN.put(cp, true);
        cp = R.id.btn_accelerate;
        configN.put(cp, false);

        cp = R.id.btn_n;
        // Without a Bluetooth link nothing is clickable; in the running state all five are.
        configUnBT.put(cp, false);
        cp = R.id.btn_r;
        configUnBT.put(cp, false);
        cp = R.id.btn_d;
        configUnBT.put(cp, false);
        cp = R.id.btn_arrow_left;
        configUnBT.put(cp, false);
        cp = R.id.btn_accelerate;
        configUnBT.put(cp, false);

        cp = R.id.btn_n;
        configRun.put(cp, true);
        cp = R.id.btn_r;
        configRun.put(cp, true);
        cp = R.id.btn_d;
        configRun.put(cp, true);
        cp = R.id.btn_arrow_left;
        configRun.put(cp, true);
        cp = R.id.btn_accelerate;
        configRun.put(cp, true);

        // Highlights the starting button through the same path used for later changes.
        changeState(btnState, currentSelectedBtn);
    }

    public void changeState(BtnControl.BtnState btnState, LinearLayout currentSelectedBtn) {
        // An unmatched state leaves currentConfig as it was, while currentBtnState still takes the
        // new value.
        switch (btnState) {
            case onParking:
                currentConfig = configP;
                break;
            case onNull:
                currentConfig = configN;
                break;
            case onBTUnLink:
                currentConfig = configUnBT;
                break;
            case onRunnable:
                currentConfig = configRun;
                break;
        }
        this.currentBtnState = btnState;
        changeStateBtnLight(currentSelectedBtn);
    }

    public boolean getClickable(int id) {
        System.out.println("currentConfig 是否为空" + (currentConfig == null));
        System.out.println("viewId 的值" + id);
        System.out.println("currentConfig 的值" + currentConfig.size());

        // Ids outside the five keys map to null, and unboxing that into the boolean result throws.
        return currentConfig.get(id);
    }

    public void showStateToast() {
        String toastNeedShow = null;
        // The running state has no message, so nothing is shown for it.
        switch (currentBtnState) {
            case onBTUnLink:
                toastNeedShow = mContext.getResources().getString(R.string.unlinkCar);
                break;
            case onNull:
            case onParking:
                toastNeedShow = mContext.getResources().getString(R.string.shiftGearWarring);
                break;
        }
        if (toastNeedShow != null) {
            ToastUtils.normalToast(mContext, toastNeedShow);
        }
    }

    private void changeStateBtnLight(LinearLayout currentSelectedBtn) {
//        恢复上一个按钮
        if (this.currentSelectedBtn != null) {
            // Index 1 assumes the label TextView is the layout's second child; any other child
            // type fails the cast.
            TextView textView = (TextView) this.currentSelectedBtn.getChildAt(1);
            changeBtnLight(textView, false);
        }
        // With null only the previous highlight is removed, and that layout remains stored as the
        // selection.
        if (currentSelectedBtn != null) {
            this.currentSelectedBtn = currentSelectedBtn;
//        改变当前按钮
            TextView textView = (TextView) currentSelectedBtn.getChildAt(1);
            changeBtnLight(textView, true);
        }
    }

    private void changeBtnLight(TextView view, boolean isHighLight) {
        // Goes through runOnUiThread so state changes may come from any thread. True paints
        // whiteColor and false paints grayColor.
        AppUtils.findActivity(mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHighLight)
                    view.setTextColor(whiteColor);
                else
                    view.setTextColor(grayColor);
            }
        });
    }
}
