/*
 * Data holder for one delivery address. Utils.loadAddress fills its public fields by parsing JSON
 * and writes the rows to the local database; the getters expose each field.
 */
package com.sl.aomber.entity;

/**
 * 收货地址，也存入本地数据库（主键 id，按 userid 查询）
 */
public class Address {

	public String id;
	public int userid;
	// 收货人
	public String receiver;
	public String phone_no;
	public String address;
	// 经度
	public double x;
	// 纬度
	public double y;

	public String getId() {
		return id;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getPhone_no() {
		return phone_no;
	}

	public String getAddress() {
		return address;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
