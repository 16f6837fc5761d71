package com.sl.aomber.orders;

import static com.sl.aomber.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.AppealActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.OrderActivity;
import com.sl.aomber.activity.OrderDetailActivity;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ShopServer;

/** Issue 9: the orders tab by status, an order's detail, and a complaint about the shop. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTabTest {

	@Before
	public void setUp() {
		// Each test begins from StandIn.start(), which the load-failure test also calls to end its
		// offline spell.
		StandIn.start();
	}

	private static View page(OrderActivity orders, int page) {
		View pager = OrderActivity.mViewPager;
		// This is the tag FragmentPagerAdapter gives each page fragment, so only pages the pager
		// has already created can be found here.
		String tag = "android:switcher:" + pager.getId() + ":" + page;
		return orders.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private static ListView list(OrderActivity orders, int page) {
		View root = page(orders, page);
		// The page's ListView sits inside the pull-to-refresh wrapper and is reached through
		// getRefreshableView.
		return ((PullToRefreshListView) root.findViewById(R.id.listView_fragment_orderManager)).getRefreshableView();
	}

	/** The page's order rows (the list's own header and footer rows left out). */
	private static ListAdapter rows(OrderActivity orders, int page) {
		ListAdapter a = list(orders, page).getAdapter();
		// The list carries header and footer rows, so its adapter is a HeaderViewListAdapter, and
		// unwrapping it leaves only the order rows.
		return a == null ? null : ((HeaderViewListAdapter) a).getWrappedAdapter();
	}

	private static int count(OrderActivity orders, int page) {
		// Returns -1 while no adapter is set, so a wait for a count of 0 cannot pass before the
		// page has loaded at all.
		return rows(orders, page) == null ? -1 : rows(orders, page).getCount();
	}

	private static View row(OrderActivity orders, int page, int i) {
		// Builds a new row view with no convertView, so each call reflects the adapter's current
		// data.
		return rows(orders, page).getView(i, null, list(orders, page));
	}

	@Test
	public void ordersMoveBetweenPagesAsTheyAreCancelledSentAndReceived() throws Exception {
		// Each Shopper.login registers a fresh phone number, so the server holds only this test's
		// orders for the user.
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		String noodles = Shopper.place(userid, "101", 2, 12.5f);
		String cucumber = Shopper.place(userid, "105", 1, 6f);
		ActivityController<OrderActivity> tab = Robolectric.buildActivity(OrderActivity.class).setup();
		OrderActivity orders = tab.get();

		// the new page lists both, newest first: shop, number, count, total (6 + 5 shipping), time
		StandIn.waitFor(() -> count(orders, 0) == 2);
		View first = row(orders, 0, 0);
		assertEquals("老王面馆", text(first, R.id.textView_order_name));
		assertEquals("订单号：" + cucumber, text(first, R.id.textView_order_Num));
		assertEquals("1", text(first, R.id.textView_order_number));
		assertEquals("11", text(first, R.id.textView_order_totalPrcie));
		assertEquals("配送时间：30分钟送达", text(first, R.id.textView_order_reachTime));
		// The first row is the newest order, so its time must match the first entry of the
		// server's new list (status 1).
		assertEquals(Utils.stringToDate(Shopper.orders(userid, 1).getJSONObject(0).getLongValue("order_time")),
				text(first, R.id.textView_order_time));

		// cancelling (after the dialog) takes it off the new page and to the server's cancelled list
		first.findViewById(R.id.order_operate).performClick();
		Shopper.confirm();
		StandIn.waitFor(() -> count(orders, 0) == 1);
		// Status 0 is the server's cancelled list.
		assertEquals(cucumber, Shopper.orders(userid, 0).getJSONObject(0).getString("no"));

		// the shop sends the other out: back on the tab it waits for receipt, and receipt moves it on
		Shopper.deliver(noodles);
		// Pausing and resuming makes the tab load again, which is how it sees the order the shop
		// has just sent out.
		tab.pause().resume();
		// Waiting on both pages means the order has left page 0 as well as reached page 1.
		StandIn.waitFor(() -> count(orders, 1) == 1 && count(orders, 0) == 0);
		View sent = row(orders, 1, 0);
		assertEquals(orders.getString(R.string.item_order_receiver_ok), text(sent, R.id.order_operate));
		sent.findViewById(R.id.order_operate).performClick();
		StandIn.waitFor(() -> count(orders, 1) == 0);
		assertEquals(noodles, Shopper.orders(userid, 3).getJSONObject(0).getString("no"));

		// received and cancelled pages; the detail of the cancelled one lists its item
		OrderActivity.mViewPager.setCurrentItem(3);
		StandIn.waitFor(() -> count(orders, 2) == 1 && count(orders, 3) == 1);
		View received = row(orders, 2, 0);
		assertEquals(View.VISIBLE, received.findViewById(R.id.order_sales_return).getVisibility());
		assertEquals(View.GONE, row(orders, 3, 0).findViewById(R.id.order_sales_return).getVisibility());
		// Position 1 is the first order row, because the list's header row takes position 0.
		list(orders, 3).performItemClick(null, 1, 1);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(cucumber, open.getStringExtra("No"));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		ListView items = (ListView) detail.findViewById(R.id.listView_orderDetail_lv);
		StandIn.waitFor(() -> items.getAdapter() != null);
		assertEquals(1, items.getAdapter().getCount());
		View item = items.getAdapter().getView(0, null, items);
		assertEquals("拍黄瓜", text(item, R.id.textView_orderDetail_name));
		assertEquals("x 1", text(item, R.id.textView_orderDetail_number));
		assertEquals("6元/份", text(item, R.id.textView_orderDetail_price));
		assertEquals("商家电话：010-65000001", text(item, R.id.textView_orderDetail_shopPhone));
		assertEquals("订单金额：￥11", text(detail.getWindow().getDecorView(), R.id.textView_orderDetail_totalPrice));
		assertEquals("￥5.0", text(detail.getWindow().getDecorView(), R.id.textView_orderDetail_reachFree));

		// a received order opens the complaint form for its shop, and can be deleted
		received.findViewById(R.id.order_sales_return).performClick();
		Intent appeal = shadowOf(orders).getNextStartedActivity();
		assertEquals(AppealActivity.class.getName(), appeal.getComponent().getClassName());
		// Shopper.place always orders from shop 1, so the form is opened for shopid "1".
		assertEquals("1", appeal.getStringExtra("shopid"));
		received.findViewById(R.id.order_delete).performClick();
		Shopper.confirm();
		StandIn.waitFor(() -> count(orders, 2) == 0);
		// After the delete, the server's received list (status 3) is empty.
		assertEquals(0, Shopper.orders(userid, 3).size());
	}

	@Test
	public void withNoUserTheTabAsksToLogIn() {
		OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// Idling the main looper lets the fragment finish setting up before the logged-out view is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The logged-out view is a sibling of the list, so it is looked up from the list's parent.
		View noLogin = ((View) list(orders, 0).getParent()).findViewById(R.id.relative_fragment_noLogin);
		assertEquals(View.VISIBLE, noLogin.getVisibility());
		noLogin.findViewById(R.id.order_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedLoadShowsTheRetryViewWhichLoadsAgain() {
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		String no = Shopper.place(userid, "101", 1, 12.5f);
		// The server goes offline before the activity is built, so the very first load fails.
		StandIn.offline();
		OrderActivity orders;
		View root;
		try {
			orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
			root = page(orders, 0);
			StandIn.waitFor(() -> root.findViewById(R.id.relative_fragment_loadFailed).getVisibility() == View.VISIBLE);
		} finally {
			// This runs in finally, so the server comes back even when the wait times out, and
			// later calls are not left offline.
			StandIn.start();
		}
		// Once the failure view shows, the progress view has been hidden.
		assertEquals(View.GONE, root.findViewById(R.id.Linear_fragment_progress).getVisibility());
		root.findViewById(R.id.relative_fragment_loadFailed).performClick();
		StandIn.waitFor(() -> count(orders, 0) == 1);
		assertEquals("订单号：" + no, text(row(orders, 0, 0), R.id.textView_order_Num));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void complaintSendsTheShopTheUserTheMessageAndThePicture() throws Exception {
		int userid = Shopper.login(RuntimeEnvironment.getApplication());
		// The phone number is read from the "userinfo" preferences that Shopper.login filled, and
		// it should come back in the appeal as "uphone".
		String phone = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).getString("username", "");
		AppealActivity form = Robolectric.buildActivity(AppealActivity.class, new Intent().putExtra("shopid", "1")).setup().get();
		// Waiting on the shop phone ensures the form has loaded the shop's details from the server
		// before anything is sent.
		StandIn.waitFor(() -> text(form.getWindow().getDecorView(), R.id.sales_shop_phone).contains("010-65000001"));
		assertEquals("商家地址：东城区东长安街1号", text(form.getWindow().getDecorView(), R.id.sales_shop_address));

		// a picture from the gallery, then the message
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		// Three bytes are enough, because only the file name is checked at the end.
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		form.findViewById(R.id.imageView_salesReturn_add).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// This returns the file's URI as if the gallery had picked it, answering the intent that
		// the add button started for a result.
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((EditText) form.findViewById(R.id.editText_salesReturn_edt)).setText("送来的面是凉的");
		form.findViewById(R.id.textView_salesReturn_commit).performClick();
		// The message view appears only after the commit has been answered.
		StandIn.waitFor(() -> form.findViewById(R.id.textView_appeal_message) != null);

		Field f = ShopServer.class.getDeclaredField("appeals");
		f.setAccessible(true);
		List<JSONObject> appeals = (List<JSONObject>) f.get(null);
		// The last entry is the appeal this test just sent.
		JSONObject sent = appeals.get(appeals.size() - 1);
		assertEquals("1", sent.getString("shopid"));
		assertEquals("老王面馆", sent.getString("sname"));
		assertEquals("010-65000001", sent.getString("sphone"));
		assertEquals("东城区东长安街1号", sent.getString("saddress"));
		assertEquals(String.valueOf(userid), sent.getString("userid"));
		assertEquals(phone, sent.getString("uphone"));
		assertEquals("送来的面是凉的", sent.getString("message"));
		assertEquals("shot.jpg", sent.getString("image"));
	}
}
