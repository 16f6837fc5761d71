/*
 * Shows a shop's coordinates as text: longitude from extra x and latitude from extra y, each 0
 * when missing. The screen closes with a left-right slide.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sl.aomber.R;

/**
 * 商家位置：显示商家的经纬度（extras x 经度、y 纬度）
 */
public class LocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location);
		double x = getIntent().getDoubleExtra("x", 0);
		double y = getIntent().getDoubleExtra("y", 0);
		TextView position = (TextView) findViewById(R.id.bmapView);
		// The values print as plain doubles, so x 116.4 and y 39.9 give two labelled lines.
		position.setText("经度 " + x + "\n纬度 " + y);
		findViewById(R.id.imageView_location_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Putting the animation in finish applies it to the back image and to any other caller.
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}
}
