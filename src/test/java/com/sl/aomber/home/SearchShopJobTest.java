/*
 * Drives SearchShop through its search box and type dropdown, checking rows against the shops and
 * goods found near the stored position. setUp first builds MainActivity and waits until it has
 * stored x in the userinfo preferences, and only then builds SearchShop, so each search starts
 * with a position in place. Each test types a name, taps the search icon and waits on the rows of
 * the pull-to-refresh list, read through names(). The dropdown switches rows between Shop and
 * Item, and a tapped row is checked by the intent it starts. Around calls to at(), the default
 * time zone is put back in finally.
 */
package com.sl.aomber.home;

import static com.sl.aomber.StandIn.at;
import static com.sl.aomber.StandIn.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.activity.SearchShop;
import com.sl.aomber.activity.ShopDetailActivity;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.entity.Item;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** SearchShop: shops or goods by name around the position MainActivity stored. */
@RunWith(RobolectricTestRunner.class)
public class SearchShopJobTest {

	private SearchShop search;
	private ListView list;

	@Before
	public void setUp() {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls until the stored x reads 116.404, the x of MainActivity's fix; SearchShop is
		// created only after this.
		StandIn.waitFor(() -> "116.404".equals(
				main.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("x", null)));
		search = Robolectric.buildActivity(SearchShop.class).setup().get();
		list = ((PullToRefreshListView) search.findViewById(R.id.listView_searchShop_lv)).getRefreshableView();
	}

	/**
	 * Unwraps the HeaderViewListAdapter to reach the list's own adapter; returns null before any
	 * search has set an adapter.
	 */
	private BaseAdapter rows() {
		return list.getAdapter() == null ? null
				: (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Names of the rows, shops or goods. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// rows() is checked on every pass, so a list with no adapter yet gives an empty name list
		// rather than a NullPointerException.
		for (int i = 0; rows() != null && i < rows().getCount(); i++) {
			Object row = rows().getItem(i);
			// Shop rows give shop names; any other row is cast to Item, so a goods search yields
			// item names.
			names.add(row instanceof Shop ? ((Shop) row).getName() : ((Item) row).getName());
		}
		return names;
	}

	/** Runs the main looper and its clock (so the list lays out) until cond holds. */

	private void find(String name) {
		((EditText) search.findViewById(R.id.editText_searchShop_content)).setText(name);
		// Setting the text is not enough; the tap on the search icon runs the search, and find("")
		// searches with no name filter.
		search.findViewById(R.id.imageView_searchShop_search).performClick();
	}

	/** Picks row i (店铺, 商品) of the type dropdown. */
	private void pickType(int i) {
		// Opens the shared popup, then clicks position i with a null view. Position 0 is 店铺 and
		// position 1 is 商品.
		search.findViewById(R.id.textView_type).performClick();
		((ListView) Utils.mPopupWindow.getContentView().findViewById(R.id.listView_dropdown_list)).performItemClick(null, i, i);
	}

	@Test
	public void shopNameAndGoodsNameFindTheirMatches() {
		find("便利");
		// Only two shops match 便利. List position 0 is the header, so position 1 is the first
		// match, 街角便利店, and it opens shop 2.
		StandIn.waitFor(() -> names().equals(List.of("街角便利店", "日日便利店")));
		list.performItemClick(null, 1, 1);
		Intent shop = shadowOf(search).getNextStartedActivity();
		assertEquals(ShopInfoActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("2", shop.getStringExtra("shopid"));

		// the type popup's second row switches to goods
		search.findViewById(R.id.textView_type).performClick();
		ListView types = (ListView) Utils.mPopupWindow.getContentView().findViewById(R.id.listView_dropdown_list);
		// In goods mode the label reads 商品 and the box shows the goods hint, both checked next.
		types.performItemClick(null, 1, 1);
		assertEquals("商品", ((TextView) search.findViewById(R.id.textView_type)).getText().toString());
		assertEquals(search.getString(R.string.search_goods_hint),
				((EditText) search.findViewById(R.id.editText_searchShop_content)).getHint().toString());

		find("面");
		StandIn.waitFor(() -> names().equals(List.of("牛肉拉面", "炸酱面", "西红柿鸡蛋面", "刀削面", "方便面")));
		// Position 5 is the fifth goods row, 方便面, after the header. It opens ShopDetailActivity
		// with item 204 and the flag search, not a shop page.
		list.performItemClick(null, 5, 5);
		Intent good = shadowOf(search).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), good.getComponent().getClassName());
		assertEquals("204", good.getStringExtra("itemId"));
		assertEquals("search", good.getStringExtra("flag"));
	}

