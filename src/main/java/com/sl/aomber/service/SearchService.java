package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchService {

	public static void searchAddress(RequestCallBack<String> callBack, String address, String city) {
		// The values are URL-encoded, so spaces, '&', '+' and Chinese text reach the service as
		// typed; a missing city is sent as the text "null".
		try {
			address = URLEncoder.encode(address, "UTF-8");
			city = URLEncoder.encode(String.valueOf(city), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://api.map.baidu.com/place/v2/suggestion?" +
				"query=" + address + "&region=" + city + "&output=json&ak=YOUR_BAIDU_AK";
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
}
