/*
 * Requests one page of a shop's items in a category, 50 items per page, by posting a hand-built
 * JSON body encoded as UTF-8.
 */
package com.sl.aomber.service;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;

public class ItemService {

	public static void getItemList(RequestCallBack<String> callback, String categoryId, int page, String shopId) {
		String url = "http://www.shop.example/Aoat/item/getlist";
		// Values are joined in unquoted, so shopId and categoryId must be numeric text; page 2,
		// shop 7, category 3 gives {"pageNo":2,"pageSize":50,"shopid":7,"categoryid":3}.
		String json = "{\"pageNo\":" + page + ",\"pageSize\":50,\"shopid\":" + shopId +",\"categoryid\":" + categoryId + "}";
		RequestParams params = new RequestParams();
		try {
			StringEntity entity = new StringEntity(json, "utf-8");
			params.setBodyEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callback);
	}
	
}
