/*
 * Drives phone-number registration. The send-code button asks UserService whether the number is
 * still free, then starts a 60-second countdown and requests an SMS code. The submit button
 * validates the form, verifies the code with the server and, on success, registers and opens
 * UserFinishActivity. Each server step is an asynchronous RequestCallBack whose success handler
 * starts the next step, so the order (userExits then getCode, and checkCode then register) is
 * fixed by the callbacks. phoneValue, codeValue and pwd1 are read from the inputs before each
 * chain and used by the later requests.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class RegistActivity extends Activity implements View.OnClickListener {
	private TextView submit;
	private EditText etPhone, etPwd1, etPwd2, etCode;
	private Button btnSendCode;
	private String phoneValue, codeValue, pwd1, pwd2;
	private ImageView ibBack;
	private TextView tv_xieyi;
	private CheckBox cbAgree;
	private ProgressDialog dialog;
	// 倒计时相关变量
	private Timer timer;
	/**
	 * Seconds left in the countdown; getTime sets it to 60 and each timer tick decrements it
	 * through getInt.
	 */
	private int time;
	/**
	 * Button label captured when the countdown starts; each tick shows it followed by the
	 * remaining seconds.
	 */
	private String btnMsg = null;
	/**
	 * Message code sent to the handler to end the countdown and restore the send-code button.
	 */
	private final static int TIMESTOP = 1;
	/**
	 * Created in onCreate on the main thread, so runnables and messages posted from the Timer
	 * thread run where the views may be changed.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);
		initView();
		// 获得handler
		getHandler();
	}

	private void initView() {
		// 进度条
		dialog = new ProgressDialog(this);
		
		// 返回按钮
		ibBack = (ImageView) findViewById(R.id.iv_right_back);
		ibBack.setOnClickListener(this);
		
		// 手机号
		etPhone = (EditText) findViewById(R.id.et_phone);
		
		// 获取验证码按钮
		btnSendCode = (Button) findViewById(R.id.btn_send_code);
		btnSendCode.setOnClickListener(this);
		
		// 密码
		etPwd1 = (EditText) findViewById(R.id.et_password1);
		etPwd2 = (EditText) findViewById(R.id.et_password2);
		
		// 验证码
		etCode = (EditText) findViewById(R.id.et_code);
		
		// 注册按钮
		submit = (TextView) findViewById(R.id.tv_submit);
		submit.setOnClickListener(this);
		
		// 使用协议的文字
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		tv_xieyi.setOnClickListener(this);
		
		// 是否同意协议
		cbAgree =  (CheckBox)findViewById(R.id.cb_agree);
		// Submit is enabled only while the agreement box is checked; while unchecked, the disabled
		// view passes no submit taps to onClick.
		cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 如果没有选中，点击为灰色
				if (!isChecked) {
					submit.setEnabled(false);
				} else {
					submit.setEnabled(true);
				}
			}
		});
	}

	/**
	 * 获取handler
	 */
	@SuppressLint("HandlerLeak")
	private void getHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only TIMESTOP is handled: it restores the original label, re-enables the button
				// in white and cancels the timer so no further ticks are posted.
				switch (msg.what) {
				case TIMESTOP:
					btnSendCode.setText(R.string.login_get_auth_code);
					btnSendCode.setEnabled(true);
					// 获取验证码为白色
					btnSendCode.setTextColor(Color.WHITE);
					// timer is set here because TIMESTOP is sent only after getTime has created
					// it, either by the final tick or by getCode's failure callback, and getCode
					// is called after getTime.
					timer.cancel();
					break;

				default:
					break;
				}
			}

		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_right_back:
			this.finish();
			break;
		// 发送验证码
		case R.id.btn_send_code:
			// A tap with an empty phone field falls through without any message; a non-empty
			// number must be exactly 11 characters after trimming.
			if (Utils.isOnline(this)) {
				phoneValue = etPhone.getText().toString().trim();
				if (!TextUtils.isEmpty(phoneValue)) {
					if (phoneValue.length() != 11) {
						Toast.makeText(this, R.string.login_use_phone,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// 获取验证码为灰色
					btnSendCode.setEnabled(false);
					btnSendCode.setTextColor(Color.GRAY);
					// 检查手机号是否存在
					userExits();
				}
			} else {
				Toast.makeText(this, R.string.login_request_timeout, Toast.LENGTH_SHORT).show();
			}
			break;
		// 查看使用协议
		case R.id.tv_xieyi:
			Intent agreement = new Intent(this,AgreementActivity.class);
			startActivity(agreement);
			break;
		// 注册
		case R.id.tv_submit:
			if (Utils.isOnline(this)) {
				boolean result = checkMsg();
	
				// The dialog stays up through checkCode and is closed either when the check fails
				// or at the start of register.
				if (result) {
					// 显示进度条
					dialog.show();
					// 检测验证码是否有效
					checkCode();
				}
			} else {
				Toast.makeText(this, R.string.login_request_timeout, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 检测用户输入信息
	 */
	private boolean checkMsg() {
		// Checks run in order and only the first failure is shown: phone, code, both passwords
		// present, both at least 6 characters, then equality. For example, pwd1 "12345" with pwd2
		// "123456" reports the length error, not the mismatch.
		boolean result = true;

		pwd1 = etPwd1.getText().toString().trim();
		pwd2 = etPwd2.getText().toString().trim();
		codeValue = etCode.getText().toString().trim();
		phoneValue = etPhone.getText().toString().trim();
		
		if (TextUtils.isEmpty(phoneValue)) {
			result = false;
			Toast.makeText(this, R.string.input_use_phone, // 请输入用户名
					Toast.LENGTH_SHORT).show();
		} else if(TextUtils.isEmpty(codeValue)){
			result = false;
			Toast.makeText(this, R.string.auth_code_no_empty, Toast.LENGTH_SHORT).show();
		}else if (!TextUtils.isEmpty(pwd1) && !TextUtils.isEmpty(pwd2)) {
			if (pwd1.length() < 6 || pwd2.length() < 6) {
				result = false;
				Toast.makeText(this, R.string.pwd_less_six, // 密码不能小于6位
						Toast.LENGTH_SHORT).show();
			} else if(!pwd1.equals(pwd2)){
				result = false;
				Toast.makeText(this, R.string.pwd_twice_different, // 两次密码不一致
						Toast.LENGTH_SHORT).show();
			}
		} else {
			result = false;
			Toast.makeText(this, R.string.pwd_no_empty, // 密码不能为空
					Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	/**
	 * 检验手机号是否已注册
	 */
	private void userExits() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
			// 获取验证码为白色
					btnSendCode.setEnabled(true);
					btnSendCode.setTextColor(Color.WHITE);
				btnSendCode.setText(R.string.send_code);
				Toast.makeText(RegistActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String userInfo = responseInfo.result;

				int result = JSONObject.parseObject(userInfo).getInteger(
						"result");
				// A result of 0 means the number is not registered yet, so the countdown starts
				// and a code is requested. Any other value is treated as already registered and
				// the button is given back.
				if (result == 0) {
					// 获取验证码为灰色
					btnSendCode.setEnabled(false);
					btnSendCode.setTextColor(Color.GRAY);
					// 发送验证码
					btnSendCode.setText(R.string.again_send);
					// 获取验证码后倒计时开始
					getTime();
					// 发送验证码
					getCode();
				} else {
					// 获取验证码为白色
					btnSendCode.setEnabled(true);
					btnSendCode.setTextColor(Color.WHITE);					
					btnSendCode.setText(R.string.send_code);
					// 提示手机号已经注册
					Toast.makeText(RegistActivity.this, R.string.phone_already_register,
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		// json请求
		UserService.userExits(phoneValue, callback);
	}

	/**
	 * 发送验证码
	 */
	private void getCode() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// TIMESTOP ends the countdown that started just before this request, so the button
				// is reset and the user can try again at once.
				handler.sendEmptyMessage(TIMESTOP);
				Toast.makeText(RegistActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String aouthMsg = responseInfo.result;

				int result = JSONObject.parseObject(aouthMsg).getInteger(
						"result");

				switch (result) {
				default:
					break;
				}
			}

		};

		// json请求
		UserService.getCode(phoneValue, callback);
	}

	/**
	 * 检测验证码是否正确
	 */
	private void checkCode() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				Toast.makeText(RegistActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String authInfo = responseInfo.result;

				int result = JSONObject.parseObject(authInfo).getInteger(
						"result");

				// 0 means the code is wrong, 1 that it matched and registration goes ahead, 2 that
				// it is empty or expired.
				switch (result) {
				// 验证码检测失败
				case 0:
					Toast.makeText(RegistActivity.this, R.string.test_failed,
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				// 验证码检测成功
				case 1:
					// 注册
					register();
					break;
				// 验证码为空或者已过期
				case 2:
					Toast.makeText(RegistActivity.this, R.string.auth_code_nullity,
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				default:
					break;
				}
			}

		};

		// json请求
		UserService.checkCode(phoneValue, codeValue, callback);

	}

	/**
	 * 注册
	 */
	private void register() {
		// The progress dialog shown on submit is closed here, before the registration request is
		// sent.
		dialog.dismiss();

		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(RegistActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String registInfo = responseInfo.result;

				int result = JSONObject.parseObject(registInfo).getInteger(
						"result");
				// 注册成功
				if (result == 1) {
					// 跳转到完成界面
					Intent it = new Intent(RegistActivity.this,
							UserFinishActivity.class);
					// The phone number and first password go to UserFinishActivity with flag
					// "regist". The login screen is then closed through its static instance and
					// this screen finishes too, so going back returns to neither.
					it.putExtra("username", phoneValue);
					it.putExtra("password", pwd1);
					it.putExtra("flag", "regist");
					startActivity(it);
					// 结束登录界面
					LoginActivity.instance.finish();
					// 结束注册界面
					RegistActivity.this.finish();
				} else {
					// 注册失败
					Toast.makeText(RegistActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
				}
			}

		};

		// json请求
		UserService.register(phoneValue, pwd1, callback);
	}

	// 倒计时相关方法
	/**
	 * 倒计时相关
	 */
	private void getTime() {
		// The label is read after userExits has set the resend text, so btnMsg holds that text.
		// The first tick fires after 1 ms and returns 60. Ticks then follow every second, and the
		// 61st tick, about 60 seconds in, returns 0.
		time = 60;
		// 记录改变之前的按钮的字体
		btnMsg = btnSendCode.getText().toString();

		btnSendCode.setEnabled(false);

		timer = new Timer();
		// run executes on the Timer thread, so the label change is posted to the handler instead
		// of being applied directly.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// 返回改变的数值
				int i = getInt();

				// 改变倒计时数值
				handler.post(new ButtonTextFresh(i));

				// 判断是否停止
				if (i <= 0) {
					// The zero-second label is posted before TIMESTOP on the same handler. It
					// shows briefly and is then replaced by the reset text.
					Message msg = new Message();
					msg.what = TIMESTOP;
					handler.sendMessage(msg);
				}
			}
		}, 1, 1000);// 1000为频率

	}

	/**
	 * 递减方法
	 */
	private int getInt() {
		// Post-decrement returns the value before subtracting, so successive ticks get 60, 59, and
		// so on down to 0.
		return time--;
	}

	/**
	 * 改变按钮上文字的Runnable类
	 */
	private class ButtonTextFresh implements Runnable {
		/** 定义传过来的标识 */
		private int iMsg;

		public ButtonTextFresh(int aMsg) {
			this.iMsg = aMsg;
		}

		@Override
		public void run() {
			// For iMsg 42 the button reads the saved label followed by "(42S)".
			btnSendCode.setText(btnMsg + "(" + iMsg + "S" + ")");
		}
	}
}
