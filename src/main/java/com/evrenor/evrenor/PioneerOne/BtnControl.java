/*
 * Decides which of six control buttons accept taps in each of four BtnState values, and which gear
 * button is shown highlighted. The constructor builds one Boolean map per state, keyed by view id.
 * changeState points currentConfig at the matching map and moves the highlight. getClickable
 * answers lookups from that map, and showStateToast explains the state to the user when input is
 * blocked. Colour changes are posted to the activity's UI thread, so changeState can be called
 * from a background thread.
 */
package com.evrenor.evrenor.PioneerOne;

import android.content.Context;
import android.widget.TextView;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class BtnControl {
    private Context mContext;
    /**
     * Points at one of the four maps below; changeState replaces the reference and never copies
     * the map.
     */
    private Map<Integer, Boolean> currentConfig;
    private Map<Integer, Boolean> configP;
    private Map<Integer, Boolean> configN;
    private Map<Integer, Boolean> configUnBT;
    private Map<Integer, Boolean> configRun;
    public BtnState currentBtnState;
    private TextView currentSelectedBtn;

    public BtnControl(Context context, BtnState initBtnState, TextView initSelectBtn) {
        mContext = context;
        // Set before changeState runs at the end of the constructor, because changeBtnLight needs
        // both colours.
        gray_color = mContext.getResources().getColor(R.color.po_picTextGray);
        white_color = mContext.getResources().getColor(R.color.po_picTextWithe);
        configP = new HashMap<>();
        configN = new HashMap<>();
        configUnBT = new HashMap<>();
        configRun = new HashMap<>();
        // Parking: only the N button accepts taps.
        configP.put(R.id.btn_text_p, false);
        configP.put(R.id.btn_text_n, true);
        configP.put(R.id.btn_text_r, false);
        configP.put(R.id.btn_text_d, false);
        configP.put(R.id.btn_arrow_left, false);
        configP.put(R.id.btn_accelerate, false);

        // Neutral: P, R, D and the left arrow accept taps; N and accelerate do not.
        configN.put(R.id.btn_text_p, true);
        configN.put(R.id.btn_text_n, false);
        configN.put(R.id.btn_text_r, true);
        configN.put(R.id.btn_text_d, true);
        configN.put(R.id.btn_arrow_left, true);
        configN.put(R.id.btn_accelerate, false);

        // Not connected: none of the six buttons accept taps.
        configUnBT.put(R.id.btn_text_p, false);
        configUnBT.put(R.id.btn_text_n, false);
        configUnBT.put(R.id.btn_text_r, false);
        configUnBT.put(R.id.btn_text_d, false);
        configUnBT.put(R.id.btn_arrow_left, false);
        configUnBT.put(R.id.btn_accelerate, false);

        // Running: all six buttons accept taps.
        configRun.put(R.id.btn_text_p, true);
        configRun.put(R.id.btn_text_n, true);
        configRun.put(R.id.btn_text_r, true);
        configRun.put(R.id.btn_text_d, true);
        configRun.put(R.id.btn_arrow_left, true);
        configRun.put(R.id.btn_accelerate, true);

        // Runs last, so currentConfig is set before any call to getClickable.
        changeState(initBtnState, initSelectBtn);
    }

    /*
    会重置当前的按钮监听状态
     */
    public void changeState(BtnState btnState, TextView currentSelectBtn) {
        // Every enum value has a case, so currentConfig is always reassigned here.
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
        currentBtnState = btnState;
        changeStateBtnLight(currentSelectBtn);
    }

    public boolean getClickable(int controlID) {
        // controlID must be one of the six keys; for any other id the map returns null, and
        // unboxing null throws NullPointerException.
        return currentConfig.get(controlID);
    }

    public void showStateToast() {
        String text = null;
        // Parking and neutral share the gear warning. onRunnable leaves text null, so no toast is
        // shown.
        switch (currentBtnState) {
            case onParking:
            case onNull:
                text = mContext.getResources().getString(R.string.shiftGearWarring);
                break;
            case onBTUnLink:
                text = mContext.getResources().getString(R.string.unlinkCar);
                break;
        }

        if (text != null) {
            ToastUtils.normalToast(mContext, text);
        }
    }

    private int gray_color;
    private int white_color;

    /*
    不会重置当前的按钮敏感状态
     */
    private void changeStateBtnLight(TextView newBtn) {
        // The previous button is dimmed first. A null newBtn only dims it, and currentSelectedBtn
        // still refers to that old button.
        if (currentSelectedBtn != null) {
            changeBtnLight(currentSelectedBtn, false);
        }
        if (newBtn != null) {
            currentSelectedBtn = newBtn;
            changeBtnLight(newBtn, true);
        }
    }

    private void changeBtnLight(final TextView v, final boolean isHighLight) {
        // Posted through the activity that AppUtils.findActivity derives from mContext, so the
        // view is changed on its UI thread.
        AppUtils.findActivity(mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHighLight) {
                    v.setTextColor(white_color);
                    v.setBackground(mContext.getDrawable(R.drawable.po_pic_btn_bg_light));
                } else {
                    v.setTextColor(gray_color);
                    v.setBackground(mContext.getDrawable(R.drawable.po_pic_btn_bg));
                }
            }
        });
    }


    public enum BtnState {
        onParking,
        onNull,
        onBTUnLink,
        onRunnable
    }

}
