/*
 * One page of the welcome pager. The status argument picks image 0, 1 or 2, and only the last page
 * shows an enter button, which opens the main screen and finishes the host activity.
 */
package com.sl.aomber.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sl.aomber.R;

/**
 * 引导页，参数 status 为页码 0、1、2，最后一页进入首页
 */
public class WelcomeFragment extends Fragment {

	private static final int[] images = { R.drawable.welcome1,
			R.drawable.welcome2, R.drawable.welcome3 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcome, container, false);
		int status = getArguments().getInt("status");
		((ImageView) view.findViewById(R.id.imageView_welcome))
				.setImageResource(images[status]);
		// images.length - 1 is 2, so status 2 is the last page; adding an image moves the button
		// to the new last page.
		if (status == images.length - 1) {
			View enter = view.findViewById(R.id.button_welcome_enter);
			enter.setVisibility(View.VISIBLE);
			enter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MainActivity.class));
					getActivity().finish();
				}
			});
		}
		return view;
	}
}
