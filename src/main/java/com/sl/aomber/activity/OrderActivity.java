/*
 * Order-management screen with four tabs over a ViewPager. initTabView turns the first four
 * children of the title bar into tabs tagged 0 to 3, and clicking a tab moves the pager to that
 * page. initViewPager builds four OrderMgrFragment instances, each given its index as the "status"
 * argument, and serves them through a FragmentPagerAdapter. A page-change listener restyles the
 * tabs so that the selected one is disabled, red and shows its pressed icon. Tabs must be built
 * before the pager because the listener indexes the tab array.
 */
package com.sl.aomber.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.fragment.OrderMgrFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单管理界面
 * 
 */
public class OrderActivity extends FragmentActivity {
	/**
	 * Index i is tab i, page i, img_normal[i] and img_pressed[i], so these arrays and the fragment
	 * count all have to stay at four.
	 */
	private TextView[] textView_titles;
	private int[] img_normal = { R.drawable.icon03_normal,
			R.drawable.icon06_normal, R.drawable.icon09_normal,
			R.drawable.icon12_normal };
	private int[] img_pressed = { R.drawable.icon03_pressed,
			R.drawable.icon06_pressed, R.drawable.icon09_pressed,
			R.drawable.icon12_pressed };

	private List<OrderMgrFragment> mFragments = new ArrayList<OrderMgrFragment>();
	/**
	 * Static and public, so it refers to the pager of whichever OrderActivity last ran
	 * initViewPager.
	 */
	public static ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order);
		// Order matters: the page-change listener set in initViewPager reads textView_titles,
		// which initTabView fills.
		initTabView();
		initViewPager();
	}

	// 初始化导航栏控件
	private void initTabView() {
		LinearLayout order_title = (LinearLayout) findViewById(R.id.LinearLayout_order_title);
		// 导航栏
		textView_titles = new TextView[4];
		for (int i = 0; i < textView_titles.length; i++) {
			// Relies on the first four children of the title layout being TextViews, in the same
			// order as the pages.
			textView_titles[i] = (TextView) order_title.getChildAt(i);
			textView_titles[i].setEnabled(true);
			// The tag carries the tab's index so the shared click handler can map a tab to its
			// page.
			textView_titles[i].setTag(i);
			textView_titles[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击导航栏,切换ViewPager显示内容
					int tag = (Integer) v.getTag();
					mViewPager.setCurrentItem(tag);
				}
			});
		}
		// Tab 0 starts disabled to mark it as selected for the initial page; only the enabled
		// state is set here, not the colour or icon.
		textView_titles[0].setEnabled(false);
	}

	// 初始化ViewPager
	private void initViewPager() {
		for (int i = 0; i < 4; i++) {
			Bundle bundle = new Bundle();
			// Each fragment gets its tab index, 0 to 3, under the "status" key.
			bundle.putInt("status", i);

			OrderMgrFragment order = new OrderMgrFragment();
			order.setArguments(bundle);

			mFragments.add(order);
		}
		mViewPager = (ViewPager) findViewById(R.id.ViewPager_order_vp);

		// 设置ViewPager缓存长度
		mViewPager.setOffscreenPageLimit(1);
		
		// FragmentPagerAdapter calls getItem only for positions the fragment manager has no
		// fragment for yet; here it hands back the prebuilt fragments.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
		mViewPager.setAdapter(adapter);
		// 页面切换监听,导航栏联动
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// First resets all four tabs to enabled, grey and normal icon, then highlights
				// only the selected one; setBounds is required because setCompoundDrawables draws
				// nothing without bounds.
				for (int i = 0; i < textView_titles.length; i++) {
					textView_titles[i].setEnabled(true);
					textView_titles[i].setTextColor(getResources().getColor(
							R.color.light_gray_three));
					Drawable drawable = getResources().getDrawable(
							img_normal[i]);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					textView_titles[i].setCompoundDrawables(null, drawable,
							null, null);
				}
				textView_titles[position].setEnabled(false);
				textView_titles[position].setTextColor(getResources().getColor(
						R.color.red_one));
				Drawable drawable = getResources().getDrawable(
						img_pressed[position]);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				textView_titles[position].setCompoundDrawables(null, drawable,
						null, null);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mViewPager.setCurrentItem(0);
	}

}
