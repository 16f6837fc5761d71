/*
 * One line of a submitted order: item id, quantity and price. All three are strings, so they
 * serialise as JSON strings.
 */
package com.sl.aomber.entity;

/**
 * 订单中的一个商品
 */
public class OrderItem {

	private String itemid;
	private String number;
	private String price;

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
