/*
 * Shows the cart screen: it lists the cart items kept in ShopInfoActivity.map, lets the user
 * change an item's quantity or delete it, and keeps the item-count and total-price labels up to
 * date. A new CartCacheAdapter is built on every onResume and after every delete. Its constructor
 * calls loadCartData, which copies and sorts the map into orderData and counts the items whose
 * shop is closed at the current time. Each row button goes through the adapter's onClick, which
 * runs itemData and onPrepare, then add, subtract or delete, then cartMagager. Changed counts are
 * written back to ShopInfoActivity.map and to the per-shop totals in
 * ShopInfoActivity.shopid_joinMap. A delete also removes the item's database row and rebuilds the
 * list through the handler.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 购物车页面，更新购物车中商品的数量 */
@SuppressLint("SimpleDateFormat")
public class UserCartActivity extends Activity implements OnClickListener,OnItemClickListener{
	
	private Context mContext =UserCartActivity.this;
	private Button btn_goShop,btn_againBuy;
	private ListView mListView;
	private TextView shop_count;
	private TextView shop_price;
	private ImageView add;
	private ImageView subtract;
	private TextView txt_count;
	/**
	 * Read from the "userinfo" preferences in initView, with 0 as the default; onClick treats 0 as
	 * not logged in.
	 */
	public static int userid;
	private SharedPreferences sp;
	private Editor edt;
	/**
	 * Cart totals. getView sets them by summing every item; onPrepare reads them back from the
	 * labels; add, subtract and delete then adjust them step by step.
	 */
	private int totalCount;
	private float totalPrice;
	/**
	 * Item count and price total of the shop being edited, parsed by itemData and written back to
	 * shopid_joinMap by saveMap and deleteItem.
	 */
	private int con;
	private float pri;
	/**
	 * Colon index and string length used by itemData while splitting a JoinCache string.
	 */
	private int i;
	private int len;
	public static ScrollView scroll_cart;
	public static View cart_empty;
	private String shopid;
	private String id;
	private String number;
	private float price;
	private TextView cart_title;
	private Button order_commit;
	private ImageView shop_rubbish ;
	/**
	 * The count TextView of each row, indexed by list position; getView fills it and pads it with
	 * nulls.
	 */
	private List<TextView> txtCount;
	private int nowTime;
	/**
	 * Sorted copy of the cart map that backs the adapter; each new adapter clears and refills it.
	 */
	private List<CartCache> orderData = new ArrayList<CartCache>();
	public static CartCacheAdapter adapter;
	/**
	 * Set by loadCartData; the commit button refuses to open the order page when this equals
	 * totalCount.
	 */
	private int closeTotal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cart);
		initView();
	}

	/** 初始化界面 */
	private void initView() {
		// userid is read only here, during onCreate, so a login made later is seen only after the
		// activity is created again.
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
		edt = sp.edit();
		cart_title = (TextView) findViewById(R.id.textViewz_cart_title);	  // 购物车标题
		findViewById(R.id.imageView_cart_back).setVisibility(View.GONE);	 // 返回按钮
		findViewById(R.id.button_cart_commit).setVisibility(View.GONE);    //  提交按钮隐藏
		order_commit = (Button) findViewById(R.id.button_cart_commit);     //  提交订单
		btn_againBuy = (Button) findViewById(R.id.button_cart_goto);       //  再买一单
		mListView = (ListView) findViewById(R.id.listView_cartList);       //  购物车列表
		shop_count = (TextView) findViewById(R.id.textView_shopCount);     //  商品总数
		shop_price = (TextView) findViewById(R.id.textView_cart_totalPrice);  // 商品总价
		scroll_cart = (ScrollView) findViewById(R.id.scrollview_cart);
		btn_goShop = (Button) findViewById(R.id.cart_goShop);               //   去逛一逛
		cart_empty = findViewById(R.id.relative_cart_empty); 			   // 购物车为空时
		
		cart_title.setText(R.string.cart_title);                          // 购物车
		btn_againBuy.setText(R.string.cart_again_buy);                    //  再买一单
		order_commit.setText(R.string.cart_title2);
		mListView.setOnItemClickListener(this);                          //  每个条目的单机事件
		btn_goShop.setOnClickListener(this);                             //  去逛逛
		order_commit.setVisibility(View.VISIBLE);
		order_commit.setOnClickListener(this);
		btn_againBuy.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cart_goto:    // 再买一单，跳到首页
			MainActivity.radioGroup.check(R.id.tab_item_home);
			MainActivity.tabHost.setCurrentTabByTag("home");
			break;
			
		case R.id.button_cart_commit:    // 提交订单
			// 判断是否已经登录，没有登录则去登录
			if (userid != 0) {
				// 判断购物车中的商品是不是都已经下班
				if (closeTotal == totalCount) {
					Toast.makeText(mContext, R.string.cart_data_empty, Toast.LENGTH_SHORT).show();
				} else {
					Intent commit = new Intent(mContext, CommitOrderActivity.class);
					commit.putExtra("tag", 1);
					// The total is taken from the displayed text, such as "12" or ".5"; a locale
					// with a decimal comma shows "12,5", read here as 12.5.
					commit.putExtra("totalPrice", Float.parseFloat(shop_price.getText().toString().replace(',', '.')));
					startActivity(commit);
				}
			} else {
				Intent intent = new Intent(mContext,LoginActivity.class);
				startActivity(intent);
			}
			
			break;
		case R.id.cart_goShop:         // 去逛一逛啊
			MainActivity.radioGroup.check(R.id.tab_item_home);
			MainActivity.tabHost.setCurrentTabByTag("home");
			break;
		default:
			break;
		}
	}

	/** 从缓存读取购物车数据并按 id 排序，统计当前已下班商品的数量 */
	private void loadCartData() {
		// Clearing first keeps a rebuilt adapter from doubling the list.
		orderData.clear();
		Set<Entry<String, CartCache>> entrySet = ShopInfoActivity.map
				.entrySet();
		for (Entry<String, CartCache> entry : entrySet) {
			orderData.add(entry.getValue());
		}
		
		// Sorts by the "shopid:itemId" key string, so items of one shop sit together and the row
		// order stays stable between rebuilds.
		Collections.sort(orderData, new Comparator<CartCache>() {

			@Override
			public int compare(CartCache lhs, CartCache rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});
		
		// The clock is turned into an HHmm integer, for example 09:30 becomes 930, so it can be
		// compared with the integer begin and end times.
		SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
		Date curDate = new Date(System.currentTimeMillis());
		nowTime =Integer.parseInt(formatter.format(curDate));
		closeTotal = 0;
		// Walks from the last item to the first. A closed item adds its count and an open item
		// resets the sum to 0. Example with items [A closed ×2, B open ×1, C closed ×3]: C gives
		// 3, B resets it to 0, A gives 2, so closeTotal ends at 2.
		for (int i = orderData.size()-1; i >= 0; i--) {
			CartCache cartCache = orderData.get(i);
			if (cartCache.getEnd_time() > cartCache.getBegin_time()) {
				if (nowTime >= cartCache.getBegin_time()
						&& nowTime < cartCache.getEnd_time()) {
					closeTotal = 0;
				} else {
					closeTotal += Integer.parseInt(cartCache.getCount());
				}
			} else if (nowTime > cartCache.getEnd_time() && nowTime < cartCache.getBegin_time()) {
				closeTotal += Integer.parseInt(cartCache.getCount());
			} else {
				closeTotal = 0;
			} 
		}
		
	}

	/** 获取当前的  con 和 pri */
	private void itemData() {
		// Finds the JoinCache stored for shopid. If there is none, con and pri keep their previous
		// values.
		Set<Entry<String, JoinCache>> entrySet = ShopInfoActivity.shopid_joinMap
				.entrySet();
		for (Entry<String, JoinCache> entry : entrySet) {
			String key = entry.getKey();
			if (shopid.equals(key)) {
				JoinCache joinCache = entry.getValue();
				// Splits the JoinCache string at its first colon: the integer before it becomes
				// con and the float after it becomes pri.
				i = joinCache.toString().indexOf(":");
				len = joinCache.toString().length();
				con = Integer.valueOf(joinCache.toString().substring(0, i));
				pri = Float.valueOf(joinCache.toString().substring(i + 1, len));
			}
		}
	}
	
	/** 处理购物车为空的情况：列表为空时显示购物车为空的提示，否则显示商品列表 */
	private void initCartCount() {
		// Uses the list's row count, so it has to run after the adapter has been set or rebuilt.
		if (mListView.getCount() == 0) {
			// 商品为空，显示购物车为空文案，
			// 隐藏其他按钮
			scroll_cart.setVisibility(View.GONE);
			cart_empty.setVisibility(View.VISIBLE);
			shop_count.setText("0");
			shop_price.setText("0");
			adapter.notifyDataSetChanged();
		} else {
			scroll_cart.setVisibility(View.VISIBLE);
			cart_empty.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter reloads the cart from ShopInfoActivity.map each time the screen returns,
		// picking up changes made on other screens.
		orderData.clear();
		adapter = new CartCacheAdapter();
		mListView.setAdapter(adapter);
		if (mListView.getCount() == 0) {
			// 商品为空，显示购物车为空文案，
			// 隐藏其他按钮
			scroll_cart.setVisibility(View.GONE);
			cart_empty.setVisibility(View.VISIBLE);
			shop_count.setText("0");
			shop_price.setText("0");
			totalCount = 0;
			totalPrice = 0;
			adapter.notifyDataSetChanged();
		} else {
			scroll_cart.setVisibility(View.VISIBLE);
			cart_empty.setVisibility(View.GONE);
		}
	}
	
	
	
	
	/** 购物车中每一条商品的适配器 */
	public class CartCacheAdapter extends BaseAdapter implements OnClickListener {
		/**
		 * Set by the first add or subtract; it makes deleteItem reload the cart so that it removes
		 * the updated count.
		 */
		private boolean isOnclick;
		/**
		 * Quantity of the row being edited; it carries over between clicks on the same position.
		 */
		private int count; 
		/**
		 * True only until the first onPrepare of this adapter, which seeds count and the totals
		 * from the screen.
		 */
		private boolean add_flag;
		private boolean subtract_flag;
		private View addTools;
		private View shopClose;
		private BitmapUtils mBitmapUtils;
		private BitmapDisplayConfig mDisplayConfig;
		/**
		 * Position → quantity after editing; onPrepare takes it in place of the row text when the
		 * user switches rows.
		 */
		private Map<Integer, Integer> countMap;
		

		// 构造函数，加载购物车中的商品列表数据
		public CartCacheAdapter() {
			add_flag = true;
			subtract_flag = true;
			mBitmapUtils = new BitmapUtils(mContext);
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadFailedDrawable(
					mContext.getResources().getDrawable(R.drawable.default_logo));
			// Each adapter starts with an empty txtCount list, so positions from an earlier
			// adapter are not kept.
			txtCount =new ArrayList<TextView>();
			countMap = new ConcurrentHashMap<Integer, Integer>();
			loadCartData();
		}
		
		@Override
		public int getCount() {
			return orderData == null ? 0 : orderData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return orderData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.item_cart, null);
				add = (ImageView) convertView.findViewById(R.id.add_two);	                  // 添加购物车按钮
				subtract = (ImageView) convertView.findViewById(R.id.subtract_two);	          // 减少购物车按钮
				shop_rubbish = (ImageView) convertView.findViewById(R.id.cart_rubbish);       // 删除商品
				txt_count = (TextView) convertView.findViewById(R.id.textView_cart_count);	  // 商品数量初始化
				
				// 相应加减按钮的击事件，加相应的tag用来区别不同的条目
				add.setOnClickListener(this);							
				subtract.setOnClickListener(this);
				shop_rubbish.setOnClickListener(this);
				
				holder.shop_name = (TextView) convertView.findViewById(R.id.textView_cart_shopName); // 店铺名字
				holder.name = (TextView) convertView.findViewById(R.id.textView_cart_name);     	// 商品名称
				holder.price = (TextView) convertView.findViewById(R.id.textView_cart_singlePrice);	// 商品单价
				holder.unit = (TextView) convertView.findViewById(R.id.textView_cart_singlePrice2); // 商品单位
				holder.count = (TextView) convertView.findViewById(R.id.textView_cart_count);     // 商品数量
				holder.img = (ImageView) convertView.findViewById(R.id.imageView_cart_img);       // 商品图片
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A row view is reused for other positions as the list scrolls, so the tags, txtCount
			// and the open or closed look follow the position it shows now. onPrepare, cartAdd,
			// cartSubtract and onItemClick read txtCount by list position.
			addTools = convertView.findViewById(R.id.linear_cart_tools);
			shopClose = convertView.findViewById(R.id.relative_cart_close);
			shop_rubbish = (ImageView) convertView.findViewById(R.id.cart_rubbish);
			convertView.findViewById(R.id.add_two).setTag(position);
			convertView.findViewById(R.id.subtract_two).setTag(position);
			shop_rubbish.setTag(position);
			// Pads with nulls so that set(position) works when rows are bound out of order.
			while (txtCount.size() <= position) {
				txtCount.add(null);
			}
			txtCount.set(position, holder.count);
			addTools.setVisibility(View.VISIBLE);
			shop_rubbish.setVisibility(View.VISIBLE);
			shopClose.setVisibility(View.GONE);
			
			final CartCache cartCache = (CartCache) getItem(position);
			SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
			Date curDate = new Date(System.currentTimeMillis());
			nowTime =Integer.parseInt(formatter.format(curDate));
			// Same open-hours test as loadCartData. A closed item hides its quantity tools and
			// delete icon and shows the closed banner instead.
			if (cartCache.getEnd_time() > cartCache.getBegin_time()) {
				if (nowTime >= cartCache.getBegin_time()
						&& nowTime < cartCache.getEnd_time()) {
				} else {
					addTools.setVisibility(View.GONE);
					shop_rubbish.setVisibility(View.GONE);
					shopClose.setVisibility(View.VISIBLE);
				}
			} else if (nowTime > cartCache.getEnd_time() && nowTime < cartCache.getBegin_time()) {
				addTools.setVisibility(View.GONE);
				shop_rubbish.setVisibility(View.GONE);
				shopClose.setVisibility(View.VISIBLE);
			}
			
			holder.shop_name.setText(cartCache.getShop_name());
			holder.name.setText(cartCache.getName());
			holder.count.setText(cartCache.getCount());
			// A whole price such as 12.0 is shown as "12"; otherwise one decimal is kept, for
			// example 3.14 becomes "3.1" and 0.5 becomes ".5".
			if (cartCache.getPrice() % 1 == 0) {
				int price = (int) cartCache.getPrice();
				holder.price.setText(price + " 元/");
			} else {
				holder.price.setText(new DecimalFormat(".0").format(cartCache
						.getPrice()) + " 元/");
			}
			

			holder.unit.setText(cartCache.getUnit());
			if (cartCache.getThumb_img_name() != null
					&& !"".equals(cartCache.getThumb_img_name())) {
				mBitmapUtils.display(holder.img, 
						"http://www.images.example/image/upload/ItemImage/"
						+cartCache.getThumb_img_name(), mDisplayConfig);
			}

			
			// Recomputed from all of orderData on every row bind. Example: items with 2 × 3.5 and
			// 1 × 4 give a count of 3 and a total of 11.
			totalCount = 0;
			totalPrice = 0;
			for (int i = 0; i < orderData.size(); i++) {
				String str_count = orderData.get(i).getCount();
				float price = orderData.get(i).getPrice();
				totalCount = totalCount + Integer.parseInt(str_count);
				totalPrice = totalPrice + (Integer.parseInt(str_count)) * price;
			}
						
			shop_count.setText(totalCount + "");
			if (totalPrice % 1 == 0) {
				shop_price.setText(String.valueOf((int) (totalPrice)));
			} else {
				shop_price.setText(new DecimalFormat(".0").format(totalPrice));
			}
			
			return convertView;
		}
		
		/** 每个条目中的控件 */
		private class Holder {
			private TextView shop_name;
			private TextView name;
			private TextView price;
			private TextView unit;
			private TextView count;
			private ImageView img;
		}


		@Override
		public void onClick(View v) {
			// The tag holds the row position set when getView last bound the row.
			int position = Integer.parseInt(v.getTag().toString());
			// The id has the form "shopid:itemId", and the text before the colon picks the shop
			// whose totals itemData loads.
			id = ((CartCache) getItem(position)).getId();
			number = ((CartCache) getItem(position)).getCount();
			price = ((CartCache) getItem(position)).getPrice();
			int index = id.indexOf(":");
			shopid = id.substring(0, index);
			itemData();
			// onPrepare must run before the switch so that count and the totals are set before
			// they are changed.
			onPrepare(position);
			switch (v.getId()) {
			case R.id.subtract_two:
				cartSubtract(position);
				break;
			case R.id.add_two:
				cartAdd(position);
				break;
			case R.id.cart_rubbish:
				deleteItem(position);
				break;
			default:
				break;
			}
			
			// Runs for every button, so the labels and the empty-cart view always reflect the new
			// totals.
			cartMagager(position);
		}


		/** 初始化加减数量 */
		private void onPrepare(int position) {
			// Seeds count from this row's text and the totals from the labels, which getView has
			// filled.
			if (add_flag) {
				count = Integer.parseInt(txtCount.get(position).getText().toString().trim());
				totalCount = Integer.parseInt(shop_count.getText().toString().trim());
				totalPrice = Float.parseFloat(shop_price.getText().toString().trim().replace(',', '.'));
				add_flag = false;
			}
			// The last edited position is kept in preferences. When the user moves to a different
			// row, count is taken from countMap or from that row's text.
			if (sp != null) {
				int mPosition = sp.getInt("position", 0);
				if (position != mPosition) {
					if (countMap.get(position) == null) {
						count = Integer.parseInt(txtCount.get(position)
								.getText().toString());
					} else {
						count = countMap.get(position);
					}
				}
			}
			edt.putInt("position", position);
			edt.commit();
		}
		
		/** 删除商品 */
		private void deleteItem(int position) {
			// After an add or subtract, reloads orderData from the updated map so that number and
			// price hold the row's current values.
			if (isOnclick) {
				loadCartData();
				id = ((CartCache) getItem(position)).getId();
				number = ((CartCache) getItem(position)).getCount();
				price = ((CartCache) getItem(position)).getPrice();
				int index = id.indexOf(":");
				shopid = id.substring(0, index);
			}
			// Takes the whole line, count × unit price, off both the cart totals and the shop
			// totals before the item is removed.
			totalCount = totalCount - Integer.parseInt(number);
			totalPrice = totalPrice - Integer.parseInt(number) * price;
			con = con - Integer.parseInt(number);
			pri = pri - Integer.parseInt(number) * price;
			ShopInfoActivity.shopid_joinMap.put(shopid,
					new JoinCache(shopid, pri, con));
			ShopInfoActivity.map.remove(id);
			try {
				MyApplication.mDatabase(mContext).delete(
						CartCache.class,
						WhereBuilder.b("id", "=", id));
			} catch (DbException e) {
				e.printStackTrace();
			}
			// The message goes to the handler, which was created on the main thread, so the
			// rebuild of the list runs there.
			new Thread((new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(222);
				}
			})).start();
		}

		/**  添加商品*/
		private void cartAdd(final int position) {
			// Stops at the item's stock. For example, with a stock of 5 and count at 5, only the
			// stock-shortage toast is shown.
			if (count >= ((CartCache) getItem(position)).getStock()) {
				Toast.makeText(mContext, R.string.stock_shortage_one, Toast.LENGTH_SHORT)
						.show();
			} else {
				isOnclick = true;
				con = con + 1;
				totalCount = totalCount + 1;
				count = count + 1;
				countMap.put(position, count);
				txtCount.get(position).setText(String.valueOf(countMap.get(position)));
				// The factor n/n is integer division equal to 1 for any nonzero count, so the
				// total grows by one unit price.
				totalPrice = totalPrice
						+ (((CartCache) getItem(position)).getPrice() *
								(Integer.parseInt(txtCount.get(position).getText().toString().trim()) /
										Integer.parseInt(txtCount.get(position).getText().toString().trim())));
				// price was read in onClick from the same item, so the shop total grows by the
				// same amount.
				pri = pri + price;
				saveMap(position);
			}
		}

		/** 减少商品 */
		private void cartSubtract(final int position) {
			isOnclick = true;
			// A count of 1 is the lowest value; in that case neither the count nor the totals
			// change.
			if (totalCount == 1) {
				shop_count.setText(String.valueOf(totalCount));
			} else {
				if (count != 1) {
					totalCount = totalCount - 1;
				}
			}
			if (count == 1) {
				count = 1;
			} else {
				con = con - 1;
				if (subtract_flag) {
					count = count - 1;
				} else {
					count = countMap.get(position);
					count = count - 1;
				}
				countMap.put(position, count);
				txtCount.get(position).setText(
						String.valueOf(countMap.get(position)));
				if (Integer.parseInt(txtCount.get(position).getText().toString()
						.trim()) == 0) {
					// A count of 0 cannot be reached from here, since only counts above 1 are
					// decremented.
					totalPrice = totalPrice
							- ((CartCache) getItem(position)).getPrice();
				} else {
					totalPrice = totalPrice
							- (((CartCache) getItem(position)).getPrice() * 
									(Integer.parseInt(txtCount.get(position).getText()
											.toString().trim()) / 
											Integer.parseInt(txtCount.get(position)
													.getText().toString().trim())));
				}
				pri = pri - price;
				saveMap(position);
			}

		}

		/** 刷新总价格和商品总数 */
		private void cartMagager(int position) {
			// Formats the total with the same whole or one-decimal rule that getView uses.
			shop_count.setText(String.valueOf(totalCount));

			if (totalPrice % 1 == 0) {
				shop_price.setText(String.valueOf((int) (totalPrice)));
			} else {
				shop_price.setText(new DecimalFormat(".0").format(totalPrice));
			}
			
			initCartCount();
		}
		
		/** 保存修改后的商品数量以及店铺的合计数量和价格 */
		private void saveMap(int position) {
			// Stores a new CartCache with the edited count under the same key, keeping every other
			// field from the current item.
			ShopInfoActivity.map.put(
					((CartCache) getItem(position)).getId(), new CartCache(
							((CartCache) getItem(position)).getId(),
							((CartCache) getItem(position)).getShop_id(),
							((CartCache) getItem(position)).getShop_name(),
							((CartCache) getItem(position)).getName(),
							((CartCache) getItem(position))
									.getThumb_img_name(),
							((CartCache) getItem(position)).getUnit(),
							String.valueOf(countMap.get(position)),
							((CartCache) getItem(position)).getStock(),
							((CartCache) getItem(position)).getPrice(),
							((CartCache) getItem(position)).getBegin_time(),
							((CartCache) getItem(position)).getEnd_time()));
			// The row's entry in orderData takes the new count too, so the row and the totals
			// that getView sums show it when the row is bound again as the list scrolls.
			orderData.set(position, ShopInfoActivity.map.get(((CartCache) getItem(position)).getId()));
			// shopid and the updated con and pri come from this click's onClick, itemData and the
			// add or subtract step.
			ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid,
					pri, con));
		}

	}

	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 222 is the code sent by deleteItem. The list is rebuilt from the map, which no
			// longer holds the deleted item, and then the empty-cart check runs.
			if (msg.what == 222) {
				orderData.clear();
				adapter = new CartCacheAdapter();
				mListView.setAdapter(adapter);
				initCartCount();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Splits the item key at its colon into the shop id and the item id. The quantity is read
		// from the row's count TextView.
		int index =orderData.get(position).getId().indexOf(":");
		int len = orderData.get(position).getId().length();
		String shopid = orderData.get(position).getId().substring(0, index);
		String itemId = orderData.get(position).getId().substring(index + 1,len);
		Intent intent = new Intent(mContext, ShopDetailActivity.class);
		intent.putExtra("shopid", shopid);
		intent.putExtra("itemName", orderData.get(position).getName());
		intent.putExtra("itemCount", Integer.parseInt(txtCount.get(position).getText().toString()));
		intent.putExtra("img", orderData.get(position).getThumb_img_name());
		intent.putExtra("price", orderData.get(position).getPrice());
		intent.putExtra("unit", orderData.get(position).getUnit());
		intent.putExtra("itemId", itemId);
		intent.putExtra("flag", "cart");
		startActivity(intent);
		
	}
}
