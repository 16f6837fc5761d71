/*
 * Shows a screen with no title bar whose version label reads "V" followed by the app's version
 * name. A back image closes the screen.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.utils.Utils;

/**
 * 个人中心 -> 关于我们
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		TextView tvVersion = (TextView) findViewById(R.id.textView_about_version);
		// The version name comes from Utils, so a version name of 1.2 shows as V1.2.
		tvVersion.setText("V" + Utils.getAppVersionName(this));

		findViewById(R.id.imageView_about_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
