/*
 * Lists search results with the place name on one line and the city joined with the district on
 * the second. The two text views are cached in a holder tag for recycled rows.
 */
package com.sl.aomber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.entity.SearchAddressItem;

import java.util.List;

/**
 * 地址搜索结果列表: 地点名称与所在城市区域
 */
public class SearchAddressAdapter extends BaseAdapter {

	private List<SearchAddressItem> data;
	private Context context;

	public SearchAddressAdapter(List<SearchAddressItem> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public SearchAddressItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets its holder attached as a tag; a recycled row already carries one, so each
		// view is searched only once.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_search_address, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.textView_search_name);
			holder.district = (TextView) convertView.findViewById(R.id.textView_search_district);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SearchAddressItem item = data.get(position);
		holder.name.setText(item.getName());
		// 城市 + 区域, 缺项不显示
		holder.district.setText((item.getCity() == null ? "" : item.getCity())
				+ (item.getDistrict() == null ? "" : item.getDistrict()));
		return convertView;
	}

	private class ViewHolder {
		private TextView name;
		private TextView district;
	}
}
