/*
 * Shows seven action buttons in a dialog; a tap turns the button's view id into an integer action
 * code, hands it to the CustomActionTypeDialogEvent and closes the dialog. The codes do not follow
 * the field order: the mast, left-sail and right-sail buttons send 8, 6 and 7.
 */
package com.evrenor.evrenor.mooncar.customView.dialogView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evrenor.evrenor.R;

public class CustomActionTypeDialog extends Dialog implements View.OnClickListener {

    /**
     * 前移
     */
    private TextView tv1;
    /**
     * 后移
     */
    private TextView tv2;
    /**
     * 左转
     */
    private TextView tv3;
    /**
     * 右转
     */
    private TextView tv4;
    /**
     * 顶桅开关
     */
    private TextView tv5;

    /**
     * 左帆开关
     */
    private TextView tv6;

    /**
     * 右帆开关
     */
    private TextView tv7;

    private CustomActionTypeDialogEvent event;

    public CustomActionTypeDialog(Context context , CustomActionTypeDialogEvent event) {
        super(context);
        // The layout must be set before findViewById, or the lookups below return null.
        setContentView(R.layout.dialog_mooncar_action_type);
        this.event = event;
        tv1 = (TextView)findViewById(R.id.dialog_forward_btn);
        tv2 = (TextView)findViewById(R.id.dialog_backward_btn);
        tv3 = (TextView)findViewById(R.id.dialog_turn_left_btn);
        tv4 = (TextView)findViewById(R.id.dialog_turn_right_btn);
        tv5 = (TextView)findViewById(R.id.dialog_btn_mast);
        tv6 = (TextView)findViewById(R.id.dialog_btn_left_sail);
        tv7 = (TextView)findViewById(R.id.dialog_btn_right_sail);
        // All seven share this listener, so onClick tells them apart by view id.
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv5.setOnClickListener(this);
        tv6.setOnClickListener(this);
        tv7.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int actionType = 0; // 0:forward 前进, 1:backward 后退, 2;turn_left 左转, 3:turn_right 右转, 6:left_sail 左帆, 7:right_sail 右帆, 8:mast 桅杆
        // An id outside these cases keeps the default 0 and is reported as forward.
        switch (view.getId()){
            case R.id.dialog_forward_btn :
                actionType = 0;
                break;
            case R.id.dialog_backward_btn :
                actionType = 1;
                break;
            case R.id.dialog_turn_left_btn :
                actionType = 2;
                break;
            case R.id.dialog_turn_right_btn :
                actionType = 3;
                break;
            case R.id.dialog_btn_mast :
                actionType = 8;
                break;
            case R.id.dialog_btn_left_sail :
                actionType = 6;
                break;
            case R.id.dialog_btn_right_sail :
                actionType = 7;
                break;
        }

        // The callback runs before dismiss, so it executes while this dialog is still showing.
        event.onViewOnClick(actionType);

        dismiss();
    }
}
