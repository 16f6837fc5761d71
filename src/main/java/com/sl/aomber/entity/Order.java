/*
 * Request body for a submitted order: shop, user, address id and a list of OrderItem. Every field
 * is private with a getter and setter, and JSON.toJSONString reads the getters when serialising.
 */
package com.sl.aomber.entity;

import java.util.List;

/**
 * 提交的订单，由 JSON.toJSONString 序列化
 */
public class Order {

	private String shopid;
	private String userid;
	// 收货地址 id
	private String userAddress;
	/**
	 * Stays null until setItems is called; nothing here creates an empty list.
	 */
	private List<OrderItem> items;

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	public void setItems(List<OrderItem> items) {
		this.items = items;
	}
}
