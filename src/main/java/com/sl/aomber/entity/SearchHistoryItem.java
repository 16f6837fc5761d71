/*
 * Stores one searched place with its city, district, coordinates and chosen Location.
 */
package com.sl.aomber.entity;

import com.lidroid.xutils.db.annotation.Id;

public class SearchHistoryItem {
	
	/**
	 * The xUtils Id annotation makes uid the key column when this class is saved through its
	 * database layer.
	 */
	@Id
	public String uid;
	
	public String name;
	// 城市
	public String city;
	// 区域
	public String district;
	// x 坐标， 纬度
	public String x;
	// y 坐标， 经度
	public String y;
	// 用户选取的结构 datum[]
	public Location location;
	
	public SearchHistoryItem() {
		super();
	}

	/**
	 * Coordinates are taken as strings and stored without parsing or range checks.
	 */
	public SearchHistoryItem(String uid, String name, String city,
			String district, String x, String y, Location location) {
		super();
		this.uid = uid;
		this.name = name;
		this.city = city;
		this.district = district;
		this.x = x;
		this.y = y;
		this.location = location;
	}
	

	/**
	 * Includes location through its own toString.
	 */
	@Override
	public String toString() {
		return "SearchHistoryItem [uid=" + uid + ", name=" + name + ", city="
				+ city + ", district=" + district + ", x=" + x + ", y=" + y
				+ ", location=" + location + "]";
	}
}
