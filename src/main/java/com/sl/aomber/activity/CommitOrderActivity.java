/*
 * Confirms and submits an order for the signed-in user, then updates the shared cart state after a
 * successful submission. The integer extra "tag" picks one of three paths: 1 submits the whole
 * cart across several shops, 2 submits one item from one shop, and any other value submits every
 * cart item of one shop. Each path reads cart entries from ShopInfoActivity.map, whose keys have
 * the form "shopid:itemid", and turns them into Order and OrderItem objects. Every path asks for
 * confirmation, waits one second, checks connectivity again and then calls OrderService. The
 * receiver address comes from the local database, the address editor (request 77) or the address
 * chooser (request 88).
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.CommitAdapter;
import com.sl.aomber.entity.Address;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;
import com.sl.aomber.entity.Order;
import com.sl.aomber.entity.OrderItem;
import com.sl.aomber.service.OrderService;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles its own clicks and is reachable from other screens through the static instance field,
 * which onCreate sets.
 */
public class CommitOrderActivity extends Activity implements
		OnClickListener {
	private Context mContext = this;
	/**
	 * Lets other activities reach the live screen, for example to close it. It holds the last
	 * created instance.
	 */
	public static CommitOrderActivity instance = null;
	
	private ImageView back;
	private Button commit;
	private ListView mListView;
	private View chose_address;
	private CommitAdapter adapter;
	private TextView shop_fee;
	private TextView shop_reachTime;
	private TextView shop_totalPrice2;
	private TextView shop_totalPrice;
	private TextView receiver_name;
	private TextView receiver_phone;
	private TextView receiver_address;
	
	private SharedPreferences sp;
	private ProgressDialog dialog;
	private AlertDialog.Builder builder;	
	private String shopid;
	private String itemId;
	private String item_shopid;
	private int userid;
	private int reachTime;
	private float minPrice;
	/**
	 * Takes the value of the "tag" extra, which defaults to 0. That value selects addOrderTotal,
	 * addOrderItem or addOrder in onClick, and the setup branch in getinitData.
	 */
	private int tag;
	private float price;
	private int count;
	private float shipping_fee;
	
	private List<CartCache> data = new ArrayList<CartCache>();
	private List<CartCache> itemData = new ArrayList<CartCache>();
	private String UserAddress;
	/**
	 * Static, so it keeps the last value read from the intent until another instance reads a new
	 * one.
	 */
	public static float totalPrice;
	
	private List<CartCache> orderData = new ArrayList<CartCache>();
	/**
	 * Holds the local time as an HHmm integer for the opening-hours filter. For example, 09:30
	 * becomes "0930", which parses to 930. It is set once in getinitData, so a screen left open
	 * checks hours against the time it was opened.
	 */
	private int nowTime;
	private Order order;
	/**
	 * Maps each shop id to the cart key last seen for that shop. In addOrderTotal a put overwrites
	 * the earlier key, so each shop has one entry. Its key set decides which shops get an order in
	 * commit.
	 */
	private Map<String, String> shopCount = new HashMap<String, String>();
	/**
	 * Lists the shop ids copied from shopCount in commit. The delayed runnable builds one Order
	 * for each id in this list.
	 */
	private List<String> keyCount = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		setContentView(R.layout.activity_commit_order);
		instance = this;
		initView();
	}

	private void initView() {
		// These extras default to 0 when absent. saveCount uses count and price to take the
		// submitted item back out of the shop's running totals.
		tag = getIntent().getIntExtra("tag", 0);
		count = getIntent().getIntExtra("count", 0);
		price = getIntent().getFloatExtra("price", 0);
		back = (ImageView) findViewById(R.id.imageView_commitOrder_back);
		commit = (Button) findViewById(R.id.button_commitOrder_commit);
		mListView = (ListView) findViewById(R.id.listView_commitOrder_lv);
		chose_address = findViewById(R.id.relative_commitOrder_choseAddress);
		shop_fee = (TextView) findViewById(R.id.textView_commit_reachFree);
		shop_reachTime = (TextView) findViewById(R.id.textView_commitOrder_reachTime);
		shop_totalPrice = (TextView) findViewById(R.id.textView_commitOrder_totalPrice);
		shop_totalPrice2 = (TextView) findViewById(R.id.textView_commitOrder_totalPrice3);
		receiver_name = (TextView) findViewById(R.id.textView_commitOrder_receiver);
		receiver_phone = (TextView) findViewById(R.id.textView_commitOrder_receiverPhone);
		receiver_address = (TextView) findViewById(R.id.textView_commitOrder_receiverAddress);
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
		chose_address.setOnClickListener(this);
		getinitData();
	}

	/**
	 * Fills the receiver block and the price summary, and attaches the adapter that matches tag.
	 * The address lookup comes first because every submit path puts UserAddress on the order.
	 */
	@SuppressLint("SimpleDateFormat")
	private void getinitData() {
		SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
		nowTime = Integer.parseInt(formatter.format(System.currentTimeMillis()));
		builder = new AlertDialog.Builder(mContext);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
		reachTime = sp.getInt("reachTime", 0);// 到达时间
		totalPrice = getIntent().getFloatExtra("totalPrice", 0);

		try {
			// Uses the first locally stored address row for this user id. When there is none, the
			// editor opens, and its result later refills these fields through request 77.
			Address address = (Address) MyApplication.mDatabase(mContext).findFirst(
					Selector.from(Address.class).where("userid", "=", userid));
			if (address != null) {
				UserAddress = address.getId();
				receiver_name.setText(address.getReceiver());
				receiver_phone.setText(address.getPhone_no());
				receiver_address.setText(address.getAddress());
			} else {
				Intent intent = new Intent(mContext, EditAddressActivity.class);
				intent.putExtra("back", "back");
				// Opened when no local address exists for this user. Request code 77 is handled in
				// onActivityResult.
				startActivityForResult(intent, 77);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (tag == 1) {// 来自购物车
			adapter = new CommitAdapter(mContext);
			// Cart orders span several shops, so one shop's reach time and fee do not apply.
			findViewById(R.id.Linear_commit_reachMessage).setVisibility(View.GONE);// 隐藏
			// A cart order shows the intent's total without any shipping fee. Concatenating a
			// float gives one decimal or more, so 15 shows as "￥15.0".
			shop_totalPrice.setText("￥" + totalPrice);
			shop_totalPrice2.setText("总额：￥" + totalPrice);// 总金额
		} else {
			sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			minPrice = sp.getFloat("minPrice", 0);
			shipping_fee = sp.getFloat("shipping_fee", 0);
			shopid = getIntent().getStringExtra("shopid");
			shop_totalPrice.setText("￥" + totalPrice);
			shop_reachTime.setText(String.valueOf(reachTime));
			// Adds the shop's shipping fee only when the total is below the shop's minimum order.
			// For example, a total of 15 with minPrice 20 and a fee of 3 shows the fee and a total
			// of 18.0. A total of 20 or more shows free delivery.
			if (totalPrice < minPrice) {
				shop_fee.setText("￥" + shipping_fee);
				shop_totalPrice2.setText("总额：￥" + (totalPrice + shipping_fee));// 总金额
			} else {
				shop_fee.setText(R.string.delivery_free);
				shop_totalPrice2.setText("总额：￥" + totalPrice);// 总金额
			}

			if (tag == 2) {// 来自店铺单品
				itemId = getIntent().getStringExtra("itemId");
				// 店铺内单个商品
				adapter = new CommitAdapter(mContext, shopid, itemId);
			} else {// 店铺内所有商品
				adapter = new CommitAdapter(mContext, shopid);
			}
		}
		// mListView.getCount() comes from this adapter, so the adapter's row count decides whether
		// addOrder and addOrderItem show the confirmation dialog at all.
		mListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The back button and the address row act right away. The commit button dispatches on tag
		// only while the device is online, and otherwise shows a toast.
		switch (v.getId()) {
		case R.id.imageView_commitOrder_back:
			finish();
			break;
		case R.id.relative_commitOrder_choseAddress:
			setReceiverInfo();
			break;
		case R.id.button_commitOrder_commit:
			// This online check only decides whether the confirmation dialog opens. Each submit
			// path checks again after its one-second delay.
			if (Utils.isOnline(mContext)) {
				if (tag == 1) {
					addOrderTotal();
				} else if (tag == 2) {
					addOrderItem();
				} else {
					addOrder();
				}
			} else {
				Toast.makeText(mContext, R.string.online_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Handles the results of the address chooser (88) and the address editor (77). Any other
	 * request code, or a result other than RESULT_OK, leaves the receiver fields unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser returns the address id and its display fields as string extras. The id
		// becomes UserAddress for the next order.
		if (requestCode == 88 && resultCode == RESULT_OK) {
			UserAddress = data.getStringExtra("id");
			receiver_name.setText(data.getStringExtra("receiver"));
			receiver_phone.setText(data.getStringExtra("phone"));
			receiver_address.setText(data.getStringExtra("address"));
		}

		// The editor returns no address data here, so the user's address list is fetched from the
		// server.
		if (requestCode == 77 && resultCode == RESULT_OK) {
			RequestCallBack<String> callback = new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> data) {
					// 解析Json 列表
					List<Address> addressList = JSONArray
							.parseArray(data.result, Address.class);

					// The first address in the server list becomes the receiver. An HTTP failure
					// leaves the fields as they were.
					UserAddress = addressList.get(0).getId();
					receiver_name.setText(addressList.get(0).getReceiver());
					receiver_phone.setText(addressList.get(0).getPhone_no());
					receiver_address.setText(addressList.get(0).getAddress());
					
					try {
						// Caching the whole list locally lets the findFirst lookup in getinitData
						// find an address the next time this screen opens.
						MyApplication.mDatabase(mContext).saveOrUpdateAll(
								addressList);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			};
			UserService.getAddressList(callback, String.valueOf(userid));
		}

	}

	/**
	 * 收货人信息
	 */
	private void setReceiverInfo() {
		// Request code 88 routes the chosen address back to onActivityResult.
		Intent intent = new Intent(mContext, ChoseAddressActivity.class);
		startActivityForResult(intent, 88);
		// 自定义aty切换动画
		overridePendingTransition(R.anim.right_left_enter,
				R.anim.right_left_exit);
	}

	/**
	 * 提交订单(店铺单品)
	 */
	private void addOrderItem() {
		// Cart keys are unique, so this exact-key match collects at most one entry: the entry for
		// "shopid:itemId".
		itemData.clear();
		Iterator<Map.Entry<String, CartCache>> iter = ShopInfoActivity.map
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, CartCache> entry = iter.next();
			Object key = entry.getKey();
			// For example, with shopid "12" and itemId "345", only the key "12:345" matches.
			if (key.equals(shopid + ":" + itemId)) {
				itemData.add(entry.getValue());
			}
		}

		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String result = JSONObject.parseObject(data.result).getString("result");
				// The server's "result" field counts as success only when it is "1" or "2". Any
				// other value shows the failure toast and keeps this screen open.
				if (result.equals("1") || result.equals("2")) {
					dialog.dismiss();
					Intent intent = new Intent(mContext,CommitOrderSucceed.class);
					intent.putExtra("shopid", shopid);
					intent.putExtra("itemId", itemId);
					startActivity(intent);
					
					//刷新店内购物车
					saveCount();
					
					// Closes the cart list if it is open, then closes this screen and the shop
					// detail screen, leaving the success screen on top.
					if (CartListActivity.instance != null) {
						CartListActivity.instance.finish();					
					}	
					finish();
					ShopDetailActivity.instance.finish();
				} else {
					dialog.dismiss();
					Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
					
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("bm", "commit" + error + " ===== " + msg);
				dialog.dismiss();
				Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
			}
		};

		// 对话框
		if (mListView.getCount() != 0) {
			// The dialog is shown only when the adapter has rows. Cancel does nothing. OK starts
			// the delayed submit.
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.order_if_commit)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									dialog = new ProgressDialog(mContext);
									dialog.setMessage("正在提交订单。。。");
									// Not cancelable, so the user cannot dismiss it while the
									// request is pending. It is dismissed in onSuccess, onFailure
									// or the offline branch.
									dialog.setCancelable(false);
									dialog.show();
									// The submit runs one second after the progress dialog
									// appears. It checks connectivity again, because the device
									// may have gone offline since the click.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (Utils.isOnline(mContext)) {
												Order order = new Order();
												order.setShopid(shopid);
												order.setUserid(String
														.valueOf(userid));
												order.setUserAddress(UserAddress);
												List<OrderItem> items = new ArrayList<OrderItem>();

												String strId = itemData.get(0)
														.getId();
												// The item id is everything after the first colon of
												// the cart key, so "12:345" gives "345". The count
												// and the price are copied from the cart entry as
												// strings.
												int index = strId.indexOf(":");
												String id = strId
														.substring(
																index + 1,
																strId.length());

												String number = itemData.get(0)
														.getCount();
												String Price = String
														.valueOf(itemData.get(0)
																.getPrice());

												OrderItem od = new OrderItem();
												od.setItemid(id);
												od.setNumber(number);
												od.setPrice(Price);
												items.add(od);
												order.setItems(items);

												// 提交订单
												OrderService.add(order,callback);
											} else {
												Toast.makeText(mContext,R.string.order_commit_failed,Toast.LENGTH_SHORT).show();
												CommitOrderActivity.this.dialog.dismiss();
											}
										}
									}, 1000);

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							}).show();
		}
	}

	/**
	 * 提交订单(同一店铺)
	 */
	private void addOrder() {
		// Gathers every cart entry whose shop id, the text before the first colon, equals this
		// screen's shopid. For example, "12:345" and "12:346" both match shop "12".
		data.clear();
		Iterator<Map.Entry<String, CartCache>> iter = ShopInfoActivity.map
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, CartCache> entry = iter.next();
			String key = entry.getKey();

			int index = key.indexOf(":");
			if (key.subSequence(0, index).equals(shopid)) {
				data.add(entry.getValue());
			}
		}

		// On success this path only closes the cart list and this screen. Unlike addOrderItem, it
		// does not call saveCount and does not close the shop detail screen.
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String result = JSONObject.parseObject(data.result).getString("result");
				if (result.equals("1") || result.equals("2")) {
					dialog.dismiss();
					Intent intent = new Intent(mContext,
							CommitOrderSucceed.class);
					intent.putExtra("shopid", shopid);
					startActivity(intent);
					if (CartListActivity.instance != null) {
						CartListActivity.instance.finish();					
					}		
					CommitOrderActivity.this.finish();
					
				} else {
					dialog.dismiss();
					Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("bm", "commit" + error + " ===== " + msg);
				dialog.dismiss();
				Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
			}
		};

		// 对话框
		if (mListView.getCount() != 0) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.order_if_commit)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									dialog = new ProgressDialog(mContext);
									dialog.setMessage("正在提交订单。。。");
									dialog.setCancelable(false);
									dialog.show();
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (Utils.isOnline(mContext)) {
												Order order = new Order();
												order.setShopid(shopid);
												order.setUserid(String
														.valueOf(userid));
												order.setUserAddress(UserAddress);
												List<OrderItem> items = new ArrayList<OrderItem>();

												// The loop runs as many times as the list view has
												// rows, and reads data by the same index. So data
												// must hold at least as many entries as the adapter
												// shows, in a matching order.
												for (int i = 0; i < mListView
														.getCount(); i++) {
													String strId = data.get(i)
															.getId();
													int index = strId
															.indexOf(":");
													String id = strId
															.substring(
																	index + 1,
																	strId.length());
													String number = data.get(i)
															.getCount();
													String Price = String
															.valueOf(data.get(i)
																	.getPrice());

													OrderItem od = new OrderItem();
													od.setItemid(id);
													od.setNumber(number);
													od.setPrice(Price);
													items.add(od);
												}
												order.setItems(items);

												// 提交订单
												OrderService.add(order,callback);

											} else {
												Toast.makeText(mContext,
														R.string.order_commit_failed,
														Toast.LENGTH_SHORT).show();
												CommitOrderActivity.this.dialog
														.dismiss();
											}
										}
									}, 1000);

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	/**
	 * 提交订单(多店铺)
	 */
	private void addOrderTotal() {
		// Prepares a multi-shop submission. The cart is read only after OK is pressed, so entries
		// changed while the dialog is open are still included.
		orderData.clear();
		
		// Reads userid again from preferences, because commit puts it on every order.
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
		
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.order_if_commit)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								
								dialog = new ProgressDialog(mContext);
								dialog.setMessage("正在提交订单。。。");
								dialog.setCancelable(false);
								dialog.show();

								// Clears the collections before rebuilding them from the whole
								// cart map. shopCount is not cleared here, so its entries are only
								// overwritten or removed.
								orderData.clear();
								keyCount.clear();

								Iterator<Map.Entry<String, CartCache>> iter= ShopInfoActivity.map.entrySet().iterator();
								while (iter.hasNext()) {
									Map.Entry<String, CartCache> entry = iter.next();
									String key = entry.getKey();
									CartCache cartCache = entry.getValue();
									orderData.add(cartCache);			
									int index = key.indexOf(":");
									// The text before the first colon is the shop id. Writing it
									// to the shopid field means the field ends up holding the last
									// shop seen.
									shopid = key.substring(0, index);
									shopCount.put(shopid, key);
								}

								// 剔除不在营业时间内的商品
								for (int i = orderData.size() - 1; i >= 0; i--) {
									// Walks backwards so that orderData.remove(i) does not shift
									// indexes that are still to be visited.
									CartCache data = orderData.get(i);
									// An end time later than the begin time is a same-day window,
									// open from begin up to but not including end. For example,
									// with begin 900 and end 2100, an item is removed at 2130 or
									// at 845 and kept at 2059.
									if (data.getEnd_time() > data
											.getBegin_time()) {
										if (nowTime < data.getBegin_time()|| nowTime >= data.getEnd_time()) {
											orderData.remove(i);
											Iterator<Map.Entry<String, String>> iter2 = shopCount
													.entrySet().iterator();
											while (iter2.hasNext()) {
												Map.Entry<String, String> entry2 = iter2
														.next();
												if (entry2.getValue().equals(
														data.getId())) {
													iter2.remove();
												}

											}
										}
									} else {
										// Otherwise the window wraps past midnight, and the item
										// is removed only strictly between end and begin. For
										// example, with begin 2200 and end 200, an item is removed
										// at 1500 and kept at 100 or 2300. When begin equals end,
										// nothing is removed.
										if (nowTime > data.getEnd_time()
												&& nowTime < data
														.getBegin_time()) {
											orderData.remove(i);
											Iterator<Map.Entry<String, String>> iter2 = shopCount
													.entrySet().iterator();
											while (iter2.hasNext()) {
												Map.Entry<String, String> entry2 = iter2
														.next();
												if (entry2.getValue().equals(
														data.getId())) {
													iter2.remove();
												}

											}
										}
									}
								}
								// A shop dropped with its last-seen item comes back while any of its
								// items is still in hours.
								for (CartCache kept : orderData) {
									shopCount.put(kept.getId().substring(0, kept.getId().indexOf(":")), kept.getId());
								}
								// By this point orderData holds only items within their hours, and
								// shopCount names the shops to submit.
								commit();
							}

						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						}).show();
	}

	/**
	 * 提交操作
	 */
	private void commit() {
		// Rebuilt from shopCount on every call, so keyCount lists each shop exactly once, in the
		// map's iteration order.
		keyCount.clear();
		Iterator<Map.Entry<String, String>> iter = shopCount.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter
					.next();
			keyCount.add(entry.getKey());
		}

		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String result = JSONObject.parseObject(data.result).getString("result");
				// On success, every submitted item is removed from the shared cart map and from
				// the CartCache table, matched by its "shopid:itemid" id.
				if (result.equals("1") || result.equals("2")) {
					dialog.dismiss();
					/**
					 * 清空购物车
					 */
					for (int i = orderData.size() - 1; i >= 0; i--) {

						CartCache cartCache = orderData.get(i);
						// Notifies the cart screen's adapter after each removal so that its rows
						// follow the shrinking map.
						ShopInfoActivity.map.remove(cartCache.getId());
						UserCartActivity.adapter.notifyDataSetChanged();

						try {
							// Deleting the row by the same id keeps the local database in line
							// with the in-memory cart.
							MyApplication.mDatabase(mContext).delete(
									CartCache.class,
									WhereBuilder.b("id", "=", cartCache.getId()));
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					// Switches the cart screen to its empty state, even when some items were kept
					// back because they were outside their opening hours.
					UserCartActivity.scroll_cart.setVisibility(View.GONE);
					UserCartActivity.cart_empty.setVisibility(View.VISIBLE);

					// 跳转到全部订单页面
					MainActivity.radioGroup.check(R.id.tab_item_order);
					// Moves the main screen to the orders tab and the first page of its pager
					// before showing the success screen.
					MainActivity.tabHost.setCurrentTabByTag("order");
					OrderActivity.mViewPager.setCurrentItem(0);

					Intent intent = new Intent(mContext,CommitOrderSucceed.class);
					startActivity(intent);
					finish();
				} else {
					dialog.dismiss();
					Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "orderTo:   " + msg);
				dialog.dismiss();
				Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
			}
		};

		// The one-second delay matches the single-shop paths. All shop orders go to the server in
		// a single addlist request, with one callback.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (Utils.isOnline(mContext)) {
					List<Order> orders = new ArrayList<Order>();
					for (int j = 0; j < keyCount.size(); j++) {
						order = new Order();
						order.setShopid(keyCount.get(j));
						order.setUserid(String.valueOf(userid));
						order.setUserAddress(UserAddress);

                        //清零该店铺的合计
						ShopInfoActivity.shopid_joinMap.put(keyCount.get(j),new JoinCache(keyCount.get(j), 0, 0));
						// This shop's total is reset to zero count and price before its items are
						// gathered, and the reset happens even if the request later fails.
						List<OrderItem> items = new ArrayList<OrderItem>();

						// Picks out the kept items whose key prefix matches the current shop. For
						// example, for shop "12", "12:345" becomes an item with id "345", and
						// "7:10" is skipped.
						for (int i = 0; i < orderData.size(); i++) {
							String strId = orderData.get(i).getId();
							int index = strId.indexOf(":");
							item_shopid = strId.substring(0, index);
							if (keyCount.get(j).equals(item_shopid)) {
								String id = strId.substring(index + 1,strId.length());
								String number = orderData.get(i).getCount();
								String Price = String.valueOf(orderData.get(i).getPrice());

								OrderItem od = new OrderItem();
								od.setItemid(id);
								od.setNumber(number);
								od.setPrice(Price);
								items.add(od);
								// setItems receives the same list object each time, so the order
								// ends up holding all matched items.
								order.setItems(items);
							}

						}
						// Each Order goes into the list, although the order field is reassigned on
						// the next pass, so the field keeps only the last shop's order.
						orders.add(order);
					}
					// 提交订单
					OrderService.addlist(orders, callback);

				} else {
					Toast.makeText(mContext, R.string.order_commit_failed, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}

			}
		}, 1000);
	}

	/**
	 *店内购物车状态更新
	 */
	private void saveCount() {
		// Takes the submitted quantity back out of the shop's shared totals. For example, a
		// totalPrice of 25.5 with count 2 at price 3 leaves 19.5.
		ShopInfoActivity.totalCount -= count;
		ShopInfoActivity.totalPrice -= (count * (price));
		
		ShopInfoActivity.total_count.setText(String.valueOf(ShopInfoActivity.totalCount));
		
		// A whole-number total is shown without decimals, so 20.0 shows as "20". Any other total
		// is formatted with one decimal place.
		if ((ShopInfoActivity.totalPrice % 1) == 0) {
			ShopInfoActivity.total_price.setText(String.valueOf((int) ShopInfoActivity.totalPrice));
		}else{
			ShopInfoActivity.total_price.setText(new DecimalFormat(".0").format(ShopInfoActivity.totalPrice));
		}
		// Stores the updated totals under this shop's id so that other screens reading
		// shopid_joinMap see the new count and price.
		ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, ShopInfoActivity.totalPrice, ShopInfoActivity.totalCount));
	}

	/**
	 * Every call to finish, including those from the submit callbacks, plays the left-to-right
	 * exit animation, which mirrors the animation used when the address chooser opens.
	 */
	@Override
	public void finish() {
		super.finish();
		// 自定义aty切换动画
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}

}
