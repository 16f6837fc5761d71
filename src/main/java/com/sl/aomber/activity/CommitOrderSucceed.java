/*
 * Shown after an order is submitted. Leaving it closes the shop, order detail and search screens
 * if they are open, and removes the ordered items from ShopInfoActivity's static cart maps and
 * from the database. It then switches MainActivity to its order tab and OrderActivity's pager to
 * the first page. The shopid and itemId extras decide what is removed: a non-empty itemId means
 * one dish was ordered, otherwise the shop's whole cart was.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.CartCache;
import com.sl.aomber.entity.JoinCache;

import java.util.Map;

/**
 * 提交订单成功页面
 * 
 */
public class CommitOrderSucceed extends Activity implements View.OnClickListener {

    private ImageView back;

    /**
     * Both come from intent extras. A null or empty itemId selects the whole-cart branch of
     * removeCartData.
     */
    private String shopid;
    private String itemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_commit_order_succeed);
        initView();
    }

    private void initView() {
        shopid = getIntent().getStringExtra("shopid");
        itemId = getIntent().getStringExtra("itemId");
        back = (ImageView) findViewById(R.id.imageView_commitSucceed_back);

        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_commitSucceed_back:// 返回
                this.finish();
                break;
        }
    }

    @Override
    public void finish() {
        // All cleanup happens here, so the back icon and any other call to finish clear the cart
        // and switch tabs in the same way.
        super.finish();

        if (ShopInfoActivity.instance != null) {
            ShopInfoActivity.instance.finish();
        }
        if (OrderDetailActivity.instance != null) {
            OrderDetailActivity.instance.finish();
        }
        if (SearchShop.instance != null) {
            SearchShop.instance.finish();
        }

        // The cart is cleared before the tabs are switched, so the order page opens after the cart
        // state is reset.
        removeCartData();

        // 跳转订单页面
        MainActivity.radioGroup.check(R.id.tab_item_order);
        MainActivity.tabHost.setCurrentTabByTag("order");
        OrderActivity.mViewPager.setCurrentItem(0);
    }

    private void removeCartData() {
        // Cart keys have the form "shopid:itemId". For example, shop "12" with item "7" gives
        // "12:7", so only that exact key is removed from the map and the database.
        if (!TextUtils.isEmpty(itemId)) {//若为单个菜品进行订餐，则只移除那一项菜品
            for (Map.Entry<String, CartCache> entry : ShopInfoActivity.map.entrySet()) {
                String id = entry.getKey();
                if(id.equals(shopid+":"+itemId)){
                    ShopInfoActivity.map.remove(id);
                    
                    try {
                        MyApplication.mDatabase(getApplicationContext()).delete(CartCache.class, WhereBuilder.b("id", "=", id));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {//若为整单进行预约，则移除整个购物车信息
            //移除该店铺在ShopInfoActivity.map中的购物车缓存及数据库记录
            for (Map.Entry<String, CartCache> entry : ShopInfoActivity.map.entrySet()) {
                String id = entry.getKey();
                // For a whole order, the text before the first colon is compared with shopid. For
                // example, key "12:7" gives "12", which matches shop "12".
                int index = id.indexOf(":");
                if (id.subSequence(0, index).equals(shopid)) {
                    ShopInfoActivity.map.remove(id);
                    
                    try {
                        MyApplication.mDatabase(getApplicationContext()).delete(CartCache.class, WhereBuilder.b("id", "=", id));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }

            //移除了shopid_joinMap中以shopid为key的键值对
            for (Map.Entry<String, JoinCache> entry : ShopInfoActivity.shopid_joinMap.entrySet()) {
                // Drops the shop's join entry and resets ShopInfoActivity's cart display: the cart
                // bar is hidden, the bottom bar is shown, and the count and price go back to zero
                // both on screen and in the static totals.
                String id = entry.getKey();
                if (id.equals(shopid)) {
                    ShopInfoActivity.shopid_joinMap.remove(id);
                    ShopInfoActivity.showCartBar.setVisibility(View.GONE);
                    ShopInfoActivity.bottomBar.setVisibility(View.VISIBLE);
                    ShopInfoActivity.total_count.setText("0");
                    ShopInfoActivity.total_price.setText("0");
                    ShopInfoActivity.totalCount = 0;
                    ShopInfoActivity.totalPrice = 0;
                }
            }
        }
    }

}
