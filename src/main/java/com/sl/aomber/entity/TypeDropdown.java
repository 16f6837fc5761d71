/*
 * Data holder for one shop type in a dropdown filter: an id and a name.
 */
package com.sl.aomber.entity;

/**
 * 店铺类型（首页下拉筛选）
 */
public class TypeDropdown {

	public String id;
	public String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
