/*
 * Splash screen that waits briefly, then sends a first launch to WelcomeActivity and later
 * launches to MainActivity. A background thread sleeps 250 ms and posts message 1 to a Handler
 * made on the main thread, which calls initSharedPreferences. For returning users a Timer adds
 * another 250 ms before enterMainActivity reads the saved login data. Both branches finish this
 * activity.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.sl.aomber.MyApplication;
import com.sl.aomber.R;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends Activity {

	private SharedPreferences preferences;
	private Intent intent;
	private MyApplication myApplication;
	private ImageView start;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initView();
	}

	@SuppressLint("HandlerLeak")
	private void initView() {
		start = (ImageView) findViewById(R.id.imageView_start);

		ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(100);
		start.startAnimation(scale);

		// Created on the main thread, so handleMessage runs there even though the message comes
		// from the sleeping thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// A splash left with back within the delay opens nothing.
				if (msg.what == 1 && !isFinishing()) {
					initSharedPreferences();
				}
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(250);
				handler.sendEmptyMessage(1);
			}
		}).start();

	}

	/** 进入首页 **/
	private void enterMainActivity() {
		myApplication = (MyApplication) getApplication();
		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		int userid = sp.getInt("userid", 0);
		String username = sp.getString("username", "");
		boolean islogin = sp.getBoolean("islogin", false);
		// The login flag is handed to the application before MainActivity starts.
		myApplication.saveLoginInfo(islogin);
		intent = new Intent(StartActivity.this, MainActivity.class);
		intent.putExtra("userid", userid);
		// The saved username travels under the extra name "number".
		intent.putExtra("number", username);
		startActivity(intent);
		finish();
	}

	/** 判断是否进入引导页 **/
	private void initSharedPreferences() {

		// "count" is 0 only on the first launch.
		preferences = getSharedPreferences("count", Context.MODE_PRIVATE);

		int count = preferences.getInt("count", 0);

		if (count == 0) {
			Intent welcome = new Intent(StartActivity.this,
					WelcomeActivity.class);
			startActivity(welcome);
			finish();
			// The count is written after finish; commit stores 1 synchronously, so the welcome
			// screen appears only once.
			SharedPreferences.Editor editor = preferences.edit();
			count++;
			editor.putInt("count", count).commit();
		} else {

			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The one task ends the Timer's thread.
					timer.cancel();
					if (!isFinishing()) {
						// enterMainActivity runs on the Timer's thread, not the main thread.
						enterMainActivity();
					}
				}
			};
			timer.schedule(task, 250);
		}
	}
}
