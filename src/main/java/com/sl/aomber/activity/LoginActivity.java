/*
 * Phone-and-password login. The last saved username is prefilled, input is checked locally, and
 * the login call then runs behind a progress dialog. A returned user with a positive id is saved
 * as logged in and sent back as the userid result. Otherwise a second call asks whether the phone
 * is registered, so the toast can tell a wrong password from an unknown user. The static instance
 * lets the register and reset screens close this one.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.entity.User;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

/**
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	// 注册和找回密码成功后由它们关闭本界面
	public static LoginActivity instance;
	private EditText etPhone, etPwd;
	/**
	 * Trimmed copies of the inputs, filled by checkMsg and reused by login, showError and the
	 * saved user info.
	 */
	private String phoneValue, pwdValue;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		// 回显上次登录的手机号
		String username = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", "");
		etPhone.setText(username);
		// Puts the cursor after the prefilled number; with no saved name the position is 0.
		etPhone.setSelection(username.length());

		findViewById(R.id.iv_login_back).setOnClickListener(this);
		findViewById(R.id.tv_regist).setOnClickListener(this);
		findViewById(R.id.login_resetPwd).setOnClickListener(this);
		findViewById(R.id.textView_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login_back:
			finish();
			break;
		// 注册
		case R.id.tv_regist:
			startActivity(new Intent(this, RegistActivity.class));
			break;
		// 找回密码
		case R.id.login_resetPwd:
			Intent reset = new Intent(this, ResetPwdActivity.class);
			reset.putExtra("flag", "reset");
			startActivity(reset);
			break;
		// 登录
		case R.id.textView_login:
			// With no connection a timeout message is shown, and the input is not checked at all.
			if (!Utils.isOnline(this)) {
				Toast.makeText(this, R.string.login_request_timeout, Toast.LENGTH_SHORT).show();
			} else if (checkMsg()) {
				// The dialog is shown only after input passes, so each request outcome below
				// dismisses it.
				dialog.show();
				login();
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
		phoneValue = etPhone.getText().toString().trim();
		pwdValue = etPwd.getText().toString().trim();
		if (TextUtils.isEmpty(phoneValue)) {
			Toast.makeText(this, R.string.input_use_phone, Toast.LENGTH_SHORT).show();
			return false;
		} else if (phoneValue.length() != 11) {
			Toast.makeText(this, R.string.login_use_phone, Toast.LENGTH_SHORT).show();
			return false;
		} else if (TextUtils.isEmpty(pwdValue)) {
			Toast.makeText(this, R.string.pwd_no_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 登录，成功返回用户id
	 */
	private void login() {
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				Toast.makeText(LoginActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				User user = JSONObject.parseObject(responseInfo.result, User.class);
				// 登录失败时服务器返回的id为0
				if (user != null && user.getId() > 0) {
					// Saves the id, phone and password with both boolean flags true, the reverse
					// of the logout call in AccountActivity.
					Utils.saveUserinfo(LoginActivity.this, user.getId(), 0, phoneValue, pwdValue, true, true);
					Intent data = new Intent();
					data.putExtra("userid", user.getId());
					setResult(RESULT_OK, data);
					dialog.dismiss();
					finish();
				} else {
					showError();
				}
			}
		};
		UserService.login(phoneValue, pwdValue, callBack);
	}

	/**
	 * 登录失败：查询手机号是否注册，区分用户不存在与密码错误
	 */
	private void showError() {
		UserService.userExits(phoneValue, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				Toast.makeText(LoginActivity.this, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				// result 1 means the phone is registered, so the failed login is reported as a
				// wrong password. Any other value reports an unknown user.
				int result = JSONObject.parseObject(responseInfo.result).getInteger("result");
				Toast.makeText(LoginActivity.this, result == 1 ? R.string.login_pwd_error
						: R.string.login_user_inexistence, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the dialog here keeps it from remaining on screen after the activity is
		// destroyed mid-request.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
