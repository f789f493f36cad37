/* Stand-in for the WeChat open SDK (sign-in/share/pay service, not rebuilt here): see openapi/WXAPIFactory. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
