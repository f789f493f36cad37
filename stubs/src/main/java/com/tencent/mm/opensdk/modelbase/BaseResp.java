/* Stand-in for the WeChat open SDK (sign-in/share/pay service, not rebuilt here): see openapi/WXAPIFactory. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
    }
}
