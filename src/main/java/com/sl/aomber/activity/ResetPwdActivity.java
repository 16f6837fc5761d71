/*
 * Runs a password reset for an already registered phone number in two modes, "reset" and "alter",
 * taken from the launching intent's "flag" extra. The mode sets the title and hint and decides
 * which earlier screen is closed on success. Send code confirms through UserService that the
 * number exists, then starts a 60-second countdown and requests an SMS code. Submit validates the
 * form, verifies the code and calls resetPwd, each step started from the previous request's
 * success callback. phoneValue, codeValue and pwd1 are read from the inputs before each chain and
 * used by the later requests.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

public class ResetPwdActivity extends Activity implements View.OnClickListener{
	private EditText etPhone,etCode,etNewPwd,etSurePwd;
	private ImageView ivBack;
	private Button btnSendCode;
	private TextView txtSubmit;
	private String phoneValue,codeValue,pwd1,pwd2;
	private ProgressDialog dialog;
	/**
	 * Mode from the launching intent, compared with "reset" and "alter" in initView and again in
	 * resetPwd.
	 */
	private String flag;
	// 倒计时相关变量
	private Timer timer;
	/**
	 * Seconds left in the countdown; getTime sets it to 60 and each tick lowers it through getInt.
	 */
	private int time;
	/**
	 * Button text captured when the countdown starts, shown with the remaining seconds on each
	 * tick.
	 */
	private String btnMsg = null;
	/**
	 * Message code the final timer tick sends to restore the send-code button.
	 */
	private final static int TIMESTOP = 1;
	/**
	 * Created on the main thread in onCreate, so work posted from the Timer thread runs where
	 * views may be changed.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_pwd);
		initView();
		// 获得handler
		getHandler();
	}

	private void initView() {
		// 进度条
		dialog = new ProgressDialog(this);
		
		// 标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_account_title);
		
		flag = getIntent().getStringExtra("flag");
		
		// 返回键
		ivBack = (ImageView) findViewById(R.id.iv_reset_back);
		ivBack.setOnClickListener(this);
		
		// 手机号
		etPhone = (EditText) findViewById(R.id.et_phone);
		// The phone field is prefilled with the username stored in the "userinfo" preferences, or
		// left empty if there is none, and the cursor is placed after its last character.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		etPhone.setText(username);
		etPhone.setSelection(username.length());
		
		// A flag other than these two leaves the layout's own title and hint in place.
		if (flag.equals("reset")) {
			tvTitle.setText(R.string.find_user_pwd);
			etPhone.setHint(R.string.alter_user_pwd);
		}else if(flag.equals("alter")){
			tvTitle.setText(R.string.input_find_user);
			etPhone.setHint(R.string.input_alter_user);
		}
		
		// 验证码
		etCode = (EditText) findViewById(R.id.et_code);
		
		// 发送验证码
		btnSendCode = (Button)findViewById(R.id.btn_send_code);
		btnSendCode.setOnClickListener(this);
		
		// 新密码
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		
		// 确认密码
		etSurePwd = (EditText)findViewById(R.id.et_sure_pwd);
		
		// 提交按钮
		txtSubmit = (TextView) findViewById(R.id.textView_submit);
		txtSubmit.setOnClickListener(this);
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
				switch (msg.what) {
				// Only TIMESTOP is handled: the button gets the resend label, is re-enabled in
				// white, and the timer is cancelled so ticks stop.
				case TIMESTOP:
					btnSendCode.setText(R.string.again_send_auth_code);
					btnSendCode.setEnabled(true);
					// 获取验证码为白色
					btnSendCode.setTextColor(Color.WHITE);
					// getTime has always created timer before this runs, since on this screen only
					// its own final tick sends TIMESTOP.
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
		case R.id.btn_send_code:
			// 获得手机号码
			phoneValue = etPhone.getText().toString().trim();
			if (Utils.isOnline(this)) {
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
		case R.id.iv_reset_back:
			this.finish();
			break;
		case R.id.textView_submit:
			// Only a form that passes checkMsg reaches the server; the code check then chains to
			// resetPwd on success.
			if (Utils.isOnline(this)) {
				boolean result = checkMsg();
				if (result) {
					// 检测验证码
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
	 * 信息校验
	 */
	private boolean checkMsg() {
		// Checks stop at the first failure: phone, code, either password empty, either shorter
		// than 6 characters, then mismatch. For example, "abcdef" and "abcdeg" pass the length
		// test and report the mismatch.
		boolean result = true;
		// 获取验证码
		codeValue = etCode.getText().toString().trim();
		// 获取手机号码
		phoneValue = etPhone.getText().toString().trim();
		// 获取密码
		pwd1 = etNewPwd.getText().toString().trim();
		// 确认密码
		pwd2 = etSurePwd.getText().toString().trim();

		if (TextUtils.isEmpty(phoneValue)) {
			result = false;
			Toast.makeText(this, R.string.input_use_phone, // 请输入用户名
					Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(codeValue)){
			result = false;
			Toast.makeText(this, R.string.auth_code_no_empty, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
			result = false;
			Toast.makeText(this, R.string.pwd_no_empty, // 密码不能为空
					Toast.LENGTH_SHORT).show();
		} else if (pwd1.length() < 6 || pwd2.length() < 6) {
			result = false;
			Toast.makeText(this, R.string.pwd_less_six, // 密码小于6位
					Toast.LENGTH_SHORT).show();
		} else if (!pwd1.equals(pwd2)) {
			result = false;
			Toast.makeText(this, R.string.pwd_twice_different, // 两次密码不一致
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
				btnSendCode.setText(R.string.send_code);
				btnSendCode.setEnabled(true);
				btnSendCode.setTextColor(Color.WHITE);
				Toast.makeText(ResetPwdActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String userInfo = responseInfo.result;

				int result = JSONObject.parseObject(userInfo).getInteger(
						"result");
				// Here result 1 means the number exists, the opposite of the registration check,
				// because a reset code is sent only to registered numbers. Any other value shows
				// the not-registered toast and gives the button back.
				if (result == 1) {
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
					btnSendCode.setText(R.string.send_code);
					btnSendCode.setEnabled(true);
					btnSendCode.setTextColor(Color.WHITE);
					// 提示手机号尚未注册,不可发送验证码
					Toast.makeText(ResetPwdActivity.this,
							R.string.login_user_inexistence, Toast.LENGTH_SHORT)
							.show();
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
				// A failure only shows a toast; the countdown started before this request keeps
				// running until its last tick.
				Toast.makeText(ResetPwdActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				JSONObject aouthObject = JSONObject
						.parseObject(responseInfo.result);
				int result;
				// An empty JSON object is treated as result 0 instead of reading a missing
				// "result" key.
				if (TextUtils.isEmpty(aouthObject.toString())
						|| aouthObject.toString().equals("{}")) {
					result = 0;
				} else {
					result = aouthObject.getInteger("result");
				}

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
	 * 校验验证码
	 */
	private void checkCode() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				Toast.makeText(ResetPwdActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String authInfo = responseInfo.result;

				int result = JSONObject.parseObject(authInfo).getInteger(
						"result");

				// 0 is a wrong code, 1 a match that goes on to resetPwd, and 2 an empty or expired
				// code.
				switch (result) {
				// 验证码检测失败
				case 0:
					Toast.makeText(ResetPwdActivity.this,
							R.string.auth_code_error, // 验证码错误
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					break;
				// 验证码检测成功
				case 1:
					// 重置密码
					resetPwd();
					break;
				// 验证码为空或者已过期
				case 2:
					Toast.makeText(ResetPwdActivity.this,
							R.string.auth_code_nullity, // 验证码无效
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
	 * 重置密码
	 */
	private void resetPwd() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(ResetPwdActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// json解析
				String resetInfo = responseInfo.result;

				int result = JSONObject.parseObject(resetInfo).getInteger(
						"result");
				// 重置密码成功
				if (result == 1) {
					// The phone number and new password go to UserFinishActivity with flag
					// "resetPwd".
					Intent it = new Intent(getApplicationContext(),UserFinishActivity.class);
					it.putExtra("username", phoneValue);
					it.putExtra("password", pwd1);
					it.putExtra("flag", "resetPwd");
					// After the finish screen starts, the earlier screen matching the mode is
					// closed through its static instance: the login screen for "reset", the
					// account screen for "alter".
					startActivity(it);
					// 结束登录界面
					if (flag.equals("reset")) {
						LoginActivity.instance.finish();
					}else if(flag.equals("alter")){
						AccountActivity.instance.finish();
					}
					// 结束当前界面
					ResetPwdActivity.this.finish();
					// 界面动画
					overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
				}else{
					//重置密码失败
					Toast.makeText(ResetPwdActivity.this, R.string.pwd_reset_failed, // 密码重置失败
					Toast.LENGTH_SHORT).show();
				}
			}

		};

		// json请求
		UserService.resetPwd(phoneValue, pwd1, callback);

	}

	// 倒计时相关方法
	/**
	 * 倒计时相关
	 */
	private void getTime() {
		// The label is read after userExits has set the resend text. The first tick fires after 1
		// ms with 60, later ticks follow every second, and the 61st tick returns 0.
		time = 60;
		// 记录改变之前的按钮的字体
		btnMsg = btnSendCode.getText().toString();

		btnSendCode.setEnabled(false);

		timer = new Timer();
		// run executes on the Timer thread, so the label update is posted to the handler rather
		// than done here.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// 返回改变的数值
				int i = getInt();

				// 改变倒计时数值
				handler.post(new ButtonTextFresh(i));

				// 判断是否停止
				if (i <= 0) {
					// The zero-second label is queued before TIMESTOP on the same handler, so it
					// is shown and then replaced by the resend label.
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
		// Post-decrement hands back the current value, giving 60, 59, and so on down to 0 on
		// successive ticks.
		return time--;
	}
	
	/**
	 * Every finish, including the back button, applies the left-to-right transition. resetPwd
	 * calls overridePendingTransition again right after finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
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
			// For iMsg 7 the button reads the saved label followed by "(7S)".
			btnSendCode.setText(btnMsg + "(" + iMsg + "S" + ")");
		}
	}

}
