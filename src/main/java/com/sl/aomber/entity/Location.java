package com.sl.aomber.entity;

/**
 * 坐标：lat 纬度，lng 经度
 */
public class Location {

	public String lat;
	public String lng;
}
