/*
 * Sends an appeal about a merchant to the server. The merchant's details, the user's details, the
 * message and an image string go into one JSON object, which is posted as a UTF-8 body; the reply
 * reaches the caller only through callBack.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppealService {

	public static void appeal(RequestCallBack<String> callBack, String merchantID, String merchantName, String merchantPhone, String merchantAddress, 
			String userId, String phone, String describe, String iamge) {
		String url = "http://www.shop.example/Aoat/appeal/apply";
		// Android's JSONObject.put removes the key when the value is null, so a null argument is
		// left out of the body rather than sent as null.
		JSONObject json = new JSONObject();
		try {
			json.put("shopid", merchantID);
			json.put("sname", merchantName);
			json.put("sphone", merchantPhone);
			json.put("saddress", merchantAddress);
			json.put("userid", userId);
			json.put("uphone", phone);
			json.put("message", describe);
			json.put("image", iamge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
		try {
			// If the entity cannot be built, no body is set and the POST still goes out without
			// one.
			StringEntity entity = new StringEntity(json.toString(), "utf-8");
			params.setBodyEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

}
