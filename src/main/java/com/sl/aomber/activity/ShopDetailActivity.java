/*
 * Shows one shop item and lets the user change a quantity, add it to the cart or go on to order
 * it. initView reads the item, shop, price, unit, opening window and cart quantity from the
 * launching Intent and starts the item-details request. getShopData then requests the merchant
 * header. The item-details callback stores stock and image names, builds the auto-advancing image
 * pager and loads the thumbnails. Cart changes go into ShopInfoActivity's static map, per-shop
 * JoinCache entries and running totals. saveCount must run before saveData, because saveData
 * copies those totals.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.fragment.HomeFragment;
import com.sl.aomber.scaleview.HackyViewPager;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 商品详情页面
 */
public class ShopDetailActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Thumbnail views for the three item images, filled by getShopImg. Being static, they hold the
	 * views of the most recently created instance.
	 */
	static ImageView imageView_img1;
	static ImageView imageView_img2;
	static ImageView imageView_img3;
	
	private ImageView back,add,subtract,shop_logo,img_share,call;
	private Button shop_buy,join_cart,backShop;
	private TextView shop_name,shop_distance,shop_time,shop_minPrice,shop_phone,shop_stock,shop_sales,shop_description,item_name;
	private TextView ok,cancle;
	private View dialog_view;
	
	/**
	 * Read from the "userinfo" preferences in initView. A value of 0 is the default and sends the
	 * Buy button to LoginActivity instead of ordering.
	 */
	public static int userid;
	/**
	 * img1 to img3 are image names from the item-details response. totalPrice is the string
	 * written by getTotalPrice and parsed back by the click handlers.
	 */
	private String sales,description,shopid,img1,img2,img3,itemId,flag,unit,totalPrice,itemName;
    private float price;
    /**
     * count is the quantity on the stepper and starts at itemCount, the quantity the cart held
     * when this page opened. beginTime, endTime and nowTime are HHmm integers. onceCount is the
     * baseline saveCount uses after a Buy.
     */
    private int count,endTime,beginTime,nowTime,itemCount,getTotalCount,reachTime,onceCount;
    private float getTotalPrice;
	/**
	 * Stays 0 until the item-details response arrives, so until then the add and cart buttons
	 * report a stock shortage.
	 */
	private long stock;
	/**
	 * True until the first Buy. After that, later Buys measure cart changes from onceCount instead
	 * of itemCount.
	 */
	private boolean isOnce = true;
	private Shop shop;
	private TextView shop_count,shopDetail_price,shopDetail_unit;
	private View isEmpty;
	
	private Context mContext = this;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;
	/**
	 * Points at the latest created instance; assigned in onCreate.
	 */
	public static ShopDetailActivity instance = null;
	private SharedPreferences sp;
	/**
	 * Number of pager images (1 to 3), set in initViewPager and passed to ShowBigPictrue.
	 */
	private int len = 0;
    /**
     * Set by Buy; makes the cart button use onceCount as its saveCount baseline.
     */
    private boolean isClick;
	/**
	 * Created in initViewPager and cancelled in onDestroy.
	 */
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_detail);
		instance = this;
		// initView runs first because it finds every view that both network callbacks write to; it
		// also starts the item-details request before getShopData starts the merchant one.
		initView();
		getShopData();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initView(){
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
		// Says which screen opened this page; the code reacts to "cart", "cartList", "search" and
		// "shop".
		flag = getIntent().getStringExtra("flag");
		shopid = getIntent().getStringExtra("shopid");
		itemId = getIntent().getStringExtra("itemId");
		itemName = getIntent().getStringExtra("itemName");
		itemCount = getIntent().getIntExtra("itemCount", 0);
		bitmapUtils = new BitmapUtils(this);
		mDisplayConfig = new BitmapDisplayConfig();
        mDisplayConfig.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.default_logo));
        mDisplayConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(R.drawable.default_logo));
		
        isEmpty = findViewById(R.id.relative_shopDetail_isEmpty);
		
		back = (ImageView) findViewById(R.id.imageView_shopDetail_back);
		call = (ImageView) findViewById(R.id.imageView_shopDetail_phone);
		shop_buy = (Button) findViewById(R.id.button_shopDetail_buy);	
		join_cart = (Button)findViewById(R.id.button_shopDetail_joinCart);
		shop_logo = (ImageView) findViewById(R.id.imageView_shopDetail_logo_file);
		backShop = (Button)findViewById(R.id.button_shopDetail_backShop);
		
		shop_name = (TextView) findViewById(R.id.textView_shopDetail_name);
		item_name = (TextView) findViewById(R.id.textView_shopDetail_itemName);
		shop_distance = (TextView) findViewById(R.id.textView_shopDetail_distance);
		shop_time = (TextView) findViewById(R.id.textView_shopDetail_time);
		shop_minPrice = (TextView) findViewById(R.id.textView_shopDetail_minPrice);
		shop_phone = (TextView) findViewById(R.id.textView_shopDetail_phoneno);
		shop_stock = (TextView) findViewById(R.id.textView_shopDetail_stock);
		shop_sales = (TextView) findViewById(R.id.textView_shopDetail_piece);
		shop_description = (TextView) findViewById(R.id.textView_shopDetail_describe);
		shopDetail_price = (TextView) findViewById(R.id.textView_shopDetail_price);
		shopDetail_unit = (TextView) findViewById(R.id.textView_shopDetail_unit);
		
		img_share = (ImageView) findViewById(R.id.imageView_shopDetail_share);
		imageView_img1 = (ImageView) findViewById(R.id.shop_detail_img1);
		imageView_img2 = (ImageView) findViewById(R.id.shop_detail_img2);
		imageView_img3 = (ImageView) findViewById(R.id.shop_detail_img3);
		
		getShopDetail();
		// The phone-confirmation popup content is inflated once and reused; its ok and cancel
		// labels route through onClick.
		dialog_view = View.inflate(this, R.layout.popup_window_dialog, null);
		ok = (TextView) dialog_view.findViewById(R.id.dialog_ok);
		cancle = (TextView) dialog_view.findViewById(R.id.dialog_cancle);
		
		add = (ImageView) findViewById(R.id.shopDetail_add);
		subtract = (ImageView) findViewById(R.id.shopDetail_subtract);
		shop_count = (TextView)findViewById(R.id.shopDetail_count);
		
		ok.setOnClickListener(this);
		add.setOnClickListener(this);
		call.setOnClickListener(this);
		back.setOnClickListener(this);
		cancle.setOnClickListener(this);
		subtract.setOnClickListener(this);
		backShop.setOnClickListener(this);
		shop_buy.setOnClickListener(this);
		join_cart.setOnClickListener(this);
		img_share.setOnClickListener(this);
		imageView_img1.setOnClickListener(this);
		imageView_img2.setOnClickListener(this);
		imageView_img3.setOnClickListener(this);
		
		unit = getIntent().getStringExtra("unit");
		price = getIntent().getFloatExtra("price", 0);
		// Starting from the cart quantity means saveCount moves the cart totals by the difference
		// only, not by the whole count.
		count = itemCount;
		
		shop_count.setText(String.valueOf(count));
		// Whole prices drop the decimals, so 12.0 shows "12". Others get one decimal: 4.5 shows
		// "4.5" and 0.5 shows ".5", with no leading zero.
		if(price%1 == 0)
			shopDetail_price.setText(String.valueOf((int)price));
		else
			shopDetail_price.setText(new DecimalFormat(".0").format(price));
		shopDetail_unit.setText("元/" + unit);
		
		// Times are HHmm integers, so 9:30 is 930. A missing extra gives 0.
		beginTime = getIntent().getIntExtra("beginTime", 0);
		endTime = getIntent().getIntExtra("endTime", 0);
		// Current local time in the same form, so 14:05 becomes 1405 and compares directly with
		// the window.
		nowTime = Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
		
		// A same-day window: with 900 to 2100, a time of 1405 is open and 2130 is closed. Closed
		// hides the buying controls and shows the closed label.
		if(endTime>beginTime){					
			if((nowTime>=beginTime) && nowTime<endTime){
				//用户可以进行操作（正在营业）
			}else{
				findViewById(R.id.relative_shopDetail_buy).setVisibility(View.GONE);
				findViewById(R.id.linear_cart_info).setVisibility(View.GONE);
				findViewById(R.id.shop_detail_line1).setVisibility(View.GONE);
				findViewById(R.id.shop_detail_line2).setVisibility(View.GONE);
				findViewById(R.id.textView_shopDetail_close).setVisibility(View.VISIBLE);
				//用户只能查看商品详情信息
			}
		}else if(nowTime>endTime && nowTime<beginTime){//商品下单时间跨两天
			findViewById(R.id.relative_shopDetail_buy).setVisibility(View.GONE);
			findViewById(R.id.shop_detail_line1).setVisibility(View.GONE);
			findViewById(R.id.shop_detail_line2).setVisibility(View.GONE);
			findViewById(R.id.linear_cart_info).setVisibility(View.GONE);
			findViewById(R.id.textView_shopDetail_close).setVisibility(View.VISIBLE);
		}
		
		// From the cart the page is read-only: the stepper is replaced by the carried quantity,
		// and "cartList" also hides the back-to-shop button.
		if(flag.equals("cart") || flag.equals("cartList")){
			if(flag.equals("cartList"))
				backShop.setVisibility(View.GONE);
			findViewById(R.id.relative_shopDetail_buy).setVisibility(View.GONE);
			findViewById(R.id.shop_detail_line1).setVisibility(View.GONE);
			findViewById(R.id.shop_detail_line2).setVisibility(View.GONE);
			findViewById(R.id.linear_cart_info).setVisibility(View.GONE);
			findViewById(R.id.linear_buy_count).setVisibility(View.VISIBLE);
			TextView buy_count = (TextView)findViewById(R.id.textView_shopDetail_count);
			buy_count.setText(String.valueOf(itemCount));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_shopDetail_back:
			finish();
			break;
		case R.id.imageView_shopDetail_share:
			Utils.shareMsg("图片分享",Environment.getExternalStorageDirectory() + "/dp/dp_share.jpg", mContext);
			break;
		case R.id.shopDetail_subtract:
			// The count never goes below zero; pressing at zero just redraws 0.
			if(count == 0){
				shop_count.setText(String.valueOf(count));
			}else{
				count -= 1;
				shop_count.setText(String.valueOf(count));
			}
			
			break;
		case R.id.shopDetail_add:
			// Compares the shown count, which always mirrors count, against stock. With stock 3
			// and 3 shown, the add is refused with a toast.
			if(stock == 0){
				Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_two, Toast.LENGTH_SHORT).show();
			}else if(Long.parseLong(shop_count.getText().toString()) >= stock){
				Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_one, Toast.LENGTH_SHORT).show();
			}else{
				count += 1;
				shop_count.setText(String.valueOf(count));
			}
			break;
		case R.id.button_shopDetail_joinCart:
			// Checks run in order: zero stock, count above stock, count zero. A count equal to
			// stock passes.
			if(stock == 0){
				Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_two, Toast.LENGTH_SHORT).show();
			}else if(Long.parseLong(shop_count.getText().toString()) > stock){
				Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_one, Toast.LENGTH_SHORT).show();
			}else if(shop_count.getText().toString().equals("0")){
				Toast.makeText(ShopDetailActivity.this,R.string.shop_count_empty, Toast.LENGTH_SHORT).show();
			}else{
				// Before any Buy, the baseline is the quantity the cart held on entry. After a
				// Buy, it is the count that Buy already pushed. Example: the cart had 2 and Buy
				// used 5, so the totals rose by 3; setting 6 and adding to the cart then adds only
				// 1.
				if(!isClick){
					getTotalPrice(Integer.parseInt(shop_count.getText().toString()),price);
					Intent back = new Intent();
					int tc = Integer.parseInt(shop_count.getText().toString());
					float to = Float.parseFloat(totalPrice.replace(',', '.'));
					// The caller receives the final quantity and line total as the "count" and
					// "total" result extras.
					back.putExtra("count", tc);
					back.putExtra("total", to);
					setResult(RESULT_OK, back);
					if(flag.equals("search"))
						ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, to, tc));
					// saveCount updates ShopInfoActivity's totals first; saveData then copies
					// those updated totals into the shop's JoinCache.
					saveCount(itemCount);
					saveData();
				}else{
					getTotalPrice(Integer.parseInt(shop_count.getText().toString()),price);
					Intent back = new Intent();
					int tc = Integer.parseInt(shop_count.getText().toString());
					float to = Float.parseFloat(totalPrice.replace(',', '.'));
					back.putExtra("count", tc);
					back.putExtra("total", to);
					setResult(RESULT_OK, back);
					if(flag.equals("search"))
						ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, to, tc));
					saveCount(onceCount);
					saveData();
				}
				// Closes the page after either branch, using the slide animation from the
				// overridden finish.
				finish();
			}
			break;
		case R.id.button_shopDetail_buy:
			// A userid of 0 means no login, so the login screen opens instead.
			if(userid != 0){
				if(stock == 0){
					Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_two, Toast.LENGTH_SHORT).show();
				}else if(Long.parseLong(shop_count.getText().toString()) > stock){
					Toast.makeText(ShopDetailActivity.this,R.string.stock_shortage_one, Toast.LENGTH_SHORT).show();
				}else if(shop_count.getText().toString().equals("0")){
					Toast.makeText(ShopDetailActivity.this,R.string.shop_count_empty, Toast.LENGTH_SHORT).show();
				}else{
					// The first Buy measures the cart change from itemCount and records the count
					// as the new baseline. Later Buys measure from the previous onceCount, so
					// returning from the order screen and buying again does not count the same
					// units twice.
					if(isOnce){
						saveCount(itemCount);
						saveData();
						getTotalPrice(Integer.parseInt(shop_count.getText().toString()),price);
						Intent back = new Intent();
						setResult(RESULT_OK, back);
						onceCount = count;
						isOnce = false;
					}else{
						saveCount(onceCount);
						saveData();
						getTotalPrice(Integer.parseInt(shop_count.getText().toString()),price);
						Intent back = new Intent();
						setResult(RESULT_OK, back);
					}
					onceCount = count;
					// From now on the cart button also measures from onceCount.
					isClick = true;
					Intent buy = new Intent(ShopDetailActivity.this, CommitOrderActivity.class);
					// The order screen gets the shop, the item, the quantity, the unit price and
					// the parsed line total.
					buy.putExtra("tag", 2);
					buy.putExtra("shopid", shopid);
					buy.putExtra("itemId", itemId);
					buy.putExtra("count", count);
					buy.putExtra("price", price);
					buy.putExtra("totalPrice", Float.parseFloat(totalPrice.replace(',', '.')));
					startActivity(buy);
				}
			}else{
				Intent login = new Intent(ShopDetailActivity.this, LoginActivity.class);
				startActivity(login);
			}
			// This runs for both the login and the order paths.
			overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
			break;
		case R.id.button_shopDetail_backShop:
			// Unless the page was opened from the shop page, it opens ShopInfoActivity for this
			// shop, and closes itself as well when opened from the cart. From the shop page it
			// only finishes.
			if(!flag.equals("shop")){
				Intent intent = new Intent(ShopDetailActivity.this,ShopInfoActivity.class);
				intent.putExtra("shopid", shopid);
				startActivity(intent);
				if(flag.equals("cart"))
					finish();
			}else
				finish();
			break;
		case R.id.imageView_shopDetail_phone:
			// Shows the shared confirmation popup centred on the page's root view.
			Utils.dialog(dialog_view, ShopDetailActivity.this);
			Utils.mPopupWindow.showAtLocation((View) findViewById(R.id.shop_detail_parent), Gravity.CENTER, 0, 0);
			break;
		case R.id.shop_detail_img1:
			// Each thumbnail opens the full-screen viewer at its own index, 0 to 2.
			bigPictrue(0);
			break;
		case R.id.shop_detail_img2:
			bigPictrue(1);
			break;
		case R.id.shop_detail_img3:
			bigPictrue(2);
			break;
		case R.id.dialog_cancle:
            Utils.mPopupWindow.dismiss();
			break;
		case R.id.dialog_ok:			
			// Dials the merchant number from shop. shop is set only by getShopData's success
			// callback.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + shop.getPhoneno()));
            startActivity(intent);
            Utils.mPopupWindow.dismiss();
            // Passes the shop id to Utils.setMerchantPhoCount after the call intent is started.
            Utils.setMerchantPhoCount(shopid);
			break;
		}
	}
	
	private HackyViewPager mViewPager;
	private ImageView[] imageView_icons;
	private List<HomeFragment> mFragments = new ArrayList<HomeFragment>();
	private void initViewPager() {
		// The page count follows the image names: no img2 and no img3 gives 1, no img3 gives 2,
		// and anything else gives 3. So an empty img2 with a set img3 still gives 3.
		if(TextUtils.isEmpty(img3) && TextUtils.isEmpty(img2)){
			viewPageCount(1);
			len = 1;
		}else if(TextUtils.isEmpty(img3)){
			viewPageCount(2);
			len = 2;
		}else{
			viewPageCount(3);
			len = 3;
		}
		mViewPager = (HackyViewPager) findViewById(R.id.viewPager_detail_vp);
		// A limit of 2 keeps every page of a three-page pager alive, so pages are not rebuilt
		// while cycling.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size();
			}
			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	
			@Override
			public void onPageSelected(int position) {
				// Dots exist only when img2 is non-empty, the same test that creates them below.
				// Selecting a page turns its dot white and every other dot grey.
				if(!TextUtils.isEmpty(img2)){
					imageView_icons[position].setBackgroundResource(R.drawable.dot_white);
					for (int i = 0; i < imageView_icons.length; i++) {  
						if (i != position) {    
							imageView_icons[i].setBackgroundResource(R.drawable.dot_grey);    
						}
					}
				}				
			}			
			@Override//页面滚动时回调，提供了当前滚动信息
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override//当页面的滚动状态改变时会调用到
			public void onPageScrollStateChanged(int state) {
			}
		});
		//轮播指示点
		if(!TextUtils.isEmpty(img2)){
			LinearLayout linearLayout_iconLayout = (LinearLayout) findViewById(R.id.linearLayout_iconLayout);    
		    imageView_icons = new ImageView[mFragments.size()];    
		    for (int i = 0; i < imageView_icons.length; i++) {    
		        imageView_icons[i] = new ImageView(this);    
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
		        layoutParams.setMargins(10, 0, 10, 0);		        
		        imageView_icons[i].setLayoutParams(layoutParams);    
		        imageView_icons[i].setPadding(10, 0, 10, 0);             
		        if (i == 0) {    
		            imageView_icons[i].setBackgroundResource(R.drawable.dot_white);    
		        } else {    
		            imageView_icons[i].setBackgroundResource(R.drawable.dot_grey);    
		        }    
		        imageView_icons[i].setId(i);    
		        imageView_icons[i].setOnClickListener(this);    
		        linearLayout_iconLayout.addView(imageView_icons[i]);    
		    }
		}		
		mViewPager.setCurrentItem(0);
		//轮播计时器
		timer = new Timer(true);	
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						int index = mViewPager.getCurrentItem();
						if (index == mFragments.size() - 1) {
							index = 0;
						}else{
							index++;
						}
						mViewPager.setCurrentItem(index);
					}
				});				
			}
		}, 4000, 4000);
	}
	
	private void viewPageCount(int size) {
		// Each fragment gets its own position as "status", a tag of 10 and all three image names.
		// The fragments are appended to mFragments, which the adapter and dots read.
		for (int i = 0; i < size; i++) {
			Bundle bundle = new Bundle();
			bundle.putInt("status", i);
			bundle.putInt("tag", 10);
			bundle.putString("img1", img1);
			bundle.putString("img2", img2);
			bundle.putString("img3", img3);
			HomeFragment home = new HomeFragment();
			home.setArguments(bundle);
			mFragments.add(home);
		}
	}
	
	private void getShopImg(){
		// Each non-empty image name is loaded into its thumbnail. img1 is also passed to the
		// one-argument Utils.loadImage.
		if(!TextUtils.isEmpty(img1)){
			Utils.loadImage("http://www.shopmall.example/image/upload/ItemImage/" + img1, imageView_img1, "1");
			Utils.loadImage("http://www.shopmall.example/image/upload/ItemImage/" + img1);
		}
		if(!TextUtils.isEmpty(img2))
			Utils.loadImage("http://www.shopmall.example/image/upload/ItemImage/" + img2, imageView_img2,"1");
		if(!TextUtils.isEmpty(img3))
			Utils.loadImage("http://www.shopmall.example/image/upload/ItemImage/" + img3, imageView_img3,"1");
	}
	
	private void bigPictrue(int position){
		// The viewer gets the tapped index and the total image count from len.
		Intent intent = new Intent(mContext, ShowBigPictrue.class);
		intent.putExtra("position", position);
		intent.putExtra("len", len);
		startActivity(intent);
    }
	
	/**
	 * Requests the merchant by shopid. On success, fastjson maps the body onto Shop, the header is
	 * filled and the logo loads with the default placeholder. The isEmpty overlay is hidden only
	 * then, so a failure leaves it showing.
	 */
	private void getShopData(){
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				shop = JSONObject.parseObject(data.result, Shop.class);
				reachTime = shop.getReach_time();
				// An empty shop name falls back to a string resource.
				if(!TextUtils.isEmpty(shop.getName()))
					shop_name.setText(shop.getName());
				else
					shop_name.setText(R.string.shop_name);
				item_name.setText(itemName);
				shop_distance.setText(String.valueOf(shop.getMax_scope()));
				shop_time.setText(String.valueOf(reachTime));
				shop_minPrice.setText(String.valueOf(shop.getOrder_min_price()));
				shop_phone.setText(shop.getPhoneno());
				bitmapUtils.display(shop_logo, "http://www.shopmall.example/image/upload/ShopLogo/" + shop.getLogo_file(),mDisplayConfig);
				isEmpty.setVisibility(View.GONE);
			}
			
		};
		ShopService.getMerchantInfo(callback, shopid);
	}
	
	/**
	 * Requests the item by itemId and reads description, stock, sales and image0 to image2 from
	 * the JSON.
	 */
	private void getShopDetail(){
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject info = JSONObject.parseObject(data.result);
				description = info.getString("description");
				stock = info.getLong("stock");
				sales = info.getString("sales");
				img1 = info.getString("image0");
				img2 = info.getString("image1");
				img3 = info.getString("image2");
				// An empty description falls back to a string resource.
				if(!TextUtils.isEmpty(description))
					shop_description.setText(description);
				else
					shop_description.setText(R.string.merchant_description_content);
				shop_sales.setText(sales);
				shop_stock.setText("库存 "+stock+" 件");
				
				// Both steps need img1 to img3, so they run only after the response fields are
				// stored.
				initViewPager();
				getShopImg();
			}
			
		};
		ShopService.itemList(callback, itemId);	
	}
	
	/**
	 * A whole result goes through String.valueOf(float): 2 x 3.0 gives "6.0". Otherwise the value
	 * is formatted with one decimal and DecimalFormat's default half-even rounding: 2 x 1.25 gives
	 * "2.5", and 1 x 0.25 gives ".2", with no leading zero; a locale with a decimal comma gives "2,5".
	 * Callers parse this string back with Float.parseFloat, reading a comma as the point.
	 */
	private void getTotalPrice(int count,float price){
		if((count*price)%1 == 0){
			totalPrice = String.valueOf(count*price);
		}else{
			totalPrice = new DecimalFormat(".0").format(count*price);
		}
	}
	
	private void saveData(){
		// The cart entry key joins the shop and item ids, as in "12:345". Saving the same item
		// again replaces its entry and stores the stepper's current text as the quantity. It uses
		// shop.getName(), so the merchant response must have arrived first.
		ShopInfoActivity.map.put(shopid + ":" + itemId,
				new CartCache(shopid + ":" + itemId,
						shopid, shop.getName(), itemName, img1, unit, shop_count.getText().toString(), stock, price, beginTime, endTime));	
		// From the cart, the shop's JoinCache takes this activity's getTotalPrice and
		// getTotalCount fields. From anywhere else it copies ShopInfoActivity's running totals
		// that saveCount has just updated.
		if(flag.equals("cart"))
			ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, getTotalPrice, getTotalCount));
		else
			ShopInfoActivity.shopid_joinMap.put(shopid, new JoinCache(shopid, ShopInfoActivity.totalPrice, ShopInfoActivity.totalCount));
	}
		
	/**
	 * Moves the shared cart totals by the difference between the current count and the given
	 * baseline. With a baseline of 2, a count of 5 and a price of 3.5, totalCount rises by 3 and
	 * totalPrice by 10.5. A lower count subtracts the same way. The labels on ShopInfoActivity
	 * are set only once a shop page has made them (a search can open this page before any).
	 */
	private void saveCount(int itemCount){
		if(count>itemCount){
			ShopInfoActivity.totalCount += (count-itemCount);
			ShopInfoActivity.totalPrice += (count-itemCount)*price;
		}else{
			ShopInfoActivity.totalCount -= (itemCount-count);
			ShopInfoActivity.totalPrice -= (itemCount-count)*price;
		}
		if(ShopInfoActivity.total_count == null)
			return;
		ShopInfoActivity.total_count.setText(String.valueOf(ShopInfoActivity.totalCount));
		if(ShopInfoActivity.totalPrice%1 == 0)
			ShopInfoActivity.total_price.setText(String.valueOf((int)ShopInfoActivity.totalPrice));
		else
			ShopInfoActivity.total_price.setText(new DecimalFormat(".0").format(ShopInfoActivity.totalPrice));
	}
	
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_right_enter,R.anim.left_right_exit);
    }

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the carousel from posting page changes once the activity is
		// destroyed.
		super.onDestroy();
		if(timer != null)
			timer.cancel();
	}
}
