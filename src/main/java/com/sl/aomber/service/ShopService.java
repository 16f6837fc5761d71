/*
 * Wraps the shop endpoints behind the listing and merchant screens: a filtered, sorted page of
 * shops near a position, the category and sort-option lists, one item, one merchant's details, a
 * merchant counter and the home banner. Most calls post form fields. The shop list and the
 * category list are GETs, and the shop list puts all its filters in the query string. Each method
 * creates its own HttpUtils and returns nothing, so the reply reaches the caller only through
 * callBack.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class ShopService {

	public static void getList(RequestCallBack<String> callBack, String latitude, String longtitude, int page,
			String searchType, String shopNameKey, int order, int shopType) {
		String server = "http://www.shop.example/Aoat/shop/getlist";
		// Latitude is sent as y and longitude as x, and the page size is fixed at 10. No value is
		// URL-encoded, so shopNameKey must already be query-safe, and a null key is sent as the
		// text null. For example, page 1, order 0 and shop type 2 give
		// pageNo=1&pageSize=10&...&order=0&...&shoptype=2.
		String url = server +
				"?pageNo=" + page + "&pageSize=" + 10 + "&y=" + latitude + "&x=" + longtitude + "&searchtype=" + searchType + "&order=" + order
				+ "&name=" + shopNameKey + "&shoptype=" + shopType;
		RequestParams params = new RequestParams();
		params.addHeader("timestamp", String.valueOf(System.currentTimeMillis()));
		// The sign header is a fixed prefix followed by the current time in milliseconds, sent
		// next to the timestamp header.
		params.addHeader("sign", "YOUR_SIGN_SECRET" + System.currentTimeMillis());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, callBack);

	}

	public static void dropdownList(RequestCallBack<String> callBack) {
		String url = "http://www.shop.example/Aoat/category/getsyslist";
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, callBack);
	}

	public static void sortList(RequestCallBack<String> callBack) {
		String url = "http://www.shop.example/Aoat/diction/get";
		RequestParams params = new RequestParams();
		// Always asks for the same dictionary code, so the sort options are whatever the server
		// holds under that code.
		params.addBodyParameter("code", "HOMEDESC");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);

	}

	public static void itemList(RequestCallBack<String> callBack, String itemId) {
		String url = "http://www.shop.example/Aoat/item/getitem";
		RequestParams params = new RequestParams();
		// Looks up a single item by its id, sent as the form field id.
		params.addBodyParameter("id", itemId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);

	}
	
	public static void getMerchantInfo(RequestCallBack<String> callBack, String shopId) {
		String url = "http://www.shop.example/Aoat/shop/get";
		RequestParams params = new RequestParams();
		params.addBodyParameter("shopid", shopId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static void setMerchantPhoCount(RequestCallBack<String> callBack, String shopId) {
		String url = "http://www.shop.example/Aoat/shop/setcounts";
		RequestParams params = new RequestParams();
		// Both counter calls send the shop id under the key id, while getMerchantInfo uses shopid.
		params.addBodyParameter("id", shopId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static void getMerchantPhoCount(RequestCallBack<String> callBack, String shopId) {
		String url = "http://www.shop.example/Aoat/shop/getcounts";
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", shopId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static void getHomeImage(RequestCallBack<String> callBack) {
		String url = "http://www.shop.example/Aoat/user/getBanner";
		HttpUtils http = new HttpUtils();
		// Posts with no parameters, so every caller receives the same banner list.
		http.send(HttpRequest.HttpMethod.POST, url, callBack);
	}
}
