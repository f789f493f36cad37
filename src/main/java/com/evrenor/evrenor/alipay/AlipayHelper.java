/*
 * Runs an Alipay payment off the UI thread and reports the outcome through a WXResponse callback.
 * startAliPayRequest stores the callback, and a runnable posted through ThreadUtils calls
 * PayTask.payV2. The returned map goes in a Message to mHandler, whose handleMessage wraps it in
 * PayResult. Status "9000" calls success with an empty JSONObject; any other status calls failed
 * with a message. The callback is a single field, so a second request made before the first result
 * arrives replaces it, and both results then go to the newer callback.
 */
package com.evrenor.evrenor.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;
import com.evrenor.evrenor.wxapi.WXResponse;

import java.util.Map;

import org.json.JSONObject;

/**
* 创建支付宝 订单请求
*/
public class AlipayHelper {

    /**
     * Used as Message.what for payment results, but handleMessage never reads it, so every message
     * it receives is treated as a payment result.
     */
    public static final int SDK_ALIPAY_FLAG = 1;

    private WXResponse wxResponse;

    private Activity targetActivity;

    private final String alipay_pay_success_flag = "9000";
    private final String alipay_pay_in_handling_flag = "8000";
    private final String alipay_pay_failed_flag = "4000";
    private final String alipay_pay_cancel_flag = "6001";
    private final String alipay_pay_net_error_flag = "6002";

    // 支付宝支付情况处理
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            System.out.println("支付宝支付结果：" + payResult.toString());
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (resultStatus.equals(alipay_pay_success_flag)) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                wxResponse.success(new JSONObject());
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                String errorMessage = "未知错误" + payResult.getResultStatus();
                // Codes outside the four constants keep the default text with the raw status
                // appended; for example, status "5000" gives the unknown-error text followed by
                // 5000.
                switch (payResult.getResultStatus()){
                    case(alipay_pay_failed_flag):
                        errorMessage = "订单支付失败";
                        break;
                    case(alipay_pay_in_handling_flag):
                        errorMessage = "正在处理中";
                        break;
                    case(alipay_pay_cancel_flag):
                        errorMessage = "支付取消";
                        break;
                    case(alipay_pay_net_error_flag):
                        errorMessage = "网络连接出错";
                        break;
                }
                wxResponse.failed(errorMessage);
            }
        }
    };

    public AlipayHelper(Activity activity) {
        targetActivity = activity;
    }

    /**
     * The callback must be stored before the payment starts, because handleMessage reads the field
     * when the result arrives.
     */
    public void startAliPayRequest (final String payInfo, WXResponse wxResponse) {
        this.wxResponse = wxResponse;
        startAlipay(payInfo);

    }

    private void startAlipay(final String payInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(targetActivity);
                // payV2 blocks until the payment flow ends, so the result map is passed back
                // through mHandler rather than handled on this worker thread.
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_ALIPAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        ThreadUtils.post(payRunnable);
    }
}
