/*
 * Asks the user to switch an action on or off and reports the choice through CustomDialogEvent
 * after the dialog closes. On sends actionVal 1 and Off sends 0; the pair is first passed to
 * MastStateControl.illegalCheck, and any result other than checkActionSuccess is shown as a toast
 * while the dialog stays open. An accepted choice clears isCancelDismiss before dismissing, so the
 * dismiss listener calls onSubmit, whereas Cancel leaves the flag set and ends in onCancel.
 * setTitle supplies the action type and add flag that onSubmit passes on.
 */
package com.evrenor.evrenor.mooncar.customView.dialogView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.mooncar.controller.MastStateControl;
import com.evrenor.evrenor.tools.AppUtils;

public class OnOffDialog extends Dialog implements View.OnClickListener {

    private TextView titleText;
    private Button btnOn;
    private Button btnOff;
    private Button cancelBtn;
    private Context context;
    private CustomDialogEvent event;

    /**
     * 是否取消框
     */
    private boolean isCancelDismiss = true;
    /**
     * 当前的动作类型
     */
    private int currentActionType = -1;
    /**
     * 是否是添加
     */
    private boolean isAdd = true;
    /**
     * 是否开启(关闭)
     */
    private int actionVal = 0;


    private OnDismissListener onDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(isCancelDismiss){
                event.onCancel();
            }else{
                event.onSubmit(currentActionType,actionVal,isAdd);
            }
            // Restored after each close so a later dismissal without an accepted choice is treated
            // as a cancel.
            isCancelDismiss = true;
        }
    };

    private OnShowListener onShowListener = new OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {

        }
    };

    public OnOffDialog(Context context, CustomDialogEvent event) {
        super(context);
        setContentView(R.layout.dialog_mooncar_on_off);
        this.context = context;
        this.event = event;
        initView();
    }

    private void initView(){

        titleText = (TextView)findViewById(R.id.dialogTitle);
        btnOn = (Button)findViewById(R.id.dialogBtnOn);
        btnOff = (Button)findViewById(R.id.dialogBtnOff);
        cancelBtn = (Button)findViewById(R.id.dialogCancle);
        btnOn.setOnClickListener(this);
        btnOff.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        setOnDismissListener(onDismissListener);
        setOnShowListener(onShowListener);
    }

    /**
     * Call before show; currentActionType starts at -1 until set here.
     */
    public void setTitle(int actionType,String str,Boolean isAd){
        currentActionType = actionType;
        isAdd = isAd;
        titleText.setText(str);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.dialogCancle){
            isCancelDismiss = true;
        }else{
            // Only btnOn and btnOff reach this branch, giving 1 and 0.
            actionVal = view.getId() == R.id.dialogBtnOn ? 1 : 0;
            String errorMsg = MastStateControl.illegalCheck(currentActionType,actionVal);
            // A rejected choice returns before dismiss, so the user can pick again; actionVal
            // keeps the rejected value until the next click.
            if(!errorMsg.equals(MastStateControl.checkActionSuccess)){
                showToast(errorMsg);
                return;
            }
            isCancelDismiss = false;
        }
        dismiss();
    }

    private void showToast(final String errorMsg){
        // The toast is posted through runOnUiThread on the Activity that
        // AppUtils.findActivity returns for context.
        AppUtils.findActivity(context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,errorMsg,Toast.LENGTH_LONG).show();
            }
        });
    }
}
