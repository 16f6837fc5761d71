/*
 * Shows one shop's menu for the shopid passed in the Intent and lets the user add items to a cart
 * or remove them. onCreate binds the views. The merchant request then fills the header and starts
 * the category request, and the first category starts the paged item request. Category taps, and
 * returns from the cart or detail screens, repeat the item request from page 0. Cart state lives
 * in static fields: map holds a CartCache per "shopid:itemId" key, shopid_joinMap holds a
 * JoinCache of totals per shop, and totalCount and totalPrice drive the cart bar. Each add updates
 * those totals only when its fly-to-cart animation ends.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.CategoryAdapter;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.Category;
import com.sl.aomber.entity.Item;
import com.sl.aomber.entity.JoinCache;
import com.sl.aomber.pulltorefresh.PullToRefreshBase.Mode;
import com.sl.aomber.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.CategoryService;
import com.sl.aomber.service.ItemService;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.CircleImageView;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShopInfoActivity extends Activity implements OnClickListener, OnItemClickListener {
	/**
	 * Captured when the instance is constructed, so it refers to this activity; it is used for
	 * inflating views, dialogs, toasts and Intents.
	 */
	private Context mContext = ShopInfoActivity.this;
	private PullToRefreshListView itemListView;
	private CircleImageView shop_icon;
	private AlertDialog.Builder builder;
	private ImageView shop_back, add, subtract, img_icon, buyImg;
	public static View progressBar, showCartBar, bottomBar;
	private TextView shop_name, shop_sdesc, shop_message, shop_info, txt_count, isEmpty, shop_cartMessage;
	public static TextView total_count, total_price, shop_minPrice, choice_finished;
	private TextView shop_openTime /* 营业时间 */, shop_reachTime /*外送时间*/ ;
	private ListView categoryListView;
	private CategoryAdapter categoryAdapter;
	private ItemAdapter itemAdapter;
	private List<Category> categoryArray;
	private List<Item> ItemArray;
	/**
	 * Static cart cache keyed "shopid:itemId", so entries from several shops can sit side by side;
	 * item loads read it to restore amounts, and adds and subtracts keep it current.
	 */
	public static Map<String, CartCache> map = new ConcurrentHashMap<String, CartCache>();
	/**
	 * One JoinCache per shop id holding that shop's running totals; initData reads the entry for
	 * shopid to restore the cart bar when the screen opens.
	 */
	public static Map<String, JoinCache> shopid_joinMap = new ConcurrentHashMap<String, JoinCache>();
	private String shopid, shopName, begin_time, end_time, now_time, sdesc, cateid, distance, icon, rows;
	private float minPrice, shipping_fee;
	private View show, img_zoom, shop_close;
	/**
	 * Running cart totals for the current shop, reset in initData and then restored from
	 * shopid_joinMap; an add raises them by one unit price when its animation ends, and a subtract
	 * lowers them at once.
	 */
	public static float totalPrice;
	public static int totalCount;
	/**
	 * beginTime, endTime and nowTime are clock times as HHmm integers, so "09:30" becomes 930;
	 * pageIndex is the page last requested for cateid, and mPosition is the category row last
	 * tapped, 0 until a tap.
	 */
	private int beginTime, endTime, nowTime, reachTime, pageIndex, mPosition, count;
	private ArrayList<ImageView> imgList;
	private ArrayList<ImageView> subList;
	private ArrayList<TextView> txtList;
	private ArrayList<View> showList;
	private ViewGroup anim_mask_layout;
	/**
	 * For each row position, the count last written by an add or subtract; a new empty map
	 * replaces it whenever an ItemAdapter is built.
	 */
	public static Map<Integer, Integer> countMap;
	private SharedPreferences sp;
	private SharedPreferences.Editor edt;
	/**
	 * Request code for the cart screen; the item detail screen uses 222, and onActivityResult
	 * tells the two apart by these values.
	 */
	public static int REQUEST_CODE = 100;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;
	/**
	 * Set true by getItemList and finished(); while it is true, the next cartAdd resets count to
	 * zero before reading the row's text.
	 */
	private boolean isSelected;
	/**
	 * True until the first add or subtract, when onPrepare marks the shown category as selected in
	 * the category list.
	 */
	private boolean selected = true;
	/**
	 * Static handle to the last created instance, set in onCreate.
	 */
	public static ShopInfoActivity instance = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_info);
		// Assigned before initView and the requests, so code that reaches the activity through
		// this handle sees it from the start.
		instance = this;
		initView();
		getMerchantInfo();

	}

	private void initView() {
		builder = new AlertDialog.Builder(mContext);
		sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		edt = sp.edit();
		img_zoom = View.inflate(mContext, R.layout.popup_window_imgzoom, null);
		img_icon = (ImageView) img_zoom.findViewById(R.id.popup_img_zoom);
		// shopid must be in the starting Intent, since it keys every request, the cart cache and
		// the stored totals.
		shopid = getIntent().getStringExtra("shopid");
		progressBar = (View) findViewById(R.id.Linear_shopInfo_isEmpty);
		isEmpty = (TextView) findViewById(R.id.textView_isEmpty);
		showCartBar = (View) findViewById(R.id.frame_shop_showBar);
		bottomBar = (View) findViewById(R.id.relativeLayout_shop_bottomBar);
		total_count = (TextView) findViewById(R.id.shop_total_count);
		total_price = (TextView) findViewById(R.id.shop_total_price);
		shop_name = (TextView) findViewById(R.id.textView_shop_name);
		shop_sdesc = (TextView) findViewById(R.id.shop_merchant_sdesc);
		shop_message = (TextView) findViewById(R.id.textView_shop_message);
		shop_cartMessage = (TextView) findViewById(R.id.button_shoping_cart);
		itemListView = (PullToRefreshListView) findViewById(R.id.listView_content);
		shop_back = (ImageView) findViewById(R.id.imageView_shop_back);
		categoryListView = (ListView) findViewById(R.id.listView_category);
		shop_info = (TextView) findViewById(R.id.textView_shop_info);				// 简介
		choice_finished = (TextView) findViewById(R.id.textView_shop_finished);		// 去结算
		shop_openTime = (TextView) findViewById(R.id.textView_shop_openTime);
		shop_minPrice = (TextView) findViewById(R.id.textView_shop_minPrice);
		shop_reachTime = (TextView) findViewById(R.id.textView_shop_reachTime);
		shop_icon = (CircleImageView) findViewById(R.id.imageView_shop_icon);	// 店家头像
		
		// Pulling is switched off; more rows arrive only through the last-item-visible listener
		// that pullRefresh installs.
		itemListView.setMode(Mode.DISABLED);
		// The loading view stands in for the empty category list until getCategoryData sets an
		// adapter with rows.
		categoryListView.setEmptyView(progressBar);
		categoryListView.setOnItemClickListener(this);
		choice_finished.setOnClickListener(this);
		shop_icon.setOnClickListener(this);
		shop_info.setOnClickListener(this);
		shop_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_shop_info:
			goMerchant();
			break;
		case R.id.imageView_shop_back:
			finish();
			break;
		case R.id.imageView_shop_icon:
			img_icon.setImageDrawable(shop_icon.getDrawable());
			// Utils.imgDialog is called with img_zoom before Utils.mPopupWindow is shown; the
			// enlarged image is whatever drawable the round shop icon holds at the moment of the
			// tap.
			Utils.imgDialog(img_zoom, mContext);
			Utils.mPopupWindow.showAtLocation(img_zoom, Gravity.CENTER, 0, 0);
			break;
		case R.id.textView_shop_finished:
			finished();
			break;
		}
	}

	private void goMerchant() {
		Intent merchant = new Intent(mContext, MerchantActivity.class);
		merchant.putExtra("shopid", shopid);
		startActivity(merchant);
		overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
	}
	private void finished(){
		Intent intent = new Intent(mContext, CartListActivity.class);
		intent.putExtra("shopid", shopid);
		intent.putExtra("shopName", shopName);
		intent.putExtra("totalPrice", total_price.getText().toString());
		intent.putExtra("totalCount", total_count.getText().toString());
		// The totals are passed as the cart bar's display strings, so they carry the same format,
		// such as "12" or "12.5".
		startActivityForResult(intent, REQUEST_CODE);
		overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
		// Marks that the cart screen may change counts, so the next cartAdd restarts from the row
		// text rather than the previous count.
		isSelected = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Remembered so onPrepare and onActivityResult can reload or reselect the same category
		// later.
		mPosition = position;
		cateid = categoryAdapter.getItem(position).getId();
		categoryAdapter.setSelectItem(position);
		categoryAdapter.notifyDataSetInvalidated();

		// A new category always starts at page 0; bottomLoading then pre-increments from here.
		pageIndex = 0;
		getItemList(cateid, pageIndex);
	}

	/** 初始化商家信息*/
	private void getMerchantInfo(){
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// The fields read here feed initData, which needs running_begin_time and
				// running_end_time in "HH:mm" form so they parse as integers.
				JSONObject info = JSONObject.parseObject(data.result);
				shopName = info.getString("name");
				icon = info.getString("logo_file");
				sdesc = info.getString("sdesc");
				minPrice = info.getFloat("order_min_price");
				reachTime = info.getInteger("reach_time");
				shipping_fee = info.getFloat("shipping_fee");
				begin_time = info.getString("running_begin_time");
				end_time = info.getString("running_end_time");
				distance = info.getString("max_scope");
				// initData runs before distance and reachTime are stored, and getCategoryData runs
				// last, so categories and items load only after a successful merchant response.
				initData();
				
				edt.putString("distance", distance);
				edt.putInt("reachTime", reachTime);
				edt.commit();
				// The logo file name from the response is appended to a fixed image path and
				// loaded into the round icon.
				Utils.loadImage("http://www.shop.example/image/upload/ShopLogo/" + icon, shop_icon, "");
				getCategoryData();
			}
		};
		ShopService.getMerchantInfo(callback, shopid);
	}

	/** 加载分类数据*/
	private void getCategoryData() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// A literal "[]" body means the shop has no categories; any other body is parsed
				// as a Category array.
				if(!data.result.equals("[]")){
					categoryArray = JSONArray.parseArray(data.result, Category.class);
					categoryAdapter = new CategoryAdapter(categoryArray, mContext);
					categoryListView.setAdapter(categoryAdapter);

					// The first category is loaded with pageIndex still at its starting value of
					// 0.
					cateid = categoryAdapter.getItem(0).getId();
					getItemList(cateid, pageIndex);
				}else{
					// With no categories, a dialog that can't be cancelled offers only OK, and OK
					// closes this screen.
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle(R.string.address_exit_hint)
							.setMessage(R.string.shop_data_failed)
							.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
				}
				
			}
		};
		// The failure callback is empty, so a failed request leaves the loading view in place and
		// no items load.
		CategoryService.getCategory(callback, shopid);
	}

	/** 加载商品数据*/
	private void getItemList(String cateid, int pageIndex) {
		// Set before the request, so the rows built from the new adapter show the counts restored
		// from map.
		isSelected = true;
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error","shopInfo: " + error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject parseObject = JSONObject.parseObject(data.result);
				String item_rows = parseObject.getString("rows");
				// The "rows" member of the response holds the item array for this page.
				ItemArray = JSONArray.parseArray(item_rows, Item.class);

				// Each item's amount is restored from the cart cache by its key; for shop 5 and
				// item 31 the key is "5:31".
				if (!map.isEmpty()) {
					for (int i = 0; i < ItemArray.size(); i++) {
						Item item = ItemArray.get(i);
						CartCache cache = map.get(shopid + ":" + item.getId());
						if (cache != null) {
							item.setAmount(cache.getCount());// 获取数量
						}
					}
				}
				// Each request creates a fresh adapter, which also empties the position-indexed
				// row lists and countMap.
				itemAdapter = new ItemAdapter(ItemArray);
				itemListView.setAdapter(itemAdapter);
				// An empty page shows the empty-text view in place of the list.
				if(item_rows.equals("[]")){
					isEmpty.setVisibility(View.VISIBLE);
					itemListView.setEmptyView(isEmpty);
				}
				// Installing the listener after each successful load replaces the earlier one, so
				// loading more always targets the current adapter.
				pullRefresh();
			}
		};
		ItemService.getItemList(callback, cateid, pageIndex, shopid);
	}

	/** 上拉刷新*/
	private void pullRefresh() {
		itemListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// onRefreshComplete runs right after the request is sent, not when its response
				// arrives.
				bottomLoading();
				itemListView.onRefreshComplete();
			}
		});
	}

	/** 加载数据*/
	private void bottomLoading() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {

			}

			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject parseObject = JSONObject.parseObject(data.result);
				// Kept in a field, but each response is only handled within this callback.
				rows = parseObject.getString("rows");
				// A "[]" page marks the end of the category; nothing is appended and pageIndex
				// stays advanced.
				if (!rows.equals("[]")) {
					ItemArray = JSONArray.parseArray(rows, Item.class);
					if (!map.isEmpty()) {
						for (int i = 0; i < ItemArray.size(); i++) {
							Item item = ItemArray.get(i);
							CartCache cache = map.get(shopid + ":" + item.getId());
							if (cache != null) {
								item.setAmount(cache.getCount());// 获取数量
							}
						}
					}
					// Items are appended to the current adapter, so their positions continue after
					// the rows already shown.
					itemAdapter.addData(ItemArray);
					itemAdapter.notifyDataSetChanged();
				}
			}
		};
		// Pre-increment: the first call after a page-0 load requests page 1, and the field keeps
		// the new value even if the request fails.
		ItemService.getItemList(callback, cateid, ++pageIndex, shopid);
	}

	/** 加载商家数据*/
	@SuppressLint("SimpleDateFormat")
	private void initData() {
		// The current time as HHmm text, so 14:05 becomes "1405" and later the integer 1405.
		now_time = new SimpleDateFormat("HHmm").format(System.currentTimeMillis());

		if (!TextUtils.isEmpty(sdesc)) {
			shop_sdesc.setText(sdesc);
		} else {
			shop_sdesc.setText(R.string.merchant_description_content2);
		}
		shop_openTime.setText(begin_time + "-" + end_time);

		// Whole prices print without decimals and others with one decimal digit: 20.0 shows "20"
		// and 12.5 shows "12.5".
		if (minPrice % 1 == 0) {
			shop_minPrice.setText(String.valueOf((int) minPrice) + "元");
		} else {
			shop_minPrice.setText(new DecimalFormat(".0").format(minPrice) + "元");
		}

		shop_reachTime.setText(String.valueOf(reachTime) + "分钟");
		// Saved to the "userinfo" preferences; this screen does not read them back.
		edt.putFloat("minPrice", minPrice);
		edt.putFloat("shipping_fee", shipping_fee);
		edt.commit();
		// Removing the colon turns "21:00" into 2100, so these times compare as integers on the
		// same HHmm scale as now_time.
		beginTime = Integer.parseInt(begin_time.replace(":", ""));
		endTime = Integer.parseInt(end_time.replace(":", ""));
		nowTime = Integer.parseInt(now_time);

		// For same-day hours such as 900 to 2100, the shop counts as open for 900 <= now < 2100,
		// so at 2130 the closed message shows.
		if (endTime > beginTime) {
			if (nowTime < beginTime || nowTime >= endTime) {
				shop_message.setText(begin_time + "开始营业");
				shop_cartMessage.setText(R.string.shop_close2);
			} else {
				if (minPrice % 1 == 0) {
					shop_message.setText("起送价" + (int) minPrice + "元");
				} else {
					shop_message.setText("起送价" + new DecimalFormat(".0").format(minPrice) + "元");
				}
			}
		} else {
			// For hours that cross midnight, such as begin 2200 and end 200, the shop is closed
			// only for 200 < now < 2200; equal begin and end also take this branch and count as
			// always open.
			if (nowTime > endTime && nowTime < beginTime) {
				shop_message.setText(begin_time + "开始配送");
				shop_cartMessage.setText(R.string.shop_close2);
			} else {
				if (minPrice % 1 == 0) {
					shop_message.setText("起送价" + (int) minPrice + "元");
				} else {
					shop_message.setText("起送价" + new DecimalFormat(".0").format(minPrice) + "元");
				}
			}
		}

		// 进入商品详情
		itemListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is one past the adapter index because position 0 is a row
				// before the first item, so tapping position 3 opens item 2.
				int i = position - 1;
				Intent detail = new Intent(mContext, ShopDetailActivity.class);
				detail.putExtra("shopid", shopid);
				detail.putExtra("flag", "shop");
				detail.putExtra("itemId", itemAdapter.getItem(i).getId());
				// The row's count is passed only when the row shows one; txtList must already hold
				// a view at index i.
				if (!TextUtils.isEmpty(txtList.get(i).getText().toString())) {
					detail.putExtra("itemCount", Integer.valueOf(txtList.get(i).getText().toString()));
				}
				detail.putExtra("itemName", itemAdapter.getItem(i).getName());
				detail.putExtra("img", itemAdapter.getItem(i).getThumb_img_name());
				detail.putExtra("price", itemAdapter.getItem(i).getPrice());
				detail.putExtra("unit", itemAdapter.getItem(i).getUnit());
				detail.putExtra("beginTime", beginTime);
				detail.putExtra("endTime", endTime);
				// Request code 222 makes onActivityResult reload the current category when the
				// detail screen returns RESULT_OK.
				startActivityForResult(detail, 222);
				overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
			}
		});

		if (!TextUtils.isEmpty(shopName)) {
			shop_name.setText(shopName);
		} else {
			shop_name.setText(R.string.shop_name);
		}
		// Totals start at zero and change only if shopid_joinMap has an entry for this shop.
		totalCount = 0;
		totalPrice = 0.0f;

		if (!shopid_joinMap.isEmpty()) {
			Iterator<Map.Entry<String, JoinCache>> entries = shopid_joinMap.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, JoinCache> entry = entries.next();
				Object key = entry.getKey();
				if (key.equals(shopid)) {
					Object value = entry.getValue();
					// The entry's toString() is split at the first colon into count and price, so
					// "3:25.5" gives totalCount 3 and totalPrice 25.5.
					int index = value.toString().indexOf(":");
					int length = value.toString().length();
					totalCount = Integer.valueOf(value.toString().substring(0, index));
					totalPrice = Float.valueOf(value.toString().substring(index + 1, length));
					// A zero count leaves the cart bar hidden; return ends initData, which has no
					// steps after this loop.
					if (totalCount != 0) {
						isShowBar(totalCount, totalPrice);
					} else {
						return;
					}
				}
			}
		}
	}

	/** 是否显示购物车bar*/
	private void isShowBar(int count, float price) {
		// The bar appears only while the shop is open, by the same HHmm comparisons as initData,
		// and it shows the static totals set just before the call.
		if (endTime > beginTime) {
			if (nowTime >= beginTime && nowTime < endTime) {
				bottomBar.setVisibility(View.GONE);
				showCartBar.setVisibility(View.VISIBLE);
				total_count.setText(String.valueOf(totalCount));
				if (totalPrice % 1 == 0) {
					total_price.setText(String.valueOf((int) totalPrice));
				} else {
					total_price.setText(new DecimalFormat(".0").format(totalPrice));
				}
				setCountImageView();
			}
		} else {
			// For hours across midnight, open means now <= end or now >= begin, so with 2200 to
			// 200 both 2330 and 130 count as open.
			if (nowTime <= endTime || nowTime >= beginTime) {
				bottomBar.setVisibility(View.GONE);
				showCartBar.setVisibility(View.VISIBLE);
				total_count.setText(String.valueOf(totalCount));
				if (totalPrice % 1 == 0) {
					total_price.setText(String.valueOf((int) totalPrice));
				} else {
					total_price.setText(new DecimalFormat(".0").format(totalPrice));
				}
				setCountImageView();
			}
		}
	}

	/** 处理购物车操作返回状态*/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the cart screen reloads the remembered category from page 0, so the rows
		// pick up counts from map.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			pageIndex = 0;
			cateid = categoryAdapter.getItem(mPosition).getId();
			getItemList(cateid, pageIndex);

			String tc = total_count.getText().toString().trim();
			String tp = total_price.getText().toString().trim();
			// If either cart bar field reads "0", the totals reset and the bottom bar replaces the
			// cart bar.
			if(tc.equals("0") || tp.equals("0")){
				totalCount = 0;
				totalPrice = 0.0f;
				showCartBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
			}
		}else if (requestCode == 222 && resultCode == RESULT_OK){
			pageIndex = 0;
			cateid = categoryAdapter.getItem(mPosition).getId();
			getItemList(cateid, pageIndex);
			// After the detail screen, the bar follows the static totalCount: above zero shows the
			// cart bar, and otherwise the bottom bar.
			if(totalCount > 0){
				bottomBar.setVisibility(View.GONE);
				showCartBar.setVisibility(View.VISIBLE);
			}else{				
				showCartBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds item rows with add and subtract buttons and handles those clicks itself. It inflates
	 * each row once per position and caches it in lmap, ignoring convertView. Each row's count
	 * area, count text, add and subtract views go into the activity's lists, so later code reaches
	 * row i through index i of those lists.
	 */
	@SuppressLint("UseSparseArrays")
	public class ItemAdapter extends BaseAdapter implements OnClickListener {
		private List<Item> data;
		/**
		 * Position-to-view cache, so a row keeps its own view and count text for the adapter's
		 * lifetime.
		 */
		private Map<Integer, View> lmap = new ConcurrentHashMap<Integer, View>();
		private View mV, addTools;

		@SuppressLint("UseSparseArrays")
		public ItemAdapter(List<Item> data) {
			this.data = data;
			// Building an adapter also creates a new image loader and empties the row lists and
			// countMap, so they start fresh for each item list.
			mBitmapUtils = new BitmapUtils(mContext);
			mDisplayConfig = new BitmapDisplayConfig();
			// Images that fail to load show the default logo.
			mDisplayConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(R.drawable.default_logo));
			showList = new ArrayList<View>();
			txtList = new ArrayList<TextView>();
			imgList = new ArrayList<ImageView>();
			subList = new ArrayList<ImageView>();
			countMap = new ConcurrentHashMap<Integer, Integer>();
		}

		public void setData(List<Item> list) {
			data.clear();
			data.addAll(list);
		}

		public void addData(List<Item> list) {
			data.addAll(list);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Item getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item item = data.get(position);
			ViewHolder holder;

			// The first visit to a position inflates a row and appends its views to the four row
			// lists; later visits reuse the cached view and its holder.
			if (lmap.get(position) == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.item_list, null);
				addTools = (View) convertView.findViewById(R.id.relative_add_shop);
				shop_close = (View) convertView.findViewById(R.id.relative_shop_close);
				show = (View) convertView.findViewById(R.id.linear_subtract_count);
				txt_count = (TextView) convertView.findViewById(R.id.txt_count);
				subtract = (ImageView) convertView.findViewById(R.id.subtract);
				add = (ImageView) convertView.findViewById(R.id.add);
				holder.name = (TextView) convertView.findViewById(R.id.textView_item_name);
				holder.price = (TextView) convertView.findViewById(R.id.textView_item_price);
				holder.img = (ImageView) convertView.findViewById(R.id.imageView_item_img);

				showList.add(show);
				txtList.add(txt_count);
				imgList.add(add);
				subList.add(subtract);

				// Keyed by position, so a row keeps the count it shows when it is scrolled away
				// and back.
				lmap.put(position, convertView);
				convertView.setTag(holder);
			} else {
				convertView = lmap.get(position);
				holder = (ViewHolder) convertView.getTag();
			}
			final int currentPosition = position;
			// 判断营业时间 
			if (endTime > beginTime) {
				// While the shop is closed, a closed notice replaces the add controls, and that
				// notice is also appended to showList.
				if (nowTime < beginTime || nowTime >= endTime) {
					addTools.setVisibility(View.GONE);
					shop_close.setVisibility(View.VISIBLE);
					showList.add(shop_close);
				}
			} else {
				if (nowTime > endTime && nowTime < beginTime) {
					addTools.setVisibility(View.GONE);
					shop_close.setVisibility(View.VISIBLE);
					showList.add(shop_close);
				}
			}
			
			holder.name.setText(item.getName());
			// Same price format as the header: 8.0 shows "8" and 8.5 shows "8.5", each followed by
			// the unit.
			if (item.getPrice() % 1 == 0) {
				int mPrice = (int) item.getPrice();
				holder.price.setText(mPrice + " 元/" + item.getUnit());
			} else {
				holder.price.setText(new DecimalFormat(".0").format(item.getPrice()) + " 元/" + item.getUnit());
			}

			// An image is requested only for a non-empty file name; otherwise the view keeps what
			// the layout sets.
			if (item.getThumb_img_name() != null && !"".equals(item.getThumb_img_name())) {
				mBitmapUtils.display(holder.img, "http://www.shop.example/image/upload/ItemImage/" + item.getThumb_img_name(), mDisplayConfig);
			}
			// Tagging each control with its position lets onClick find the row and the item from
			// the clicked view alone.
			showList.get(currentPosition).setTag(currentPosition);
			txtList.get(currentPosition).setTag(currentPosition);
			imgList.get(currentPosition).setTag(currentPosition);
			subList.get(currentPosition).setTag(currentPosition);
			imgList.get(currentPosition).setOnClickListener(this);
			subList.get(currentPosition).setOnClickListener(this);
			// Only this shop's cached items match, because the key starts with shopid.
			if (!map.isEmpty()) {
				if (map.containsKey(shopid + ":" + getItem(currentPosition).getId())) {
					try {
						// Stored counts are shown while isSelected is true, that is after getItemList
						// or finished() and before the first add, and on rows that show no count yet.
						if (isSelected || TextUtils.isEmpty(txtList.get(currentPosition).getText())) {
							showList.get(currentPosition).setVisibility(View.VISIBLE);
							txtList.get(currentPosition).setText(item.getAmount());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return convertView;
		}

		/**
		 * Holds the name, price and image views, found once per row and stored as the row's tag.
		 */
		private class ViewHolder {
			private ImageView img;
			private TextView name;
			private TextView price;
		}

		@Override
		public void onClick(View v) {
			mV = v;
			// The tag set in getView holds the row position as an Integer, so its text parses back
			// to the index.
			int position = Integer.parseInt(v.getTag().toString()); // 当前位置
			Item item = getItem(position);
			// onPrepare runs before both add and subtract, so its reset of the totals applies
			// before either one changes them.
			onPrepare(position);
			switch (v.getId()) {
			case R.id.add:
				try {
					cartAdd(position, item);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.subtract:
				try {
					cartSubtract(position, item);
					// The badge padding is refreshed right after a subtract; an add refreshes it
					// when its animation ends.
					setCountImageView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		/** 购物车添加和减少*/
		private void onPrepare(int position) {
			// On the first cart action only, the category shown (mPosition) is marked as selected.
			if (selected) {
				cateid = categoryAdapter.getItem(mPosition).getId();
				categoryAdapter.setSelectItem(mPosition);
				selected = false;
			}

			// When the "totalCount" or "totalPrice" preference string reads "0", the totals reset
			// and both strings become "null", so the reset does not repeat on the next click.
			if (sp.getString("totalCount", "").equals("0") || sp.getString("totalPrice", "").equals("0")) {
				totalCount = 0;
				totalPrice = 0f;
				edt.putString("totalCount", "null");
				edt.putString("totalPrice", "null");
			}
			// The clicked position is saved to preferences on every add and subtract.
			edt.putInt("position", position);
			edt.commit();
		}

		/** 添加购物车*/
		private void cartAdd(int position, Item item) {
			// After a reload or a visit to the cart screen, count restarts from zero before the
			// row text is read.
			if (isSelected) {
				count = 0;
				isSelected = false;
			}
			// The requested count is the row's shown count plus one, so "2" becomes 3 and an empty
			// row starts at 1.
			if (!TextUtils.isEmpty(txtList.get(position).getText().toString())) {
				count = Integer.valueOf(txtList.get(position).getText().toString());
			} else {
				count = 0;
			}
			count++;

			// Stock 0 and a count above stock are refused with different messages; with stock 3
			// and 3 shown, the fourth add is refused and the totals and cache stay as they are.
			if (data.get(position).getStock() == 0) {
				Toast.makeText(mContext, R.string.stock_shortage_two, Toast.LENGTH_SHORT).show();
			} else if (count > data.get(position).getStock()) {
				Toast.makeText(mContext, R.string.stock_shortage_one, Toast.LENGTH_SHORT).show();
			} else {

				// countMap and the row text change at once, while the totals, the cart bar and the
				// cache wait for the animation to end in setAnim.
				countMap.put(position, count);

				showList.get(position).setVisibility(View.VISIBLE);
				txtList.get(position).setText(String.valueOf(countMap.get(position)));

				int[] start_location = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
				// The ball starts at the window coordinates of the clicked button, which onClick
				// stored in mV.
				mV.getLocationInWindow(start_location);// 这是获取购买按钮的在屏幕的X、Y坐标
				buyImg = new ImageView(mContext);
				buyImg.setImageResource(R.drawable.circle1);// 设置buyImg的图片
				setAnim(buyImg, start_location, position, data, item);// 开始执行动画
			}
		}

		/** 减少购物车*/
		private void cartSubtract(int position, Item item) {
			// The total drops by one straight away, before the row count is read.
			totalCount--;
			// If the row text is empty, count keeps its value from the last add or subtract.
			if (!TextUtils.isEmpty(txtList.get(position).getText().toString())) {
				count = Integer.valueOf(txtList.get(position).getText().toString());
			}
			count--;
			Animation scaleAnimation = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f);
			scaleAnimation.setDuration(300);// 动画持续时间300毫秒
			total_count.startAnimation(scaleAnimation);// 开始执行动画
			countMap.put(position, count);
			txtList.get(position).setText(String.valueOf(countMap.get(position)));
			// Both branches subtract one unit price: at zero directly, and otherwise through n /
			// n, which integer division makes 1 for any nonzero n; with a price of 4.5, 3 / 3 *
			// 4.5 is 4.5.
			if (Integer.parseInt(txtList.get(position).getText().toString().trim()) == 0) {
				totalPrice -= item.getPrice();
			} else {
				totalPrice -= (Integer.parseInt(txtList.get(position).getText().toString().trim())
						/ Integer.parseInt(txtList.get(position).getText().toString().trim()) * item.getPrice());
			}
			
			// When the total reaches zero or less, the bottom bar returns even if the row still
			// shows a count.
			if (totalCount <= 0) {
				showCartBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
			}
			// 设定缓存数据
			saveMap(position, item);
			// saveMap has just stored the new count and totals in both caches; cartManager only
			// refreshes the bar's count and price text.
			cartManager(position);
			// At zero or below, the row's count area hides and the item is removed from map and
			// from the database under the same "shopid:itemId" id.
			if (count <= 0) {
				showList.get(position).setVisibility(View.GONE);
				count = 0;
				map.remove(shopid + ":" + item.getId());
				try {
					MyApplication.mDatabase(mContext).delete(CartCache.class, WhereBuilder.b("id", "=", shopid + ":" + item.getId()));
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}

		/** 处理购物车操作*/
		@SuppressLint("HandlerLeak")
		private void cartManager(int position) {
			total_count.setText(String.valueOf(totalCount));
			if (totalPrice % 1 == 0) {
				total_price.setText(String.valueOf((int) totalPrice));
			} else {
				total_price.setText(new DecimalFormat(".0").format(totalPrice));
			}
		}

		/** 缓存*/
		private void saveMap(int position, Item item) {
			// Replaces the item's cache entry, with the count taken from countMap at this
			// position, and the shop's totals entry, so both match the latest click.
			map.put(shopid + ":" + item.getId(),
					new CartCache(shopid + ":" + item.getId(), shopid, shopName, item.getName(), item
							.getThumb_img_name(), item.getUnit(), String.valueOf(countMap.get(position)), item
							.getStock(), item.getPrice(), beginTime, endTime));
			shopid_joinMap.put(shopid, new JoinCache(shopid, totalPrice, totalCount));
		}
	}

	/** 创建动画视图*/
	private ViewGroup createAnimLayout() {
		// Each call adds a new transparent layer that fills the window to the decor view, so the
		// ball is drawn above the whole layout.
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/** 设定动画view在动画层中的起始位置*/
	private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {

		int x = location[0];
		int y = location[1];

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);

		return view;
	}

	/** 处理动画执行*/
	private void setAnim(final View v, int[] start_location, final int position,
			final List<Item> data, final Item item) {
		// A fresh layer is made for every add, and the ball is attached before its layout params
		// are set.
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层

		View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
		int[] end_location = new int[2];// 购物车的位置

		findViewById(R.id.button_shoping_cart).getLocationInWindow(end_location);

		// 计算位移
		int endX = 0 - start_location[0] + 40;// 动画位移的X坐标
		int endY = end_location[1] - start_location[1];// 动画位移的y坐标

		// Horizontal motion is linear while vertical motion accelerates, which curves the path;
		// the set runs both for 800 ms and does not keep its end state.
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(800);// 动画的执行时间
		view.startAnimation(set);

		// 动画监听事件
		set.setAnimationListener(new AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// 动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only now do the totals change, by one item and one unit price, since n / n is 1
				// for the nonzero count; the bar, the badge padding and both caches then follow.
				v.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				showCartBar.setVisibility(View.VISIBLE);
				totalCount++;
				totalPrice += (Integer.parseInt(txtList.get(position).getText().toString().trim())
						/ Integer.parseInt(txtList.get(position).getText().toString().trim()) * item.getPrice());
				setCountImageView();

				Animation scaleAnimation = new ScaleAnimation(1f, 1.8f, 1f, 1.8f);
				scaleAnimation.setDuration(300);// 动画持续时间300毫秒
				total_count.startAnimation(scaleAnimation);// 开始执行动画
				total_count.setText(String.valueOf(totalCount));

				if (totalPrice % 1 == 0) {
					total_price.setText(String.valueOf((int) totalPrice));
				} else {
					total_price.setText(new DecimalFormat(".0").format(totalPrice));
				}
				// 设定缓存
				map.put(shopid + ":" + item.getId(), new CartCache(shopid + ":" + item.getId(), shopid, shopName, item.getName(),
						item.getThumb_img_name(), item.getUnit(), String.valueOf(countMap.get(position)), item.getStock(), item
								.getPrice(), beginTime, endTime));
				// The shop's totals entry is replaced with the new totals, which initData reads
				// back when this shop opens again.
				shopid_joinMap.put(shopid, new JoinCache(shopid, totalPrice, totalCount));
			}
		});
	}

	/**
	 * A count of 7 gets horizontal padding 9, 42 gets 4 with vertical 1, and 150 gets 3 with
	 * vertical 6.
	 */
	private void setCountImageView() {// 按数量位数调整角标内边距
		if (totalCount < 10 && totalCount > -10) {
			total_count.setPadding(9, 0, 9, 0);
		}
		if (totalCount >= 10 && totalCount < 100) {
			total_count.setPadding(4, 1, 4, 1);
		}
		if (totalCount >= 100) {
			total_count.setPadding(3, 6, 3, 6);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}
}
