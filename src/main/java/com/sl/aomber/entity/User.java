/*
 * Logged-in user data: an id, with a getter, and a username.
 */
package com.sl.aomber.entity;

/**
 * 登录返回的用户
 */
public class User {

	public int id;
	public String username;

	public int getId() {
		return id;
	}
}
