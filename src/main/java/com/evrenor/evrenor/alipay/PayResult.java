/*
 * Copies the resultStatus, result and memo entries of the payment SDK's result map into fields; a
 * missing key leaves its field null, and toString prints all three.
 */
package com.evrenor.evrenor.alipay;

import java.util.Map;

/** The result map of an Alipay payment. */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
