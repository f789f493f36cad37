/*
 * Drives WeChat login and sharing through the WeChat SDK and receives their results. The static
 * senders wechatLogin, wechatShare and wechatSharePic store the caller's WXResponse and an IWXAPI
 * in static fields, then send a request. WeChat later starts this activity, and its onCreate or
 * onNewIntent passes the intent to handleIntent, which calls back onResp. onResp reports through
 * the shared static wxResponse, so a send must happen before its result arrives, and a newer
 * request replaces the callback of an older one.
 */
package com.evrenor.evrenor.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;
import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;
import com.evrenor.evrenor.tools.PicUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录与分享的回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Passed to failed as the string "0" when login finds WeChat not installed.
     */
    public static final int wx_not_wx_flag = 0;
    private static Context currentContext;
    /**
     * Callback for the request in flight; every static sender overwrites it, and onResp reports
     * through it.
     */
    private static WXResponse wxResponse;
    /**
     * Shared by the static senders and the activity instance; initView replaces it with one bound
     * to this activity.
     */
    private static IWXAPI mWXApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Builds an API bound to this activity and hands it the launching intent, so the SDK
     * dispatches the result to onResp or onReq on this object.
     */
    private void initView(){
        mWXApi = WXAPIFactory.createWXAPI(this, WXString.wx_app_id);
        mWXApi.handleIntent(getIntent(), this);
        mWXApi.registerApp(WXString.wx_app_id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // initView reads getIntent(), so without setIntent the earlier intent would be handled
        // again.
        setIntent(intent);
        initView();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Auth responses carry the login result and send-message responses carry the share result;
        // any other type matches neither branch, so nothing is reported and the activity is not
        // finished.
        Log.d(TAG, "onFinish, errCode = " + resp.errCode + "， 结果：" + resp);
        System.out.println("有回调了，类型为：" + resp.getType());
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // A successful auth response carries a code, which is passed on as a JSON object
                // with the single key "code".
                final String code = ((SendAuth.Resp) resp).code;
                try {
                    wxResponse.success(new JSONObject().put("code",code));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (needReEmpower(resp.errCode)) {
                // 重新授权并返回事件
                loginEmpower();
            } else {
                // Any other error reaches the caller as its number in string form, e.g. -2 becomes
                // "-2".
                wxResponse.failed(""+resp.errCode);
            }
            // Finishes in every auth branch, including re-authorisation, whose answer arrives
            // through a new launch of this activity.
            finish();
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            int code = resp.errCode;
            // ERR_OK reports success with null; ERR_USER_CANCEL and -4 report failure with a null
            // code; any other code reports nothing, so the callback is not called for it.
            switch (code){
                case BaseResp.ErrCode.ERR_OK:
                    System.out.println("成功了哦");
                    wxResponse.success(null);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    System.out.println("取消了哦");
                    wxResponse.failed(null);
                    break;
                case -4:
                    System.out.println("拒绝了哦");
                    wxResponse.failed(null);
                    break;
            }
            finish();
        }
    }

    /**
     * 需要重新授权的错误码
     *
     * @param errCode 微信返回的错误码
     * @return true:需要重新授权； false:不需要
     */
    private Boolean needReEmpower(int errCode) {
        // The list holds one code, so the scan returns true only when errCode equals 42007.
        final int[] reCodes = {
                42007,
        };

        for (int i = 0; i < reCodes.length; i++) {
            if (reCodes[i] == errCode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets PermissionHelper see permission results delivered while this activity is in front.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Creates an API for the app id and asks whether WeChat is installed; as a side effect it
     * replaces the shared mWXApi.
     */
    public static boolean checkWechatExist(Context context){
        mWXApi = WXAPIFactory.createWXAPI(context, WXString.wx_app_id);
        return mWXApi.isWXAppInstalled();
    }
    public static void wechatLogin(Context context, WXResponse wxResponse){
        currentContext = context.getApplicationContext();
        WXEntryActivity.wxResponse = wxResponse;
        if(!checkWechatExist(context)){
            wxResponse.failed(wx_not_wx_flag+"");
            return;
        }
        // loginEmpower sends through this instance, made from the caller's context.
        WXEntryActivity.mWXApi = WXAPIFactory.createWXAPI(context, WXString.wx_app_id);
        loginEmpower();
    }

    /**
     * Sends an auth request for the snsapi_userinfo scope with a fixed state string; the result
     * comes back to onResp as a COMMAND_SENDAUTH response. onResp also calls it to re-authorise.
     */
    private static void loginEmpower(){
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";
        mWXApi.sendReq(req);
    }


    /**
     * Shares a web link whose title is the app name, with a fixed description and the icon_weixin
     * drawable as thumbnail.
     */
    public static void wechatShare(Context context, int shareType, String url, WXResponse wxResponse){
        mWXApi = WXAPIFactory.createWXAPI(context, WXString.wx_app_id);
        WXEntryActivity.wxResponse = wxResponse;
        // Unlike login, a share returns here without calling wxResponse when WeChat is missing.
        if(!checkWechatExist(context)){
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = AppUtils.getAppName(context);
        msg.description = "示例传媒";
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_weixin);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds becomes the transaction id, so two shares in the same
        // millisecond get the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // shareType 0 sends to a chat; any other value, e.g. 1, sends to the timeline.
        req.scene = (shareType == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
    }
    /**
     * A non-null picPath is sent as the image, otherwise picBitmap's data is; picBitmap is needed
     * either way because the thumbnail is scaled from it. Unlike wechatShare, this does not check
     * that WeChat is installed.
     */
    public static void wechatSharePic(Context context,int shareType, Bitmap picBitmap, String picPath, WXResponse wxResponse){
        mWXApi = WXAPIFactory.createWXAPI(context, WXString.wx_app_id);
        WXEntryActivity.wxResponse = wxResponse;
        WXImageObject imgObj;
        if (picPath != null) {
            imgObj = new WXImageObject();
            imgObj.setImagePath(picPath);
        } else {
            imgObj = new WXImageObject(picBitmap);
        }
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // Scales to a fixed 200x200 without keeping the aspect ratio, so a 400x200 picture becomes
        // a square thumbnail.
        Bitmap thumb = Bitmap.createScaledBitmap(picBitmap, 200, 200, true);
        // The caller's bitmap is recycled here, so the caller must not use it after this call.
        picBitmap.recycle();
        msg.thumbData = PicUtils.bitmapToBytes(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = Long.toString(System.currentTimeMillis());
        req.message = msg;
        req.scene = (shareType == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        mWXApi.sendReq(req);
    }
}
