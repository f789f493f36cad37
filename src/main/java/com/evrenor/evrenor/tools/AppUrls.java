/*
 * Holds server endpoint paths: one base address ending in a slash and relative paths with no
 * leading slash, so topUrl + loginUrl ends in api/v1/login.
 */
package com.evrenor.evrenor.tools;

public class AppUrls {

    //服务器地址
    public static final String topUrl = "https://app.server.example/index.php/api/";
    //登入相关
    public static final String loginUrl = "v1/login";
    /**
     * Some paths carry a v1/ prefix and others, such as sendSmsUrl and getAdUrl, do not, so the
     * version part lives in each path.
     */
    public static final String registerUrl = "v1/register";
    public static final String weixinBindPhoneUrl = "v1/bindLogin";
    //重置密码
    public static final String resetPwdUrl = "v1/forgetPassword";
    //验证码
    public static final String sendSmsUrl = "sendSms";
    //极光推送注册
    public static final String jPushRegisterUrl = "v1/pushRegister/register";
    public static final String logoutUrl = "v1/logout";
    //推广\广告
    public static final String getAdUrl = "getAd";

    //七牛云上传
    public static final String getQiNewToken = "getQiuNiuToken";
    public static final String sendQiNewResult = "uploadPath";
    public static final String postFileUploadUrl = "upload";

    //充值
    public static final String getPayInfoPwdUrl = "payment/pay";

    //获取版本更新信息
    public static final String getNewVersionUrl = "v1/getVersion";

}
