/*
 * Starts a WeChat Pay request and reports its result. startWXPayRequest stores the caller's
 * WXResponse in a static field, creates and registers an API, and sends a PayReq built from the
 * order fields it is given. WeChat then launches this activity; initView passes the intent to the
 * SDK, which calls onResp, and onResp reports through the stored callback before closing the
 * activity. The request must therefore be started before its result comes back.
 */
package com.evrenor.evrenor.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付的回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    private static IWXAPI mWXApi;
    /**
     * Callback of the latest pay request, replaced by each call to startWXPayRequest.
     */
    private static WXResponse wxResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView(){
        mWXApi = WXAPIFactory.createWXAPI(this, WXString.wx_app_id);
        mWXApi.handleIntent(getIntent(), this);
        mWXApi.registerApp(WXString.wx_app_id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, initView would hand the SDK the earlier intent again.
        setIntent(intent);
        initView();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.d(TAG, "onFinish, errCode = " + resp.errCode + "， 结果：" + resp);
        System.out.println("有回调了，类型为：" + resp.getType());
        // Only pay responses are reported, but the activity finishes after every response type.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            System.out.println("微信支付结果错误码：" + resp.errCode);
            JSONObject jsonObject = new JSONObject();
            try {
                // The JSON carries the raw errCode; on failure only its string form is passed on,
                // e.g. -2 becomes "-2".
                jsonObject.put("errCode",resp.errCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(resp.errCode == BaseResp.ErrCode.ERR_OK){
                wxResponse.success(jsonObject);
            }else{
                wxResponse.failed("" + resp.errCode);
            }

        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Fills a PayReq from the given order fields plus the app id and sends it through the shared
     * mWXApi, which must already be set, as startWXPayRequest does first.
     */
    private static void sendWXPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        PayReq request = new PayReq();
        //APPID
        request.appId = WXString.wx_app_id;
        //商户号
        request.partnerId = partnerId;
        //预支付订单
        request.prepayId = prepayId;
        //随机字符串
        request.nonceStr = nonceStr;

        request.timeStamp = timeStamp;

        request.packageValue = "Sign=WXPay";
        //签名
        request.sign = sign;
        Log.i(TAG, "发送请求");
        mWXApi.sendReq(request);
    }

    public static void startWXPayRequest(Context context, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, WXResponse wxResponse) {
        WXPayEntryActivity.wxResponse = wxResponse;
        // Created with a null app id, then registered with the app id before the request is sent.
        mWXApi = WXAPIFactory.createWXAPI(context, null);
        mWXApi.registerApp(WXString.wx_app_id);
        sendWXPay(partnerId,prepayId,nonceStr,timeStamp,sign);
    }
}
