/*
 * Collects a number for an action and reports it through CustomDialogEvent only once the dialog
 * has closed. setTitle stores the action type and add flag that the result carries. Submit
 * validates the text and clears isCancelDismiss before dismissing, and the dismiss listener then
 * sends onSubmit with the parsed number or onCancel. Because the decision is made on dismissal,
 * any close other than a valid Submit, such as Cancel, reaches onCancel.
 */
package com.evrenor.evrenor.mooncar.customView.dialogView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.ToastUtils;

public class CustomDialog extends Dialog implements View.OnClickListener {

    private TextView titleText;
    private EditText editText;
    private Button submitBtn;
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


    private OnDismissListener onDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(isCancelDismiss){
                event.onCancel();
            }else{
                String value = editText.getText().toString();
                if(!value.equals("")){
                    event.onSubmit(currentActionType,Integer.parseInt(value),isAdd);
                }else{
                    event.onCancel();
                }
            }
            // Reset after every close so the next showing starts as a cancel with an empty field.
            isCancelDismiss = true;
            editText.setText("");
        }
    };

    private OnShowListener onShowListener = new OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {

        }
    };

    public CustomDialog(Context context, CustomDialogEvent event) {
        super(context);
        setContentView(R.layout.dialog_mooncar_main);
        this.context = context;
        this.event = event;
        initView();
    }

    private void initView(){

        titleText = (TextView)findViewById(R.id.dialogTitle);
        editText = (EditText)findViewById(R.id.dialogEdit);
        submitBtn = (Button)findViewById(R.id.dialogSubmit);
        cancelBtn = (Button)findViewById(R.id.dialogCancle);
        submitBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        setOnDismissListener(onDismissListener);
        setOnShowListener(onShowListener);
    }

    /**
     * Call before show: currentActionType starts at -1 and isAdd at true until set here.
     */
    public void setTitle(int actionType,String str,Boolean isAd){
        currentActionType = actionType;
        isAdd = isAd;
        titleText.setText(str);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.dialogSubmit){
            String value = editText.getText().toString();
            // Empty input returns without dismissing, so the dialog stays open.
            if(value.equals("")) return;
            // 角度验证
            if(currentActionType==2 || currentActionType==3){
                if(Integer.parseInt(value)>360 || Integer.parseInt(value)<1){
                    ToastUtils.normalToast(context,"请输入 1 ~ 360 范围内的数字");
                    return;
                }
            }
            isCancelDismiss = false;
        }
        dismiss();
    }
}
