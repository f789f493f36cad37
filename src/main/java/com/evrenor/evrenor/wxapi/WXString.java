/*
 * Holds the WeChat app id used by the login, share and pay requests, plus an error-code key name.
 */
package com.evrenor.evrenor.wxapi;

class WXString {
    static final String wx_app_id = "YOUR_WX_APP_ID";
    static final String wx_err_code_key = "errcode";
}
