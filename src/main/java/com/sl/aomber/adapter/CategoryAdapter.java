/*
 * Shows category names, with the selected position in orange and the rest in gray. It keeps one
 * row view per position instead of reusing convertView.
 */
package com.sl.aomber.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.entity.Category;

import java.util.HashMap;
import java.util.List;

/**
 * 店铺分类列表，选中的分类高亮
 */
@SuppressLint("UseSparseArrays")
public class CategoryAdapter extends BaseAdapter {

	private List<Category> data;
	private Context context;
	/**
	 * Starts at 0, so the first category appears selected. setSelectItem alone does not refresh
	 * the list.
	 */
	private int selectItem = 0;
	private HashMap<Integer, View> lmap = new HashMap<Integer, View>();//保存新创建的ITEM

	public CategoryAdapter(List<Category> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Category getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are cached by position and never recycled, so a position always gets the same view,
		// and its text and color are reset on every call.
		View view = lmap.get(position);
		if (view == null) {
			view = View.inflate(context, R.layout.item_category, null);
			lmap.put(position, view);
		}
		TextView name = (TextView) view.findViewById(R.id.textView_category_name);
		name.setText(data.get(position).getName());
		if (position == selectItem) {
			name.setTextColor(Color.parseColor("#EF7922"));
		} else {
			name.setTextColor(Color.parseColor("#b7b7b7"));
		}
		return view;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}
}
