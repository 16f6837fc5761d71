/*
 * Holds fixed server addresses as string constants; callers build full image locations by
 * appending a file name to one of the path prefixes, so each prefix keeps its trailing slash.
 */
package com.sl.aomber.constant;

public class AppURL {
	
	/**
	 * Kept with a trailing slash like the others, so appended paths need no leading one.
	 */
	public final static String SERVER = "http://www.shop-server.example/Aoat/";
	
	/**
	 * 上传账户图片路径
	 */
	public final static String SERVER_UPLOAD_ACCOUNT_IMG = "http://www.shop-server.example/image/user/setphoto/";
	
	/**
	 * 获取账户图片路径
	 */
	public final static String SERVER_GET_ACCOUNT_IMG = "http://www.shop-server.example/image/upload/UserLogo/";
	
	/**
	 * 获取店铺图片路径
	 */
	public final static String SERVER_GET_SHOP_IMG = "http://www.shop-server.example/image/upload/ShopLogo/";
	
	/**
	 * 获取商品图片路径
	 */
	public final static String SERVER_GET_ITEM_IMG = "http://www.shop-server.example/image/upload/ItemImage/";
	
	/**
	 * 上传图片路径
	 */
	public final static String SERVER_APPEAL_IMG = "http://www.shop-server.example/image/";
	
	/**
	 * 免责声明
	 */
	public final static String SERVER_AGREEMENT = "http://www.shop-server.example/help/";
	
}
