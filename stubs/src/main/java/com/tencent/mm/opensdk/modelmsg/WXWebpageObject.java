/* Stand-in for the WeChat open SDK (sign-in/share/pay service, not rebuilt here): see openapi/WXAPIFactory. */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
