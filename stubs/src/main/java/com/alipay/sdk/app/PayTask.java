/* Stand-in for the Alipay SDK (billing service, not rebuilt here): every payment answers unpaid,
   resultStatus "6001" (user cancelled), unless a test sets another status with setResultStatus. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and isShowPayLoading and returns at once with no payment screen, while the
     * SDK runs Alipay's pay flow.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "6001".equals(resultStatus) ? "user cancelled" : "");
        return result;
    }
}
