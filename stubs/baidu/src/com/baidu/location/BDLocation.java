/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one fix. The
 * stand-in device reads its position from the system properties baidu.location.latitude, .longitude,
 * .city and .address; without latitude and longitude the fix fails (TypeCriteriaException).
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	private int locType = TypeCriteriaException;
	private double latitude;
	private double longitude;
	private String city;
	private String addrStr;

	/** The stand-in device's current fix. */
	static BDLocation current() {
		BDLocation loc = new BDLocation();
		try {
			loc.latitude = Double.parseDouble(System.getProperty("baidu.location.latitude"));
			loc.longitude = Double.parseDouble(System.getProperty("baidu.location.longitude"));
			loc.city = System.getProperty("baidu.location.city");
			loc.addrStr = System.getProperty("baidu.location.address");
			loc.locType = TypeNetWorkLocation;
		} catch (RuntimeException e) {
			loc.latitude = 0;
			loc.longitude = 0;
		}
		return loc;
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}

	/** km/h; a network fix has none. */
	public float getSpeed() {
		return 0;
	}

	/** A network fix sees no satellites. */
	public int getSatelliteNumber() {
		return 0;
	}
}
