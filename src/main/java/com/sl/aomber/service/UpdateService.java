/*
 * Checks the release endpoint for an update by posting the app's current version as a form field;
 * the answer reaches the caller only through callBack.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class UpdateService {

	public static void upgrade(RequestCallBack<String> callBack, String versionNow) {
		String url = "http://www.shop.example/Aoat/release/get";
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", versionNow);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

}
