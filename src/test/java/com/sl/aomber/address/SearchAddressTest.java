package com.sl.aomber.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.ChoseAddressActivity;
import com.sl.aomber.activity.HomeActivity;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.activity.SearchAddress;
import com.sl.aomber.entity.Address;
import com.sl.aomber.entity.SearchAddressItem;
import com.sl.aomber.entity.SearchHistoryItem;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home's address line: SearchAddress searches places of the city, and its results come back to Home. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressTest {

	private HomeActivity home;
	private ListView shops;
	private Intent request;
	private SearchAddress search;

	@Before
	public void setUp() {
		StandIn.start();
		SearchAddress.x = null;
		SearchAddress.y = null;
	}

	/** Home as MainActivity's tab, once its position poll has loaded the shops around MainActivity's fix. */
	private void openHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Robolectric.buildActivity(MainActivity.class).setup();
		shops = ((PullToRefreshListView) home.findViewById(R.id.listView_home_listView)).getRefreshableView();
		// Home polls the position once a second until its line shows an address, and a tick before the fix may
		// load around 0,0 first: wait for the reload around the position, whose nearest shop is 老王面馆
		StandIn.waitFor(() -> "北京市东城区东长安街".equals(homeLine()) && "老王面馆".equals(firstShop()));
	}

	private String firstShop() {
		if (!(shops.getAdapter() instanceof HeaderViewListAdapter))
			return null;
		HomeActivity.ShopAdapter a = (HomeActivity.ShopAdapter) ((HeaderViewListAdapter) shops.getAdapter()).getWrappedAdapter();
		return a == null || a.getCount() == 0 ? null : a.getItem(0).getName();
	}

	/** A tap on Home's address line opens SearchAddress for request 55. */
	private void openSearch() {
		home.findViewById(R.id.textView_home_searchAddress).performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SearchAddress.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(55, started.requestCode);
		request = started.intent;
		search = Robolectric.buildActivity(SearchAddress.class, request).setup().get();
	}

	/** SearchAddress has closed; Home gets its result. */
	private int backToHome() {
		ShadowActivity s = shadowOf(search);
		assertTrue(search.isFinishing());
		shadowOf(home).receiveResult(request, s.getResultCode(), s.getResultIntent());
		return s.getResultCode();
	}

	private ListView list(int id) {
		return (ListView) search.findViewById(id);
	}

	private void click(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private String homeLine() {
		return HomeActivity.locationInfo.getText().toString();
	}

	private List<SearchHistoryItem> history() throws Exception {
		List<SearchHistoryItem> all = MyApplication.mDatabase(search).findAll(SearchHistoryItem.class);
		return all == null ? new ArrayList<SearchHistoryItem>() : all;
	}

	@Test
	public void pickedPlaceComesBackToHomeAndStaysInHistoryUntilCleared() throws Exception {
		openHome();
		openSearch();
		assertEquals("北京市", ((TextView) search.findViewById(R.id.textView_searchAddress_title)).getText().toString());

		// typing lists the places whose name holds the text as typed, '+' and all
		((EditText) search.findViewById(R.id.editText_searchAddress_content)).setText("1+1");
		final ListView results = list(R.id.listView_search_lv);
		StandIn.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		assertEquals("1+1大厦", ((SearchAddressItem) results.getAdapter().getItem(0)).getName());

		// the search button lists the places of the title's city whose name holds the query (not 广州's 北京路)
		((EditText) search.findViewById(R.id.editText_searchAddress_content)).setText("北京");
		search.findViewById(R.id.imageView_searchAddress_search).performClick();
		StandIn.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3
				&& search.findViewById(R.id.search_address_message).getVisibility() == View.VISIBLE);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			SearchAddressItem place = (SearchAddressItem) results.getAdapter().getItem(i);
			assertEquals("北京市", place.getCity());
			names.add(place.getName());
		}
		assertEquals(Arrays.asList("北京西站", "北京南站", "北京站"), names);
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("北京西站", ((TextView) row.findViewById(R.id.textView_search_name)).getText().toString());
		assertEquals("北京市丰台区", ((TextView) row.findViewById(R.id.textView_search_district)).getText().toString());

		// a pick is kept in the history and returns name and coordinates (x = lng, y = lat)
		click(results, 0);
		assertEquals(1, history().size());
		assertEquals("bj02", history().get(0).uid);
		assertEquals("116.328", history().get(0).x);
		assertEquals("39.901", history().get(0).y);
		assertEquals(Activity.RESULT_OK, backToHome());
		assertEquals("116.328", HomeActivity.x);
		assertEquals("39.901", HomeActivity.y);
		assertEquals("北京西站", homeLine());
		// Home's list reloads around the new point: the far west shop now comes first
		StandIn.waitFor(() -> "湘味馆".equals(firstShop()));

		// next time the history lists the pick above its clear-footer; the footer empties it
		openSearch();
		ListView past = list(R.id.listView_history_lv);
		assertEquals(2, past.getCount());
		View pastRow = past.getAdapter().getView(0, null, past);
		assertEquals("北京西站", ((TextView) pastRow.findViewById(R.id.textView_history_name)).getText().toString());
		View footer = past.getAdapter().getView(1, null, past);
		assertEquals(R.id.Linear_search_footer, footer.getId());
		footer.performClick();
		assertEquals(1, past.getCount());
		assertTrue(history().isEmpty());
		search.findViewById(R.id.imageView_searchAddress_back).performClick();
		openSearch();
		assertEquals(1, list(R.id.listView_history_lv).getCount());
	}

	@Test
	public void homeFollowsEachKindOfResult() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		openHome();

		// RESULT_OK without coordinates (a past search kept without them): Home empties its list
		MyApplication.mDatabase(app).saveOrUpdate(new SearchHistoryItem("t-none", "无坐标的地点", null, null, null, null, null));
		openSearch();
		click(list(R.id.listView_history_lv), 0);
		assertEquals(Activity.RESULT_OK, backToHome());
		assertNull(HomeActivity.x);
		assertEquals("无坐标的地点", homeLine());
		assertNull(firstShop());
		assertEquals(View.VISIBLE, home.findViewById(R.id.relative_home_dataEmpty).getVisibility());

		// result 1, the location button: back to MainActivity's fix, the stored city reset to its city
		app.getSharedPreferences("userinfo", 0).edit().putString("city", "上海市").commit();
		openSearch();
		search.findViewById(R.id.imageView_searchAddress_location).performClick();
		assertEquals(1, backToHome());
		assertEquals("北京市", app.getSharedPreferences("userinfo", 0).getString("city", ""));
		assertEquals(MainActivity.x, HomeActivity.x);
		assertEquals(MainActivity.address, homeLine());
		assertEquals(home.getString(R.string.address_location), ShadowToast.getTextOfLatestToast());
		StandIn.waitFor(() -> "老王面馆".equals(firstShop()));

		// result 2: a logged-in user's stored address, then one chosen in ChoseAddressActivity (request 44)
		app.getSharedPreferences("userinfo", 0).edit().putInt("userid", 4242).commit();
		Address stored = new Address();
		stored.id = "a4242";
		stored.userid = 4242;
		stored.receiver = "张三";
		stored.phone_no = "13900004242";
		stored.address = "东城区东四南大街18号";
		stored.x = 116.44;
		stored.y = 39.925;
		MyApplication.mDatabase(app).saveOrUpdate(stored);
		openSearch();
		assertEquals(View.VISIBLE, search.findViewById(R.id.linear_default_address).getVisibility());
		assertEquals("张三", ((TextView) search.findViewById(R.id.textView_defaultAddress_name)).getText().toString());
		search.findViewById(R.id.relative_default_address).performClick();
		assertEquals(2, backToHome());
		assertEquals("116.44", HomeActivity.x);
		assertEquals("39.925", HomeActivity.y);
		assertEquals("东城区东四南大街18号", homeLine());
		StandIn.waitFor(() -> "豆浆油条铺".equals(firstShop()));

		openSearch();
		search.findViewById(R.id.imageView_defaultAddress_next).performClick();
		IntentForResult chose = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(ChoseAddressActivity.class.getName(), chose.intent.getComponent().getClassName());
		assertEquals(44, chose.requestCode);
		Intent picked = new Intent().putExtra("receiver", "李四").putExtra("phone", "13900004243")
				.putExtra("address", "西城区府右街9号").putExtra("x", "116.38").putExtra("y", "39.93");
		shadowOf(search).receiveResult(chose.intent, Activity.RESULT_OK, picked);
		assertEquals("李四", ((TextView) search.findViewById(R.id.textView_defaultAddress_name)).getText().toString());
		search.findViewById(R.id.relative_default_address).performClick();
		assertEquals(2, backToHome());
		assertEquals("116.38", HomeActivity.x);
		assertEquals("39.93", HomeActivity.y);
		assertEquals("西城区府右街9号", homeLine());
		StandIn.waitFor(() -> "百果香水果".equals(firstShop()));
	}
}
