/*
 * Shows the home screen: a three-page image banner that advances itself, and a pull-to-refresh
 * list of nearby shops that can be filtered by type and sorted. onCreate builds the views in
 * initView, then fetches the banner images, the type filter list and the sort list from
 * ShopService; each reply fills its own views. The shop list is loaded from page 0 by getShopData,
 * using the shared coordinates x and y plus the current order and shoptype, and bottomLoading
 * appends later pages by raising pageIndex. The results of loading are shown by switching the
 * list's empty view between the spinner, the load-failed view and the no-data view.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.DropdownListAdapter;
import com.sl.aomber.adapter.SortListAdapter;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.entity.Sort;
import com.sl.aomber.entity.TypeDropdown;
import com.sl.aomber.fragment.HomeFragment;
import com.sl.aomber.pulltorefresh.PullToRefreshBase;
import com.sl.aomber.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.sl.aomber.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.ApkUpdate;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for its own clicks and for shop-row clicks; also owns the row adapter ShopAdapter below.
 */
public class HomeActivity extends FragmentActivity implements OnClickListener,
		OnItemClickListener {
	private Context mContext = this;
	private Button btn1_agaLoad, btn2_agaLoad;
	private LinearLayout pager_icon;
	private ViewPager mViewPager;
	private List<HomeFragment> mFragments = new ArrayList<HomeFragment>();
	private ImageView[] imageView_icons;
	/**
	 * Static, so it can be read and set without a reference to this activity; the location poll
	 * and onResume compare its text with a fixed literal to tell whether a location has arrived.
	 */
	public static TextView locationInfo;
	private ImageView go_top, search;
	private View home_img, home_type, home_sort, progressBar, loadFailed,
			dataEmpty;
	private TextView txt_type, txt_sort;
	private Animation show1, show2;
	/**
	 * Coordinates sent with every list request, y before x; copied from MainActivity, from
	 * SearchAddress, or from result extras in onActivityResult.
	 */
	public static String x, y;
	private View listView_footer;
	private List<Shop> parseArray;
	private ShopAdapter shopAdapter;
	private PullToRefreshListView mListView;
	private DropdownListAdapter listAdapter;
	private SortListAdapter sortAdapter;

	private View dropdown_view, sort_view;
	private ListView dropdown_lv, sort_lv;
	private View list_all;
	/**
	 * pageIndex is the page sent with each list request: getShopData resets it to 0 and
	 * bottomLoading raises it before each request. order is 1 or 2, picked in the sort popup;
	 * shoptype is 0 for all types, otherwise a type id from the dropdown.
	 */
	private int pageIndex, order, shoptype;
	private ProgressBar progress_bar;
	private TextView progress_loading;
	private ListView listView;
	/**
	 * Set false once a page comes back empty, so the next pullRefresh turns the footer back to its
	 * loading state.
	 */
	private boolean flag = true;
	private SharedPreferences sp;
	private Editor edit;
	private Handler mHandler;
	/**
	 * These three hold opening, closing and current time as HHmm integers; getView overwrites them
	 * for each row.
	 */
	private int beginTime;
	private int endTime;
	private int nowTime;
	/**
	 * Image values from the top-image reply; each banner fragment receives all three.
	 */
	private String image1, image2, image3;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;
	/**
	 * Created only in initViewPager, so it stays null if the banner request fails.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		ApkUpdate.getUpdate(mContext, findViewById(R.id.home_parents), 0);
		// initView must run first: the network callbacks started next write into views and list
		// views that it looks up.
		initView();
		getTopImage();
		dropdownList();
		sortList();

	}

	@SuppressLint("HandlerLeak")
	private void initView() {
		pager_icon = (LinearLayout) findViewById(R.id.linearLayout_home_iconLayout);
		mViewPager = (ViewPager) findViewById(R.id.viewPager_home_vp);
		// Keeps two pages on each side alive, so all three banner fragments stay attached while
		// the pager cycles.
		mViewPager.setOffscreenPageLimit(2);
		home_img = findViewById(R.id.home_top_img);
		home_type = findViewById(R.id.home_type);
		home_sort = findViewById(R.id.home_sort);
		progressBar = findViewById(R.id.Linear_isEmpty);
		loadFailed = findViewById(R.id.relative_home_loadFailed);
		dataEmpty = findViewById(R.id.relative_home_dataEmpty);
		txt_type = (TextView) findViewById(R.id.home_txt_type);
		txt_sort = (TextView) findViewById(R.id.home_txt_sort);
		btn1_agaLoad = (Button) findViewById(R.id.home_loadFailed);
		btn2_agaLoad = (Button) findViewById(R.id.home_dataEmpty);
		go_top = (ImageView) findViewById(R.id.go_top);
		search = (ImageView) findViewById(R.id.imageView_home_searchShop);
		locationInfo = (TextView) findViewById(R.id.textView_home_searchAddress);
		mListView = (PullToRefreshListView) findViewById(R.id.listView_home_listView);
		show1 = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in1);
		show2 = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in2);
		listView_footer = View.inflate(mContext,
				R.layout.listview_shop_footer, null);
		progress_bar = (ProgressBar) listView_footer
				.findViewById(R.id.progressBar_shop_bar);
		progress_loading = (TextView) listView_footer
				.findViewById(R.id.textView_shop_loading);
		listView = mListView.getRefreshableView();
		// The footer is not selectable, and it is counted in the inner list's getCount, which
		// pullRefresh and onResume read.
		listView.addFooterView(listView_footer, null, false);

		dropdown_view = View.inflate(MyApplication.ApplicationContext,
				R.layout.popup_window_dropdown_list, null);
		dropdown_lv = (ListView) dropdown_view
				.findViewById(R.id.listView_dropdown_list);
		list_all = View.inflate(mContext, R.layout.listview_dropdown_header,
				null);
		sort_view = View.inflate(mContext, R.layout.popup_window_sort_list,
				null);
		sort_lv = (ListView) sort_view.findViewById(R.id.listView_sort_list);

		search.setOnClickListener(this);
		go_top.setOnClickListener(this);
		home_type.setOnClickListener(this);
		home_sort.setOnClickListener(this);
		btn1_agaLoad.setOnClickListener(this);
		btn2_agaLoad.setOnClickListener(this);
		locationInfo.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		// The "all" header row becomes position 0 of dropdown_lv, so adapter items sit at position
		// - 1 in its click handler.
		dropdown_lv.addHeaderView(list_all);
		scrollGestrue();
		// The same "userinfo" preferences are where onClick stores the city before opening the
		// address search.
		sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		edit = sp.edit();

		// This Handler is created on the main thread, so messages from the polling thread below
		// are handled on the UI thread. Message 1 copies MainActivity's coordinates and reloads
		// the list; message 2 ends the wait by hiding the spinner and choosing an empty view by
		// connectivity.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					y = MainActivity.y;
					x = MainActivity.x;
					getShopData();
					if (Utils.fileIsExists()) {
						Utils.loadAddress(mContext);
					}
				}
				if (msg.what == 2) {
					progressBar.setVisibility(View.GONE);
					if (Utils.isOnline(mContext)) {
						loadFailed.setVisibility(View.GONE);
						mListView.setEmptyView(dataEmpty);
					} else {
						dataEmpty.setVisibility(View.GONE);
						mListView.setEmptyView(loadFailed);

					}
				}
			}
		};
		// Polls once a second, up to five times, sending message 1 (a reload) each time. It stops
		// early once the label no longer shows the placeholder literal, and then also stops and
		// drops MainActivity's location client. Example: if the label changes during the second
		// second, two reloads run, the loop breaks, and message 2 follows five seconds later,
		// about seven seconds after start.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 5; i++) {
						Thread.sleep(1000);
						mHandler.sendEmptyMessage(1);
						if (locationInfo.getText().toString()
								.equals("正在获取您的位置...")) {
							continue;
						} else {
							if (MainActivity.locationClient != null
									&& MainActivity.locationClient.isStarted()) {
								MainActivity.locationClient.stop();
								MainActivity.locationClient = null;
							}
							break;
						}
					}
					Thread.sleep(5000);
					mHandler.sendEmptyMessage(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Offline at start, the banner gets a fixed background and the list shows the load-failed
		// view straight away.
		if (Utils.isOnline(mContext)) {
			LoadProgress();
		} else {
			home_img.setBackgroundResource(R.drawable.shop_bg);
			progressBar.setVisibility(View.GONE);
			mListView.setEmptyView(loadFailed);
		}
		dropdown_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header row and clears the filter; any other row maps to
				// adapter item position - 1, whose id must parse as an integer or parseInt throws.
				if (position == 0) {
					txt_type.setText(R.string.dropdown_list_all);
					shoptype = 0;
				} else {
					txt_type.setText(listAdapter.getItem(position - 1).getName());
					shoptype = Integer.parseInt(listAdapter.getItem(position - 1)
							.getId());
				}
				// A new filter restarts from page 0, and the banner and go-top button are reset as
				// if the list were at the top.
				pageIndex = 0;
				if (pageIndex == 0) {
					topImageAnimation();
					go_top.setVisibility(View.GONE);
				}
				getShopData();
				Utils.mPopupWindow.dismiss();
			}
		});

		sort_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 selects order 1 and row 1 order 2; any other row keeps the previous order
				// and still reloads.
				if (position == 0) {
					order = 1;
				} else if (position == 1) {
					order = 2;
				}
				pageIndex = 0;
				if (pageIndex == 0) {
					topImageAnimation();
					go_top.setVisibility(View.GONE);
				}
				getShopData();
				Utils.mPopupWindow.dismiss();
				txt_sort.setText(sortAdapter.getItem(position).getDatename());
			}
		});
	}

	private void topImageAnimation() {
		// isShown also checks ancestors' visibility; the two animations run only when the banner
		// goes from hidden to shown.
		if (!home_img.isShown()) {
			home_img.setVisibility(View.VISIBLE);
			mViewPager.startAnimation(show1);
			pager_icon.startAnimation(show2);
		}
	}

	/**
	 * 获取首页置顶图片
	 */
	private void getTopImage() {
		// On success, dotImageView must run before initViewPager, because it fills mFragments and
		// imageView_icons, which the pager adapter and page listener read. A failure is only
		// logged, leaving the banner empty and no timer running.
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "top_img: " + error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				JSONObject parseObject = JSONObject.parseObject(result);
				image1 = parseObject.getString("image1");
				image2 = parseObject.getString("image2");
				image3 = parseObject.getString("image3");
				dotImageView();
				// 绑定ViewPager
				initViewPager();
			}
		};
		ShopService.getHomeImage(callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_home_searchAddress:
			// The stored city is seeded from MainActivity only when none is stored; request code
			// 55 is the one onActivityResult acts on.
			if (sp.getString("city", "").equals("")) {
				edit.putString("city", MainActivity.city);
				edit.commit();
			}
			Intent address = new Intent(mContext, SearchAddress.class);
			startActivityForResult(address, 55);
			break;
		case R.id.imageView_home_searchShop:
			Intent shop = new Intent(mContext, SearchShop.class);
			startActivity(shop);
			overridePendingTransition(R.anim.right_left_enter,
					R.anim.right_left_exit);
			break;
		case R.id.home_type:
			// The popup opens at half the screen width, then its list is requested again so the
			// shown list is refreshed.
			setSort(dropdown_view, home_type);
			dropdownList();
			break;
		case R.id.home_sort:
			setSort(sort_view, home_sort);
			sortList();
			break;
		case R.id.home_loadFailed:
			// Both retry buttons do nothing while offline, so the current error view stays up.
			if (Utils.isOnline(mContext)) {
				loadFailed.setVisibility(View.GONE);
				againLoading();
			}
			break;
		case R.id.home_dataEmpty:
			if (Utils.isOnline(mContext)) {
				dataEmpty.setVisibility(View.GONE);
				againLoading();
			}
			break;
		case R.id.go_top:
			// Jumps the inner list to its first row and restores the banner as if the user had
			// scrolled back up.
			mListView.getRefreshableView().setSelection(0);
			topImageAnimation();
			go_top.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Registers the scroll listener that hides the banner and shows the go-top button while the
	 * list is away from its first row, and reverses this on stopping at the top.
	 */
	private void scrollGestrue() {
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A fling starting at the top changes nothing; the IDLE case below settles the
				// final state.
				case OnScrollListener.SCROLL_STATE_FLING:
					if (view.getFirstVisiblePosition() != 0) {
						go_top.setVisibility(View.VISIBLE);
						home_img.setVisibility(View.GONE);
					}
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					if (view.getFirstVisiblePosition() == 0) {
						topImageAnimation();
						go_top.setVisibility(View.GONE);
					} else {
						go_top.setVisibility(View.VISIBLE);
						home_img.setVisibility(View.GONE);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Shows the given popup below anchor at half the screen width, for example 540 px on a 1080 px
	 * screen; offline the tap is ignored.
	 */
	@SuppressWarnings("deprecation")
	private void setSort(View view, View anchor) {
		if (Utils.isOnline(mContext)) {
			// 获取窗体对象
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// 获取屏幕宽度
			int width = wm.getDefaultDisplay().getWidth();
			Utils.dropdownList(view, anchor, width / 2);
		}
	}

	/**
	 * 重新加载
	 */
	private void againLoading() {
		LoadProgress();
		getShopData();
	}

	/**
	 * 装配ViewPager
	 */
	private void initViewPager() {
		mViewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				imageView_icons[position]
						.setBackgroundResource(R.drawable.dot_white);
				for (int i = 0; i < imageView_icons.length; i++) {
					if (i != position) {
						imageView_icons[i]
								.setBackgroundResource(R.drawable.dot_grey);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		mViewPager.setCurrentItem(0);

		// 定时器 实现轮播
		timer = new Timer(true);
		// Daemon timer: first tick after 4 s, then every 4 s. The page change is posted with
		// runOnUiThread because the ViewPager may only be touched on the UI thread. With three
		// fragments the pages go 0, 1, 2, 0.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int index = mViewPager.getCurrentItem();
						if (index == mFragments.size() - 1) {
							index = 0;
						}
						else {
							index++;
						}
						mViewPager.setCurrentItem(index);
					}
				});
			}
		}, 4000, 4000);
	}

	/**
	 * 动态生成小圆点
	 */
	private void dotImageView() {
		// Always three fragments; each gets its own index as "status", a "tag" of 0 and all three
		// image values.
		for (int i = 0; i < 3; i++) {
			Bundle bundle = new Bundle();
			bundle.putInt("status", i);
			bundle.putInt("tag", 0);
			bundle.putString("image1", image1);
			bundle.putString("image2", image2);
			bundle.putString("image3", image3);
			HomeFragment home = new HomeFragment();
			home.setArguments(bundle);
			mFragments.add(home);
		}
		imageView_icons = new ImageView[mFragments.size()];
		for (int i = 0; i < imageView_icons.length; i++) {
			imageView_icons[i] = new ImageView(this);
			// Dots are 10 by 10 pixels with 10-pixel side margins; dot 0 starts white to match
			// setCurrentItem(0).
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					10, 10);
			params.setMargins(10, 0, 10, 0);
			imageView_icons[i].setLayoutParams(params);
			imageView_icons[i].setPadding(10, 0, 10, 0);
			if (i == 0)
				imageView_icons[i].setBackgroundResource(R.drawable.dot_white);
			else
				imageView_icons[i].setBackgroundResource(R.drawable.dot_grey);
			imageView_icons[i].setId(i);
			imageView_icons[i].setOnClickListener(this);
			pager_icon.addView(imageView_icons[i]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 55 is handled, and only while online. RESULT_OK takes coordinates from
		// SearchAddress's static fields and the label from "name", and clears the list to the
		// no-data view if either coordinate is null. Result 1 goes back to MainActivity's location
		// with a toast. Result 2 reads "y", "x" and "adr" extras. A list request follows for every
		// result code.
		if (Utils.isOnline(mContext) && requestCode == 55) {
			if (resultCode == RESULT_OK) {
				y = SearchAddress.y;
				x = SearchAddress.x;
				locationInfo.setText(data.getStringExtra("name"));
				if (y == null || x == null) {
					mListView.setAdapter(null);
					progressBar.setVisibility(View.GONE);
					dataEmpty.setVisibility(View.VISIBLE);
					mListView.setEmptyView(dataEmpty);
					if (shopAdapter != null) {
						shopAdapter.notifyDataSetChanged();
					}
				}
			} else if (resultCode == 1) {
				Toast.makeText(mContext, R.string.address_location,
						Toast.LENGTH_LONG).show();
				y = MainActivity.y;
				x = MainActivity.x;
				locationInfo.setText(MainActivity.address);

			} else if (resultCode == 2) {
				y = data.getStringExtra("y");
				x = data.getStringExtra("x");
				locationInfo.setText(data.getStringExtra("adr"));
			}
			getShopData();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Indexes shopAdapter at position - 1 and passes that shop's id as "shopid"; a row click
		// assumes an adapter is installed.
		Intent intent = new Intent(mContext, ShopInfoActivity.class);
		intent.putExtra("shopid", shopAdapter.getItem(position - 1).getId());
		startActivity(intent);
	}

	/**
	 * Online, the spinner is the empty view until data arrives or the load fails. Offline, the
	 * spinner shows for 5 seconds and then gives way to the load-failed view.
	 */
	private void LoadProgress() {
		if (Utils.isOnline(mContext)) {
			mListView.setEmptyView(progressBar);
		} else {
			// This Handler is built on the UI thread, so the delayed switch to the load-failed
			// view runs there 5 s later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					mListView.setEmptyView(loadFailed);

				}
			}, 5000);
			mListView.setEmptyView(progressBar);
		}
	}

	/**
	 * 获取商家列表
	 */
	private void getShopData() {
		// Every call restarts at page 0 with the current coordinates, order and shoptype; "0" and
		// "" are fixed request arguments.
		pageIndex = 0;
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "home: " + error);
				// On failure the spinner and no-data view are hidden, so only the load-failed view
				// can show.
				progressBar.setVisibility(View.GONE);
				dataEmpty.setVisibility(View.GONE);
				mListView.setEmptyView(loadFailed);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				JSONObject jsonObject = JSONObject.parseObject(result);
				String rows = jsonObject.getString("rows");
				parseArray = JSONArray.parseArray(rows, Shop.class);
				// Emptiness is judged by the raw "rows" text being exactly []. Otherwise a fresh
				// ShopAdapter replaces the old one, and pullRefresh registers the refresh and
				// paging listeners again.
				if (!rows.equals("[]")) {
					shopAdapter = new ShopAdapter(parseArray);
					mListView.setAdapter(shopAdapter);
					pullRefresh();
				} else {
					mListView.setAdapter(null);
					progressBar.setVisibility(View.GONE);
					loadFailed.setVisibility(View.GONE);
					mListView.setEmptyView(dataEmpty);
				}
			}

		};
		ShopService.getList(callback, y, x, pageIndex, "0", "", order, shoptype);
	}

	/**
	 * 动态请求筛选列表
	 */
	private void dropdownList() {
		// A failure is ignored, so the previous filter adapter, if any, stays. Each success
		// replaces the adapter with a new one.
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				List<TypeDropdown> list = JSONArray.parseArray(result,
						TypeDropdown.class);
				listAdapter = new DropdownListAdapter(list, mContext);
				dropdown_lv.setAdapter(listAdapter);
			}
		};
		ShopService.dropdownList(callback);
	}

	private void sortList() {
		// Same pattern as dropdownList, for the sort popup; the click handler later reads its
		// labels through sortAdapter.
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				List<Sort> list = JSONArray.parseArray(result, Sort.class);
				sortAdapter = new SortListAdapter(list, mContext);
				sort_lv.setAdapter(sortAdapter);
			}
		};
		ShopService.sortList(callback);
	}

	/**
	 * 下拉刷新 底部刷新
	 */
	private void pullRefresh() {
		// The count is the inner ListView's, which includes the footer added in initView, so short
		// lists hide the "loading more" footer.
		if (listView.getCount() > 10)
			listView_footer.setVisibility(View.VISIBLE);
		else
			listView_footer.setVisibility(View.GONE);
		// Restores the footer's spinner and loading text after a previous end-of-list, ready for
		// the next page.
		if (!flag) {
			progress_bar.setVisibility(View.VISIBLE);
			progress_loading.setText(R.string.home_shop_loading);
			flag = true;
		}
		mListView.setScrollingWhileRefreshingEnabled(true);
		mListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// After a 1.5 s delay the adapter's list is emptied and the list reloads
						// from page 0; onRefreshComplete closes the pull header.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								shopAdapter.addFirst(parseArray);
								againLoading();
								mListView.onRefreshComplete();
							}
						}, 1500);
					}
				});

		mListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// After a 300 ms delay the next page is requested; the request is sent on
						// every arrival at the last item.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								bottomLoading();
								mListView.onRefreshComplete();
							}
						}, 300);
					}
				});
	}

	/**
	 * Fetches the page after pageIndex and appends it, or marks the end of the list.
	 */
	private void bottomLoading() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				JSONObject jsonObject = JSONObject.parseObject(result);
				String rows = jsonObject.getString("rows");
				// An empty page switches the footer to its "finished" text and clears flag; a
				// non-empty page is appended to the current adapter.
				if (!rows.equals("[]")) {
					parseArray = JSONArray.parseArray(rows, Shop.class);
					shopAdapter.addLast(parseArray);
					shopAdapter.notifyDataSetChanged();
				} else {
					progress_bar.setVisibility(View.GONE);
					progress_loading.setText(R.string.home_shop_loading_finished);
					flag = false;
				}
			}
		};
		// pageIndex is raised before the request is sent, whatever its outcome: after getShopData
		// the first call asks for page 1, the next for page 2.
		ShopService.getList(callback, y, x, ++pageIndex, "0", "", order,
				shoptype);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The banner's timer exists once the top images have loaded.
		if (timer != null) {
			// Cancelling ends the daemon thread, so no more page changes are posted to this
			// activity.
			timer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utils.isOnline(mContext)) {
			// Only when the inner list reports exactly three entries does it reload with the
			// spinner. If either coordinate is null or empty, the no-data view then replaces it at
			// once, though the request has already been sent.
			if (listView.getCount() == 3) {
				loadFailed.setVisibility(View.GONE);
				dataEmpty.setVisibility(View.GONE);
				mListView.setEmptyView(progressBar);
				getShopData();
				if (y == null || x == null || y.equals("") || x.equals("")) {
					mListView.setAdapter(null);
					progressBar.setVisibility(View.GONE);
					dataEmpty.setVisibility(View.VISIBLE);
					mListView.setEmptyView(dataEmpty);
					if (shopAdapter != null) {
						shopAdapter.notifyDataSetChanged();
					}
				}
			}
			// Once the label shows something other than the placeholder literal, MainActivity's
			// location client is stopped and released, as the polling thread also does.
			if (!locationInfo.getText().toString().equals("正在获取您的位置...")) {
				if (MainActivity.locationClient != null
						&& MainActivity.locationClient.isStarted()) {
					MainActivity.locationClient.stop();
					MainActivity.locationClient = null;
				}
			}
		} else {
			// Offline, the list is emptied and the load-failed view is forced, whatever was shown
			// before.
			mListView.setAdapter(null);
			progressBar.setVisibility(View.GONE);
			dataEmpty.setVisibility(View.GONE);
			mListView.setEmptyView(loadFailed);
		}
	}

	/**
	 * Keeps one inflated row per position in lmap and ignores convertView, so each position's view
	 * is built once and reused while this adapter lives. The constructor also replaces the
	 * activity-wide bitmap loader, which caches under a "Bitmap" folder on external storage, and
	 * its display config, which shows default_logo when a load fails.
	 */
	@SuppressLint("UseSparseArrays")
	public class ShopAdapter extends BaseAdapter {
		private List<Shop> data;
		private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
		private List<TextView> closeItem;

		public ShopAdapter(List<Shop> data) {
			this.data = data;
			closeItem = new ArrayList<TextView>();
			mBitmapUtils = new BitmapUtils(MyApplication.ApplicationContext,
					Environment.getExternalStorageDirectory() + "/Bitmap");
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadFailedDrawable(MyApplication.ApplicationContext.getResources().getDrawable(R.drawable.default_logo));
		}

		public void addFirst(List<Shop> list) {
			// Empties the backing list; the refresh that calls this then reloads, and a successful
			// load installs a new adapter.
			list.remove(data);
			data.clear();
		}

		public void addLast(List<Shop> list_last) {
			// Appends in place; the caller must call notifyDataSetChanged afterwards.
			data.addAll(list_last);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();// 当数据集合为空返回0，否则返回集合的大小(当集合是一个直接指向一个方法返回的集合，必须先判断集合是否为空，再调用size())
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
			Shop shop = data.get(position);
			View view = null;
			Holder holder;
			// Cache lookup is by position only, so a cached row is rebound with the data at that
			// position each time.
			if (lmap.get(position) == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.item_shop, null);
				holder.name = (TextView) view
						.findViewById(R.id.textView_home_name);
				holder.order_min_price = (TextView) view
						.findViewById(R.id.textView_home_order_min_price);
				holder.distance = (TextView) view
						.findViewById(R.id.textView_home_km);
				holder.reach_time = (TextView) view
						.findViewById(R.id.textView_home_reach_time);
				holder.logo_file = (ImageView) view
						.findViewById(R.id.imageView_home_logo_file);
				holder.shop_close = (TextView) view
						.findViewById(R.id.textView_home_shopClose);
				// Close labels are collected in the order rows are first built; the opening-hours
				// check below reads from this list.
				closeItem.add(holder.shop_close);
				lmap.put(position, view);
				view.setTag(holder);
			} else {
				view = lmap.get(position);
				holder = (Holder) view.getTag();
			}
			final int currentPosition = position;

			holder.name.setText(shop.getName());

			// The name turns red when the description is empty or lacks the fixed literal; the
			// color is never set back on a cached row.
			if ((!TextUtils.isEmpty(shop.getSdesc()) && !shop.getSdesc()
					.contains("本店暂时"))
					|| TextUtils.isEmpty(shop.getSdesc())) {
				holder.name.setTextColor(getResources().getColor(R.color.red));
			}
			
			if (TextUtils.isEmpty(shop.getName())) {
				holder.name.setText(R.string.shop_name);
			}

			// Whole prices print without decimals (20.0 gives "20"); others are rounded to one
			// decimal by DecimalFormat (12.56 gives "12.6").
			if (shop.getOrder_min_price() % 1.0 == 0) {
				holder.order_min_price.setText(String.valueOf(
						(int) (shop.getOrder_min_price())));
			} else {
				holder.order_min_price.setText(new DecimalFormat(".0")
						.format(shop.getOrder_min_price()));
			}
			holder.reach_time.setText(shop.getReach_time() + "分钟送达");

			// Below 1 km the distance is shown in whole meters, truncated (0.4567 gives "456m").
			// Otherwise whole values print as km ("3km") and others to one decimal ("2.46" gives
			// "2.5km").
			if (shop.getDistance() < 1.0f) {
				holder.distance.setText((int) (shop.getDistance() * 1000) + "m");
			} else {
				if (shop.getDistance() % 1.0 == 0) {
					holder.distance.setText((int) (shop.getDistance()) + "km");
				} else {
					holder.distance.setText(new DecimalFormat(".0").format(shop
							.getDistance()) + "km");
				}
			}
            
			// When a logo file name is set, the logo loads asynchronously into the row, with the
			// configured drawable if the download fails.
			if(shop.getLogo_file() != null || "".equals(shop.getLogo_file())) {
			mBitmapUtils.display(holder.logo_file, "http://images.example/image/upload/ShopLogo/"
							+ shop.getLogo_file(), mDisplayConfig);
			}
		

			// Opening hours arrive as "HH:mm" and lose the colon, so "09:30" becomes 930; a value
			// that does not parse throws NumberFormatException.
			beginTime = Integer.parseInt(shop.getRunning_begin_time().replace(
					":", ""));
			endTime = Integer.parseInt(shop.getRunning_end_time().replace(":",
					""));
			nowTime = Integer.parseInt(new SimpleDateFormat("HHmm")
					.format(System.currentTimeMillis()));
			// 营业时间可能跨越午夜
			if (endTime > beginTime) {
				if (nowTime < beginTime || nowTime >= endTime) {
					closeItem.get(currentPosition).setVisibility(View.VISIBLE);
				}
			} else {
				if (nowTime > endTime && nowTime < beginTime) {
					closeItem.get(currentPosition).setVisibility(View.VISIBLE);
				}
			}
			return view;
		}

		/**
		 * Row views are looked up once when a row is built and kept in its tag.
		 */
		private class Holder {
			private TextView name;
			private TextView order_min_price;
			private TextView distance;
			private TextView reach_time;
			private ImageView logo_file;
			private TextView shop_close;
		}

	}

}
