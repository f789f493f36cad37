/*
 * Shows a dialog that cannot be cancelled by touching outside it. It asks the user to accept the
 * user agreement and privacy policy and passes every choice to a
 * PermissionConfirmationDialogEvent. The two bracketed titles in the message become coloured,
 * clickable spans that call onServiceClick and onPrivateClick. The buttons call onSubmit or
 * onCancel and then dismiss. The back key dismisses and calls onCancel.
 */
package com.evrenor.evrenor.tools.dialogView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrenor.evrenor.R;

public class PermissionConfirmationDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private Button submitBtn, cancelBtn;
    private TextView contentView;

    private PermissionConfirmationDialogEvent event;

    /**
     * event must be non-null; every button, link and back press calls it.
     */
    public PermissionConfirmationDialog(Context context, PermissionConfirmationDialogEvent event) {
        super(context);
        // Must run before initView, because findViewById searches this content view and would find
        // nothing without it.
        setContentView(R.layout.dialog_permission_confirmation);
        this.context = context;
        this.event = event;
        initView();
    }

    private void initView() {
        setCanceledOnTouchOutside(false);
        submitBtn = (Button) findViewById(R.id.dialogSubmit);
        cancelBtn = (Button) findViewById(R.id.dialogCancle);
        contentView = (TextView) findViewById(R.id.contentTV);

        submitBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        String str = "请你务必审填阅读、充分理解“用户协议”和“隐私政策”各项条款。你可以阅读《用户协议》和《隐私政策》了解详情。如你同意，请点击“同意”开始接受我们的服务。";
        final SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(str);
        //可以设置监听事件
        ClickableSpan onserviceProvider = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                event.onServiceClick();
            }
        };
        ClickableSpan onprivacyProvider = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                event.onPrivateClick();
            }
        };
        // 《用户协议》 与 《隐私政策》 各自的起止位置
        int indexStart = str.indexOf("《");
        // Adding 1 includes the closing bracket, because the end index passed to setSpan is
        // exclusive.
        int indexEnd = str.indexOf("》") + 1;
        // Matching the bracket followed by the next character skips the first opening bracket,
        // which belongs to the agreement title.
        int privacyStart = str.indexOf("《隐");
        // Searching from privacyStart skips the first closing bracket, which ends the agreement
        // title.
        int privacyEnd = str.indexOf("》", privacyStart) + 1;
        // With exclusive flags, text typed at either edge stays outside the link.
        sp.setSpan(onserviceProvider, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(onprivacyProvider, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置颜色
        ForegroundColorSpan serviceColorSpan = new ForegroundColorSpan(Color.parseColor("#ff6699"));
        // Each range needs its own span object, because calling setSpan again with the same object
        // moves it to the new range.
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#ff6699"));
        sp.setSpan(serviceColorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(privacyColorSpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A fully transparent highlight hides the flash when a link is tapped.
        contentView.setHighlightColor(Color.parseColor("#00000000"));
        // ClickableSpan only receives taps once LinkMovementMethod is set.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(sp);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialogSubmit:
                event.onSubmit();
                break;
            case R.id.dialogCancle:
                event.onCancel();
                break;
            default:
                break;
        }
        // Runs after either button's callback, so both buttons close the dialog.
        dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reported after the default back handling has cancelled the dialog, so back and the
        // cancel button give the same callback.
        event.onCancel();
    }

    /*以下定义事件接口，方便使用*/
    public interface PermissionConfirmationDialogEvent {
         /**
          * onSubmit and onCancel come from the buttons (onCancel also from the back key); the last
          * two come from the link spans.
          */
         void onSubmit();
         void onCancel();
         void onServiceClick();
         void onPrivateClick();
    }
}
