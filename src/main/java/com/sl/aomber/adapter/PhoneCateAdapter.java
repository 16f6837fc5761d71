/*
 * Renders a category list of names with icons and highlights the selected row. Each row view is
 * built once per position, kept in lmap and reused for that position, so convertView is ignored.
 * selectItem holds the highlighted position. setSelectItem only stores the new index, and the
 * highlight changes the next time getView runs for the affected rows.
 */
package com.sl.aomber.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.sl.aomber.R;
import com.sl.aomber.entity.PhoneCate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class PhoneCateAdapter extends BaseAdapter {

    private List<PhoneCate> data;
    private Context context;
    private BitmapUtils mBitmapUtils;
    /**
     * Defaults to 0, so the first category is highlighted until setSelectItem is called.
     */
    private int selectItem = 0;
    /**
     * Collects each row's name TextView as rows are first built.
     */
    private List<TextView> listName;
    private HashMap<Integer, View> lmap = new HashMap<Integer, View>();//保存新创建的ITEM


    public PhoneCateAdapter(List<PhoneCate> data, Context context) {
        this.data = data;
        this.context = context;
        mBitmapUtils = new BitmapUtils(context);
        listName = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public PhoneCate getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        Holder holder;
        PhoneCate cate = data.get(position);
        // Reuse is keyed by position, not by convertView, so every position keeps its own view for
        // the adapter's lifetime.
        if (lmap.get(position) == null) {
            holder = new Holder();
            view = View.inflate(context, R.layout.item_phone_category, null);
            holder.name = (TextView) view.findViewById(R.id.phone_cate_name);
            holder.icon = (ImageView) view.findViewById(R.id.phone_cate_icon);
            listName.add(holder.name);
            lmap.put(position, view);
            view.setTag(holder);
        } else {
            view = lmap.get(position);
            holder = (Holder) view.getTag();
        }

        holder.name.setText(cate.getName());
        // Icons are loaded only when a logo file is given; the value is passed to BitmapUtils as
        // is.
        if (!TextUtils.isEmpty(cate.getLogo_file())) {
            mBitmapUtils.display(holder.icon, cate.getLogo_file());
        }
        // The color is reapplied on every bind, so the old row loses its highlight once it is
        // rebound.
        if (position == selectItem) {
            holder.name.setTextColor(Color.parseColor("#EF7922"));
        } else {
            holder.name.setTextColor(Color.parseColor("#b7b7b7"));
        }
        return view;
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }

    private class Holder {
        private TextView name;
        private ImageView icon;
    }
}
