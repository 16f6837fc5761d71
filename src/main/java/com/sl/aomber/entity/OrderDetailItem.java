/*
 * Data holder for one line of an order's details: name, quantity, unit price, subtotal, unit,
 * thumbnail and the shop's phone.
 */
package com.sl.aomber.entity;

/**
 * 订单详情中的商品
 */
public class OrderDetailItem {

	public String name;
	// 商家电话
	public String username;
	/**
	 * The quantity is text, while price and subtotal are doubles.
	 */
	public String number;
	// 小计
	public double amount;
	public double price;
	public String unit;
	public String thumb_img_name;

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getNumber() {
		return number;
	}

	public double getAmount() {
		return amount;
	}

	public double getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public String getThumb_img_name() {
		return thumb_img_name;
	}
}
