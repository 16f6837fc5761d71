/*
 * Shows pictures full screen in a swipeable pager that opens at the intent's "position" extra. The
 * three image views come from static fields of ShopDetailActivity, and ViewPagerAdapter wraps
 * images.get(i) in a new PictrueFragment for page i, with len pages in total.
 */
package com.sl.aomber.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Window;
import android.widget.ImageView;

import com.sl.aomber.R;
import com.sl.aomber.fragment.PictrueFragment;
import com.sl.aomber.scaleview.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShowBigPictrue extends FragmentActivity {

	private HackyViewPager viewPager;
	private int len = 0, position = 0;
	private List<ImageView> images = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		instance = this;
		setContentView(R.layout.show_big_pictrue);
		Intent intent = getIntent();
		// A missing "len" gives an empty pager. len above 3 would index past images in getItem.
		len = intent.getIntExtra("len", 0);
		position = intent.getIntExtra("position", 0);
		initViewPager();
	}

	private void initViewPager() {
		// The add order fixes the pages: img1 is page 0 and img3 is page 2.
		images.add(ShopDetailActivity.imageView_img1);
		images.add(ShopDetailActivity.imageView_img2);
		images.add(ShopDetailActivity.imageView_img3);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager_show_bigPic);
		ViewPagerAdapter adapter = new ViewPagerAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}

	private class ViewPagerAdapter extends FragmentStatePagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter calls this when a page is needed, so each call makes a new
			// fragment.
			return new PictrueFragment(images.get(position));
		}

		@Override
		public int getCount() {
			return len;
		}

	}

	/**
	 * Set in onCreate to the latest instance; nothing in this class clears it.
	 */
	public static ShowBigPictrue instance = null;
}
