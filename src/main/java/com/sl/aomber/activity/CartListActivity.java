/*
 * Shows the cart rows of one shop, taken from the shared ShopInfoActivity.map whose keys have the
 * form "shopId:itemId", and lets the user raise, lower or remove a row's count. Each row button
 * runs onPrepare, which loads the working count and totals from the labels, then the chosen
 * action, then cartMagager, which writes the totals back to this page and to ShopInfoActivity's
 * labels. Add and subtract write the changed row back through saveMap. Delete removes the row from
 * the map and the database, then posts message 111 so the handler rebuilds the adapter. When no
 * row is left, the page zeroes the totals in both screens and in preferences, then closes itself.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品购物车列表
 * 
 */
public class CartListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The "userinfo" preferences hold the user id, the last clicked row position and the zeroed
     * totals written when the cart empties.
     */
    private SharedPreferences sp;							// 轻量级数据存储
	private SharedPreferences.Editor edt;
	private Context mContext = this;
	/**
	 * Read from preferences in initView and replaced after a login result; 0 sends the commit
	 * button to the login page instead of the order page.
	 */
	public static int userid;								// 用户ID,默认为0
	/**
	 * Set in onCreate and never cleared in this class.
	 */
	public static CartListActivity instance = null;			// 当前Activity实例
	private ListView mListView;								// 购物车列表
	private TextView shop_count,txt_count;					// 当前购物车数量
	private TextView shop_price;							// 购物车商品总价
	private String shopPrice;								// 购物车页面传过来的商品价格
	private String shopid, shopName;						// 店铺ID,店铺名称
	/**
	 * Seeded from the intent, then re-read from the count label on the adapter's first button
	 * click and changed by each add, subtract or delete.
	 */
	private int totalCount;

    /**
     * These are reassigned for each newly inflated row in getView, so they end up holding only the
     * last inflated row's views; clicks find their row through the view tags instead.
     */
    private ImageView cart_back, add, subtract, shop_rubbish;
	private Button again_buy, commit_order;
	
	private CartCacheAdapter adapter;						// 购物车适配器
	
	private List<CartCache> data = new ArrayList<CartCache>();
	/**
	 * Seeded from the price label in onPrepare; a comma is turned into a dot before parsing.
	 */
	private float totalPrice;								// 总价
	/**
	 * Indexed by list position; each slot holds the count label of the row view last bound to that
	 * position. It is reset whenever a new adapter is built.
	 */
	private List<TextView> txtCount;						// 集合存放当前Item显示的数量
	
	private View cart_empty;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 通知刷新当前列表
			if(msg.what == 111){
				// A new adapter reloads data from ShopInfoActivity.map in its constructor and
				// resets txtCount, countMap and the click flags, so a deleted row disappears from
				// the list.
				adapter = new CartCacheAdapter();
				mListView.setAdapter(adapter);
				initCartCount();
			}
		};
	};
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 关联布局文件
		setContentView(R.layout.activity_cart);
		instance = this;
		
		initView();
	}

	/**
	 * 初始化组件
	 */
    private void initView() {
    	// 获取用户信息
		sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
		edt = sp.edit();
		
		// 没有产品图标
		cart_empty = findViewById(R.id.relative_cart_empty);
		
		mListView = (ListView) findViewById(R.id.listView_cartList);
		shop_count = (TextView) findViewById(R.id.textView_shopCount);
		shop_price = (TextView) findViewById(R.id.textView_cart_totalPrice);
		
		// 返回按钮
		cart_back = (ImageView) findViewById(R.id.imageView_cart_back);
		
		// 去其他区看看
		again_buy = (Button) findViewById(R.id.button_cart_goto);
		
		// 提交订单
		commit_order = (Button) findViewById(R.id.button_cart_commit);
		
		// The empty view is shown whenever the adapter reports no rows.
		mListView.setEmptyView(cart_empty);
		mListView.setOnItemClickListener(this);
		cart_back.setOnClickListener(this);
		again_buy.setOnClickListener(this);
		commit_order.setOnClickListener(this);
		getIntentData();
	}
    
    /**
     * 获取上一个页面传过来的数据
     */
    private void getIntentData() {
    	Intent intent = new Intent();
    	// The result is set up front, so the caller gets RESULT_OK with an empty intent however
    	// the page closes.
    	setResult(RESULT_OK, intent);
    	shopid = getIntent().getStringExtra("shopid");
    	shopName = getIntent().getStringExtra("shopName");
    	shopPrice = getIntent().getStringExtra("totalPrice");
    	// The totalCount extra must be a decimal integer string; if it is missing or not a number,
    	// parseInt throws here.
    	totalCount = Integer.parseInt(getIntent().getStringExtra("totalCount"));
    	shop_price.setText(String.valueOf(shopPrice));
    	shop_count.setText(getIntent().getStringExtra("totalCount"));
		
    	// The adapter constructor fills data. If this shop has no cart rows, initCartCount then
    	// closes the page straight away.
    	adapter = new CartCacheAdapter();
		mListView.setAdapter(adapter);// 设置适配器
		initCartCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.imageView_cart_back:
			finish();
			break;

		// 去其他区选购
		case R.id.button_cart_goto:
			finish();
			// This call has no null check, so ShopInfoActivity must still be open when this button
			// is pressed.
			ShopInfoActivity.instance.finish();
			if (OrderDetailActivity.instance != null) {
				OrderDetailActivity.instance.finish();
			}
			
			if (SearchShop.instance != null) {
				SearchShop.instance.finish();
			}
			// 跳到购物车页面
			MainActivity.radioGroup.check(R.id.tab_item_cart);
			MainActivity.tabHost.setCurrentTabByTag("cart");
			break;

		// 下单
		case R.id.button_cart_commit:
			if (userid != 0) {
				commitOrder();
			}else{
				Intent intent = new Intent(mContext,LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_left_enter,R.anim.right_left_exit);
			}
			break;
		}
	}
	


	/**
	 * 列表为空时清零并关闭页面
	 */
	private void initCartCount() {
		// Runs after each adapter rebuild. With 0 rows it zeroes this page's labels,
		// ShopInfoActivity's labels and the stored totals, then closes.
		if (mListView.getCount() == 0) {
			findViewById(R.id.scrollview_cart).setVisibility(View.GONE);
			shop_count.setText("0");
			shop_price.setText("0");
			
			ShopInfoActivity.total_count.setText("0");
			ShopInfoActivity.total_price.setText("0");
			edt.putString("totalCount","0");
			edt.putString("totalPrice","0");
			edt.commit();
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 123 with RESULT_OK updates userid and reloads the cart rows.
		if (requestCode == 123 && resultCode == RESULT_OK) {
			
			// 登录页面是否返回数据
			userid = data.getIntExtra("userid", 0);
			initData();
		}
	}
	 
    /**
     * 初始化数据
     */
    private void initData() {
    	// Clearing first keeps repeated calls from duplicating rows. Only the part of the key
    	// before the first colon is compared, so "7:31" belongs to shop "7". A key with no colon
    	// makes indexOf return -1, and subSequence then throws.
    	data.clear();
    	for (Map.Entry<String, CartCache> entry:ShopInfoActivity.map.entrySet()) {
    		String key = entry.getKey();
    		int index = key.indexOf(":");
    		String shopId = key.subSequence(0, index).toString();
			if (shopId.equals(shopid)) {
				data.add(entry.getValue());
			}
		}
	}


	/**
	 * 下单
	 */
	private void commitOrder() {
	    Intent commit = new Intent(mContext, CommitOrderActivity.class);
	    commit.putExtra("shopid", shopid);
	    // The price label holds a number such as "0", "15" or "12.5", or "12,5" in a locale with a
	    // decimal comma.
	    commit.putExtra("totalPrice",Float.parseFloat(shop_price.getText().toString().replace(',', '.')));
	    startActivity(commit);
	    overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
	}
	@Override
	public void finish() {
		// Every finish plays the left-to-right slide, including the automatic ones when the cart
		// becomes empty.
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}

	
	/**
	 * 详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id is split at its first colon, so "7:31" gives shop "7" and item "31". The count is
		// read from the label bound to this position, so it includes edits not yet reloaded.
		CartCache cache = data.get(position);
		int index = cache.getId().indexOf(":");
		int len = cache.getId().length();
		String shopid = cache.getId().substring(0, index);
		String itemId = cache.getId().substring((index+1), len);
		
		Intent intent = new Intent(mContext,ShopDetailActivity.class);
		intent.putExtra("shopid", shopid);
		intent.putExtra("itemName", cache.getName());
		int count = Integer.parseInt(txtCount.get(position).getText().toString());
		intent.putExtra("itemCount", count);
		intent.putExtra("img", cache.getThumb_img_name());
		intent.putExtra("price", cache.getPrice());
		intent.putExtra("unit", cache.getUnit());
		intent.putExtra("itemId", itemId);
		intent.putExtra("flag", "cartList");
		startActivity(intent);
	}
	
	
	
	
	/**
	 *
	 *  购车列表适配器
	 *
	 */
	public class CartCacheAdapter extends BaseAdapter implements View.OnClickListener{

		/**
		 * Stays true until the first button click, which seeds count, totalCount and totalPrice
		 * from the labels.
		 */
		private boolean add_flag = true;
		private int count;										// 存放当前数量,防止累次执行初始数据
		private boolean subtract_flag = true;
		private BitmapUtils mBitmapUtils;						// 定义工具类
		private BitmapDisplayConfig mDisplayConfig;				// 定义配置类
		/**
		 * Set by add or subtract; a later delete then reloads data from the map before reading the
		 * row.
		 */
		private boolean isOnclick;
		/**
		 * Maps a position to its count after an add or subtract; when the user switches rows, this
		 * value is used in preference to the label.
		 */
		private Map<Integer, Integer> countMap;					// 存放当前商品数量
		
		@SuppressLint("UseSparseArrays")
		public CartCacheAdapter() {
			mBitmapUtils = new BitmapUtils(mContext);
			mDisplayConfig = new BitmapDisplayConfig();
			// If an image fails to load, default_logo is shown in its place.
			mDisplayConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(R.drawable.default_logo));
			txtCount = new ArrayList<TextView>();
			countMap = new HashMap<Integer, Integer>();
			initData();
		}
		
		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}
		
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.item_cart, null);
				
				add = (ImageView) convertView.findViewById(R.id.add_two);
				subtract = (ImageView) convertView.findViewById(R.id.subtract_two);
				shop_rubbish = (ImageView) convertView.findViewById(R.id.cart_rubbish);
				txt_count = (TextView) convertView.findViewById(R.id.textView_cart_count);
				
				add.setOnClickListener(this);
				subtract.setOnClickListener(this);
				shop_rubbish.setOnClickListener(this);
				
				holder.shop_name = (TextView) convertView.findViewById(R.id.textView_cart_shopName);
				holder.name = (TextView) convertView.findViewById(R.id.textView_cart_name);
				holder.price = (TextView) convertView.findViewById(R.id.textView_cart_singlePrice);
				holder.unit = (TextView) convertView.findViewById(R.id.textView_cart_singlePrice2);
				holder.count = (TextView) convertView.findViewById(R.id.textView_cart_count);
				holder.img = (ImageView) convertView.findViewById(R.id.imageView_cart_img);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// A row view is reused for other positions as the list scrolls, so the tags and
			// txtCount follow the position it shows now; the click handler uses them as the row
			// index.
			convertView.findViewById(R.id.add_two).setTag(position);
			convertView.findViewById(R.id.subtract_two).setTag(position);
			convertView.findViewById(R.id.cart_rubbish).setTag(position);
			// Rows can be bound out of order. For example, binding position 5 first on an empty
			// list adds six nulls, so set(5) stays in range.
			while (txtCount.size() <= position) {
				txtCount.add(null);
			}
			txtCount.set(position, holder.count);
			CartCache cache = data.get(position);
			holder.shop_name.setText(cache.getShop_name());
			holder.name.setText(cache.getName());
			holder.count.setText(cache.getCount());
			
			double price = cache.getPrice();
			// Whole prices print without decimals, so 12.0 gives "12 元/". Other prices use one
			// decimal place: 12.5 gives "12.5 元/", and 0.5 gives ".5 元/" because the pattern has
			// no integer digit.
			if (price % 1.0 == 0) {
				holder.price.setText((int)cache.getPrice() + " 元/");
			}else{
				holder.price.setText(new DecimalFormat(".0").format(cache.getPrice()) + " 元/");
			}
			
			holder.unit.setText(cache.getUnit());
			// An image is loaded only when the name is non-empty; the name is appended to the
			// fixed upload path.
			if(cache.getThumb_img_name() != null && !"".equals(cache.getThumb_img_name())){
				mBitmapUtils.display(holder.img, "http://www.shop-images.example/image/upload/ItemImage/"+cache.getThumb_img_name(), mDisplayConfig);
			}
			return convertView;
		}

		

		/**
		 * Item数量添加减少
		 */
		@Override
		public void onClick(View v) {
			// The tag holds the row position that getView set.
			int position = Integer.parseInt(v.getTag().toString());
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
			}
			// Runs after every action, including a rejected add, so both screens always show the
			// current working totals.
			cartMagager(position);
		}
		
		
		
		private void onPrepare(int position) {
			if (add_flag) {
				count = Integer.parseInt(txtCount.get(position).getText().toString().trim());// 获取当前数量,并装在集合里
				totalCount = Integer.parseInt(shop_count.getText().toString().trim());
				totalPrice = Float.parseFloat(shop_price.getText().toString()
						.trim().replace(',', '.'));
				add_flag = false;
			}
			// The last clicked position is kept in preferences under "position", defaulting to 0,
			// so it outlives this page. A click on a different row reloads count from countMap if
			// that row was edited, or from its label otherwise. For example, after adding on row
			// 0, a click on row 2 starts from row 2's own count.
			if (sp != null) {
				int mPosition = sp.getInt("position", 0);
				if (position != mPosition) {
					if (countMap.get(position) == null) {
						count = Integer.parseInt(txtCount.get(position).getText().toString());// 获取当前前的数量
					}else{
						count = countMap.get(position);// 获取旧值
					}
				}
			}
			edt.putInt("position", position);
			edt.commit();
		}
		
		private void deleteItem(int position) {
			if (isOnclick) {
				initData();
			}
			String id = ((CartCache)getItem(position)).getId();
			String number = ((CartCache)getItem(position)).getCount();
			float price = ((CartCache)getItem(position)).getPrice();
			// The removed row's count, and its count times unit price, come off the totals. For
			// example, count "3" at 2.5 takes 3 from totalCount and 7.5 from totalPrice.
			totalCount = totalCount - Integer.parseInt(number);
			ShopInfoActivity.totalCount = totalCount;
			totalPrice = totalPrice - (Integer.parseInt(number) * price);
			ShopInfoActivity.totalPrice = totalPrice;
			ShopInfoActivity.shopid_joinMap.put(shopid,
					new JoinCache(shopid, totalPrice, totalCount));
			
			// A DbException is only printed, so the row stays removed from the map even if the
			// database delete fails.
			ShopInfoActivity.map.remove(id);
			try {
				MyApplication.mDatabase(mContext).delete(CartCache.class, WhereBuilder.b("id", "=", id));
			} catch (DbException e) {
				e.printStackTrace();
			}
			
			// The rebuild goes through the handler. cartMagager runs first with the old adapter;
			// message 111 then rebuilds the list, and initCartCount closes the page if it is
			// empty.
			new Thread(new Runnable(){

				@Override
				public void run() {
					handler.sendEmptyMessage(111);
				}
			}).start();
		}
		
		private void cartAdd(int position) {
			// When count is at or above stock, a toast is shown and nothing changes.
			if (count >= ((CartCache)getItem(position)).getStock()) {
				Toast.makeText(mContext, R.string.stock_shortage_one, Toast.LENGTH_SHORT).show();
			}else{
				isOnclick = true;
				totalCount = totalCount + 1;
				ShopInfoActivity.totalCount ++;
				count = count+1;
				countMap.put(position, count);
				txtCount.get(position).setText(String.valueOf(countMap.get(position)));
				
				// factor is the new count divided by itself in integer arithmetic. Here the count
				// is at least 1, so factor is 1 and each add adds exactly one unit price, e.g. 10
				// + 2.5 = 12.5.
				float factor = Integer.parseInt(txtCount.get(position).getText().toString().trim()) / Integer.parseInt(txtCount.get(position).getText().toString().trim());
				totalPrice = totalPrice + ((CartCache)getItem(position)).getPrice()*factor;
				
				ShopInfoActivity.totalPrice = totalPrice;
				saveMap(position);
			}
		}

		private void cartSubtract(int position) {
			isOnclick = true;
			// Nothing changes while ShopInfoActivity's badge reads "1". The badge text must hold
			// an integer, or parseInt throws.
			if (Integer.parseInt(ShopInfoActivity.total_count.getText().toString()) != 1) {
				if (totalCount == 1) {
					shop_count.setText(String.valueOf(totalCount));
				}else{
					// A row at count 1 is not lowered. The badge is resynced from this page's
					// count label and the method returns, so removal is left to the rubbish
					// button.
					if (count==1) {
						ShopInfoActivity.total_count.setText(shop_count.getText().toString());
						return;
					}
					totalCount = totalCount-1;
					ShopInfoActivity.totalCount = ShopInfoActivity.totalCount-1;
					
				}
				if (count==1) {
					count = 1;
				}else{
					if (subtract_flag) {
						count = count - 1;
					}else{
						count = countMap.get(position);
						count = count - 1;
					}
				
					countMap.put(position, count);
					
					txtCount.get(position).setText(String.valueOf(countMap.get(position)));
					
					// Both branches take off one unit price, since factor is again 1. For example,
					// count 3 at price 2 with total 12 becomes count 2 and total 10.
					if (Integer.parseInt(txtCount.get(position).getText().toString().trim())==0) {
						totalPrice = totalPrice - ((CartCache)getItem(position)).getPrice();
						ShopInfoActivity.totalPrice = totalPrice;
					}else{
						float factor = Integer.parseInt(txtCount.get(position).getText().toString().trim()) / Integer.parseInt(txtCount.get(position).getText().toString().trim());
						totalPrice = totalPrice - ((CartCache)getItem(position)).getPrice()*factor;
						ShopInfoActivity.totalPrice = totalPrice;
					}
					
					saveMap(position);
				}
			}
			
		}
		
		
		private void cartMagager(int position) {
			shop_count.setText(String.valueOf(totalCount));
			ShopInfoActivity.total_count.setText(String.valueOf(totalCount));
			// Totals follow the same format rule as row prices: 12.0 shows "12" and 12.5 shows
			// "12.5".
			if (totalPrice % 1.0 == 0) {
				shop_price.setText(String.valueOf((int)totalPrice));
				ShopInfoActivity.total_price.setText(String.valueOf((int)totalPrice));
			}else{
				shop_price.setText(new DecimalFormat(".0").format(totalPrice));
				ShopInfoActivity.total_price.setText(new DecimalFormat(".0").format(totalPrice));
			}
			
			// The badge padding, in pixels, narrows as the count gains digits: one digit, two
			// digits, then three or more.
			if (totalCount<10 && totalCount> -10) {
				// 角标padding
				ShopInfoActivity.total_count.setPadding(9, 0, 9, 0);
			}else if (totalCount>=10 && totalCount<100) {
				ShopInfoActivity.total_count.setPadding(4, 1, 4, 1);
			}else if (totalCount>=100) {
				ShopInfoActivity.total_count.setPadding(3, 6, 3, 6);
			}
			
			// This uses the current adapter's count. After a delete, that count still includes the
			// removed row until message 111 rebuilds the list.
			if (mListView.getCount() == 0) {
				findViewById(R.id.scrollview_cart).setVisibility(View.GONE);
				shop_count.setText("0");
				shop_price.setText("0");
				
				ShopInfoActivity.total_count.setText("0");
				ShopInfoActivity.total_price.setText("0");
				edt.putString("totalCount","0");
				edt.putString("totalPrice","0");
				edt.commit();
				finish();
			}
		}
		
		
		/**
		 * 操作行为添加到集合
		 * @param position
		 */
		private void saveMap(int position) {
			// The map entry is replaced with a copy that carries the new count from countMap and
			// this page's shop id and name; the other fields are copied from the row.
			ShopInfoActivity.map.put(((CartCache) getItem(position)).getId(),
					new CartCache(((CartCache) getItem(position)).getId(),
							shopid,
							shopName,
							((CartCache) getItem(position)).getName(),
							((CartCache) getItem(position)).getThumb_img_name(),
							((CartCache) getItem(position)).getUnit(),
							String.valueOf(countMap.get(position)),
							((CartCache) getItem(position)).getStock(),
							((CartCache) getItem(position)).getPrice(),
							((CartCache) getItem(position)).getBegin_time(),
							((CartCache) getItem(position)).getEnd_time()));
			// The row's entry in data takes the new count too, so the row shows it when it is
			// bound again as the list scrolls.
			data.set(position, ShopInfoActivity.map.get(((CartCache) getItem(position)).getId()));
			// shopid_joinMap keeps this shop's running totals for ShopInfoActivity, keyed by shop
			// id.
			ShopInfoActivity.shopid_joinMap.put(shopid,
					new JoinCache(shopid, totalPrice, totalCount));
			
		}

		/**
		 * Holds a row's views so that reused rows skip findViewById; it is stored as the row
		 * view's tag.
		 */
		private class Holder {
			private ImageView img;
			private TextView shop_name;
			private TextView unit;
			private TextView name;
			private TextView price;
			private TextView count;
		}

		
	} // end 商品购车Adapter


}
