/*
 * Lists cart entries from the static ShopInfoActivity.map for the order screen. Its keys have the
 * form "shopid:id". Each constructor copies a different slice of that map into data: every entry,
 * the entries of one shop, or one exact item. The all-entries constructor also sorts by id, drops
 * items whose shop is closed at the current time and subtracts their cost from
 * CommitOrderActivity.totalPrice. That total must therefore be set before this constructor runs.
 * getView binds shop name, item name, count, unit price and thumbnail with recycled holders.
 */
package com.sl.aomber.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.sl.aomber.R;
import com.sl.aomber.activity.CommitOrderActivity;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.entity.CartCache;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommitAdapter extends BaseAdapter {

	private List<CartCache> data = new ArrayList<>();
	private Context context;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;

	@SuppressLint("SimpleDateFormat")
	public CommitAdapter(Context context) {
		this.context = context;
		mBitmapUtils = new BitmapUtils(context);
		mDisplayConfig = new BitmapDisplayConfig();
		mDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_logo));
		// Copies every cart entry regardless of shop, because the map's iteration order is not
		// used for display.
		Set<Map.Entry<String,CartCache>> entrys = ShopInfoActivity.map.entrySet();
		for (Map.Entry<String,CartCache> entry : entrys ) {
			data.add(entry.getValue());
        }
		// Sorting by each entry's getId() value gives a stable display order, since the map's own
		// order cannot be relied on.
		Collections.sort(data, new Comparator<CartCache>() {
			@Override
			public int compare(CartCache lhs, CartCache rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});
		// Drop items whose shop is closed now and take them off the order total
		int nowTime = Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
		// Walking from the end lets data.remove(i) run without shifting the indices still to be
		// visited.
		for (int i = data.size() - 1; i >= 0; i--) {
			CartCache cartCache = data.get(i);
			// Same-day hours, e.g. begin 900 and end 2100: at 2130 the shop counts as closed. The
			// begin time is included and the end time is not.
			if (cartCache.getEnd_time() > cartCache.getBegin_time()) {
				if (nowTime < cartCache.getBegin_time() || nowTime >= cartCache.getEnd_time()) {
					// The count string is parsed, so count "3" at price 2.5 takes 7.5 off the
					// total.
					CommitOrderActivity.totalPrice -= Integer.parseInt(cartCache.getCount()) * cartCache.getPrice();
					data.remove(i);
				}
			} else if (nowTime > cartCache.getEnd_time() && nowTime < cartCache.getBegin_time()) {
				CommitOrderActivity.totalPrice -= Integer.parseInt(cartCache.getCount()) * cartCache.getPrice();
				data.remove(i);
			}
		}

	}

	public CommitAdapter(Context context, String shopid) {
		this.context = context;
		mBitmapUtils = new BitmapUtils(context);
		mDisplayConfig = new BitmapDisplayConfig();
		mDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_logo));
		Set<Map.Entry<String,CartCache>> entrys = ShopInfoActivity.map.entrySet();
		for (Map.Entry<String,CartCache> entry : entrys ) {
			// The shop id is the key's prefix before the first colon, so "12:34" is kept when
			// shopid is "12".
			int index = entry.getKey().indexOf(":");
			String shop_id = entry.getKey().subSequence(0, index) + "";
			if(shop_id.equals(shopid)){
				data.add(entry.getValue());
			}
        }
	}

	public CommitAdapter(Context context, String shopid, String id) {
		this.context = context;
		mBitmapUtils = new BitmapUtils(context);
		mDisplayConfig = new BitmapDisplayConfig();
		mDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_logo));
		Set<Map.Entry<String, CartCache>> entrys = ShopInfoActivity.map.entrySet();
		for (Map.Entry<String, CartCache> entry : entrys) {
			// Matches only the exact key, so data holds at most one entry.
			if (entry.getKey().equals(shopid + ":" + id)) {
				data.add(entry.getValue());
			}
		}
	}

	/**
	 * Returning false for every position makes the rows non-clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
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
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_commit_order, null);
			holder.shop_name = (TextView) convertView.findViewById(R.id.textView_commit_shopName);
			holder.name = (TextView) convertView.findViewById(R.id.textView_commit_name);
			holder.price = (TextView) convertView.findViewById(R.id.textView_commit_singlePrice);
			holder.count = (TextView) convertView.findViewById(R.id.textView_commit_count);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView_commit_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		CartCache data = this.data.get(position);
		holder.shop_name.setText(data.getShop_name());
		holder.name.setText(data.getName());
		holder.count.setText("x " + data.getCount());

		// A whole-number price prints without decimals; any other prints with one decimal, e.g.
		// 3.5 prints "3.5".
		if (data.getPrice() % 1.0 == 0) {
			int mPrice = (int) (data.getPrice());
			holder.price.setText(mPrice + " 元/" + data.getUnit());
		} else {
			holder.price.setText(new DecimalFormat(".0").format(data.getPrice()) + " 元/" + data.getUnit());
		}
		if (data.getThumb_img_name() != null && !"".equals(data.getThumb_img_name())) {
			mBitmapUtils.display(holder.img, "http://www.shop-images.example/image/upload/ItemImage/" + data.getThumb_img_name(), mDisplayConfig);
		}
		return convertView;
	}

	private class Holder {
		private TextView shop_name;
		private TextView name;
		private TextView price;
		private TextView count;
		private ImageView img;
	}
}
