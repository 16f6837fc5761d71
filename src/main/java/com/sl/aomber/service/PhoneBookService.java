/*
 * Queries the phone-book endpoints for the category list, a page of entries in one category, a
 * name search and a per-entry counter update. The list and counter calls post form fields, and the
 * category call posts with no parameters. The search is a GET with everything in the query string.
 * Each reply reaches the caller only through callBack.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 查询黄页信息
 *
 */
public class PhoneBookService {
	
	public static void getCategory(RequestCallBack<String> callBack) {
		String url = "http://www.shop.example/Aoat/phone/category";
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, callBack);
	}
	
	public static void getList(RequestCallBack<String> callBack, String page, String pageSize,String category) {
		String url = "http://www.shop.example/Aoat/phone/getlist";
		RequestParams params = new RequestParams();
		// Page, page size and category are all strings, sent as form fields exactly as passed.
		params.addBodyParameter("pageNo", page);
		params.addBodyParameter("pageSize", pageSize);
		params.addBodyParameter("categoryid", category);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static void getSearchData(RequestCallBack<String> callBack, String page, String pageSize, String searchkey) throws UnsupportedEncodingException {
		// Only searchkey is URL-encoded, so spaces and Chinese text survive; page 1, size 20 and
		// key "a b" give pageNo=1&pageSize=20&name=a+b. The encoding exception is declared for the
		// caller to handle.
		String url = "http://www.shop.example/Aoat/phone/search"+"?pageNo=" + page + "&pageSize=" + pageSize + "&name=" + URLEncoder.encode(searchkey, "UTF-8");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, callBack);
	}
	
	public static void setCounts(RequestCallBack<String> callBack, String id) {
		String url = "http://www.shop.example/Aoat/phone/setcounts";
		RequestParams params = new RequestParams();
		// The entry's id is the only field; the counter is changed on the server.
		params.addBodyParameter("id", id);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

}
