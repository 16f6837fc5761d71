package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class SearchService {

	public static void searchAddress(RequestCallBack<String> callBack, String address, String city) {
		String url = "http://api.map.baidu.com/place/v2/suggestion?" +
				"query=" + address + "&region=" + city + "&output=json&ak=YOUR_BAIDU_AK";
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
}
