/*
 * Sends the user's feedback text and contact entry through UserService.adavice after checking both
 * fields. When the server reports result "1", the page closes with a slide animation; any other
 * result or a network failure shows a toast and keeps the page open.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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

import java.io.UnsupportedEncodingException;

/******************************************************************
 *  个人中心 -> 反馈问题
 *****************************************************************/
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private ImageView adavice_back;// 退出
	private TextView txt_commit;// 提交
	private EditText adavice_content, adavice_phone;// 提交信息，手机号码
	/**
	 * Trimmed copies of the two fields, read again on each submit.
	 */
	private String msg, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_feed_back);
		initView();
	}

	private void initView() {
		adavice_content = (EditText)findViewById(R.id.editText_advice_advice);
		adavice_phone = (EditText) this.findViewById(R.id.editText_advice_phone);
		adavice_back = (ImageView) this.findViewById(R.id.imageView_advice_back);
		txt_commit = (TextView)this.findViewById(R.id.textView_advice_commit);

		adavice_back.setOnClickListener(this);
		txt_commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_advice_back:
			finish();
			break;
		case R.id.textView_advice_commit:
			sendMessage();
			break;
		default:
			break;
		}

	}

	/**
	 * 访问RESTapi进行意见反馈的发送
	 */
	private void sendMessage() {

		// Content is checked first. The contact check runs only once content is non-empty, and
		// focus moves to the contact field before it.
		msg = adavice_content.getText().toString().trim();
		phone = adavice_phone.getText().toString().trim();

		/**
		 * 先检查各项信息有无填写
		 */
		if (TextUtils.isEmpty(msg)) {
			Toast.makeText(this, R.string.advice_send_content, Toast.LENGTH_SHORT).show();

		} else {
			adavice_phone.requestFocus();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, R.string.advice_send_contact, Toast.LENGTH_SHORT).show();

			} else if (!phone.contains("@") && !Utils.checkDigit(phone)) {
				Toast.makeText(this, R.string.advice_send_contact2, Toast.LENGTH_SHORT).show();
			} else {
				// 直接访问RESTapi
				RequestCallBack<String> callback = new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(FeedbackActivity.this, R.string.advice_send_failed, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject info = JSONObject.parseObject(data.result);
						// 返回结果为"1"表示发送成功
						if (info.getString("result").equals("1")) {
							finish();
							Toast.makeText(FeedbackActivity.this, R.string.advice_send_succeed, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FeedbackActivity.this, R.string.advice_send_failed, Toast.LENGTH_SHORT).show();
						}
					}
				};
				// 意见反馈的RESTApi接口
				try {
					UserService.adavice(callback, msg, phone);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every close, including the one after a successful send, plays the slide-out animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}
}
