/*
 * Data holder for one cart line: name, unit price, unit and thumbnail file name, each with a
 * getter.
 */
package com.sl.aomber.entity;

/**
 * 购物车商品
 */
public class Cart {

	public String name;
	public float price;
	public String unit;
	public String thumb_img_name;

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public String getThumb_img_name() {
		return thumb_img_name;
	}
}
