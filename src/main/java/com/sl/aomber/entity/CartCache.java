/*
 * Holds one cached cart row with its shop, stock, price and shop opening hours. The no-argument
 * constructor leaves every field at its default so fields can be set one by one; the full
 * constructor copies all eleven values in.
 */
package com.sl.aomber.entity;

/**
 * 购物车缓存：一个商品一行，id 为 "店铺id:商品id"
 */
public class CartCache {

	public String id;
	public String shop_id;
	public String shop_name;
	public String name;
	public String thumb_img_name;
	public String unit;
	// 数量
	public String count;
	// 库存
	public long stock;
	public float price;
	// 营业时间，如 930 表示 9:30
	public int begin_time;
	public int end_time;

	public CartCache() {
		super();
	}

	/**
	 * Arguments go straight into the fields with no checks, so null or negative values pass
	 * through unchanged.
	 */
	public CartCache(String id, String shop_id, String shop_name, String name,
			String thumb_img_name, String unit, String count, long stock,
			float price, int begin_time, int end_time) {
		super();
		this.id = id;
		this.shop_id = shop_id;
		this.shop_name = shop_name;
		this.name = name;
		this.thumb_img_name = thumb_img_name;
		this.unit = unit;
		this.count = count;
		this.stock = stock;
		this.price = price;
		this.begin_time = begin_time;
		this.end_time = end_time;
	}

	public String getId() {
		return id;
	}

	public String getShop_id() {
		return shop_id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getName() {
		return name;
	}

	public String getThumb_img_name() {
		return thumb_img_name;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * The quantity is stored as text, unlike stock, which is a long, so it must be parsed before
	 * any arithmetic.
	 */
	public String getCount() {
		return count;
	}

	public long getStock() {
		return stock;
	}

	public float getPrice() {
		return price;
	}

	public int getBegin_time() {
		return begin_time;
	}

	public int getEnd_time() {
		return end_time;
	}
}
