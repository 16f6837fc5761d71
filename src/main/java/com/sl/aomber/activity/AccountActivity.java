/*
 * Account screen opened with a username extra. It shows that name and opens the password change
 * screen in alter mode. On logout it clears the saved login and returns userid 0 to its caller.
 * The public static instance lets another screen close this one.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.utils.Utils;

/**
 * 个人中心 -> 我的账户：修改密码、退出登录
 */
public class AccountActivity extends Activity implements View.OnClickListener {

	// 修改密码成功后由ResetPwdActivity关闭本界面
	public static AccountActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account);

		TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvPhone.setText(getIntent().getStringExtra("username"));

		findViewById(R.id.iv_account_back).setOnClickListener(this);
		findViewById(R.id.rl_alter_account).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_account_back:
			finish();
			break;
		// 修改密码
		case R.id.rl_alter_account:
			Intent alter = new Intent(this, ResetPwdActivity.class);
			// The flag extra tells ResetPwdActivity which mode to run: "alter" from here, while
			// LoginActivity sends "reset" for a forgotten password.
			alter.putExtra("flag", "alter");
			startActivity(alter);
			break;
		// 退出登录：清除保存的登录状态，用户id为0表示未登录
		case R.id.btn_exit:
			// The username is still passed, while the password goes as null and both boolean flags
			// as false.
			Utils.saveUserinfo(this, 0, 0, getIntent().getStringExtra("username"), null, false, false);
			Intent data = new Intent();
			data.putExtra("userid", 0);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
}
