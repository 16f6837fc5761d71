/*
 * Shows one order's details. The order number, shop id and shop name arrive as intent extras;
 * initView sets up the views and then requests the order through OrderService.orderDetail. On
 * success the header fields are parsed, the "items" array feeds OrderDetailAdapter, and setData
 * writes the header text. A failed request, or an "items" value of exactly "[]", shows a toast one
 * second later and closes the screen. Tapping any item opens ShopInfoActivity for the order's
 * shop.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.entity.OrderDetailItem;
import com.sl.aomber.service.OrderService;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 订单详情
 * 
 */
public class OrderDetailActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	/**
	 * Set in onCreate to the newest instance and reachable through the class; nothing here clears
	 * it.
	 */
	public static OrderDetailActivity instance = null;

	private Context mContext = this;

	/**
	 * The order number from the "No" extra; sent with the request and shown in the header.
	 */
	private String No; // 订单号
	private String shopid;// 商家店铺id
	private String shopName;// 商家名称

	// 订单数据
	private String order_time;
	/**
	 * These order fields are written in onSuccess, and setData reads them only after that, so it
	 * must not run before they are assigned.
	 */
	private double amount;
	private String address;
	private String receiver;
	private String phone;
	private String reach_time;
	private double dist_price;

	private View progressBar;
	private ListView mListView;
	private OrderDetailAdapter adapter;

	private ImageView img_back;

	private TextView txt_num;
	private TextView txt_order_time;
	private TextView txt_address;
	private TextView txt_receiver;
	private TextView txt_phone;
	private TextView txt_reachTime;
	private TextView txt_reachFree;
	private TextView txt_amount;
	private TextView txt_amount2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_detail);
		instance = this;
		initView();
	}

	// 初始化控件
	private void initView() {
		No = getIntent().getStringExtra("No");
		shopid = getIntent().getStringExtra("shopid");
		shopName = getIntent().getStringExtra("shopName");

		progressBar = findViewById(R.id.Linear_orderDetail_progress);
		mListView = (ListView) findViewById(R.id.listView_orderDetail_lv);

		img_back = (ImageView) findViewById(R.id.imageView_orderDetail_back);

		txt_num = (TextView) findViewById(R.id.textView_orderDetail_num);
		txt_order_time = (TextView) findViewById(R.id.textView_orderDetail_time);
		txt_address = (TextView) findViewById(R.id.textView_orderDetail_address);
		txt_amount = (TextView) findViewById(R.id.textView_orderDetail_totalPrice);
		txt_amount2 = (TextView) findViewById(R.id.textView_orderDetail_totalPrice2);

		txt_receiver = (TextView) findViewById(R.id.textView_orderDetail_receiver);
		txt_phone = (TextView) findViewById(R.id.textView_orderDetail_phone);
		txt_reachTime = (TextView) findViewById(R.id.textView_orderDetail_reachTime);
		txt_reachFree = (TextView) findViewById(R.id.textView_orderDetail_reachFree);

		// The progress view stays visible until the adapter has rows; with an empty item list it
		// remains until the delayed finish.
		mListView.setEmptyView(progressBar);// 先显示进度条

		mListView.setOnItemClickListener(this);
		img_back.setOnClickListener(this);

		// Called last, so every view exists before the callback can touch it.
		getOrderDetail();// 获取订单详情
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_orderDetail_back:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	// ListView点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 进入商家选中的商家首页
		Intent enterShop = new Intent(mContext, ShopInfoActivity.class);
		// Every row leads to the same shop, since the order carries a single shopid; the clicked
		// position is not used.
		enterShop.putExtra("shopid", shopid);
		enterShop.putExtra("shopName", shopName);
		startActivity(enterShop);
	}

	// 请求服务器的订单详情
	private void getOrderDetail() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// The Handler delays the toast and finish by 1 * 1000 ms, so the error message
				// appears one second after the failure.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext,
								R.string.order_detail_data_failed,
								Toast.LENGTH_LONG).show();
						finish();
					}
				}, 1 * 1000);
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject parseObject = JSONObject.parseObject(data.result);
				order_time = parseObject.getString("order_time");
				amount = parseObject.getDouble("amount");
				address = parseObject.getString("address");
				receiver = parseObject.getString("receiver");
				phone = parseObject.getString("phone_no");
				reach_time = parseObject.getString("reach_time");
				dist_price = parseObject.getDouble("dist_price");

				// Kept as raw text so the same string can be parsed into the list and compared
				// with "[]".
				String items = parseObject.getString("items");
				adapter = new OrderDetailAdapter(JSONArray.parseArray(items,
						OrderDetailItem.class));
				mListView.setAdapter(adapter);

				// 如果没有返回数据就显示错误信息
				if (items.equals("[]")) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext,
									R.string.order_detail_data_failed,
									Toast.LENGTH_LONG).show();
							finish();
						}
					}, 1 * 1000);
				}

				setData();// 设置数据
			}
		};
		OrderService.orderDetail(callback, No);
	}

	// 设置订单详情数据
	private void setData() {
		txt_num.setText("订单号：" + No);

		// Whole amounts drop the decimals, e.g. 12.0 shows "￥12", while 12.5 shows "￥12.5" through
		// DecimalFormat("0.0").
		if (amount % 1.0 == 0.0) {
			txt_amount.setText("订单金额：￥" + (int) amount);
		} else {
			txt_amount.setText("订单金额：￥" + new DecimalFormat("0.0").format(amount));
		}

		if (amount % 1.0 == 0.0) {
			txt_amount2.setText("￥" + (int) amount);
		} else {
			txt_amount2.setText("￥" + new DecimalFormat("0.0").format(amount));
		}

		txt_order_time.setText("成交时间："
				+ Utils.stringToDate(Long.valueOf(order_time)));
		txt_receiver.setText("收货人：" + receiver);
		txt_address.setText("收货地址：" + address);
		txt_phone.setText("联系电话：" + phone);
		txt_reachTime.setText(reach_time);

		// A distribution price of exactly zero shows the free_reach_price text; any other value is
		// concatenated as a raw double, so 5 shows as "￥5.0".
		if (dist_price == 0) {
			txt_reachFree.setText(R.string.free_reach_price);
		} else {
			txt_reachFree.setText("￥" + dist_price);
		}
	}

	/**
	 * Lists the order's items; every row also shows the shop name held by the activity.
	 */
	class OrderDetailAdapter extends BaseAdapter {
		private List<OrderDetailItem> data;

		private BitmapUtils mBitmapUtils;
		private BitmapDisplayConfig mDisplayConfig;

		public OrderDetailAdapter(List<OrderDetailItem> data) {
			this.data = data;

			// Builds one BitmapUtils per adapter; the display config makes a failed load show
			// default_logo.
			mBitmapUtils = new BitmapUtils(mContext);
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadFailedDrawable(mContext.getResources()
					.getDrawable(R.drawable.default_logo));
		}

		@Override
		public int getCount() {
			// A null list from parsing counts as zero rows, which keeps the empty view showing.
			return data == null ? 0 : data.size();
		}

		@Override
		public OrderDetailItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderDetailItem orderDetail = data.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.item_order_detail, null);
				holder = new ViewHolder();

				holder.shop_name = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_shopName);
				holder.name = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_name);
				holder.amount = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_amount);
				holder.number = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_number);
				holder.price = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_price);

				holder.phone = (TextView) convertView
						.findViewById(R.id.textView_orderDetail_shopPhone);
				holder.thumb_img_name = (ImageView) convertView
						.findViewById(R.id.imageView_orderDetail_shopphoto);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.shop_name.setText(shopName);
			holder.name.setText(orderDetail.getName());
			holder.phone.setText("商家电话：" + orderDetail.getUsername());
			holder.number.setText("x " + orderDetail.getNumber());
			// Whole line amounts drop the decimals (e.g. "￥8"), and fractional ones keep one
			// decimal (e.g. "￥8.5").
			if (orderDetail.getAmount() % 1.0 == 0.0) {
				int amount = (int) orderDetail.getAmount();
				holder.amount.setText("￥" + amount);
			} else {
				holder.amount.setText("￥"
						+ new DecimalFormat("0.0").format(orderDetail.getAmount()));
			}

			if (orderDetail.getPrice() % 1.0 == 0.0) {
				int price = (int) orderDetail.getPrice();
				// Shows the unit price followed by "元/" and the unit, e.g. "3元/" plus the unit
				// text.
				holder.price.setText(price + "元/" + orderDetail.getUnit());
			} else {
				holder.price.setText(new DecimalFormat("0.0").format(orderDetail
						.getPrice()) + "元/" + orderDetail.getUnit());
			}

			// A non-empty thumbnail name is loaded from the item-image path; otherwise
			// default_logo is set directly, so a recycled row does not keep the previous item's
			// image.
			if (orderDetail.getThumb_img_name() != null
					&& !"".equals(orderDetail.getThumb_img_name())) {
				mBitmapUtils.display(holder.thumb_img_name,
						"http://www.shop-images.example/image/upload/ItemImage/"
								+ orderDetail.getThumb_img_name(),
						mDisplayConfig);
			} else {
				holder.thumb_img_name.setImageResource(R.drawable.default_logo);
			}

			return convertView;
		}

		private class ViewHolder {
			private TextView shop_name;
			private TextView name;
			private TextView amount;
			private TextView number;
			private TextView price;
			private TextView phone;

			private ImageView thumb_img_name;
		}
	}

	/**
	 * Every finish, including the failure paths and the back button, plays the left-right slide
	 * transition.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter,
				R.anim.left_right_exit);
	}

}
