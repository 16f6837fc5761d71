/*
 * Shows one shop's details from the server in a single-row list. onCreate sets the layout, then
 * initView reads the "shopid" extra, inflates the two popup views (logo zoom and call
 * confirmation) and wires the click listeners, and only then does getMerchantInfo start the
 * request. On success the JSON is parsed into the shop field and wrapped in MerchantAdapter; until
 * then the list's empty view stays visible. The phone icon opens the confirmation popup, and its
 * OK button in onClick dials the shop and records the call through Utils. The map icon opens
 * LocationActivity with the shop's coordinates.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;

/**
 * 商家主页
 * 
 */
public class MerchantActivity extends Activity implements OnClickListener {
	/**
	 * Holds this activity so the anonymous callbacks and the inner adapter can inflate views and
	 * start intents without qualifying the outer class.
	 */
	private Context mContext = this;
	/**
	 * Assigned only in the request's onSuccess; the dial branch of onClick reads its phone number,
	 * so that branch depends on a successful load.
	 */
	private Shop shop;
	/**
	 * Taken from the "shopid" intent extra; used both as the request parameter and as the key for
	 * Utils.setMerchantPhoCount.
	 */
	private String shopid;

	private View isEmpty;
	private ListView mListView;
	private MerchantAdapter adapter;

	private ImageView merchant_back;

