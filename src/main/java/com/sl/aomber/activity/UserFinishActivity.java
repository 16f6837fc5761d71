/*
 * Shows the final screen after registering or resetting a password, then logs the user in with the
 * credentials passed in the launching Intent. init() reads the "username", "password" and "flag"
 * extras and picks the title and message from the flag. Tapping the button shows a progress dialog
 * and starts an asynchronous login through UserService. On success the parsed user is saved with
 * Utils and the activity finishes; on failure a toast is shown and the screen stays. The back key
 * is swallowed, so the button is the only way forward.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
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
 * 完成注册与修改密码界面
 */
public class UserFinishActivity extends Activity {

	private TextView tvTitle;
	private TextView tvMsg1;
	private Button btnSubmit;
	private String username;
	private String password;
	private String flag;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_finish);

		init();
	}

	/**
	 * Must run after setContentView, because it looks up views from the inflated register_finish
	 * layout.
	 */
	private void init() {
		dialog = new ProgressDialog(this);
		username = getIntent().getStringExtra("username");
		password = getIntent().getStringExtra("password");
		flag = getIntent().getStringExtra("flag");

		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		tvMsg1 = (TextView) findViewById(R.id.tv_msg1);

		// Only "regist" and "resetPwd" change the texts; any other flag keeps the layout's own
		// title and message.
		if (flag.equals("regist")) {
			tvTitle.setText(R.string.register_finish1);
			tvMsg1.setText(R.string.register_finish2);
		} else if (flag.equals("resetPwd")) {
			tvTitle.setText(R.string.alter_pwd_succeed1);
			tvMsg1.setText(R.string.alter_pwd_succeed2);
		}

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the request starts and is dismissed in both
				// callbacks, so it stays up for the whole network round trip.
				dialog.show();
				getLoginData();
			}
		});

	}

	/**
	 * 获取用户登录数据
	 * */
	private void getLoginData() {
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				Toast.makeText(UserFinishActivity.this, R.string.data_loading_exception, Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response body is parsed as JSON into a User; only its id is used, while the
				// name and password saved come from the Intent extras.
				User user = JSONObject.parseObject(responseInfo.result, User.class);
                Log.i("Tag","userid="+user.getId()+",username="+username);
				Utils.saveUserinfo(UserFinishActivity.this, user.getId(), 0, username,
						password, true, true);

				// finish() is the override below, so leaving also plays the left-right transition.
				finish();
				dialog.dismiss();
			}
		};
		UserService.login(username, password, callBack);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes BACK, so the user cannot leave without logging in.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity if it is destroyed
		// mid-request.
		if(dialog!=null){
			dialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}
}
