/*
 * Runs the phone login screen, which signs in by SMS code, by password or through WeChat, and
 * reports the outcome to the activity that started it. Button clicks go through onClick, which
 * calls checkAction, sendSmsRequest or the WeChat helper, and all three paths end in
 * doLoginRequest. doLoginRequest posts an encrypted request and then does one of three things: it
 * saves the token and finishes, it opens the bind-phone screen, or it shows the server's message.
 * Network callbacks never build a toast themselves; they hand it to mHandler. A bound token that
 * comes back from a child screen arrives through onActivityResult and leaves through the same
 * toBack(String) exit.
 */
package com.evrenor.evrenor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.EditTextTools;
import com.evrenor.evrenor.tools.Helper.LocalStorageHelper;
import com.evrenor.evrenor.tools.Helper.LoginHelper;
import com.evrenor.evrenor.tools.NetRequestGroup.Encryption.HttpAuthToken;
import com.evrenor.evrenor.tools.NetRequestGroup.NetRequest;
import com.evrenor.evrenor.tools.NetRequestGroup.NetworkTools;
import com.evrenor.evrenor.tools.NetRequestGroup.RequestInterface;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.StringFilter.EditFilter;
import com.evrenor.evrenor.tools.TimerGroup.TimeCallBack;
import com.evrenor.evrenor.tools.TimerGroup.TimerManager;
import com.evrenor.evrenor.tools.ToastUtils;
import com.evrenor.evrenor.wxapi.WXEntryActivity;
import com.evrenor.evrenor.wxapi.WXResponse;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for most controls, so every view ID wired with
 * setOnClickListener(this) must have a case in onClick.
 */
public class LoginMainActivity extends Activity implements View.OnClickListener {

    EditText phoneEdit,pwdEdit,verEdit;
    ImageButton phoneCleanBtn,pwdCleanBtn;
    Button actionBtn;
    ImageView weixinBtn;
    TextView verificationBtn,changeLoginTypeBtn,forgetBtn;

    LinearLayout pwdOutsideGroup,verOutsideGroup;

    /**
     * Created in initView and stopped in onDestroy; whether it is running is what blocks a second
     * SMS request during the cooldown.
     */
    private TimerManager verTimeManager;

    /**
     * Handled by mHandler as "show msg.obj as a toast", so any message sent with this code must
     * carry a String in obj.
     */
    final int handle_show_toast_flag = 2;

    /**
     * Holds "1" for password login or "2" for SMS code login, and that string is sent to the
     * server as the type argument; "3" is passed straight to doLoginRequest for WeChat and is
     * never stored here.
     */
    private String currentLoginType = "2"; // 1 和 2, 默认验证码登录
    /**
     * Used both as the timer's length and as the number the countdown subtracts from, so the label
     * counts down from this value to zero.
     */
    final int maxVerCooldownTime = AppConfig.SMS_VERIFICATION_COOL_DOWN_TIME; // 验证码重发冷却时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusController.translucentStatusBar(this);
        setContentView(R.layout.activity_login_main);
        StatusController.setStatusHeight(this);
        StatusController.changeStatusTextColor(this,true);

