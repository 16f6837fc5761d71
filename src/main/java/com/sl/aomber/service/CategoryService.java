/*
 * Fetches a shop's category list by posting the shop id as the form field shopid; the reply
 * reaches the caller only through callBack.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class CategoryService {

	public static void getCategory(RequestCallBack<String> callBack, String shopID) {
		String url = "http://www.shop.example/Aoat/category/getlist";
		RequestParams params = new RequestParams();
		params.addBodyParameter("shopid", shopID);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
}
