/*
 * Data holder for a shop's goods category: an id and a display name.
 */
package com.sl.aomber.entity;

/**
 * 店铺商品分类
 */
public class Category {

	public String id;
	public String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
