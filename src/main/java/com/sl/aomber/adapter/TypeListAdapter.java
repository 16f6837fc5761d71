/*
 * Supplies a dropdown with a fixed two-row list of search types. getItem returns the label text
 * and getItemId returns the row position, so callers get 0 for the first row and 1 for the second.
 */
package com.sl.aomber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.aomber.R;

/**
 * 搜索类型下拉列表：固定两行，店铺在前，商品在后（SearchShop 按此顺序取值）
 */
public class TypeListAdapter extends BaseAdapter {

	private String[] data = { "店铺", "商品" };
	private Context context;

	public TypeListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public String getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is passed in, so the label below must
			// be set on every call, or recycled rows would keep stale text.
			convertView = View.inflate(context, R.layout.item_type_list, null);
		}
		((TextView) convertView.findViewById(R.id.textView_type_list))
				.setText(data[position]);
		return convertView;
	}
}
