/*
 * Pairs a filter category name with its value.
 */
package com.sl.aomber.entity;

//筛选分类
public class Sort {

	/**
	 * Fields have package access, so classes in this package can bypass the accessors.
	 */
	String datename;//分类名称
	String datevalue;//数值

	public Sort() {
		super();
	}
	
	public Sort(String datename, String datevalue) {
		super();
		this.datename = datename;
		this.datevalue = datevalue;
	}
	public String getDatename() {
		return datename;
	}
	public void setDatename(String datename) {
		this.datename = datename;
	}
	public String getDatevalue() {
		return datevalue;
	}
	public void setDatevalue(String datevalue) {
		this.datevalue = datevalue;
	}

	/**
	 * Labels output with "dropdown" rather than the class name.
	 */
	@Override
	public String toString() {
		return "dropdown [datename=" + datename + ", datevalue=" + datevalue
				+ "]";
	}



}
