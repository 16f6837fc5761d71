/*
 * Renders each type's name in a single-text row, inflating only when the list has no view to
 * recycle. A null list shows as empty.
 */
package com.sl.aomber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.entity.TypeDropdown;

import java.util.List;

/**
 * 首页店铺类型下拉列表（列表前另有"全部"表头）
 */
public class DropdownListAdapter extends BaseAdapter {

	private List<TypeDropdown> data;
	private Context context;

	public DropdownListAdapter(List<TypeDropdown> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public TypeDropdown getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views are used as they are; this works because the name text, the row's
			// only content, is set on every call.
			convertView = View.inflate(context, R.layout.item_dropdown_list, null);
		}
		((TextView) convertView.findViewById(R.id.textView_dropdown_list))
				.setText(data.get(position).getName());
		return convertView;
	}
}
