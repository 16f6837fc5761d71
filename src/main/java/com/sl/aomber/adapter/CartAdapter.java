/*
 * Feeds a list of Cart entries into rows of name, unit price and thumbnail. Rows are recycled
 * through the convertView tag holder. Prices with no fractional part are shown as whole numbers,
 * and other prices with one decimal. Thumbnails load asynchronously with BitmapUtils, which shows
 * a default logo if the load fails.
 */
package com.sl.aomber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.sl.aomber.R;
import com.sl.aomber.entity.Cart;

import java.text.DecimalFormat;
import java.util.List;

public class CartAdapter extends BaseAdapter {

    private List<Cart> data;
    private Context context;
    private BitmapUtils mBitmapUtils;
    private BitmapDisplayConfig mDisplayConfig;

    /**
     * The list is kept by reference, not copied, so changes made by the caller show after
     * notifyDataSetChanged.
     */
    public CartAdapter(List<Cart> data, Context context) {
        this.data = data;
        this.context = context;
        mBitmapUtils = new BitmapUtils(context);
        mDisplayConfig = new BitmapDisplayConfig();
        // The display config shows the default logo whenever an image load fails.
        mDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.default_logo));
    }



    /**
     * Returning false for every position makes the rows non-clickable and non-selectable.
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
    public Cart getItem(int position) {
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
            convertView = View.inflate(context, R.layout.item_cart, null);
            holder.name = (TextView) convertView.findViewById(R.id.textView_cart_name);
            holder.price = (TextView) convertView.findViewById(R.id.textView_cart_singlePrice);
            holder.img = (ImageView) convertView.findViewById(R.id.imageView_cart_img);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Cart data = this.data.get(position);
        holder.name.setText(data.getName());
        // A price like 12.0 leaves remainder 0 and prints as "12 元/unit", while 12.5 goes to the
        // DecimalFormat branch and prints "12.5 元/unit".
        if (data.getPrice()%1.0 == 0) {
            int mPrice = (int) (data.getPrice());
            holder.price.setText(mPrice + " 元/" + data.getUnit());
        } else  {
            holder.price.setText(new DecimalFormat(".0").format(data.getPrice())+ " 元/" + data.getUnit());
        }
        // An empty or null name skips the load, so a recycled row keeps whatever image it last
        // showed.
        if (data.getThumb_img_name()!=null && !"".equals(data.getThumb_img_name())) {
            mBitmapUtils.display(holder.img,"http://www.shop-images.example/image/upload/ItemImage/"+data.getThumb_img_name(),mDisplayConfig);
        }
        return convertView;
    }

    private class Holder {
        private TextView name;
        private TextView price;
        private ImageView img;
    }
}