	// 图片放大的弹窗
	private ImageView img_icon;
	/**
	 * Inflated once and reused for every logo tap; img_icon inside it receives the tapped logo's
	 * drawable before the popup is shown.
	 */
	private View img_zoom;
	// 弹窗
	private View dialog_view;
	/**
	 * These two views live inside dialog_view, not in the activity layout, but they use this
	 * activity as their listener, so onClick handles their ids together with the back button.
	 */
	private TextView ok, cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_merchant);
		initView();
		// Runs after initView so that shopid and mListView are set before the request and its
		// callback use them.
		getMerchantInfo();// 获取商家信息
	}

	// 初始化控件
	private void initView() {
		shopid = getIntent().getStringExtra("shopid");

		img_zoom = View.inflate(mContext, R.layout.popup_window_imgzoom, null);
		img_icon = (ImageView) img_zoom.findViewById(R.id.popup_img_zoom);

		isEmpty = findViewById(R.id.Linear_merchant_isEmpty);
		mListView = (ListView) findViewById(R.id.listView_merchant_lv);
		merchant_back = (ImageView) findViewById(R.id.imageView_merchant_back);

		dialog_view = View.inflate(mContext, R.layout.popup_window_dialog, null);
		ok = (TextView) dialog_view.findViewById(R.id.dialog_ok);
		cancle = (TextView) dialog_view.findViewById(R.id.dialog_cancle);

		// While no adapter is set the list has no rows, so isEmpty shows; once the adapter reports
		// its one row, the list takes its place.
		mListView.setEmptyView(isEmpty);

		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);
		merchant_back.setOnClickListener(this);
	}

	// 请求服务器获取商家信息
	private void getMerchantInfo() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// fastjson fills Shop's properties from the JSON fields with matching names.
				shop = JSONObject.parseObject(data.result, Shop.class);

				adapter = new MerchantAdapter(shop);
				mListView.setAdapter(adapter);
			}
		};
		ShopService.getMerchantInfo(callback, shopid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_merchant_back:
			finish();
			break;
		case R.id.dialog_ok:// 拨打电话
			// ACTION_CALL places the call directly instead of opening the dialer with the number.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ shop.getPhoneno()));
			startActivity(intent);
			// Closes the confirmation popup that Utils.dialog created when the phone icon was
			// tapped.
			Utils.mPopupWindow.dismiss();

			Utils.setMerchantPhoCount(shopid);
			break;
		case R.id.dialog_cancle:// 取消
			Utils.mPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Presents one Shop as exactly one row: getCount is fixed at 1, so the ListView always shows a
	 * single item once this adapter is set.
	 */
	class MerchantAdapter extends BaseAdapter {
		private Shop data;

		public MerchantAdapter(Shop data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			Holder holder;
			// View-holder pattern: child views are looked up only when a new row is inflated and
			// are cached in the tag for recycled rows.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
						R.layout.item_merchant_info, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.textView_merchant_name);
				holder.shop_time = (TextView) convertView
						.findViewById(R.id.textView_merchant_shopTime);
				holder.address = (TextView) convertView
						.findViewById(R.id.textView_merchant_address);
				holder.reach_time = (TextView) convertView
						.findViewById(R.id.textView_merchant_reachTime);
				holder.order_min_price = (TextView) convertView
						.findViewById(R.id.textView_merchant_minPrice);
				holder.distance = (TextView) convertView
						.findViewById(R.id.textView_merchant_distance);
				holder.logo_file = (ImageView) convertView
						.findViewById(R.id.imageView_merchant_logo_file);
				holder.shipping_fee = (TextView) convertView
						.findViewById(R.id.textView_merchant_reachPrice);
				holder.shipping_fee2 = (TextView) convertView
						.findViewById(R.id.textView_merchant_reachPrice2);
				holder.phoneno = (TextView) convertView
						.findViewById(R.id.textView_merchant_phoneno);
				holder.phone = (ImageView) convertView
						.findViewById(R.id.imageView_merchant_phone);

				holder.img_map = (ImageView) convertView
						.findViewById(R.id.imageView_merchant_location);
				holder.sdesc = (TextView) convertView
						.findViewById(R.id.textView_merchant_description);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.name.setText(data.getName());
			// The name is set first and then replaced with R.string.shop_name when it is null or
			// empty.
			if (TextUtils.isEmpty(data.getName())) {
				holder.name.setText(R.string.shop_name);
			}
			holder.shop_time.setText(data.getRunning_begin_time() + "-"
					+ data.getRunning_end_time());
			holder.address.setText(data.getAddress());
			holder.phoneno.setText(data.getPhoneno());
			holder.reach_time.setText(data.getReach_time() + "分钟");

			if (!TextUtils.isEmpty(data.getSdesc())) {
				holder.sdesc.setText(data.getSdesc());
			} else {
				holder.sdesc.setText(R.string.merchant_description_content);
			}

			// A value whose remainder by 1.0 is zero has no fraction, so 5.0 prints as "￥5"
			// through the int cast, while 5.5 takes the DecimalFormat("0.0") branch and prints
			// "￥5.5".
			if (data.getShipping_fee() % 1.0 == 0.0) {
				holder.shipping_fee.setText("￥"
						+ (int) data.getShipping_fee());
			} else {
				holder.shipping_fee.setText("￥"
						+ new DecimalFormat("0.0").format(data.getShipping_fee()));
			}
			if (data.getOrder_min_price() % 1.0 == 0.0) {
				holder.order_min_price.setText("￥"
						+ (int) data.getOrder_min_price());
			} else {
				holder.order_min_price.setText("￥"
						+ new DecimalFormat("0.0").format(data.getOrder_min_price()));
			}

			// This field shows the order minimum price without a currency sign, using the same
			// whole-number rule.
			if (data.getOrder_min_price() % 1.0 == 0.0) {
				holder.shipping_fee2.setText(String.valueOf((int) data
						.getOrder_min_price()));
			} else {
				holder.shipping_fee2.setText(new DecimalFormat("0.0")
						.format(data.getOrder_min_price()));
			}

			// Whole distances print without decimals, e.g. 3.0 gives "3km"; otherwise one decimal
			// is kept, e.g. 2.5 gives "2.5km".
			if (data.getMax_scope() % 1.0 == 0.0) {
				holder.distance.setText((int) data.getMax_scope() + "km");
			} else {
				holder.distance
						.setText(new DecimalFormat(".0").format(data.getMax_scope())
								+ "km");
			}

			// The logo file name from the shop is appended to the shop-logo image path and loaded
			// into the logo view through Utils.loadImage.
			Utils.loadImage(
					"http://www.shop-images.example/image/upload/ShopLogo/"
							+ data.getLogo_file(), holder.logo_file, "");

			// Listeners are reattached on every getView call, so a recycled row always acts on the
			// current data.
			holder.phone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Utils.dialog builds Utils.mPopupWindow around dialog_view; showing it
					// centred over merchant_parent presents the call confirmation whose buttons
					// onClick handles.
					Utils.dialog(dialog_view, mContext);
					Utils.mPopupWindow.showAtLocation(
							(View) findViewById(R.id.merchant_parent),
							Gravity.CENTER, 0, 0);
				}
			});

			// Copied into a final local because the anonymous listener below can only capture
			// final locals.
			final Holder logoHolder = holder;
			holder.logo_file.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Reuses whatever drawable the logo view currently holds, so the zoom shows
					// the loaded image without a second request.
					img_icon.setImageDrawable(logoHolder.logo_file
							.getDrawable());
					
					Utils.imgDialog(img_zoom, mContext);
					Utils.mPopupWindow.showAtLocation(img_zoom,
							Gravity.CENTER, 0, 0);
				}
			});

			holder.img_map.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent map = new Intent(mContext, LocationActivity.class);
					// Shop keeps the coordinates as strings; they are parsed to doubles for
					// LocationActivity's "x" and "y" extras.
					map.putExtra("x", Double.parseDouble(data.getX()));
					map.putExtra("y", Double.parseDouble(data.getY()));
					startActivity(map);
				}
			});
			return convertView;
		}

		/**
		 * Caches the child views of item_merchant_info for one row.
		 */
		private class Holder {
			private TextView name;
			private TextView shop_time;
			private TextView address;
			private TextView reach_time;
			private TextView order_min_price;
			private TextView distance;
			private ImageView logo_file;
			private TextView shipping_fee;
			private TextView shipping_fee2;
			private TextView phoneno;
			private ImageView phone;

			private ImageView img_map;
			private TextView sdesc;
		}
	}

	/**
	 * Overridden so every finish, including the back button branch of onClick, plays the
	 * left-right slide; overridePendingTransition has to follow finish to apply to this exit.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter,
				R.anim.left_right_exit);
	}
}
