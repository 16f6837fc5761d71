/*
 * Holds one activity's id, total price and portion count.
 */
package com.sl.aomber.entity;

/**
 * 活动缓存
 */
public class JoinCache {

	// 活动编号
	public String id;

	// 总价
	public float totalPrice;

	// 份数
	public int totalCount;

	public JoinCache() {
		super();
	}

	public JoinCache(String id, float totalPrice, int totalCount) {
		super();
		this.id = id;
		this.totalPrice = totalPrice;
		this.totalCount = totalCount;
	}



	@Override
	public String toString() {
		// Gives count then price, e.g. 3 and 12.5f print "3:12.5"; the id is left out.
		return totalCount + ":" + totalPrice;
	}
}
