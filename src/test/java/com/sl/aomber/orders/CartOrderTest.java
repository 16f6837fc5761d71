/*
 * Takes the cart from a shop's page, the cart tab and an item page through to orders, then reads
 * the result back with Shopper.orders and Shopper.detail. Cart lines live in the static
 * ShopInfoActivity.map, keyed by shop id, a colon and item id, and every cart screen here reads
 * them. That is why setUp empties the cart and builds MainActivity and OrderActivity, whose
 * statics such as MainActivity.tabHost the order pages switch. Each step builds the next activity
 * from the intent the previous one started. The row helpers see only rows laid out on screen, and
 * closeNow sets a line's hours relative to the wall clock.
 */
package com.sl.aomber.orders;

import static com.sl.aomber.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.CartListActivity;
import com.sl.aomber.activity.CommitOrderActivity;
import com.sl.aomber.activity.CommitOrderSucceed;
import com.sl.aomber.activity.EditAddressActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.activity.OrderActivity;
import com.sl.aomber.activity.ShopDetailActivity;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.activity.UserCartActivity;
import com.sl.aomber.entity.Address;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.service.UserService;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: a shop's cart and the cart tab, ordered against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {

	@Before
	public void setUp() {
		StandIn.start();
		// The cart lines are static, so they are emptied before each test; otherwise a previous
		// test's lines would carry over.
		Shopper.emptyCart();
		// screens whose statics the order pages switch
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(OrderActivity.class).setup();
	}

	private static View row(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		// Turns adapter position i into a child index by subtracting the first visible position.
		// The result is null when row i is not laid out, so the tests use it only on a two-row
		// cart.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/**
	 * Looks only at children laid out now and throws AssertionError when the name is off screen,
	 * so callers scroll to the row first.
	 */
	private static View rowNamed(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.textView_cart_name))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** Gives the cart line hours that leave out the time now (and the next hours), as a shop closed now. */
	private static void closeNow(String key) {
		// The time now as an HHmm number in the default time zone; for example, 14:30 gives 1430.
		int now = Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
		CartCache line = ShopInfoActivity.map.get(key);
		// Before noon the hours become 2200 to 2300, and from noon on they become 100 to 200. At
		// 1430 that window has passed, and at 0930 it has not begun, so now never falls inside it.
		line.begin_time = now < 1200 ? 2200 : 100;
		line.end_time = line.begin_time + 100;
	}

	/** Stores the user's address book as AddressActivity stores it. */
	private static void storeAddressBook(int userid) {
		// Parses the reply of UserService.getAddressList, obtained through Shopper.call, into
		// Address objects.
		List<Address> book = JSONArray.parseArray(Shopper.call(cb -> UserService.getAddressList(cb, String.valueOf(userid))), Address.class);
		try {
			// Once the book is stored, CommitOrderActivity shows a receiver straight away, as the
			// later tests expect, without starting the address page.
			MyApplication.mDatabase(RuntimeEnvironment.getApplication()).saveOrUpdateAll(book);
		} catch (DbException e) {
			// DbException is checked, so it is rethrown as an AssertionError that fails the test
			// and keeps the cause.
			throw new AssertionError(e);
		}
	}

	private static Map<String, String> counts() {
		// Maps each line's name to its count string over the whole static cart, not just the rows
		// on screen. Names are unique in every cart built here, so no line is lost.
		Map<String, String> counts = new HashMap<String, String>();
		for (CartCache line : ShopInfoActivity.map.values()) {
			counts.put(line.getName(), line.getCount());
		}
		return counts;
	}

	/**
	 * Scrolls the cart list to its end, taps + on the lowest row that has one, and checks that only that row's line
	 * went up, here and after a scroll back up and down; each row shown is closed only if its line is (closed).
	 */
	private static void addOnLowestRow(Activity a, String closed) {
		ListView list = (ListView) a.findViewById(R.id.listView_cartList);
		StandIn.scrollToLastRow(list);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			// Each laid-out row hides its tools only if its name equals closed. With closed null,
			// every row must show them, since equals(null) is false.
			assertEquals(text(r, R.id.textView_cart_name).equals(closed) ? View.GONE : View.VISIBLE,
					r.findViewById(R.id.linear_cart_tools).getVisibility());
			// Keeps the last visible row whose tools show, so a closed lowest row is passed over
			// for an open one above it.
			row = r.findViewById(R.id.linear_cart_tools).getVisibility() == View.VISIBLE ? r : row;
		}
		String name = text(row, R.id.textView_cart_name);
		Map<String, String> expected = counts();
		// The expected map is the current one with only this line raised by one, for example 菜11
		// going from 1 to 2. If + changed any other line, as a reused row view could, the
		// comparison fails.
		expected.put(name, String.valueOf(Integer.parseInt(expected.get(name)) + 1));
		row.findViewById(R.id.add_two).performClick();
		assertEquals(expected, counts());
		// Scrolls back to the top, lets the looper lay out, then scrolls to the end again, so the
		// line's row is rebuilt and must still show the new count.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		StandIn.scrollToLastRow(list);
		assertEquals(expected.get(name), text(rowNamed(list, name), R.id.textView_cart_count));
	}

	@Test
	public void shopCartOrderReachesTheServerAndLeavesTheCart() {
		String phone = Shopper.newPhone();
		int userid = Shopper.register(phone);
		// Shop 1's lines come to 2 × 12.5 + 6 = 31, which the shop's bar must show. The shop 2
		// line stays out of that bar and out of this cart page, which lists 2 lines and 3 items.
		Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 2, 12.5f);
		Shopper.cart("1", "老王面馆", "105", "拍黄瓜", 1, 6f);
		Shopper.cart("2", "街角便利店", "201", "矿泉水", 2, 2f);

		// the shop's bar shows its own lines; 去结算 opens the cart
		ShopInfoActivity shop = Robolectric.buildActivity(ShopInfoActivity.class, new Intent().putExtra("shopid", "1")).setup().get();
		StandIn.waitFor(() -> "31".equals(text(shop, R.id.shop_total_price)));
		shop.findViewById(R.id.textView_shop_finished).performClick();
		CartListActivity cart = Robolectric.buildActivity(CartListActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ListView) cart.findViewById(R.id.listView_cartList)).getCount());
		assertEquals("3", text(cart, R.id.textView_shopCount));

		// + on 牛肉拉面, then delete 拍黄瓜: here and in the shop's bar
		ListView lines = (ListView) cart.findViewById(R.id.listView_cartList);
		// The cart page's row order is not fixed, so the row of 1:101 is found first and 1 -
		// noodles is the other row.
		int noodles = ((CartCache) lines.getItemAtPosition(0)).getId().equals("1:101") ? 0 : 1;
		row(cart, R.id.listView_cartList, noodles).findViewById(R.id.add_two).performClick();
		assertEquals("3", ((TextView) row(cart, R.id.listView_cartList, noodles).findViewById(R.id.textView_cart_count)).getText().toString());
		assertEquals("4", text(cart, R.id.textView_shopCount));
		// After +, the total is 3 × 12.5 + 6 = 43.5, both here and in the shop's bar, which reads
		// the same static lines. Deleting 拍黄瓜 then leaves 37.5 and 3 items.
		assertEquals("43.5", text(cart, R.id.textView_cart_totalPrice));
		assertEquals("43.5", text(shop, R.id.shop_total_price));
		row(cart, R.id.listView_cartList, 1 - noodles).findViewById(R.id.cart_rubbish).performClick();
		StandIn.waitFor(() -> ((ListView) cart.findViewById(R.id.listView_cartList)).getCount() == 1);
		assertEquals("37.5", text(cart, R.id.textView_cart_totalPrice));
		assertEquals("3", text(shop, R.id.shop_total_count));
		assertNull(ShopInfoActivity.map.get("1:105"));

		// with nobody logged in, 去下单 opens the login page; once logged in there, the same cart orders
		cart.findViewById(R.id.button_cart_commit).performClick();
		// The login page is built from the intent the cart started. After it finishes, the same
		// cart activity is tapped again without being rebuilt.
		Intent toLogin = shadowOf(cart).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		StandIn.setText(login, R.id.et_phone, phone);
		StandIn.setText(login, R.id.et_pwd, "123456");
		login.findViewById(R.id.textView_login).performClick();
		StandIn.waitFor(login::isFinishing);

		// ordering: no stored address yet, so the address page opens; the server's first address is then used
		cart.findViewById(R.id.button_cart_commit).performClick();
		Intent open = shadowOf(cart).getNextStartedActivity();
		assertEquals(37.5f, open.getFloatExtra("totalPrice", 0), 0);
		CommitOrderActivity commit = Robolectric.buildActivity(CommitOrderActivity.class, open).setup().get();
		// With no stored address, CommitOrderActivity starts EditAddressActivity for a result as
		// soon as it is created. The RESULT_OK sent back carries no data.
		IntentForResult edit = shadowOf(commit).getNextStartedActivityForResult();
		assertEquals(EditAddressActivity.class.getName(), edit.intent.getComponent().getClassName());
		shadowOf(commit).receiveResult(edit.intent, Activity.RESULT_OK, null);
		StandIn.waitFor(() -> "张三".equals(text(commit, R.id.textView_commitOrder_receiver)));
		assertEquals("东城区东长安街1号", text(commit, R.id.textView_commitOrder_receiverAddress));
		assertEquals(commit.getString(R.string.delivery_free), text(commit, R.id.textView_commit_reachFree));
		// No delivery fee is added to 37.5 here, so the total stays the cart's own.
		assertEquals("总额：￥37.5", text(commit, R.id.textView_commitOrder_totalPrice3));

		commit.findViewById(R.id.button_commitOrder_commit).performClick();
		Shopper.confirm();
		StandIn.waitFor(commit::isFinishing);
		Intent succeed = shadowOf(commit).getNextStartedActivity();
		assertEquals(CommitOrderSucceed.class.getName(), succeed.getComponent().getClassName());

		// the server holds one new order with the cart's lines
		JSONArray orders = Shopper.orders(userid, 1);
		// One order, total 3 and amount 37.5, whose single item 101 has number 3 at 12.5. That
		// matches the cart after the + and the delete.
		assertEquals(1, orders.size());
		assertEquals("3", orders.getJSONObject(0).getString("total"));
		assertEquals(37.5, orders.getJSONObject(0).getDoubleValue("amount"), 0.001);
		JSONArray items = Shopper.detail(orders.getJSONObject(0).getString("no")).getJSONArray("items");
		assertEquals(1, items.size());
		assertEquals("101", items.getJSONObject(0).getString("itemid"));
		assertEquals(3, items.getJSONObject(0).getIntValue("number"));
		assertEquals(12.5, items.getJSONObject(0).getDoubleValue("price"), 0.001);

		// leaving the success page clears this shop's lines and opens the orders tab
		CommitOrderSucceed done = Robolectric.buildActivity(CommitOrderSucceed.class, succeed).setup().get();
		// Going back removes only shop 1's lines and its shopid_joinMap entry, keeps 2:201, sets
		// the shop's bar to 0 and switches the tab host to order.
		done.findViewById(R.id.imageView_commitSucceed_back).performClick();
		assertFalse(ShopInfoActivity.map.containsKey("1:101"));
		assertTrue(ShopInfoActivity.map.containsKey("2:201"));
		assertFalse(ShopInfoActivity.shopid_joinMap.containsKey("1"));
		assertEquals("0", text(shop, R.id.shop_total_count));
		assertEquals("order", MainActivity.tabHost.getCurrentTabTag());
	}

	@Test
	public void shippingIsChargedOnlyBelowTheMinimum() {
		// what ShopInfoActivity stores for 老王面馆
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit()
				.putFloat("minPrice", 20).putFloat("shipping_fee", 5).putInt("reachTime", 30).commit();
		// With minPrice 20 and fee 5, 12.5 is below the minimum: ￥5.0 is shown and the total is
		// 12.5 + 5 = 17.5. At exactly 20 delivery is free and the total stays 20.0, so the fee
		// applies only strictly below the minimum.
		Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 1, 12.5f);
		// Each page gets its own copy via new Intent(open), so the two totalPrice extras stay
		// apart.
		Intent open = new Intent().putExtra("shopid", "1");
		CommitOrderActivity below = Robolectric.buildActivity(CommitOrderActivity.class,
				new Intent(open).putExtra("totalPrice", 12.5f)).setup().get();
		assertEquals("￥5.0", text(below, R.id.textView_commit_reachFree));
		assertEquals("总额：￥17.5", text(below, R.id.textView_commitOrder_totalPrice3));
		assertEquals("30", text(below, R.id.textView_commitOrder_reachTime));
		CommitOrderActivity atMinimum = Robolectric.buildActivity(CommitOrderActivity.class,
				new Intent(open).putExtra("totalPrice", 20f)).setup().get();
		assertEquals(atMinimum.getString(R.string.delivery_free), text(atMinimum, R.id.textView_commit_reachFree));
		assertEquals("总额：￥20.0", text(atMinimum, R.id.textView_commitOrder_totalPrice3));
	}

	@Test
	public void cartTabOrdersEveryShopAtOnce() {
		// Two shops: 12.5 + 2 × 2 + 2 × 3.5 = 23.5 over 5 items, as the tab shows next.
		Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 1, 12.5f);
		Shopper.cart("1", "老王面馆", "106", "卤蛋", 2, 2f);
		Shopper.cart("2", "街角便利店", "202", "可乐", 2, 3.5f);

		// with no user, ordering asks to log in; after a login the same tab orders
		UserCartActivity tab = Robolectric.buildActivity(UserCartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5", text(tab, R.id.textView_shopCount));
		assertEquals("23.5", text(tab, R.id.textView_cart_totalPrice));
		tab.findViewById(R.id.button_cart_commit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// logged in, with the address book stored as AddressActivity stores it
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		storeAddressBook(userid);
		tab.findViewById(R.id.button_cart_commit).performClick();
		Intent open = shadowOf(tab).getNextStartedActivity();
		// The tab's order carries tag 1; with it, CommitOrderActivity lists all 3 lines from both
		// shops and hides the reach message.
		assertEquals(1, open.getIntExtra("tag", 0));
		CommitOrderActivity commit = Robolectric.buildActivity(CommitOrderActivity.class, open).setup().get();
		assertEquals("张三", text(commit, R.id.textView_commitOrder_receiver));
		assertEquals(3, ((ListView) commit.findViewById(R.id.listView_commitOrder_lv)).getCount());
		assertEquals(View.GONE, commit.findViewById(R.id.Linear_commit_reachMessage).getVisibility());
		assertEquals("总额：￥23.5", text(commit, R.id.textView_commitOrder_totalPrice3));

		commit.findViewById(R.id.button_commitOrder_commit).performClick();
		Shopper.confirm();
		StandIn.waitFor(commit::isFinishing);
		assertEquals(CommitOrderSucceed.class.getName(), shadowOf(commit).getNextStartedActivity().getComponent().getClassName());

		// one order per shop, each with its own lines; the cart is empty and the orders tab shows
		JSONArray orders = Shopper.orders(userid, 1);
		// One order per shop. Their order in the reply is not fixed, so each is told apart by
		// shopid: shop 1 has 2 lines and 3 items, and shop 2 has item 202 twice at 3.5.
		assertEquals(2, orders.size());
		for (int i = 0; i < 2; i++) {
			JSONObject order = orders.getJSONObject(i);
			JSONArray items = Shopper.detail(order.getString("no")).getJSONArray("items");
			if (order.getString("shopid").equals("1")) {
				assertEquals("3", order.getString("total"));
				assertEquals(2, items.size());
			} else {
				assertEquals("2", order.getString("shopid"));
				assertEquals("202", items.getJSONObject(0).getString("itemid"));
				assertEquals(2, items.getJSONObject(0).getIntValue("number"));
				assertEquals(3.5, items.getJSONObject(0).getDoubleValue("price"), 0.001);
			}
		}
		assertTrue(ShopInfoActivity.map.isEmpty());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.relative_cart_empty).getVisibility());
		assertEquals("order", MainActivity.tabHost.getCurrentTabTag());
	}

	@Test
	public void scrolledCartRowsChangeTheirOwnLine() {
		// Twelve lines, 菜0 to 菜11 with item ids 110 to 121 at 2 each, totalling 24. There are
		// enough rows that the list reuses row views as it scrolls; one + brings the total to 26.
		for (int i = 0; i < 12; i++) {
			Shopper.cart("1", "老王面馆", String.valueOf(110 + i), "菜" + i, 1, 2f);
		}
		// the shop's cart, long enough that its rows are reused as it scrolls
		ShopInfoActivity shop = Robolectric.buildActivity(ShopInfoActivity.class, new Intent().putExtra("shopid", "1")).setup().get();
		StandIn.waitFor(() -> "24".equals(text(shop, R.id.shop_total_price)));
		shop.findViewById(R.id.textView_shop_finished).performClick();
		CartListActivity cart = Robolectric.buildActivity(CartListActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		addOnLowestRow(cart, null);
		assertEquals("26", text(cart, R.id.textView_cart_totalPrice));

		// the cart tab, its next to last line (菜10, by id) outside its shop's hours
		closeNow("1:120");
		UserCartActivity tab = Robolectric.buildActivity(UserCartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With 菜10 closed, only its row hides the tools, and + lands on the lowest open row.
		// Another 2 takes the total from 26 to 28.
		addOnLowestRow(tab, "菜10");
		assertEquals("28", text(tab, R.id.textView_cart_totalPrice));
	}

	@Test
	public void aDecimalCommaLocaleStillOrders() {
		Locale locale = Locale.getDefault();
		// Locale.GERMANY formats decimals with a comma, so totals show as 14,5. The old locale is
		// restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			Shopper.login(RuntimeEnvironment.getApplication());
			Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 1, 12.5f);
			Shopper.cart("1", "老王面馆", "106", "卤蛋", 1, 2f);

			// the cart tab: + and 去下单 read its total, shown as "14,5"
			UserCartActivity tab = Robolectric.buildActivity(UserCartActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("14,5", text(tab, R.id.textView_cart_totalPrice));
			rowNamed((ListView) tab.findViewById(R.id.listView_cartList), "卤蛋").findViewById(R.id.add_two).performClick();
			// 14.5 + 2 = 16.5. The float extra sent on 去下单 must be 16.5, so the comma text has
			// been read back as a number.
			assertEquals("16,5", text(tab, R.id.textView_cart_totalPrice));
			tab.findViewById(R.id.button_cart_commit).performClick();
			assertEquals(16.5f, shadowOf(tab).getNextStartedActivity().getFloatExtra("totalPrice", 0), 0);

			// the shop's cart reads the total the shop's bar shows in the same way
			ShopInfoActivity shop = Robolectric.buildActivity(ShopInfoActivity.class, new Intent().putExtra("shopid", "1")).setup().get();
			// The shop's bar shows 16,5 because the tab's + changed the shared static line.
			StandIn.waitFor(() -> "16,5".equals(text(shop, R.id.shop_total_price)));
			shop.findViewById(R.id.textView_shop_finished).performClick();
			CartListActivity cart = Robolectric.buildActivity(CartListActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			rowNamed((ListView) cart.findViewById(R.id.listView_cartList), "卤蛋").findViewById(R.id.add_two).performClick();
			assertEquals("18,5", text(cart, R.id.textView_cart_totalPrice));
			cart.findViewById(R.id.button_cart_commit).performClick();
			assertEquals(18.5f, shadowOf(cart).getNextStartedActivity().getFloatExtra("totalPrice", 0), 0);

			// the item page reads its own total back in the same way when it joins the cart
			ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, new Intent().putExtra("shopid", "1")
					.putExtra("itemId", "101").putExtra("flag", "shop").putExtra("price", 12.5f).putExtra("endTime", 2400)).setup().get();
			StandIn.waitFor(() -> detail.findViewById(R.id.relative_shopDetail_isEmpty).getVisibility() == View.GONE
					&& text(detail.getWindow().getDecorView(), R.id.textView_shopDetail_stock).equals("库存 50 件"));
			detail.findViewById(R.id.shopDetail_add).performClick();
			detail.findViewById(R.id.button_shopDetail_joinCart).performClick();
			// After one add the result's total is 12.5 under the comma locale as well.
			assertEquals(12.5f, shadowOf(detail).getResultIntent().getFloatExtra("total", 0), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aShopWithOneLineOutOfHoursStillOrdersItsOtherLine() {
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		storeAddressBook(userid);
		Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 1, 12.5f);
		Shopper.cart("1", "老王面馆", "105", "拍黄瓜", 1, 6f);
		Shopper.cart("2", "街角便利店", "202", "可乐", 2, 3.5f);
		// the line of 老王面馆 that the order page meets last is outside the shop's hours
		String late = null;
		// late ends as the last key starting with 1: in the map's iteration order. Either 1:101 or
		// 1:105 can come last, and inHours takes the other.
		for (String key : ShopInfoActivity.map.keySet()) {
			late = key.startsWith("1:") ? key : late;
		}
		closeNow(late);
		String inHours = late.equals("1:101") ? "105" : "101";

		UserCartActivity tab = Robolectric.buildActivity(UserCartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tab.findViewById(R.id.button_cart_commit).performClick();
		CommitOrderActivity commit = Robolectric.buildActivity(CommitOrderActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		commit.findViewById(R.id.button_commitOrder_commit).performClick();
		Shopper.confirm();
		StandIn.waitFor(commit::isFinishing);

		// both shops get an order, 老王面馆's with its line in hours; the other line stays in the cart
		JSONArray orders = Shopper.orders(userid, 1);
		assertEquals(2, orders.size());
		JSONObject noodles = orders.getJSONObject(0).getString("shopid").equals("1") ? orders.getJSONObject(0) : orders.getJSONObject(1);
		JSONArray items = Shopper.detail(noodles.getString("no")).getJSONArray("items");
		assertEquals(1, items.size());
		assertEquals(inHours, items.getJSONObject(0).getString("itemid"));
		// Only the out-of-hours line is left in the cart; every line that was ordered has been
		// removed.
		assertEquals(Collections.singleton(late), ShopInfoActivity.map.keySet());
	}

	@Test
	public void aFailedOrderRequestClosesTheProgressAndSaysSo() {
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		storeAddressBook(userid);
		Shopper.cart("1", "老王面馆", "101", "牛肉拉面", 2, 12.5f);
		// a whole shop's lines, the cart tab's, and one item's, each sent while the network is down
		Intent shop = new Intent().putExtra("shopid", "1").putExtra("totalPrice", 25f);
		// No tag sends one shop's lines, tag 1 the cart tab's, and tag 2 with itemId a single
		// item's. Each page is built online, and only its commit runs offline.
		Intent[] pages = { new Intent(shop), new Intent(shop).putExtra("tag", 1), new Intent(shop).putExtra("tag", 2).putExtra("itemId", "101") };
		for (int i = 0; i < pages.length; i++) {
			CommitOrderActivity commit = Robolectric.buildActivity(CommitOrderActivity.class, pages[i]).setup().get();
			StandIn.offline();
			try {
				commit.findViewById(R.id.button_commitOrder_commit).performClick();
				Shopper.confirm();
				// Waits for the progress dialog to close after the request fails.
				StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			} finally {
				// The network is restored in finally, so a failed assertion cannot leave later
				// pages or tests offline.
				StandIn.start();
			}
			// The toast count grows by exactly one per page, each toast reads order_commit_failed,
			// and the page stays open.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(commit.getString(R.string.order_commit_failed), ShadowToast.getTextOfLatestToast());
			assertFalse(commit.isFinishing());
		}
		// None of the three failed orders removed the line from the cart.
		assertTrue(ShopInfoActivity.map.containsKey("1:101"));
	}
}
