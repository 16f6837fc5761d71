/*
 * Carries one order's shop details, order number, phone, total, delivery and order times, the
 * user's balance and the distance as a plain mutable bean; nothing is computed or checked, so
 * values go in through the constructor or setters and come back out unchanged.
 */
package com.sl.aomber.entity;

/**
 * 订单管理
 */
public class OrderManager {
	
	/**
	 * 店铺编号
	 */
	private String shopid;

	/**
	 * 店铺名称
	 */
	private String shopname;
	
	/**
	 * 店铺头像
	 */
	private String shopphoto;
	
	/**
	 * 订单编号
	 */
	private String no;
	
	/**
	 * 手机号码
	 */
	private String phone_no;
	
	/**
	 * 订单总金额
	 */
	private String total;
	
	/**
	 * 送达时间
	 */
	private String reach_time;
	
	/**
	 * 下单时间
	 */
	private long order_time;
	
	/**
	 * 用户可用余额
	 */
	private float amount;
	
	/**
	 * 距离
	 */
	private float distance;
	
	/**
	 * Leaves every String null and the numbers zero until setters fill them.
	 */
	public OrderManager() {
	}
	
	

	/**
	 * Arguments are assigned in declaration order; seven Strings sit side by side, then a long and
	 * two floats, so swapped neighbouring arguments still compile and only show up as wrong
	 * values.
	 */
	public OrderManager(String shopid, String shopname, String shopphoto,
			String no, String phone_no, String total, String reach_time,
			long order_time, float amount, float distance) {
		super();
		this.shopid = shopid;
		this.shopname = shopname;
		this.shopphoto = shopphoto;
		this.no = no;
		this.phone_no = phone_no;
		this.total = total;
		this.reach_time = reach_time;
		this.order_time = order_time;
		this.amount = amount;
		this.distance = distance;
	}

	public String getShopid() {
		return shopid;
	}



	public void setShopid(String shopid) {
		this.shopid = shopid;
	}



	public String getShopname() {
		return shopname;
	}



	public void setShopname(String shopname) {
		this.shopname = shopname;
	}



	public String getShopphoto() {
		return shopphoto;
	}



	public void setShopphoto(String shopphoto) {
		this.shopphoto = shopphoto;
	}



	public String getNo() {
		return no;
	}



	public void setNo(String no) {
		this.no = no;
	}



	public String getPhone_no() {
		return phone_no;
	}



	public void setPhone_no(String phone_no) {
		this.phone_no = phone_no;
	}



	/**
	 * The total is kept as text, so any arithmetic on it needs parsing by the caller, unlike the
	 * float balance.
	 */
	public String getTotal() {
		return total;
	}



	public void setTotal(String total) {
		this.total = total;
	}



	public String getReach_time() {
		return reach_time;
	}



	public void setReach_time(String reach_time) {
		this.reach_time = reach_time;
	}



	public long getOrder_time() {
		return order_time;
	}



	public void setOrder_time(long order_time) {
		this.order_time = order_time;
	}



	public float getAmount() {
		return amount;
	}



	public void setAmount(float amount) {
		this.amount = amount;
	}



	public float getDistance() {
		return distance;
	}



	public void setDistance(float distance) {
		this.distance = distance;
	}



	/**
	 * Lists every field by name; null strings print as "null".
	 */
	@Override
	public String toString() {
		return "OrderManager [shopid=" + shopid + ", shopname=" + shopname
				+ ", shopphoto=" + shopphoto + ", no=" + no + ", phone_no="
				+ phone_no + ", total=" + total + ", reach_time=" + reach_time
				+ ", order_time=" + order_time + ", amount=" + amount
				+ ", distance=" + distance + "]";
	}
}
