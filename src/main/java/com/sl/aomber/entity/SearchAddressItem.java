/*
 * One place suggestion from an address search: id, name, city, district and a Location that holds
 * latitude and longitude as strings.
 */
package com.sl.aomber.entity;

/**
 * 地址搜索结果（地点输入提示）
 */
public class SearchAddressItem {

	public String uid;
	public String name;
	public String city;
	public String district;
	public Location location;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public Location getLocation() {
		return location;
	}
}
