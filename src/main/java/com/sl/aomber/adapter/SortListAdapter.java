/*
 * Renders sort options by their datename text in single-text rows, reusing views the list hands
 * back. A null list counts as empty.
 */
package com.sl.aomber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.entity.Sort;

import java.util.List;

/**
 * 首页排序列表
 */
public class SortListAdapter extends BaseAdapter {

	private List<Sort> data;
	private Context context;

	public SortListAdapter(List<Sort> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Sort getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_sort_list, null);
		}
		((TextView) convertView.findViewById(R.id.textView_sort_list))
				.setText(data.get(position).getDatename());
		return convertView;
	}
}
