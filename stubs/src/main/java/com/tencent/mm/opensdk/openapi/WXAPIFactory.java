/* Stand-in for the WeChat open SDK (sign-in/share/pay service, not rebuilt here). The client plays an
   installed WeChat: sendReq answers at once by starting the calling app's own <package>.wxapi.WXEntryActivity
   (WXPayEntryActivity for a PayReq) with the response in the intent's extras, and handleIntent reads it back.
   Sign-in gives errCode 0, a code and the request's state: the stand-in plays one WeChat account on this
   device (an id kept in its own preferences), so the code is "<account id>.<fresh one-time part>", from which
   the server stand-in learns the same account each time; share gives 0; pay gives the
   not-paid answer -2 (user cancel) unless a test calls setPayErrCode. A PayReq whose appId is not the one the
   client was created or registered with is refused (sendReq false, no answer). */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

/**
 * Plays the WeChat client without the WeChat app: isWXAppInstalled always gives true, and
 * registerApp only stores the new id and gives true, whereas the real SDK checks whether WeChat is
 * installed on the device and registers the app with it.
 */
public class WXAPIFactory {
    private static final String EXTRA_TYPE = "wx_standin_type";
    private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
    private static final String EXTRA_CODE = "wx_standin_code";
    private static final String EXTRA_STATE = "wx_standin_state";

    private static int payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    public static void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof PayReq && !((PayReq) req).appId.equals(appId)) {
                return false;
            }
            int type = req.getType();
            String entry = type == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), context.getPackageName() + entry);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TYPE, type);
            intent.putExtra(EXTRA_ERR_CODE, type == ConstantsAPI.COMMAND_PAY_BY_WX ? payErrCode : BaseResp.ErrCode.ERR_OK);
            if (req instanceof SendAuth.Req) {
                intent.putExtra(EXTRA_CODE, account() + "." + UUID.randomUUID().toString().replace("-", ""));
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            }
            context.startActivity(intent);
            return true;
        }

        /** This device's WeChat account id, made once and kept. */
        private String account() {
            SharedPreferences prefs = context.getSharedPreferences("wx_standin", Context.MODE_PRIVATE);
            if (!prefs.contains("account")) {
                prefs.edit().putString("account", UUID.randomUUID().toString().replace("-", "")).commit();
            }
            return prefs.getString("account", "");
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp;
            switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            handler.onResp(resp);
            return true;
        }
    }
}
