/*
 * Shows search results as item rows with name, price and thumbnail, plus a "closed" overlay when
 * the item's shop is outside its running hours. Row views are cached per position in lmap rather
 * than recycled through convertView. Each overlay view is kept in closeItem in the order its row
 * was first built. setData and addData change the list in place, and the caller refreshes the list
 * so getView rebinds the rows.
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
import com.sl.aomber.entity.Item;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class SearchShopAdapter extends BaseAdapter {

	/**
	 * Overlay views, added once per newly built row.
	 */
	private List<View> closeItem;
	private List<Item> data;
	private Context context;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;
	/**
	 * The times are recomputed on every getView and hold only the values of the last bound row.
	 */
	private int beginTime;
	private int endTime;
	private int nowTime;
	private HashMap<Integer, View> lmap = new HashMap<Integer, View>();//保存新创建的ITEM

	@SuppressLint("UseSparseArrays")
	public SearchShopAdapter(List<Item> data, Context context) {
		this.data = data;
		this.context = context;
		closeItem = new ArrayList<>();
		mBitmapUtils = new BitmapUtils(context);
		mDisplayConfig = new BitmapDisplayConfig();
		mDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_logo));
	}

	/**
	 * Clears and refills the list given to the constructor, so the caller's list is changed too.
	 * Cached row views stay in lmap and are rebound to the new items by position.
	 */
	public void setData(List<Item> data) {
		this.data.clear();
		this.data.addAll(data);
	}

	public void addData(List<Item> data) {
		this.data.addAll(data);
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

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Item data = this.data.get(position);
		View view;
		ViewHolder holder;

		// A row is built only on the first request for its position; later calls reuse the same
		// view from lmap.
		if (lmap.get(position) == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.item_list, null);
			holder.shop_close = view.findViewById(R.id.relative_shop_close);
			holder.name =  (TextView) view.findViewById(R.id.textView_item_name);
			holder.price =  (TextView) view.findViewById(R.id.textView_item_price);
			holder.img =  (ImageView) view.findViewById(R.id.imageView_item_img);
			closeItem.add(holder.shop_close);
			lmap.put(position, view);
			view.setTag(holder);
		} else {
			view = lmap.get(position);
			holder = (ViewHolder) view.getTag();
		}
		// Show the "closed" overlay when the shop is outside its opening hours
		beginTime = Integer.parseInt(data.getRunning_begin_time().replace(":",""));
		endTime = Integer.parseInt(data.getRunning_end_time().replace(":",""));
		nowTime = Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
		// The overlay is reset to hidden before the test, because a reused row may have shown it
		// earlier.
		closeItem.get(position).setVisibility(View.GONE);
		// Same-day hours, e.g. 900 to 2100, are closed before opening or from closing time on.
		// Overnight hours, e.g. 2200 to 200, are closed only strictly between them, such as at
		// 1000.
		if(endTime > beginTime) {
			if(nowTime < beginTime || nowTime >= endTime) {
				closeItem.get(position).setVisibility(View.VISIBLE);
			}
		}else if(nowTime > endTime && nowTime < beginTime)
		{
			closeItem.get(position).setVisibility(View.VISIBLE);
		}

		// The add button in the shared item_list layout is hidden on every bind, so search rows
		// never show it.
		view.findViewById(R.id.add).setVisibility(View.GONE);
		holder.name.setText(data.getName());
		// A whole-number price prints without decimals, e.g. 8.0 as "8"; any other prints with one
		// decimal.
		if (data.getPrice() % 1.0 == 0) {
			int mPrice = (int)(data.getPrice());
			holder.price.setText(mPrice + " 元/"+data.getUnit());
		} else  {
			holder.price.setText(new DecimalFormat(".0").format(data.getPrice())+ " 元/"+data.getUnit());
		}
		if (data.getThumb_img_name()!=null && !"".equals(data.getThumb_img_name())) {
			mBitmapUtils.display(holder.img,"http://www.shop-images.example/image/upload/ItemImage/"+data.getThumb_img_name(),mDisplayConfig);
		}
		return view;
	}

	private class ViewHolder {
		private View shop_close;
		private TextView name;
		private TextView price;
		private ImageView img;
	}
}
