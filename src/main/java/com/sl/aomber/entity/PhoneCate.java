/*
 * Data holder for a phone book category: id, name and the file name of its logo.
 */
package com.sl.aomber.entity;

/**
 * 电话簿分类
 */
public class PhoneCate {

	public String id;
	public String name;
	public String logo_file;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo_file() {
		return logo_file;
	}
}
