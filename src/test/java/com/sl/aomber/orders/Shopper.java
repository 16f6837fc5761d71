package com.sl.aomber.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;
import com.sl.aomber.entity.Order;
import com.sl.aomber.entity.OrderItem;
import com.sl.aomber.service.OrderService;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowAlertDialog;

/** A customer of the stand-in server: a registered user with an address, a cart, and the server's view of the orders. */
final class Shopper {

	private static int serial;

	/** The app's own request, run to its end; the body, or "fail". */
	static String call(Consumer<RequestCallBack<String>> request) {
		final String[] out = { null };
		request.accept(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				out[0] = info.result;
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				out[0] = "fail";
			}
		});
		StandIn.waitFor(() -> out[0] != null);
		return out[0];
	}

	static String newPhone() {
		return String.format("137%08d", (System.nanoTime() / 1000 + serial++) % 100000000);
	}

	/** Registers the phone number (password 123456) with one address (张三) on the server; the user id. */
	static int register(String phone) {
		call(cb -> UserService.register(phone, "123456", cb));
		int id = JSONObject.parseObject(call(cb -> UserService.login(phone, "123456", cb))).getIntValue("id");
		call(cb -> UserService.addAddress(cb, String.valueOf(id), "东城区东长安街1号", "116.404", "39.915", "张三", phone));
		return id;
	}

	/** Registers a new phone number as above and logs it in on this device; the user id. */
	static int login(Context ctx) {
		String phone = newPhone();
		int id = register(phone);
		Utils.saveUserinfo(ctx, id, 0, phone, "123456", true, true);
		return id;
	}

	/** Puts a line into the cart as ShopInfoActivity does (its hours 00:00-24:00) and adds it to the shop's totals. */
	static void cart(String shopid, String shopName, String itemid, String name, int count, float price) {
		String key = shopid + ":" + itemid;
		ShopInfoActivity.map.put(key, new CartCache(key, shopid, shopName, name, "i" + itemid + ".png", "份",
				String.valueOf(count), 50, price, 0, 2400));
		JoinCache join = ShopInfoActivity.shopid_joinMap.get(shopid);
		float total = (join == null ? 0 : join.totalPrice) + count * price;
		ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, total, (join == null ? 0 : join.totalCount) + count));
	}

	static void emptyCart() {
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();
		ShopInfoActivity.totalCount = 0;
		ShopInfoActivity.totalPrice = 0;
	}

	/** The user's orders in a server status (1 new, 2 sent out, 3 received, 0 cancelled), newest first. */
	static JSONArray orders(int userid, int status) {
		return JSONObject.parseObject(call(cb -> OrderService.orderManager(cb, 0, status, String.valueOf(userid))))
				.getJSONArray("rows");
	}

	/** Orders one line from shop 1 to the user's first address through OrderService.add; the new order's number. */
	static String place(int userid, String itemid, int number, float price) {
		String address = JSONArray.parseArray(call(cb -> UserService.getAddressList(cb, String.valueOf(userid))))
				.getJSONObject(0).getString("id");
		OrderItem line = new OrderItem();
		line.setItemid(itemid);
		line.setNumber(String.valueOf(number));
		line.setPrice(String.valueOf(price));
		Order order = new Order();
		order.setShopid("1");
		order.setUserid(String.valueOf(userid));
		order.setUserAddress(address);
		order.setItems(Collections.singletonList(line));
		call(cb -> OrderService.add(order, cb));
		return orders(userid, 1).getJSONObject(0).getString("no");
	}

	/** The shop sends the order out (stand-in server's admin act): status 1 -> 2. */
	static void deliver(String no) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.shop.example/admin/deliver?no=" + no).openConnection();
		c.setRequestMethod("POST");
		if (c.getResponseCode() != 200) {
			throw new IOException("deliver " + c.getResponseCode());
		}
		c.disconnect();
	}

	static JSONObject detail(String no) {
		return JSONObject.parseObject(call(cb -> OrderService.orderDetail(cb, no)));
	}

	/** Answers the open confirm dialog with OK and lets the app's one-second delay pass. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}
}