	@Test
	public void lastRowLoadsNextPageAndPriceReorders() {
		find("");
		// Moves the clock on in 20 ms steps until page 0 holds ten shops and at least one row
		// besides the header is laid out.
		tick(20, () -> names().size() == 10 && list.getChildCount() > 1);
		assertEquals("老王面馆", names().get(0));
		// Showing the last row appends page 1, the two remaining shops, so there are twelve.
		StandIn.scrollToLastRow(list);
		tick(20, () -> names().size() == 12);
		assertEquals("湘味馆", names().get(11));

		// price order reloads page 0, cheapest first
		search.findViewById(R.id.linear_searchShop_price).performClick();
		// The price header reloads from page 0, so the count drops from 12 back to 10 with the
		// cheapest shop first.
		StandIn.waitFor(() -> names().size() == 10 && names().get(0).equals("邻里超市"));
		assertEquals("日日便利店", names().get(1));
	}

	@Test
	public void unknownNameShowsEmptyView() {
		find("没有这家店");
		// A name with no match leaves the adapter set but empty, shows the no-data view and hides
		// the isShow block.
		StandIn.waitFor(() -> search.findViewById(R.id.relative_search_dataEmpty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows().getCount());
		assertEquals(View.GONE, search.findViewById(R.id.relative_search_isShow).getVisibility());
	}

	/** Picking goods changes the next search: the shops listed still open and page on. */
	@Test
	public void listedShopsStillOpenAndPageAfterGoodsIsPicked() {
		find("");
		tick(20, () -> names().size() == 10 && list.getChildCount() > 1);
		// The type changes after shop rows are listed and before any new search, so the rows are
		// still Shops: position 1 must still open shop 1, and paging must still append shops.
		pickType(1);
		list.performItemClick(null, 1, 1);
		Intent shop = shadowOf(search).getNextStartedActivity();
		assertEquals(ShopInfoActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("shopid"));
		StandIn.scrollToLastRow(list);
		tick(20, () -> names().size() == 12);
		assertEquals("湘味馆", names().get(11));
	}

	/** 鲜果园 opens at 08:00: its shop and goods rows built at 07:00 show it open at 12:00. */
	@Test
	public void rowsBuiltWhileAShopIsShutShowItOpenLater() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// At 07:00 鲜果园 has not yet opened at 08:00, so the row built now shows its closed
			// label.
			at(7 * 60);
			find("鲜果园");
			StandIn.waitFor(() -> names().equals(List.of("鲜果园")));
			assertEquals(View.VISIBLE, rows().getView(0, null, list).findViewById(R.id.textView_search_shopClose).getVisibility());
			// The row is rebuilt at 12:00 from the same adapter with no new search, so its label
			// must follow the time at getView.
			at(12 * 60);
			assertEquals(View.GONE, rows().getView(0, null, list).findViewById(R.id.textView_search_shopClose).getVisibility());

			at(7 * 60);
			// The same check for the goods row, whose closed marker is relative_shop_close rather
			// than a text.
			pickType(1);
			find("苹果");
			StandIn.waitFor(() -> names().equals(List.of("苹果")));
			assertEquals(View.VISIBLE, rows().getView(0, null, list).findViewById(R.id.relative_shop_close).getVisibility());
			at(12 * 60);
			assertEquals(View.GONE, rows().getView(0, null, list).findViewById(R.id.relative_shop_close).getVisibility());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A good found before any shop page was opened (so no cart bar exists yet) joins the cart. */
	@Test
	public void goodFoundBeforeAnyShopPageJoinsTheCart() {
		// Resets ShopInfoActivity's static cart state left by earlier tests. A null total_count is
		// the state in which no shop page has built its bar.
		ShopInfoActivity.total_count = null;
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();
		ShopInfoActivity.totalCount = 0;
		ShopInfoActivity.totalPrice = 0;
		pickType(1);
		find("拉面");
		StandIn.waitFor(() -> names().equals(List.of("牛肉拉面")));
		list.performItemClick(null, 1, 1);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().get();
		// Waits for the item to load (stock text set, empty view hidden) before adding one and
		// joining the cart.
		StandIn.waitFor(() -> StandIn.text(detail, R.id.textView_shopDetail_stock).equals("库存 50 件")
				&& detail.findViewById(R.id.relative_shopDetail_isEmpty).getVisibility() == View.GONE);
		detail.findViewById(R.id.shopDetail_add).performClick();
		detail.findViewById(R.id.button_shopDetail_joinCart).performClick();
		assertTrue(detail.isFinishing());
		// Cart lines are keyed by shop id, a colon and item id, so 牛肉拉面 of shop 1 sits under 1:101
		// with a count of 1.
		assertEquals("1", ShopInfoActivity.map.get("1:101").getCount());
	}
}
