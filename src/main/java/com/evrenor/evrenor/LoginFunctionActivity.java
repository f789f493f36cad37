/*
 * Runs one screen for three account flows, chosen by an int extra: registering with a phone,
 * resetting a password, or binding a phone to an openid. onCreate sets the layout and status bar.
 * initView then wires the fields, input filters, clean-button watchers and the SMS cooldown timer,
 * and initParameter shows the groups that fit the mode. The verification button asks the server
 * for an SMS and starts the countdown on success. The action button validates input and posts to
 * the mode's endpoint. Server callbacks reach views only through mHandler, runOnUiThread or
 * toBack, and the screen always ends through setResult.
 */
package com.evrenor.evrenor;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.EditTextTools;
import com.evrenor.evrenor.tools.Helper.LoginHelper;
import com.evrenor.evrenor.tools.NetRequestGroup.Encryption.HttpAuthToken;
import com.evrenor.evrenor.tools.NetRequestGroup.NetRequest;
import com.evrenor.evrenor.tools.NetRequestGroup.NetworkTools;
import com.evrenor.evrenor.tools.NetRequestGroup.RequestInterface;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.StringFilter.EditFilter;
import com.evrenor.evrenor.tools.TimerGroup.TimeCallBack;
import com.evrenor.evrenor.tools.TimerGroup.TimerManager;
import com.evrenor.evrenor.tools.ToastUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFunctionActivity extends Activity implements
		View.OnClickListener {

	/*********************
	 * Parameters
	 *****************/

	static final String intent_key_func_type = "func_type";
	/**
	 * These three values choose the title and visible groups, the SMS type string and the request
	 * that checkAction sends.
	 */
	static final int func_type_register = 0;// 注册帐号
	static final int func_type_reset_pwd = 1;// 忘记密码
	static final int func_type_bind_phone = 2;// 绑定手机号

	/**
	 * Extra read in bindPhoneRequest and sent as open_id; if it was not supplied, that argument is
	 * null.
	 */
	static final String intent_key_openid = "openid";

	/**
	 * what codes for messages posted to mHandler; handleMessage shows a toast for
	 * handle_show_toast_flag.
	 */
	final int handle_show_toast_flag = 2;
	final int handle_verification_err_flag = 3;
	final int handle_back_page_flag = 4;
	final int handle_register_confirm_flag = 5;

	/**
	 * Set once in initParameter and read by checkVerification, checkAction and checkActionData, so
	 * all three follow the same mode.
	 */
	private int currentFuncType;
	/**
	 * Kept after initParameter so bindPhoneRequest can still read the openid extra when the
	 * request is sent.
	 */
	private Intent intent;

	private String openid;

	/**********************
	 * controls
	 **************************/
	TextView titleTV;

	/**
	 * The two password groups are made visible only by showRegisterType and showResetPwdType; bind
	 * mode leaves them as the layout defines.
	 */
	LinearLayout mainPhoneEditGroup, mainVerificationGroup, mainPwdEditGroup,
			mainPwd2EditGroup;

	EditText phoneEdit, verEdit, pwdEdit, pwd2Edit;

	ImageButton toBackBtn, phoneCleanBtn, pwdCleanBtn, pwd2CleanBtn;

	TextView verificationBtn;

	Button actionBtn;

	/************************** override methods **************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_function);

		// Status bar styling runs before initView, so the views are found in the final window
		// layout.
		StatusController.setFullScreen(this,
				StatusController.WindowStyle.Translucent_Status);
		StatusController.setStatusHeight(this);
		StatusController.changeStatusTextColor(this, true);

		initView();
	}

	// init views
	private void initView() {
		titleTV = (TextView) findViewById(R.id.titleTV);

		mainPhoneEditGroup = (LinearLayout) findViewById(R.id.phoneGroup);
		mainVerificationGroup = (LinearLayout) findViewById(R.id.verificationGroup);
		mainPwdEditGroup = (LinearLayout) findViewById(R.id.pwdGroup);
		mainPwd2EditGroup = (LinearLayout) findViewById(R.id.pwd2Group);

		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		verEdit = (EditText) findViewById(R.id.verificationEdit);
		pwdEdit = (EditText) findViewById(R.id.pwdEdit);
		pwd2Edit = (EditText) findViewById(R.id.pwd2Edit);
		// Replaces each hint with a 14-size version so the hints keep one size whatever the
		// field's text size is.
		EditTextTools.changeHintTextSize(phoneEdit, "请输入手机号", 14);
		EditTextTools.changeHintTextSize(verEdit, "请输入验证码", 14);
		EditTextTools.changeHintTextSize(pwdEdit, "请输入密码", 14);
		EditTextTools.changeHintTextSize(pwd2Edit, "请输入密码", 14);

		// filter mode 0: phone number, 1: password
		phoneEdit.setFilters(new InputFilter[] { new EditFilter(0) });
		pwdEdit.setFilters(new InputFilter[] { new EditFilter(1) });
		pwd2Edit.setFilters(new InputFilter[] { new EditFilter(1) });

		// Each watcher shows its field's clean button only while that field has text.
		phoneEdit.addTextChangedListener(phoneTextWatcher);
		pwdEdit.addTextChangedListener(pwdTextWatcher);
		pwd2Edit.addTextChangedListener(pwd2TextWatcher);

		phoneCleanBtn = (ImageButton) findViewById(R.id.phoneCleanBtn);

		verificationBtn = (TextView) findViewById(R.id.verificationBtn);

		pwdCleanBtn = (ImageButton) findViewById(R.id.pwdCleanBtn);
		pwd2CleanBtn = (ImageButton) findViewById(R.id.pwd2CleanBtn);

		actionBtn = (Button) findViewById(R.id.actionBtn);

		toBackBtn = (ImageButton) findViewById(R.id.toBackBtn);
		// Every clickable view shares this activity as its listener, and onClick dispatches on the
		// view id.
		toBackBtn.setOnClickListener(this);

		actionBtn.setOnClickListener(this);

		phoneCleanBtn.setOnClickListener(this);
		pwdCleanBtn.setOnClickListener(this);
		pwd2CleanBtn.setOnClickListener(this);

		verificationBtn.setOnClickListener(this);

		// init var
		verTimeManager = new TimerManager(1000, maxVerCooldownTime,
				new TimeCallBack() {

					// Called each tick with the elapsed seconds, and the label shows what remains:
					// with a cooldown of 60 and secondCount 15 it reads 重发(45).
					@Override
					public void doAction(int secondCount) {
						verificationBtn.setText("重发("
								+ (maxVerCooldownTime - secondCount) + ")");
					}

					// On finish the label goes back to the request text, and isRunning no longer
					// blocks checkVerification.
					@Override
					public void atFinish() {
						verificationBtn.setText("获取验证码");
					}
				});

		// Must run after the views are found, because the show methods write to titleTV, actionBtn
		// and the groups.
		initParameter();
	}

	// init parameters
	private void initParameter() {
		intent = getIntent();
		// A value matching none of the cases changes nothing here, and checkAction then validates
		// but sends no request.
		currentFuncType = intent.getIntExtra(intent_key_func_type,
				func_type_register);

		switch (currentFuncType) {
		case func_type_register:
			showRegisterType();
			break;
		case func_type_reset_pwd:
			showResetPwdType();
			break;
		case func_type_bind_phone:
			showBindPhoneType();
			break;
		}
	}

	// 注册类型
	private void showRegisterType() {
		titleTV.setText("注册账号");
		actionBtn.setText("注册");

		mainPwdEditGroup.setVisibility(View.VISIBLE);
		mainPwd2EditGroup.setVisibility(View.VISIBLE);
	}

	// 重设密码
	private void showResetPwdType() {
		titleTV.setText("忘记密码");
		actionBtn.setText("完成");

		mainPwdEditGroup.setVisibility(View.VISIBLE);
		mainPwd2EditGroup.setVisibility(View.VISIBLE);
	}

	// 绑定手机号
	private void showBindPhoneType() {
		titleTV.setText("绑定手机号");
		actionBtn.setText("绑定");
	}

	/***************************** event functions ***************************/
	// check verification request.
	private void checkVerification() {
		// 检查是否处于计时状态
		if (verTimeManager.isRunning()) {
			// A click during the countdown is ignored, so no second SMS is requested until
			// atFinish.
			return;
		}

		// Each mode sends its own type string to sendSms; the value is passed through unchanged.
		switch (currentFuncType) {
		case func_type_register:
			sendSmsRequest("1");
			break;
		case func_type_reset_pwd:
			sendSmsRequest("3");
			break;
		case func_type_bind_phone:
			sendSmsRequest("5");
			break;
		}
	}

	// check action request.
	private void checkAction() {
		// 检查数据是否正常
		if (!checkActionData()) {
			return;
		}

		switch (currentFuncType) {
		case func_type_register:
			registerRequest();
			break;
		case func_type_reset_pwd:
			resetPwdRequest();
			break;
		case func_type_bind_phone:
			bindPhoneRequest();
			break;
		}
	}

	// 检查请求的数据是否正常.
	private boolean checkActionData() {
		// 检查验证码
		if (verEdit.length() != 6) {
			// The code must be exactly 6 characters, so both 5 and 7 are rejected with a toast.
			ToastUtils.normalToast(this, "请输入完整的验证码");
			return false;
		}

		// Bind mode skips the password checks, because its form never shows the password groups.
		if (currentFuncType != func_type_bind_phone) {
			// 检查密码
			if (pwdEdit.length() < 6) {
				ToastUtils.normalToast(this, "请输入6位数以上的密码");
				return false;
			}

			if (!pwdEdit.getText().toString()
					.equals(pwd2Edit.getText().toString())) {
				ToastUtils.normalToast(this, "两次密码不相同，请重新输入");
				return false;
			}

		}

		return true;
	}

	// finish with a result
	private void toBack() {
		// Ends without a login: result code 1 with the token extra "1".
		toBack(true, "1");
	}

	private void toBack(boolean notLoggedIn, String token) {
		// The caller reads the "token" extra. Result code 2 comes only from a successful register
		// or bind, after the token is saved.
		Intent backIntent = new Intent();
		backIntent.putExtra("token", token);
		setResult(notLoggedIn ? 1 : 2, backIntent);
		this.finish();
	}

	/***************************** http request functions **************************/
	// 注册请求
	private void registerRequest() {

		// Phone, password and code come from the fields, and type and user_type are fixed at "1".
		// Each pair is built by HttpAuthToken.getStringArg before encryptionRequest sends it.
		NetRequest.encryptionRequest(
				"http://app.example/index.php/api/v1/register", new String[] {
				HttpAuthToken.getStringArg("phone", phoneEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("password", pwdEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("code", verEdit.getText().toString()),
				HttpAuthToken.getStringArg("type", "1"),
				HttpAuthToken.getStringArg("user_type", "1") },
				new RequestInterface() {

					@Override
					public void success(int responseCode, InputStream stream) {
						JSONObject json = NetworkTools.streamToJson(stream);
						// A body that cannot be parsed into JSON is treated like a network failure
						// and shows the same toast.
						if (json == null) {
							failed(responseCode);
							return;
						}
						System.out.println("获取到的参数(手机注册)：---  "
								+ json.optString("code") + " "
								+ json.optString("msg"));

						try {
							// On code "1" the token under data is saved through LoginHelper before
							// the screen closes with it. A missing code, data or token throws
							// JSONException, which is only printed, so the screen stays open
							// without a toast.
							if (json.getString("code").equals("1")) {
								String token = json.getJSONObject("data")
										.getString("token");
								LoginHelper.saveLoginData(
										LoginFunctionActivity.this, token);
								toBack(false, token);
							} else {
								// Any other code shows the server's msg, and the form stays filled
								// for another try.
								ToastUtils.sendMsg(mHandler,
										handle_show_toast_flag,
										json.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int errorCode) {
						ToastUtils.sendMsg(mHandler, handle_show_toast_flag,
								"网络连接出错");
					}
				});
	}

	// 重设密码
	private void resetPwdRequest() {

		NetRequest.encryptionRequest(
				"http://app.example/index.php/api/v1/forgetPassword", new String[] {
				HttpAuthToken.getStringArg("phone", phoneEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("password", pwdEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("code", verEdit.getText().toString()) },
				new RequestInterface() {

					@Override
					public void success(int responseCode, InputStream stream) {
						JSONObject json = NetworkTools.streamToJson(stream);
						if (json == null) {
							failed(responseCode);
							return;
						}
						System.out.println("获取到的参数(忘记密码)：---  "
								+ json.toString());

						try {
							// The server msg is shown whatever the outcome. On code "1" toBack()
							// closes with result 1, and no login data is saved.
							ToastUtils.sendMsg(mHandler,
									handle_show_toast_flag,
									json.getString("msg"));
							if (json.getString("code").equals("1")) {
								toBack();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int errorCode) {
						ToastUtils.sendMsg(mHandler, handle_show_toast_flag,
								"网络连接出错");
					}
				});
	}

	// 绑定手机号
	private void bindPhoneRequest() {

		// Sends no password; the phone and code bind to the openid taken from the launching
		// intent.
		NetRequest.encryptionRequest(
				"http://app.example/index.php/api/v1/bindLogin", new String[] {
				HttpAuthToken.getStringArg("phone", phoneEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("code", verEdit.getText().toString()),
				HttpAuthToken.getStringArg("open_id", intent
						.getStringExtra(intent_key_openid)) },
				new RequestInterface() {

					@Override
					public void success(int responseCode, InputStream stream) {
						JSONObject json = NetworkTools.streamToJson(stream);
						if (json == null) {
							failed(responseCode);
							return;
						}
						System.out.println("获取到的参数(绑定手机号)："
								+ "---  " + json.optString("code") + " "
								+ json.optString("msg"));
						try {
							// Unlike register, the msg is shown before the code is checked, so
							// success also shows a toast while the screen closes.
							ToastUtils.sendMsg(mHandler,
									handle_show_toast_flag,
									json.getString("msg"));

							if (json.getString("code").equals("1")) {
								String token = json.getJSONObject("data")
										.getString("token");
								LoginHelper.saveLoginData(
										LoginFunctionActivity.this, token);
								toBack(false, token);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int errorCode) {
						ToastUtils.sendMsg(mHandler, handle_show_toast_flag,
								"网络连接出错");
					}
				});
	}

	/**
	 * type is final because the callback reads it. The phone field is read at call time, with no
	 * format or length check beyond its input filter.
	 */
	private void sendSmsRequest(final String type) {

		NetRequest.encryptionRequest(
				"http://app.example/index.php/api/sendSms", new String[] {
				HttpAuthToken.getStringArg("phone", phoneEdit.getText()
						.toString()),
				HttpAuthToken.getStringArg("type", type) },
				new RequestInterface() {

					@Override
					public void success(int responseCode, InputStream stream) {
						JSONObject json = NetworkTools.streamToJson(stream);

						if (json == null) {
							failed(responseCode);
							return;
						}
						System.out.println("获取到的参数(发送验证码)："
								+ "---  " + json.toString());

						try {
							ToastUtils.sendMsg(mHandler,
									handle_show_toast_flag,
									json.getString("msg"));

							if (json.getString("code").equals("1")) {
								// The countdown starts only on server code "1", so a refused or
								// failed request leaves the button ready to press again.
								verTimeManager.start();

								// Sets the full count at once; the values after it come from the
								// timer's doAction.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										verificationBtn.setText("重发("
												+ maxVerCooldownTime + ")");
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int errorCode) {
						System.out.println("发送验证码失败：" + errorCode);
						ToastUtils.sendMsg(mHandler, handle_show_toast_flag,
								"网络连接出错");
					}

				});
	}

	/********************** events ********************/

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message's obj must be a String, because it is cast without a check.
			switch (msg.what) {
			case handle_show_toast_flag:
				ToastUtils.normalToast(LoginFunctionActivity.this,
						(String) msg.obj, true);
				break;
			}
		}
	};

	private TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
			// shift as the user types.
			if (phoneEdit.getText().length() > 0) {
				phoneCleanBtn.setVisibility(View.VISIBLE);
			} else {
				phoneCleanBtn.setVisibility(View.INVISIBLE);
			}
		}
	};

	private TextWatcher pwdTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same rule as the phone field, for the first password field.
			if (pwdEdit.getText().length() > 0) {
				pwdCleanBtn.setVisibility(View.VISIBLE);
			} else {
				pwdCleanBtn.setVisibility(View.INVISIBLE);
			}
		}
	};

	private TextWatcher pwd2TextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same rule again, for the confirm-password field.
			if (pwd2Edit.getText().length() > 0) {
				pwd2CleanBtn.setVisibility(View.VISIBLE);
			} else {
				pwd2CleanBtn.setVisibility(View.INVISIBLE);
			}
		}
	};

	// 验证码运行总时间
	final int maxVerCooldownTime = AppConfig.SMS_VERIFICATION_COOL_DOWN_TIME;

	/**
	 * Created in initView before any click can reach checkVerification or sendSmsRequest, and
	 * stopped in onDestroy.
	 */
	private TimerManager verTimeManager;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer ends the countdown callbacks that would otherwise keep writing to
		// verificationBtn after the activity is gone.
		verTimeManager.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toBackBtn:
			toBack();
			break;
		case R.id.verificationBtn:
			checkVerification();
			break;
		case R.id.actionBtn:
			checkAction();
			break;
		case R.id.phoneCleanBtn:
			// Clearing the text fires the field's watcher, which hides this same clean button.
			phoneEdit.setText("");
			break;
		case R.id.pwdCleanBtn:
			pwdEdit.setText("");
			break;
		case R.id.pwd2CleanBtn:
			pwd2Edit.setText("");
			break;
		}
	}

}
