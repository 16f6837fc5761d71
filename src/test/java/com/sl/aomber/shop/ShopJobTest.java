package com.sl.aomber.shop;

import static com.sl.aomber.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.CartListActivity;
import com.sl.aomber.activity.CommitOrderActivity;
import com.sl.aomber.activity.LocationActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.MerchantActivity;
import com.sl.aomber.activity.ShopDetailActivity;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.activity.ShowBigPictrue;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.Utils;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A shop as Home opens it: menu and cart bar, an item's detail and pictures, the merchant page. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {

	/** The local time as HHmm, read clear of a minute's end so that the pages opened next see the same minute. */
	private static int now() {
		long left = 60000 - System.currentTimeMillis() % 60000;
		if (left < 3000) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
	}

	@Before
	public void setUp() {
		StandIn.start();
		// the cart maps and totals are static: each test starts with an empty cart
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();
		ShopInfoActivity.totalCount = 0;
		ShopInfoActivity.totalPrice = 0;
	}

	/** Opens the shop as HomeActivity does and waits for its first category's goods. */
	private ShopInfoActivity open(String shopid) {
		Intent intent = new Intent().putExtra("shopid", shopid);
		ShopInfoActivity shop = Robolectric.buildActivity(ShopInfoActivity.class, intent).setup().get();
		StandIn.waitFor(() -> goods(shop).getAdapter() != null && goods(shop).getAdapter().getCount() > 2);
		return shop;
	}

	private static ListView goods(Activity shop) {
		return ((PullToRefreshListView) shop.findViewById(R.id.listView_content)).getRefreshableView();
	}

	/** The row of item i (the list puts one header row before the goods). */
	private static View row(Activity shop, int i) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) goods(shop).getAdapter();
		return adapter.getWrappedAdapter().getView(i, null, goods(shop));
	}

	/** Taps a row's button; an add lets the dot fly to the cart before the bar counts it. */
	private static void tap(View row, int id) {
		row.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void menuAddAndSubtractFillTheCartBar() {
		ShopInfoActivity shop = open("1");
		View top = shop.getWindow().getDecorView();
		assertEquals("老王面馆", text(top, R.id.textView_shop_name));
		assertEquals("手工拉面，全天营业", text(top, R.id.shop_merchant_sdesc));
		assertEquals("00:00-24:00", text(top, R.id.textView_shop_openTime));
		assertEquals("20元", text(top, R.id.textView_shop_minPrice));
		assertEquals("30分钟", text(top, R.id.textView_shop_reachTime));
		assertEquals("起送价20元", text(top, R.id.textView_shop_message));
		assertEquals(3, ((ListView) shop.findViewById(R.id.listView_category)).getAdapter().getCount());
		assertEquals("牛肉拉面", text(row(shop, 0), R.id.textView_item_name));
		assertEquals("12.5 元/碗", text(row(shop, 0), R.id.textView_item_price));
		assertEquals(View.GONE, shop.findViewById(R.id.frame_shop_showBar).getVisibility());

		// two adds show 2 in the row and in the bar, one subtract takes one off
		tap(row(shop, 0), R.id.add);
		tap(row(shop, 0), R.id.add);
		assertEquals("2", text(row(shop, 0), R.id.txt_count));
		assertEquals("2", text(top, R.id.shop_total_count));
		assertEquals("25", text(top, R.id.shop_total_price));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.frame_shop_showBar).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.relativeLayout_shop_bottomBar).getVisibility());
		tap(row(shop, 0), R.id.subtract);
		assertEquals("1", text(row(shop, 0), R.id.txt_count));
		assertEquals("1", text(top, R.id.shop_total_count));
		assertEquals("12.5", text(top, R.id.shop_total_price));
		assertEquals("1", ShopInfoActivity.map.get("1:101").getCount());

		// 炸酱面 has one left: the second is refused
		tap(row(shop, 1), R.id.add);
		tap(row(shop, 1), R.id.add);
		assertEquals(shop.getString(R.string.stock_shortage_one), ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(row(shop, 1), R.id.txt_count));
		assertEquals("2", text(top, R.id.shop_total_count));
		assertEquals("26.5", text(top, R.id.shop_total_price));

		// another category loads its goods and is highlighted; a sold-out item is refused
		ListView categories = (ListView) shop.findViewById(R.id.listView_category);
		categories.performItemClick(null, 1, 1);
		StandIn.waitFor(() -> "西红柿鸡蛋面".equals(text(row(shop, 0), R.id.textView_item_name)));
		TextView second = (TextView) categories.getAdapter().getView(1, null, categories);
		assertEquals(0xFFEF7922, second.getCurrentTextColor());
		tap(row(shop, 1), R.id.add);
		assertEquals(shop.getString(R.string.stock_shortage_two), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, row(shop, 1).findViewById(R.id.linear_subtract_count).getVisibility());
		assertEquals("2", text(top, R.id.shop_total_count));

		// 去结算 opens the cart with the bar's totals
		shop.findViewById(R.id.textView_shop_finished).performClick();
		Intent cart = shadowOf(shop).getNextStartedActivity();
		assertEquals(CartListActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals("1", cart.getStringExtra("shopid"));
		assertEquals("2", cart.getStringExtra("totalCount"));
		assertEquals("26.5", cart.getStringExtra("totalPrice"));
	}

	@Test
	public void detailAddToCartMovesTheShopTotals() {
		ShopInfoActivity shop = open("1");
		tap(row(shop, 0), R.id.add);
		goods(shop).performItemClick(row(shop, 0), 1, 1);
		Intent open = shadowOf(shop).getNextStartedActivity();
		assertEquals("101", open.getStringExtra("itemId"));
		assertEquals(1, open.getIntExtra("itemCount", 0));

		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, open).setup().get();
		View page = detail.getWindow().getDecorView();
		StandIn.waitFor(() -> text(page, R.id.textView_shopDetail_stock).equals("库存 50 件")
				&& detail.findViewById(R.id.relative_shopDetail_isEmpty).getVisibility() == View.GONE);
		assertEquals("清汤牛肉，手工拉制", text(page, R.id.textView_shopDetail_describe));
		assertEquals("牛肉拉面", text(page, R.id.textView_shopDetail_itemName));
		assertEquals("12.5", text(page, R.id.textView_shopDetail_price));
		assertEquals("1", text(page, R.id.shopDetail_count));

		// three pictures; the second opens full screen, and a tap closes it
		ImageView img2 = (ImageView) detail.findViewById(R.id.shop_detail_img2);
		StandIn.waitFor(() -> img2.getDrawable() != null
				&& shadowOf(img2.getDrawable()).getCreatedFromResId() != R.drawable.default_img);
		img2.performClick();
		Intent big = shadowOf(detail).getNextStartedActivity();
		assertEquals(3, big.getIntExtra("len", 0));
		ShowBigPictrue viewer = Robolectric.buildActivity(ShowBigPictrue.class, big).setup().get();
		ImageView shown = (ImageView) viewer.findViewById(R.id.scale_pic_item);
		assertSame(img2.getDrawable(), shown.getDrawable());
		shown.performClick();
		assertTrue(viewer.isFinishing());

		// from 1 to 3 on the page: the shop's totals rise by the 2 added
		detail.findViewById(R.id.shopDetail_add).performClick();
		detail.findViewById(R.id.shopDetail_add).performClick();
		detail.findViewById(R.id.button_shopDetail_joinCart).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(3, ShopInfoActivity.totalCount);
		assertEquals("3", text(shop.getWindow().getDecorView(), R.id.shop_total_count));
		assertEquals("37.5", text(shop.getWindow().getDecorView(), R.id.shop_total_price));
		assertEquals("3", ShopInfoActivity.map.get("1:101").getCount());

		// back on the shop, the reloaded row shows the count
		Intent back = shadowOf(detail).getResultIntent();
		shadowOf(shop).receiveResult(open, Activity.RESULT_OK, back);
		StandIn.waitFor(() -> "3".equals(text(row(shop, 0), R.id.txt_count)));
	}

	/** Held sideways the menu shows one row: the next one is built as it scrolls into view. */
	@Test
	@Config(qualifiers = "land")
	public void anotherCategoryKeepsItsHighlightAndScrolledInRowsTheirCount() {
		ShopInfoActivity shop = open("1");
		ListView categories = (ListView) shop.findViewById(R.id.listView_category);
		categories.performItemClick(null, 2, 2);
		StandIn.waitFor(() -> "拍黄瓜".equals(text(row(shop, 0), R.id.textView_item_name)));
		StandIn.scrollToLastRow(goods(shop));
		tap(row(shop, 1), R.id.add);
		tap(row(shop, 1), R.id.add);
		// the first add leaves 小菜 highlighted
		assertEquals(0xFFEF7922, ((TextView) categories.getAdapter().getView(2, null, categories)).getCurrentTextColor());

		// 小菜 again: after an add on 拍黄瓜, 卤蛋 scrolls in with its 2 and goes on from there
		categories.performItemClick(null, 0, 0);
		StandIn.waitFor(() -> "牛肉拉面".equals(text(row(shop, 0), R.id.textView_item_name)));
		categories.performItemClick(null, 2, 2);
		StandIn.waitFor(() -> "拍黄瓜".equals(text(row(shop, 0), R.id.textView_item_name)));
		tap(row(shop, 0), R.id.add);
		StandIn.scrollToLastRow(goods(shop));
		assertEquals("2", text(row(shop, 1), R.id.txt_count));
		tap(row(shop, 1), R.id.add);
		assertEquals("3", ShopInfoActivity.map.get("1:106").getCount());
		assertEquals("4", text(shop, R.id.shop_total_count));
	}

	/** A buy that stops at the login leaves join cart counting the item's earlier 1 once; a closed page stops its pictures. */
	@Test
	public void buyStoppedAtTheLoginThenJoinCartCountsOnce() {
		ShopInfoActivity shop = open("1");
		tap(row(shop, 0), R.id.add);
		goods(shop).performItemClick(row(shop, 0), 1, 1);
		ActivityController<ShopDetailActivity> page = Robolectric.buildActivity(ShopDetailActivity.class,
				shadowOf(shop).getNextStartedActivity()).setup();
		ShopDetailActivity detail = page.get();
		StandIn.waitFor(() -> text(detail, R.id.textView_shopDetail_stock).equals("库存 50 件")
				&& detail.findViewById(R.id.relative_shopDetail_isEmpty).getVisibility() == View.GONE);
		detail.findViewById(R.id.shopDetail_add).performClick();
		detail.findViewById(R.id.button_shopDetail_buy).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.button_shopDetail_joinCart).performClick();
		assertEquals("2", text(shop, R.id.shop_total_count));
		assertEquals("25", text(shop, R.id.shop_total_price));

		// the pictures turn every 4 s while the page is open, and no more once it is destroyed
		page.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pictures = (ViewPager) detail.findViewById(R.id.viewPager_detail_vp);
		int shown = pictures.getCurrentItem();
		long until = System.currentTimeMillis() + 4500;
		StandIn.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(shown, pictures.getCurrentItem());
	}

	@Test
	public void buyNowNeedsALogin() {
		Intent open = new Intent().putExtra("shopid", "1").putExtra("itemId", "103").putExtra("flag", "shop")
				.putExtra("price", 11f).putExtra("unit", "碗").putExtra("endTime", 2400);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, open).setup().get();
		StandIn.waitFor(() -> detail.findViewById(R.id.relative_shopDetail_isEmpty).getVisibility() == View.GONE
				&& text(detail.getWindow().getDecorView(), R.id.textView_shopDetail_stock).equals("库存 30 件"));
		detail.findViewById(R.id.shopDetail_add).performClick();
		detail.findViewById(R.id.button_shopDetail_buy).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// a login stored by the app reaches the open page
		Utils.saveUserinfo(detail, 7, 0, "13700000007", "123456", true, true);
		detail.findViewById(R.id.button_shopDetail_buy).performClick();
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommitOrderActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(2, buy.getIntExtra("tag", 0));
		assertEquals(1, buy.getIntExtra("count", 0));
	}

	private static boolean closed(int begin, int end) {
		Intent open = new Intent().putExtra("shopid", "1").putExtra("itemId", "101").putExtra("flag", "shop")
				.putExtra("beginTime", begin).putExtra("endTime", end);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, open).setup().get();
		boolean closed = detail.findViewById(R.id.textView_shopDetail_close).getVisibility() == View.VISIBLE;
		assertEquals(closed, detail.findViewById(R.id.relative_shopDetail_buy).getVisibility() == View.GONE);
		return closed;
	}

	@Test
	public void openOrClosedFollowsTheShopHours() {
		int now = now();
		assertEquals(false, closed(0, 2400));
		assertEquals(true, closed(now - 1, now));       // the day's hours are over
		assertEquals(true, closed(now + 1, 2400));      // not yet open
		assertEquals(false, closed(now, 0));            // overnight, already open
		assertEquals(true, closed(now + 1, now - 1));   // overnight, between closing and opening
		assertEquals(false, closed(1200, 1200));        // equal hours never close

		// the shop page applies the same rule to the server's hours: 夜猫子烧烤 is open 22:00-06:00
		ShopInfoActivity shop = open("4");
		boolean shut = now > 600 && now < 2200;
		assertEquals(shut ? "22:00开始配送" : "起送价40元", text(shop.getWindow().getDecorView(), R.id.textView_shop_message));
		assertEquals(shut ? View.VISIBLE : View.GONE, row(shop, 0).findViewById(R.id.relative_shop_close).getVisibility());
	}

	@Test
	public void merchantPageCallsAndShowsThePlace() {
		ShopInfoActivity shop = open("1");
		shop.findViewById(R.id.textView_shop_info).performClick();
		Intent open = shadowOf(shop).getNextStartedActivity();
		MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class, open).setup().get();
		ListView list = (ListView) merchant.findViewById(R.id.listView_merchant_lv);
		StandIn.waitFor(() -> list.getAdapter() != null);
		View info = list.getAdapter().getView(0, null, list);
		assertEquals("老王面馆", text(info, R.id.textView_merchant_name));
		assertEquals("东城区东长安街1号", text(info, R.id.textView_merchant_address));
		assertEquals("010-65000001", text(info, R.id.textView_merchant_phoneno));

		int before = calls("1");
		info.findViewById(R.id.imageView_merchant_phone).performClick();
		Utils.mPopupWindow.getContentView().findViewById(R.id.dialog_ok).performClick();
		Intent call = shadowOf(merchant).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65000001", call.getDataString());
		StandIn.waitFor(() -> calls("1") == before + 1);

		info.findViewById(R.id.imageView_merchant_location).performClick();
		Intent map = shadowOf(merchant).getNextStartedActivity();
		LocationActivity place = Robolectric.buildActivity(LocationActivity.class, map).setup().get();
		assertEquals("经度 116.406\n纬度 39.9165", text(place.getWindow().getDecorView(), R.id.bmapView));
	}

	/** The shop's call count as the server keeps it (shop/getcounts). */
	private static int calls(String shopid) {
		final int[] n = { -1 };
		ShopService.getMerchantPhoCount(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				n[0] = JSONObject.parseObject(info.result).getIntValue("counts");
			}

			@Override
			public void onFailure(HttpException e, String msg) {
			}
		}, shopid);
		StandIn.waitFor(() -> n[0] >= 0);
		return n[0];
	}
}
