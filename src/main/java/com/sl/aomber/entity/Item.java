/*
 * Data holder for one product with its stock and its shop's opening hours. The other fields are
 * public and set directly; amount is private and is the only field with a setter.
 */
package com.sl.aomber.entity;

/**
 * 商品实体类
 */
public class Item {

	public String id;
	public String shopid;
	public String name;
	public String thumb_img_name;
	public float price;
	public String unit;
	// 库存
	public long stock;
	// 所属店铺营业时间 "HH:mm"
	public String running_begin_time;
	public String running_end_time;
	// 购物车中的数量，仅客户端使用
	private String amount;

	public String getId() {
		return id;
	}

	public String getShopid() {
		return shopid;
	}

	public String getName() {
		return name;
	}

	public String getThumb_img_name() {
		return thumb_img_name;
	}

	public float getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public long getStock() {
		return stock;
	}

	public String getRunning_begin_time() {
		return running_begin_time;
	}

	public String getRunning_end_time() {
		return running_end_time;
	}

	public String getAmount() {
		return amount;
	}

	/**
	 * The cart count is kept as text, so callers store it as a string and parse it when they need
	 * a number.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}
}
