/*
 * Hosts four tabs (home, order, cart, user) switched by a radio group, starts periodic location
 * updates and restores the shopping cart. Location results are published through the static fields
 * x, y, city and address. x and y are also saved in preferences, so the next start begins from the
 * last saved fix. The cart lives in ShopInfoActivity's static maps. loadCart fills them from the
 * local database only when they are empty, and onDestroy replaces the stored rows with the
 * in-memory cart.
 */
package com.sl.aomber.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：首页、订单、购物车、我的 四个标签
 */
public class MainActivity extends TabActivity implements OnCheckedChangeListener {

	public static TabHost tabHost;
	public static RadioGroup radioGroup;
	public static LocationClient locationClient;
	// x 经度，y 纬度
	public static String x, y, city, address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Defaults of "0" apply until a fix has been saved.
		x = sp.getString("x", "0");
		y = sp.getString("y", "0");

		tabHost = getTabHost();
		addTab("home", HomeActivity.class);
		addTab("order", OrderActivity.class);
		addTab("cart", UserCartActivity.class);
		addTab("user", UserActivity.class);
		radioGroup = (RadioGroup) findViewById(R.id.tab_items);
		radioGroup.setOnCheckedChangeListener(this);
		initLocation();
		loadCart();
	}

	/** 从本地数据库恢复购物车及各店铺的合计 **/
	private void loadCart() {
		// A non-empty map means the cart is already in memory; reloading would add every item's
		// count and price to the totals a second time.
		if (!ShopInfoActivity.map.isEmpty()) {
			return;
		}
		try {
			List<CartCache> carts = MyApplication.mDatabase(this).findAll(CartCache.class);
			for (CartCache cart : carts) {
				ShopInfoActivity.map.put(cart.getId(), cart);
				JoinCache join = ShopInfoActivity.shopid_joinMap.get(cart.getShop_id());
				if (join == null) {
					join = new JoinCache(cart.getShop_id(), 0, 0);
					ShopInfoActivity.shopid_joinMap.put(cart.getShop_id(), join);
				}
				// The count is stored as a string. A count of "3" at price 4 adds 3 to the shop's
				// total count and 12 to its total price.
				int count = Integer.parseInt(cart.getCount());
				join.totalCount += count;
				join.totalPrice += count * cart.getPrice();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** 退出时把购物车存入本地数据库 **/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			DbUtils db = MyApplication.mDatabase(this);
			// All rows are deleted first so items removed from the cart do not remain in the
			// database.
			db.deleteAll(CartCache.class);
			db.saveOrUpdateAll(new ArrayList<CartCache>(ShopInfoActivity.map.values()));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void addTab(String tag, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, cls)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.tab_item_home:
			tabHost.setCurrentTabByTag("home");
			break;
		case R.id.tab_item_order:
			tabHost.setCurrentTabByTag("order");
			break;
		case R.id.tab_item_cart:
			tabHost.setCurrentTabByTag("cart");
			break;
		case R.id.tab_item_setting:
			tabHost.setCurrentTabByTag("user");
			break;
		}
	}

	/** 定位 **/
	private void initLocation() {
		locationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Requests full address info and coordinates in bd09ll every 5000 ms, with GPS enabled.
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Only GPS and network fixes are used; any other result type leaves the previous
				// values as they were.
				if (location == null
						|| (location.getLocType() != BDLocation.TypeGpsLocation
						&& location.getLocType() != BDLocation.TypeNetWorkLocation)) {
					return;
				}
				x = String.valueOf(location.getLongitude());
				y = String.valueOf(location.getLatitude());
				city = location.getCity();
				address = location.getAddrStr();
				getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
						.putString("x", x).putString("y", y).commit();
				// The home screen's static label, when set, shows the new address at once.
				if (HomeActivity.locationInfo != null) {
					HomeActivity.locationInfo.setText(address);
				}
			}
		});
		locationClient.start();
	}
}
