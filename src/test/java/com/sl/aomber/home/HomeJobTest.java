package com.sl.aomber.home;

import static com.sl.aomber.StandIn.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.HomeActivity;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Home tab: nearby shops from the location fix, paging, type and sort. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private ListView list;

	@Before
	public void setUp() {
		StandIn.start();
	}

	/** Runs the main looper (moving its clock on, for the app's short delays) until cond holds. */

	private HomeActivity.ShopAdapter shops() {
		return (HomeActivity.ShopAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < shops().getCount(); i++) {
			names.add(shops().getItem(i).getName());
		}
		return names;
	}

	/**
	 * Home as MainActivity's tab: MainActivity's fix gives the position and fills the address line.
	 * Home's poll loads the list on each 1 s tick until it sees the address, so the test waits past
	 * the tick after that before it pages.
	 */
	private void openHome() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		Robolectric.buildActivity(MainActivity.class).setup();
		StandIn.waitFor(() -> "北京市东城区东长安街".equals(HomeActivity.locationInfo.getText().toString()));
		assertEquals("116.404", MainActivity.x);
		long pollDone = System.currentTimeMillis() + 1800;
		list = ((PullToRefreshListView) home.findViewById(R.id.listView_home_listView)).getRefreshableView();
		StandIn.waitFor(() -> System.currentTimeMillis() > pollDone && list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null && shops().getCount() == 10);
	}

	/** A finger pulls the list down from its top and lets go. */
	private void pullDown() {
		list.setSelection(0);
		tick(100, () -> list.getFirstVisiblePosition() <= 1);
		PullToRefreshListView ptr = (PullToRefreshListView) home.findViewById(R.id.listView_home_listView);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		assertEquals(home.getString(R.string.pull_to_refresh_refreshing_label), ((TextView) ptr.getChildAt(0)).getText().toString());
	}

	private void pick(int popupList, int position) {
		ListView lv = (ListView) Utils.mPopupWindow.getContentView().findViewById(popupList);
		StandIn.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > position);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		assertFalse(Utils.mPopupWindow.isShowing());
	}

	@Test
	public void positionGivesNearestShopsPagedToFinishedFooter() {
		openHome();
		// page 0: the ten nearest shops, nearest first; the row shows the name
		assertEquals("老王面馆", names().get(0));
		for (int i = 1; i < 10; i++) {
			assertTrue(shops().getItem(i - 1).getDistance() <= shops().getItem(i).getDistance());
		}
		assertFalse(names().contains("湘味馆"));
		tick(100, () -> list.getChildCount() > 1);
		assertEquals("老王面馆", ((TextView) list.getChildAt(1).findViewById(R.id.textView_home_name)).getText().toString());
		// header row + 10 rows + the list's footer + Home's own footer
		assertEquals(13, list.getCount());

		// reaching the last row appends page 1 (the last two shops)
		StandIn.scrollToLastRow(list);
		tick(100, () -> shops().getCount() == 12);
		assertEquals("湘味馆", names().get(11));

		// the last row shows again: page 2 is empty and the footer says all are loaded
		TextView loading = (TextView) home.findViewById(R.id.textView_shop_loading);
		StandIn.scrollToLastRow(list);
		tick(100, () -> home.getString(R.string.home_shop_loading_finished).equals(loading.getText().toString()));
		assertEquals(View.GONE, home.findViewById(R.id.progressBar_shop_bar).getVisibility());
		assertEquals(12, shops().getCount());

		// a tap on the footer row opens nothing
		tick(100, () -> list.getLastVisiblePosition() == list.getCount() - 1);
		View footer = list.getChildAt(list.getChildCount() - 1);
		int y = footer.getTop() + footer.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, y, 0));
		tick(500, () -> true);
		assertNull(shadowOf(home).getNextStartedActivity());

		// pulling down from the top reloads page 0, and the footer loads again
		pullDown();
		tick(100, () -> shops().getCount() == 10 && home.getString(R.string.home_shop_loading).equals(loading.getText().toString()));

		// a row opens that shop
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("1", shadowOf(home).getNextStartedActivity().getStringExtra("shopid"));

		// once Home is closed its banner turns no more pages
		ViewPager banner = (ViewPager) home.findViewById(R.id.viewPager_home_vp);
		StandIn.waitFor(() -> banner.getAdapter() != null);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		int page = banner.getCurrentItem();
		long end = System.currentTimeMillis() + 5000;
		StandIn.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(page, banner.getCurrentItem());
	}

	/** A reload that fails on a dropped network shows the load-failed view, whose retry loads the shops again. */
	@Test
	public void failedReloadShowsLoadFailedWhoseRetryReloads() {
		openHome();
		// 5 s after the poll has the position, the no-data view becomes the list's empty view
		View empty = home.findViewById(R.id.relative_home_dataEmpty);
		StandIn.waitFor(() -> list.getEmptyView() == empty);
		StandIn.offline();
		try {
			pullDown();
			View failed = home.findViewById(R.id.relative_home_loadFailed);
			tick(100, () -> failed.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, home.findViewById(R.id.Linear_isEmpty).getVisibility());
		} finally {
			StandIn.start();
		}
		home.findViewById(R.id.home_loadFailed).performClick();
		tick(100, () -> list.getAdapter() instanceof HeaderViewListAdapter && shops().getCount() == 10);
	}

	@Test
	public void sortAndTypeReloadTheList() {
		openHome();
		// sort 起送价最低 (order 2): cheapest first
		home.findViewById(R.id.home_sort).performClick();
		pick(R.id.listView_sort_list, 1);
		tick(100, () -> List.of("邻里超市", "日日便利店", "街角便利店", "川味小厨").equals(names().subList(0, 4)));
		assertEquals(10, shops().getCount());
		assertEquals("起送价最低", ((TextView) home.findViewById(R.id.home_txt_sort)).getText().toString());

		// type 超市便利 (shoptype 2): position 2, after the "all" header and 美食
		home.findViewById(R.id.home_type).performClick();
		pick(R.id.listView_dropdown_list, 2);
		tick(100, () -> names().equals(List.of("邻里超市", "日日便利店", "街角便利店")));
		assertEquals("超市便利", ((TextView) home.findViewById(R.id.home_txt_type)).getText().toString());
		assertEquals("2", shops().getItem(2).getShoptype_id());
	}

	/** A row's closed label, distance and price texts, at a local time of 12:00. */
	@Test
	public void rowTextsAndClosedLabel() {
		TimeZone zone = TimeZone.getDefault();
		StandIn.at(12 * 60);
		try {
			home = Robolectric.buildActivity(HomeActivity.class).create().get();
			List<Shop> rows = JSONArray.parseArray("["
					+ "{name:'a',running_begin_time:'08:00',running_end_time:'22:00',distance:0.35,order_min_price:20},"
					+ "{name:'b',running_begin_time:'13:00',running_end_time:'22:00',distance:3,order_min_price:12.5},"
					+ "{name:'c',running_begin_time:'22:00',running_end_time:'06:00',distance:2.46,order_min_price:0},"
					+ "{name:'d',running_begin_time:'06:00',running_end_time:'01:00',distance:1,order_min_price:8}]",
					Shop.class);
			HomeActivity.ShopAdapter adapter = home.new ShopAdapter(rows);
			String[] closed = new String[4];
			String[] texts = new String[4];
			for (int i = 0; i < 4; i++) {
				View row = adapter.getView(i, null, null);
				closed[i] = row.findViewById(R.id.textView_home_shopClose).getVisibility() == View.VISIBLE ? "closed" : "open";
				texts[i] = ((TextView) row.findViewById(R.id.textView_home_km)).getText() + " "
						+ ((TextView) row.findViewById(R.id.textView_home_order_min_price)).getText();
			}
			// same-day 08-22 open, 13-22 closed; overnight 22-06 closed, 06-01 open
			assertEquals(List.of("open", "closed", "closed", "open"), List.of(closed));
			assertEquals(List.of("350m 20", "3km 12.5", "2.5km 0", "1km 8"), List.of(texts));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
