/*
 * Callback pair the WeChat activities report through: success with optional JSON data, or failure
 * with a code; either argument may be null.
 */
package com.evrenor.evrenor.wxapi;

import org.json.JSONObject;

public interface WXResponse {
    void success(JSONObject jsonObject);
    void failed(String errcode);
}
