/*
 * Holds shared constants as public static finals: field names and code values of server replies,
 * request parameter keys and values, local storage keys, Handler message flags, activity request
 * codes and action names exchanged with web pages. Nothing is computed; values that repeat, such
 * as "code" and "type", are told apart only by which field is used.
 */
package com.evrenor.evrenor.tools;

/**容易写死的东西*/
public class AppConfig {

    public static final String external_storage_name = "TuXingWenHua";

    //验证码的冷却时间
    public static final int SMS_VERIFICATION_COOL_DOWN_TIME = 60;

    //android端请求web端的标识
    //发起支付
    public static final String web_startPayRequest = "startPay";
    //点击返回按钮
    public static final String web_toBackAction = "onBackCilck";
    //开始登入的请求
    public static final String web_loginAction = "startLogin";
    //键盘隐藏和显示状态
    public static final String web_keyBoardState = "keyBoardState";



    /**
     * Reply field names; normal_key_errcode has the same text "code" as req_key_code and
     * req_key_ver_code, so each use decides whether it names a reply field or a request parameter.
     */
    public static final String normal_key_errcode = "code";
    public static final String normal_key_msg = "msg";
    public static final String normal_key_token = "token";
    public static final String normal_key_data = "data";
    public static final String normal_val_errcode_success = "1";
    public static final String normal_val_errcode_failed = "0";
    public static final String normal_val_errcode_reLogin = "2";
    public static final String normal_val_errcode_weiChatBindPhone = "3";
    public static final String normal_val_token_notLogin = "1";


    //app本地缓存的的名称
    public static final String storage_name_app = "app_local_storage";
    public static final String local_storage_agreement_consent = "agreement_consent";
    public static final String storage_login_token = "login_token";


    /**
     * Four distinct storage keys sharing the po_ prefix; renaming one loses the value already
     * saved under it.
     */
    public static final String storage_po_maxLeft = "po_maxLeft";
    public static final String storage_po_leftCenter = "po_leftCenter";
    public static final String storage_po_maxRight = "po_maxRight";
    public static final String storage_po_rightCenter = "po_rightCenter";





    //Handler的msg的特殊值
    public static final int handler_msg_toast_flag = 10000;

    //Handler的 msg 非 metaData 数据
    public static final int handler_flag_showToast = 100000;



    //activity请求ID
    public static final int activity_requestid_record_video = 0;
    /**
     * Codes 0 to 4 are all distinct, so a result callback can tell which started activity is
     * returning from this number alone.
     */
    public static final int activity_resultid_select_pic = 1;
    public static final int activity_resultid_scanz_code = 2;
    public static final int activity_resultid_login_code = 3;
    public static final int activity_requestid_System_Redio_Code = 4;





    //请求数据的 key
    public static final String req_key_openId = "open_id";
    public static final String req_key_phone = "phone";
    public static final String req_key_pwd = "password";
    public static final String req_key_code = "code";
    /**
     * req_key_login_type, req_key_register_type and req_key_sms_type all send the parameter
     * "type"; only req_key_login_type_app sends "login_type".
     */
    public static final String req_key_login_type = "type";
    public static final String req_key_login_type_app = "login_type";//特殊的
    public static final String req_key_register_type = "type";
    public static final String req_key_register_user_type = "user_type";
    public static final String req_key_sms_type = "type";
    public static final String req_key_ver_code = "code";//特殊的


    //键的请求值
    //1：密码登录2：验证码登录3：微信登录
    public static final String req_val_login_type_pwd = "1";
    public static final String req_val_login_type_ver = "2";
    public static final String req_val_login_type_weixin = "3";

    //注册的类型，1：网推注册2：商城注册
    public static final String req_val_register_user_type_wotui = "1";
    public static final String req_val_register_user_type_shangCheng = "2";
    /**
     * Phone registration uses "1", the same text as the wotui user type, but it goes under the
     * "type" key rather than "user_type".
     */
    public static final String req_val_register_type_phone = "1";

    //获取验证码的类型，1：注册2：登录3：忘记密码(重置密码)
    public static final String req_val_sms_type_register = "1";
    public static final String req_val_sms_type_login = "2";
    public static final String req_val_sms_type_reset_pwd = "3";
    //另加
    public static final String req_val_sms_type_bind_bank_card = "4";
    /**
     * Values 4 and 5 extend the sms type list above; a new type needs a value not yet used.
     */
    public static final String req_val_sms_type_bind_weixin = "5";



}