        initView();
    }

    /**
     * Reads the saved login_token from local storage and opens MainActivity when it is not empty;
     * this activity is not finished afterwards.
     */
    private void checkLogin() {
        SharedPreferences globalSettings = LocalStorageHelper.getStorage(this);
        String savedToken = globalSettings.getString("login_token","");
        if(!savedToken.equals("")){
            // 已登陆
            startActivity(new Intent(LoginMainActivity.this,MainActivity.class));
        }
    }

    /**
     * Looks up every view first, because the filters, watchers and listeners below all dereference
     * these fields.
     */
    private void initView(){
        phoneEdit = findViewById(R.id.phoneEdit);
        pwdEdit = findViewById(R.id.pwdEdit);
        verEdit = findViewById(R.id.verificationEdit);
        phoneCleanBtn = findViewById(R.id.phoneCleanBtn);
        pwdCleanBtn = findViewById(R.id.pwdCleanBtn);
        actionBtn = findViewById(R.id.actionBtn);
        weixinBtn = findViewById(R.id.weixinBtn);
        verificationBtn = findViewById(R.id.verificationBtn);
        changeLoginTypeBtn = findViewById(R.id.changeLoginTypeBtn);
        forgetBtn = findViewById(R.id.forgetBtn);
        pwdOutsideGroup = findViewById(R.id.pwdOutsideGroup);
        verOutsideGroup = findViewById(R.id.verificationGroup);

        // 规范输入格式
        phoneEdit.setFilters(new InputFilter[]{new EditFilter(0)});
        pwdEdit.setFilters(new InputFilter[]{new EditFilter(1)});

        // 初始化事件
        phoneEdit.addTextChangedListener(phoneTextWatcher);
        // The watchers show each clear button only while its field holds text.
        pwdEdit.addTextChangedListener(pwdTextWatcher);

        // 修改提示文字字号大小
        EditTextTools.changeHintTextSize(phoneEdit,"请输入手机号",14);
        EditTextTools.changeHintTextSize(pwdEdit,"请输入密码",14);
        EditTextTools.changeHintTextSize(verEdit,"请输入验证码",14);

        // 点击事件
        phoneCleanBtn.setOnClickListener(this);
        pwdCleanBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
        weixinBtn.setOnClickListener(this);
        verificationBtn.setOnClickListener(this);
        forgetBtn.setOnClickListener(this);
        changeLoginTypeBtn.setOnClickListener(this);
        findViewById(R.id.serviceClauseBtn).setOnClickListener(clauseOnClickListener);
        findViewById(R.id.privacyClauseBtn).setOnClickListener(clauseOnClickListener);

        // 返回事件
        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBack();
            }
        });

        // 把计时器实例化
        verTimeManager = new TimerManager(1000, maxVerCooldownTime, new TimeCallBack() {
            // Each tick gets the elapsed count; for example, with a maximum of 60 and timePass 15
            // the button reads "重发(45)".
            @Override
            public void doAction(int timePass) {
                final int showTime = maxVerCooldownTime-timePass;
                verificationBtn.setText("重发("+showTime+")");
            }

            // Restores the label once the cooldown is over, and checkVerification lets a new SMS
            // request through again.
            @Override
            public void atFinish() {
                verificationBtn.setText("获取验证码");
            }
        });
    }

    /**
     * Started for result with request code 1, so the child screen can answer through
     * onActivityResult.
     */
    private void gotoLoginFunction(int type){
        Intent loginFunction = new Intent(this, LoginFunctionActivity.class);
        loginFunction.putExtra("func_type",type);
        startActivityForResult(loginFunction,1);
    }

    // 按当前登录方式发起登录
    private void checkAction(){
        // In password mode the code argument is empty. In SMS mode the password field has been
        // cleared by showPwdInput(false), so only the matching credential is filled in.
        if(currentLoginType.equals("1")){
            // 密码登录
            doLoginRequest("1","");
        }else{
            // 验证码登录
            doLoginRequest("2",verEdit.getText().toString());
        }
    }
    // 发送验证码请求
    private void checkVerification(){
        // 计时器未运行时才发送请求
        if(!verTimeManager.isRunning()){
            // If the timer is running, taps are dropped silently and no request is made.
            sendSmsRequest();
        }
    }

    // 展示验证码输入框
    private void showVerInput(Boolean isShow){
        // Hiding the group also clears the code, so text typed earlier cannot be sent after
        // switching modes.
        if(isShow){
            verOutsideGroup.setVisibility(View.VISIBLE);
            changeLoginTypeBtn.setText("密码登录");
        }else{
            verOutsideGroup.setVisibility(View.GONE);
            verEdit.setText("");
        }
    }
    // 展示密码输入框
    private void showPwdInput(Boolean isShow){
        // Hiding also clears the password, which doLoginRequest otherwise sends on every call.
        if(isShow){
            pwdOutsideGroup.setVisibility(View.VISIBLE);
            forgetBtn.setVisibility(View.VISIBLE);
            changeLoginTypeBtn.setText("验证码登录");
        }else{
            pwdOutsideGroup.setVisibility(View.GONE);
            forgetBtn.setVisibility(View.GONE);
            pwdEdit.setText("");
        }
    }

    // 切换登录方式
    private void changeLoginTypeFunc(){
        // Each branch hides the old group before showing the new one and then updates the mode
        // string, so the visible fields always match what checkAction will send.
        if(currentLoginType.equals("2")){
            // 切换到密码登录
            showVerInput(false);
            showPwdInput(true);
            currentLoginType = "1";
        }else if(currentLoginType.equals("1")){
            // 切换到验证码登录
            showPwdInput(false);
            showVerInput(true);
            currentLoginType = "2";
        }
    }

    // 发送短信请求
    private void sendSmsRequest(){
        // 使用加密请求
        NetRequest.encryptionRequest("http://app.example/index.php/api/sendSms", new String[]{
                // 构造参数
                HttpAuthToken.getStringArg("phone",phoneEdit.getText().toString()),
                HttpAuthToken.getStringArg("type","2")
        }, new RequestInterface() {
            // A null parse result is handled as a network failure, so the user still sees the
            // connection error toast.
            @Override
            public void success(int code, InputStream result) {
                JSONObject resData = NetworkTools.streamToJson(result);
                if(resData == null){ failed(code); return; }
                System.out.println("获取到的参数(发送验证码)：---  "+resData.toString());

                // 验证返回状态码
                try {
                    // 提示文本消息
                    ToastUtils.sendMsg(mHandler,handle_show_toast_flag,resData.getString("msg"));
                    // The server's msg is shown for every reply. Only code "1" starts the
                    // cooldown, so a rejected request can be retried at once.
                    if(resData.getString("code").equals("1")){ // 成功发送
                        // 启动计时器
                        verTimeManager.start();
                        // The label is set at once on the UI thread so the button shows the full
                        // cooldown before the first tick arrives.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verificationBtn.setText("重发("+maxVerCooldownTime+")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Gets the request's status code, logs it, and shows a generic connection error.
            @Override
            public void failed(int code) {
                System.out.println("发送验证码失败："+code);
                ToastUtils.sendMsg(mHandler,handle_show_toast_flag,"网络连接出错");
            }
        });
    }

    // 发送登录请求
    private void doLoginRequest(final String loginType,String code){
        // 使用加密请求
        NetRequest.encryptionRequest("http://app.example/index.php/api/v1/login", new String[]{
                // 构造参数
                HttpAuthToken.getStringArg("phone",phoneEdit.getText().toString()),
                HttpAuthToken.getStringArg("type",loginType),
                HttpAuthToken.getStringArg("password",pwdEdit.getText().toString()),
                HttpAuthToken.getStringArg("code",code),
                HttpAuthToken.getStringArg("login_type","1"),
        }, new RequestInterface() {
            // Parses the reply and branches on its code field; a missing field throws
            // JSONException, which is only printed, so the user sees nothing in that case.
            @Override
            public void success(int code, InputStream result) {
                JSONObject resData = NetworkTools.streamToJson(result);
                // Only the status code is logged; the full reply is not.
                if(resData == null){ failed(code); return; }
                // 只输出状态码，避免登录令牌进入日志
                System.out.println("获取到的参数(登录请求)：---  "+resData.optString("code"));
                try {
                    // Code "1" saves the token from data.token and returns it to the caller, code
                    // "3" opens the bind-phone screen with data.open_id, and any other code shows
                    // the server's msg.
                    switch (resData.getString("code")){
                        case "1": // 正常登录
                            JSONObject resJson = resData.getJSONObject("data");
                            String login_token = resJson.getString("token");

                            // 初始化登录数据
                            LoginHelper.saveLoginData(LoginMainActivity.this,login_token);
                            toBack(login_token);
                            break;
                        case "3":
                            // 跳转到用户登录绑定UI
                            JSONObject resJson3 = resData.getJSONObject("data");
                            // Started with request code 1; when it returns result code 2 with a
                            // token, onActivityResult hands that token to toBack.
                            Intent loginFunction2 = new Intent(LoginMainActivity.this, LoginFunctionActivity.class);
                            loginFunction2.putExtra("func_type",LoginFunctionActivity.func_type_bind_phone);
                            loginFunction2.putExtra("openid",resJson3.getString("open_id"));
                            startActivityForResult(loginFunction2,1);
                            break;
                        default: // 其他状态码，出错状态
                            // Builds the same toast message that ToastUtils.sendMsg is used for
                            // elsewhere: what is the toast flag and obj is the server text.
                            Message msg = new Message();
                            msg.what = handle_show_toast_flag;
                            msg.obj = resData.getString("msg");
                            mHandler.sendMessage(msg);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int code) {
                ToastUtils.sendMsg(mHandler,handle_show_toast_flag,"网络连接出错");
            }
        });
    }

    /**
     * Created while the activity is being built, so it uses the main thread's looper and the
     * toasts it shows run on the UI thread even when sent from network callbacks.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case handle_show_toast_flag:
                    ToastUtils.normalToast(LoginMainActivity.this,(String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Opens WebviewActivity with flag 0 for the service terms; every other view using this
     * listener, such as the privacy button, gets flag 1.
     */
    private View.OnClickListener clauseOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Intent clause_page = new Intent(LoginMainActivity.this,WebviewActivity.class);
            switch (view.getId()){
                case R.id.serviceClauseBtn:
                    clause_page.putExtra("flag",0);
                    break;
                default:
                    clause_page.putExtra("flag",1);
                    break;
            }
            startActivity(clause_page);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.phoneCleanBtn:
                // 清除手机输入框
                phoneEdit.setText("");
                break;
            case R.id.pwdCleanBtn:
                // 清除密码输入框
                pwdEdit.setText("");
                break;
            case R.id.actionBtn:
                // 登录操作
                checkAction();
                break;
            case R.id.weixinBtn:
                // 微信登录操作
                WXEntryActivity.wechatLogin(this, new WXResponse() {
                    // The authorization code from WeChat is sent as the code argument with type
                    // "3", using the same login reply handling as the other modes.
                    @Override
                    public void success(JSONObject resData) {
                        try {
                            // A missing code field is only printed, so the login silently does not
                            // happen.
                            doLoginRequest("3",resData.getString("code"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(String msg) {
                        System.out.println("微信授权出错："+msg);
                        ToastUtils.sendMsg(mHandler,handle_show_toast_flag,"微信授权出错："+msg);
                    }
                });
                break;
            case R.id.verificationBtn:
                // 发送验证码
                checkVerification();
                break;
            case R.id.changeLoginTypeBtn:
                // 切换登录方式
                changeLoginTypeFunc();
                break;
            case R.id.forgetBtn:
                // 点击进入忘记密码页面
                gotoLoginFunction(LoginFunctionActivity.func_type_reset_pwd);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. Any child result that carries data, has resultCode 2
        // and includes a token string finishes this screen with that token.
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
            System.out.println("返回参数"+resultCode);
            // 返回登录TOKEN
            if(resultCode == 2){ // 登录状态
                // 如果绑定手机功能的返回数据为 2，既直接返回登录状态的TOKEN
                toBack(data.getStringExtra("token"));
            }
        }
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field itself rather than s; the two refer to the same text, and an empty
            // field hides the clear button with INVISIBLE so the layout does not shift.
            if(phoneEdit.getText().length()>0){
                // 显示清除按钮
                phoneCleanBtn.setVisibility(View.VISIBLE);
            }else{
                // 隐藏清除按钮
                phoneCleanBtn.setVisibility(View.INVISIBLE);
            }
        }
    };
    private TextWatcher pwdTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same rule as the phone field: the clear button is shown only while the password is
            // non-empty.
            if(pwdEdit.getText().length()>0){
                // 显示清除按钮
                pwdCleanBtn.setVisibility(View.VISIBLE);
            }else{
                // 隐藏清除按钮
                pwdCleanBtn.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Back goes through toBack so the caller always receives a result intent, never a plain
     * cancellation.
     */
    @Override
    public void onBackPressed() {
        toBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks stop writing to the button of an activity that is
        // already destroyed.
        verTimeManager.stop();
    }

    /**
     * Used for the back button and the back key, and passes the string "1" as the token.
     */
    private void toBack(){
        toBack("1");
    }

    private void toBack(String token){
        Intent intent = new Intent();
        intent.putExtra("token",token);
        // Every exit uses result code 1 and puts the token under the "token" extra, whether it
        // comes from a login or from the back path.
        setResult(1,intent);
        LoginMainActivity.this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionHelper can answer the permission requests it handles.
        PermissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
