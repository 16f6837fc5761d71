/*
 * Searches shops or goods by keyword and shows the results in a list. More pages load when the
 * last row becomes visible. A search tap stores the query, then getShopData requests page 0
 * through ShopService. Its callback replaces the list adapter, using the inner Adapter for shops
 * or a SearchShopAdapter for goods, and then calls pullRefresh, whose listener runs bottomLoading
 * to append later pages. The distance and price headers rerun the search with a new order and
 * flag, which Adapter reads to color its labels. Row taps open detail screens, and beginTime and
 * endTime are scratch fields shared by the row tap and Adapter.getView.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.SearchShopAdapter;
import com.sl.aomber.adapter.TypeListAdapter;
import com.sl.aomber.entity.Item;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.pulltorefresh.PullToRefreshBase;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.DataCleanManager;
import com.sl.aomber.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchShop extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/** 初始化UI **/
	private ImageView back, search, img_distance, img_price, img_delete; // 常用操作控件
	private PullToRefreshListView mListView;
	private EditText edit_name; // 搜索内容
	private TextView txt_type, txt_price, txt_distance;
	private ListView dropdown_lv; // 下拉列表
	private Context mContext = this;
	/**
	 * Dropdown labels, indexed by the clicked row position: row 0 maps to type "1" and row 1 maps
	 * to type "2".
	 */
	private String[] data = { "店铺", "商品" };
	/**
	 * Sort header last clicked: 1 is distance, 2 is price, and 0 means none has been clicked.
	 * Adapter colors the distance label red for any value except 2.
	 */
	private int flag;
	private Adapter shopAdapter;
	private SearchShopAdapter itemAdapter;
	private List<Item> itemList;
	private List<Shop> parseArray;
	/**
	 * Read once in initView from the userinfo preferences, with an empty string when absent. They
	 * are passed to the service as y first, then x.
	 */
	private String x, y; // 地理位置
	private SharedPreferences sp;
	/**
	 * pageIndex is reset to 0 by each new search and raised before each next-page request. order
	 * is 0 until a sort header sets it to 1 (distance) or 2 (price).
	 */
	private int pageIndex, order, shoptype, beginTime, endTime, nowTime;
	/**
	 * type is "1" (shops) or "2" (goods) as chosen in the dropdown. strUTF8 holds the last
	 * searched keyword and is still null if a sort header is clicked before any search.
	 */
	private String type, strUTF8;
	/** The type ("1" or "2") of the rows shown; type is the dropdown's, for the next search. */
	private String listType;
	private View myView, linear_distance, linear_price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_search_shop);
		instance = this;
		initView();
	}

	private void initView() {
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		y = sp.getString("y", "");
		x = sp.getString("x", "");
		mListView = (PullToRefreshListView) findViewById(R.id.listView_searchShop_lv);
		search = (ImageView) findViewById(R.id.imageView_searchShop_search);
		back = (ImageView) findViewById(R.id.imageView_searchShop_back);
		edit_name = (EditText) findViewById(R.id.editText_searchShop_content);
		txt_type = (TextView) findViewById(R.id.textView_type);
		txt_price = (TextView) findViewById(R.id.textView_searchShop_price);
		txt_distance = (TextView) findViewById(R.id.textView_searchShop_distance);
		img_distance = (ImageView) findViewById(R.id.imageView_searchShop_distance);
		img_price = (ImageView) findViewById(R.id.imageView_searchShop_price);
		img_delete = (ImageView) findViewById(R.id.imageView_searchShop_delete);
		linear_distance = (View) findViewById(R.id.linear_searchShop_distance);
		linear_price = (View) findViewById(R.id.linear_searchShop_price);
		myView = View.inflate(MyApplication.ApplicationContext,
				R.layout.popup_window_dropdown_list, null);
		dropdown_lv = (ListView) myView
				.findViewById(R.id.listView_dropdown_list);

		back.setOnClickListener(this);
		search.setOnClickListener(this);
		txt_type.setOnClickListener(this);
		img_delete.setOnClickListener(this);

		// Pull gestures are off, so more rows load only through the last-item listener that
		// pullRefresh sets after a successful search.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnItemClickListener(this);

		linear_price.setOnClickListener(this);
		linear_distance.setOnClickListener(this);
		edit_name.addTextChangedListener(new TextWatcher_Enum());

		type = "1";
		getSearchType();
	}

	/**
	 * Builds a new TypeListAdapter and row listener. It runs once from initView and again each
	 * time the type label opens the popup.
	 */
	private void getSearchType() {
		TypeListAdapter adapter = new TypeListAdapter(mContext);
		dropdown_lv.setAdapter(adapter);

		dropdown_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				txt_type.setText(data[position]);
				// The label text just set is mapped back to the service's code: 店铺 gives "1" and
				// 商品 gives "2". The change affects only the next search, because the shown rows
				// keep their listType.
				type = txt_type.getText().toString();
				if (type.equals("店铺")) {
					type = "1";
					edit_name.setHint(R.string.search_shop_hint);
				} else if (type.equals("商品")) {
					type = "2";
					edit_name.setHint(R.string.search_goods_hint);
				}
				Utils.mPopupWindow.dismiss();
			}

		});

	}

	/**
	 * Set in onCreate to the most recently created search screen; nothing in this class resets it.
	 */
	public static SearchShop instance = null;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.imageView_searchShop_back:
			finish();
			break;

		case R.id.textView_type:

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// The popup is one third of the display width, e.g. 360 px on a screen 1080 px wide.
			int width = wm.getDefaultDisplay().getWidth();
			Utils.dropdownList(myView,
					findViewById(R.id.relativeLayout_searchShop_titleBar),
					width / 3); // 一个参数为显示的view，第二个用来显示在填充框下面，最后一个参数是显示填充框的宽
			getSearchType();
			break;

		case R.id.imageView_searchShop_delete:
			edit_name.setText("");
			break;

		case R.id.imageView_searchShop_search:

			// An offline tap does nothing: no request is sent and the list stays as it was.
			if (Utils.isOnline(mContext)) {
				Utils.backKeyboard(search);

				// The trimmed keyword is kept in strUTF8 so that next-page requests can reuse it.
				// If the conversion throws, strUTF8 keeps the previous keyword.
				String name = edit_name.getText().toString().trim();
				try {
					strUTF8 = new String(name.getBytes(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				getShopData();
			}
			break;

		// Sorting reruns the search from page 0 with the current type and keyword, with no online
		// check. flag is read later by Adapter.getView when it builds rows from the result.
		case R.id.linear_searchShop_distance:
			order = 1;
			flag = 1;
			getShopData();
			distanceBackgroud();
			break;

		case R.id.linear_searchShop_price:
			order = 2;
			flag = 2;
			getShopData();
			priceBackgroud();
			break;
		}
	}

	/**
	 * Marks distance as the active sort: red text and a pressed arrow for distance, black text and
	 * a normal arrow for price. priceBackgroud is its mirror.
	 */
	private void distanceBackgroud() {
		txt_distance.setTextColor(getResources().getColor(R.color.red_one));
		txt_price.setTextColor(getResources().getColor(R.color.black));
		img_distance.setImageResource(R.drawable.sort_down_pressed);
		img_price.setImageResource(R.drawable.sort_down_normal);
	}

	private void priceBackgroud() {
		txt_price.setTextColor(getResources().getColor(R.color.red_one));
		txt_distance.setTextColor(getResources().getColor(R.color.black));
		img_price.setImageResource(R.drawable.sort_down_pressed);
		img_distance.setImageResource(R.drawable.sort_down_normal);
	}

	/** 点击listView用forward进行传值 **/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one ahead of adapter rows, so a tap at position 1 reads row 0.
		int i = position - 1;

		// listType, not type, picks the target screen, so a dropdown change since the last search
		// still opens the kind of row that is shown.
		if (listType.equals("1")) {
			Intent intent = new Intent(mContext, ShopInfoActivity.class);
			intent.putExtra("shopid", shopAdapter.getItem(i).getId());
			startActivity(intent);
		} else if (listType.equals("2")) {
			// Opening hours such as "09:30" become 930 once the colon is dropped. A value that is
			// not all digits after the colon is removed makes parseInt throw.
			beginTime = Integer.parseInt(itemAdapter.getItem(i)
					.getRunning_begin_time().replace(":", ""));
			endTime = Integer.parseInt(itemAdapter.getItem(i)
					.getRunning_end_time().replace(":", ""));

			Intent detail = new Intent(mContext, ShopDetailActivity.class);
			detail.putExtra("shopid", itemAdapter.getItem(i).getShopid());
			detail.putExtra("itemId", itemAdapter.getItem(i).getId());
			detail.putExtra("flag", "search");
			detail.putExtra("itemCount", "0");
			detail.putExtra("itemName", itemAdapter.getItem(i).getName());
			detail.putExtra("img", itemAdapter.getItem(i).getThumb_img_name());
			detail.putExtra("price", itemAdapter.getItem(i).getPrice());
			detail.putExtra("unit", itemAdapter.getItem(i).getUnit());
			detail.putExtra("beginTime", beginTime);
			detail.putExtra("endTime", endTime);
			startActivity(detail);
		}
	}

	/** 获得店铺数据(查询、新加载、刷新) **/
	private void getShopData() {
		pageIndex = 0; // 每点击一次查询，翻页设为第一页
		// The type is captured now, so the callback labels the result with the type that was
		// requested even if the dropdown changes before the response arrives.
		final String searchType = type;
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> data) {

				JSONObject js = JSONObject.parseObject(data.result);
				String rows = js.getString("rows");

				// listType records what the list now holds; bottomLoading and onItemClick both
				// depend on it.
				listType = searchType;
				if (listType.equals("1")) {
					parseArray = JSONArray.parseArray(rows, Shop.class);
					// Each search builds a new adapter, dropping the rows and cached views of the
					// previous one.
					shopAdapter = new Adapter(parseArray);
					mListView.setAdapter(shopAdapter);
				} else if (listType.equals("2")) {
					itemList = JSONArray.parseArray(rows, Item.class);
					itemAdapter = new SearchShopAdapter(itemList, mContext);
					mListView.setAdapter(itemAdapter);
				}

				// The empty check compares the raw JSON text, so only an exact "[]" shows the
				// no-data panel.
				if (rows.equals("[]")) {
					findViewById(R.id.relative_search_dataEmpty)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.relative_search_isShow).setVisibility(
							View.GONE);
				} else {
					findViewById(R.id.relative_search_dataEmpty).setVisibility(
							View.GONE);
					findViewById(R.id.relative_search_isShow).setVisibility(
							View.VISIBLE);
				}

				// Last-item loading starts only after a search succeeds, and each call replaces
				// the earlier listener.
				pullRefresh();
			}

			// A failed request leaves the previous list, listType and empty panel untouched.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		ShopService.getList(callback, y, x, pageIndex, type, strUTF8, order,
				shoptype);
	}

	/** 滑到底部时加载下一页 **/
	private void pullRefresh() {
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						bottomLoading();
						mListView.onRefreshComplete();
					}
				});
	}

	/** 底部翻页加载数据 **/
	private void bottomLoading() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject js = JSONObject.parseObject(data.result);
				String rows = js.getString("rows");
				// An empty page adds nothing, so the adapter and its count stay as they were.
				if (!rows.equals("[]")) {
					// New rows are appended to the adapter created by the last search, chosen by
					// listType so that the page matches the shown rows.
					if (listType.equals("1")) {
						parseArray = JSONArray.parseArray(rows, Shop.class);
						shopAdapter.addLast(parseArray);
						shopAdapter.notifyDataSetChanged();
					} else if (listType.equals("2")) {
						itemList = JSONArray.parseArray(rows, Item.class);
						itemAdapter.addData(itemList);
						itemAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		// pageIndex is raised before the request and is not lowered on failure or on an empty
		// page. After a search, the first call asks for page 1 and the next for page 2.
		pageIndex++;
		ShopService.getList(callback, y, x, pageIndex, listType, strUTF8, order,
				shoptype);
	}

	/**
	 * Adapter for shop rows that keeps one inflated view per position and reuses it instead of
	 * convertView. A row's label colors are fixed when its view is first built.
	 */
	@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
	public class Adapter extends BaseAdapter {
		private List<Shop> data;
		private BitmapUtils mBitmapUtils;
		private BitmapDisplayConfig mDisplayConfig;
		private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
		private List<TextView> closeItem;

		/** 构造方法直接得到数据 **/
		public Adapter(List<Shop> data) {
			this.data = data;
			// Shop logos are cached in a Bitmap folder on external storage, and a failed load
			// shows default_logo.
			mBitmapUtils = new BitmapUtils(MyApplication.ApplicationContext,
					Environment.getExternalStorageDirectory() + "/Bitmap");
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadFailedDrawable(MyApplication.ApplicationContext
					.getResources().getDrawable(R.drawable.default_logo));
			closeItem = new ArrayList<TextView>();
		}

		public void addFirst(List<Shop> list) {
			DataCleanManager.cleanCustomCache(Environment
					.getExternalStorageDirectory() + "/Bitmap");
			list.remove(data);
			data.clear();
		}

		// Appends in place to the list given to the constructor; the caller must then call
		// notifyDataSetChanged.
		public void addLast(List<Shop> list) {
			data.addAll(list);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Shop getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			Shop item = data.get(position);

			final int currentPosition = position;
			View view;
			if (lmap.get(position) == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.item_search_shop, null);
				holder.name = (TextView) view
						.findViewById(R.id.textView_search_name);
				holder.order_min_price = (TextView) view
						.findViewById(R.id.textView_search_order_min_price);
				holder.distance = (TextView) view
						.findViewById(R.id.textView_search_km);
				holder.reach_time = (TextView) view
						.findViewById(R.id.textView_search_reach_time);
				holder.logo_file = (ImageView) view
						.findViewById(R.id.imageView_search_logo_file);
				holder.shop_close = (TextView) view
						.findViewById(R.id.textView_search_shopClose);
				holder.search_distance = (TextView) view
						.findViewById(R.id.search_km1);
				holder.search_price = (TextView) view
						.findViewById(R.id.search_order_min_price1);

				// Colors follow the sort at the time this row's view is created: price is red only
				// for flag 2, otherwise distance is red.
				if (flag == 2) {
					holder.search_price.setTextColor(mContext.getResources()
							.getColor(R.color.red_one));
					holder.search_distance.setTextColor(mContext.getResources()
							.getColor(R.color.black));
				} else {
					holder.search_distance.setTextColor(mContext.getResources()
							.getColor(R.color.red_one));
					holder.search_price.setTextColor(mContext.getResources()
							.getColor(R.color.black));
				}

				closeItem.add(holder.shop_close);
				lmap.put(position, view);
				view.setTag(holder);
			} else {
				view = lmap.get(position);
				holder = (Holder) view.getTag();
			}
			holder.name.setText(item.getName());

			// The name turns red when the description is non-empty and does not contain 本店暂时.
			if (!TextUtils.isEmpty(item.getSdesc())
					&& !item.getSdesc().contains("本店暂时")) {
				holder.name.setTextColor(getResources().getColor(R.color.red));
			}

			// An empty name falls back to the shop_name string, overriding the text set above.
			if (TextUtils.isEmpty(item.getName())) {
				holder.name.setText(R.string.shop_name);
			}

			// Whole prices drop the decimals, so 20.0 shows "20". Other prices go through ".0", so
			// 12.5 shows "12.5".
			if (item.getOrder_min_price() % 1 == 0) {
				holder.order_min_price.setText((int) item.getOrder_min_price() + "");
			} else {
				DecimalFormat df = new DecimalFormat(".0");
				holder.order_min_price.setText(df.format(item
						.getOrder_min_price()));
			}

			holder.reach_time.setText(item.getReach_time() + "分钟送达");
			// Distance is in km: 0.35 shows "350m", 2.0 shows "2km", and 2.46 is rounded by ".0"
			// to "2.5km".
			if (item.getDistance() < 1) {
				holder.distance.setText((int) (item.getDistance() * 1000) + "m");
			} else if (item.getDistance() % 1 == 0) {
				holder.distance.setText((int) item.getDistance() + "km");
			} else {
				DecimalFormat df = new DecimalFormat(".0");
				holder.distance.setText(df.format(item.getDistance()) + "km");
			}

			// A null or empty logo name skips the load, leaving whatever image the cached view
			// already holds.
			if (item.getLogo_file() != null && !"".equals(item.getLogo_file())) {
				mBitmapUtils.display(
						holder.logo_file,
						"http://www.shop-server.example/image/upload/ShopLogo/"
								+ item.getLogo_file(), mDisplayConfig);
			}

			// Opening hours in "HH:mm" become numbers such as 930 and are compared with the
			// current time in the same HHmm form.
			beginTime = Integer.parseInt(item.getRunning_begin_time().replace(
					":", ""));
			endTime = Integer.parseInt(item.getRunning_end_time().replace(":",
					""));
			nowTime = Integer.parseInt(new SimpleDateFormat("HHmm")
					.format(System.currentTimeMillis()));
			// The closed label is hidden first, then shown only outside opening hours.
			closeItem.get(currentPosition).setVisibility(View.GONE);
			// Same-day hours, e.g. 900 to 2130: the shop is closed before 900 or from 2130 on, so
			// at 2200 the label shows.
			if (endTime > beginTime) {
				if (nowTime < beginTime || nowTime >= endTime) {
					closeItem.get(currentPosition).setVisibility(View.VISIBLE);
				}
			} else {
				// Hours crossing midnight, e.g. 1800 to 200: the shop is closed strictly between
				// 200 and 1800, so the label shows at 1000 but not at 2300. Equal begin and end
				// times land here and never show closed.
				if (nowTime > endTime && nowTime < beginTime) {
					closeItem.get(currentPosition).setVisibility(View.VISIBLE);
				}
			}
			return view;
		}

		private class Holder {
			private TextView name, order_min_price, distance, reach_time,
					shop_close, search_distance, search_price;
			private ImageView logo_file;
		}

	}

	/**
	 * Every finish, including the back icon, plays the left-right slide transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter,
				R.anim.left_right_exit);
	}

	/**
	 * Shows the clear icon only while the trimmed text is non-empty, so text made only of spaces
	 * keeps it hidden.
	 */
	class TextWatcher_Enum implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (edit_name.getText().toString().trim().length() == 0) {
				img_delete.setVisibility(View.GONE);
			} else {
				img_delete.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
}
