/*
 * Models one shop as a mutable bean: identity, type, name, running status, address, map
 * coordinates, opening hours, logo, phone, description, delivery time, distance, delivery range,
 * minimum order price and shipping fee. No method validates or derives anything; each getter
 * returns its field as last set by the constructor or a setter, and toString dumps them all for
 * logging.
 */
package com.sl.aomber.entity;

/**
 * 商家实体类
 */
public class Shop {
	
	private String id;
	
	private String userid;
	
	private String shoptype_id;
	
    private String name;
    
    private String running_status;

    private String address;

    /**
     * Coordinates are stored as text, so any distance math must parse them first; distance below
     * arrives as a ready float.
     */
    private String x;
    
    private String y;
    
    /**
     * Opening hours are kept as raw strings; nothing here compares them with the current time.
     */
    private String running_begin_time;

    private String running_end_time;
    
    private String logo_file;
    
    private String phoneno;
    
    private String sdesc;
    
    /**
     * Whole-number delivery time, unlike the String reach_time in OrderManager, so values copied
     * between the two need converting.
     */
    private int reach_time;
    
    private float distance;
    
    /**
     * max_scope, order_min_price and shipping_fee are plain floats with no range check; negatives
     * or zero are accepted as given.
     */
    private float max_scope;
    
    private float order_min_price;
    
    private float shipping_fee;
    
	/**
	 * Leaves strings null and numbers zero for setter-based filling.
	 */
	public Shop() {
	}



	/**
	 * Takes all eighteen fields in declaration order; thirteen Strings sit side by side, followed
	 * by an int and four floats, so a swapped pair compiles without complaint and only shows as a
	 * wrong value later.
	 */
	public Shop(String id, String userid, String shoptype_id, String name,
			String running_status, String address, String x, String y,
			String running_begin_time, String running_end_time,
			String logo_file, String phoneno, String sdesc, int reach_time,
			float distance, float max_scope, float order_min_price,
			float shipping_fee) {
		super();
		this.id = id;
		this.userid = userid;
		this.shoptype_id = shoptype_id;
		this.name = name;
		this.running_status = running_status;
		this.address = address;
		this.x = x;
		this.y = y;
		this.running_begin_time = running_begin_time;
		this.running_end_time = running_end_time;
		this.logo_file = logo_file;
		this.phoneno = phoneno;
		this.sdesc = sdesc;
		this.reach_time = reach_time;
		this.distance = distance;
		this.max_scope = max_scope;
		this.order_min_price = order_min_price;
		this.shipping_fee = shipping_fee;
	}



	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getUserid() {
		return userid;
	}



	public void setUserid(String userid) {
		this.userid = userid;
	}



	public String getShoptype_id() {
		return shoptype_id;
	}



	public void setShoptype_id(String shoptype_id) {
		this.shoptype_id = shoptype_id;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public String getRunning_status() {
		return running_status;
	}



	/**
	 * Status is free text; no set of allowed values is enforced.
	 */
	public void setRunning_status(String running_status) {
		this.running_status = running_status;
	}



	public String getAddress() {
		return address;
	}



	public void setAddress(String address) {
		this.address = address;
	}



	public String getX() {
		return x;
	}



	public void setX(String x) {
		this.x = x;
	}



	public String getY() {
		return y;
	}



	public void setY(String y) {
		this.y = y;
	}



	public String getRunning_begin_time() {
		return running_begin_time;
	}



	public void setRunning_begin_time(String running_begin_time) {
		this.running_begin_time = running_begin_time;
	}



	public String getRunning_end_time() {
		return running_end_time;
	}



	public void setRunning_end_time(String running_end_time) {
		this.running_end_time = running_end_time;
	}



	public String getLogo_file() {
		return logo_file;
	}



	public void setLogo_file(String logo_file) {
		this.logo_file = logo_file;
	}



	public String getPhoneno() {
		return phoneno;
	}



	public void setPhoneno(String phoneno) {
		this.phoneno = phoneno;
	}



	public String getSdesc() {
		return sdesc;
	}



	public void setSdesc(String sdesc) {
		this.sdesc = sdesc;
	}



	public int getReach_time() {
		return reach_time;
	}



	public void setReach_time(int reach_time) {
		this.reach_time = reach_time;
	}



	public float getDistance() {
		return distance;
	}



	public void setDistance(float distance) {
		this.distance = distance;
	}



	public float getMax_scope() {
		return max_scope;
	}



	public void setMax_scope(float max_scope) {
		this.max_scope = max_scope;
	}



	public float getOrder_min_price() {
		return order_min_price;
	}



	public void setOrder_min_price(float order_min_price) {
		this.order_min_price = order_min_price;
	}



	public float getShipping_fee() {
		return shipping_fee;
	}



	public void setShipping_fee(float shipping_fee) {
		this.shipping_fee = shipping_fee;
	}



	/**
	 * Prints every field; floats use Java's default formatting, e.g. 2.5f shows as 2.5.
	 */
	@Override
	public String toString() {
		return "Shop [id=" + id + ", userid=" + userid + ", shoptype_id="
				+ shoptype_id + ", name=" + name + ", running_status="
				+ running_status + ", address=" + address + ", x=" + x
				+ ", y=" + y + ", running_begin_time=" + running_begin_time
				+ ", running_end_time=" + running_end_time + ", logo_file="
				+ logo_file + ", phoneno=" + phoneno + ", sdesc=" + sdesc
				+ ", reach_time=" + reach_time + ", distance=" + distance
				+ ", max_scope=" + max_scope + ", order_min_price="
				+ order_min_price + ", shipping_fee=" + shipping_fee + "]";
	}

	
}
