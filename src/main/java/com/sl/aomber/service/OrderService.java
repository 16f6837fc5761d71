/*
 * Wraps the order endpoints: placing one or several orders, paging a user's orders by status,
 * reading one order's detail and changing an order's status. The two placement calls serialize
 * their argument with fastjson into a UTF-8 JSON body marked application/json. The paging call
 * builds its JSON by hand, and the remaining calls post form fields. Every method opens its own
 * HttpUtils, and the reply reaches the caller only through callBack.
 */
package com.sl.aomber.service;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sl.aomber.entity.Order;

import java.util.List;

import org.apache.http.entity.StringEntity;

public class OrderService {


    public  static void add(Order order, RequestCallBack<String> callBack) {
        String url = "http://www.shop.example/Aoat/order/add";
        RequestParams params = new RequestParams();
        // Marks the raw entity set below as JSON, because the body is not form fields.
        params.addHeader("Content-Type", "application/json");
        String jsonStr = null;
        try {
            // fastjson serializes the order through its getters; if this or the entity fails,
            // jsonStr stays null or no body is set, and the request is still sent.
            jsonStr = JSON.toJSONString(order);
            StringEntity entity = new StringEntity(jsonStr, "utf-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /**
     * Works like add, but the list is serialized as a JSON array, one element per order, and goes
     * to a separate endpoint.
     */
    public  static void addlist(List orders, RequestCallBack<String> callBack) {
        String url = "http://www.shop.example/Aoat/order/addlist";
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        String jsonStr = null;
        try {
            jsonStr = JSON.toJSONString(orders);
            StringEntity entity = new StringEntity(jsonStr, "utf-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    public static void orderManager(RequestCallBack<String> callBack, int page, int status, String userId) {
        String url = "http://www.shop.example/Aoat/order/getList";
        // Page size is fixed at 10 and userId goes in unquoted, so it must be numeric text; page
        // 1, status 2, user 15 gives {"pageNo":1,"pageSize":10,"status":2,"userid":15}.
        String json =  "{\"pageNo\":" + page + ",\"pageSize\":" + 10 + ",\"status\":" + status + ",\"userid\":" + userId + "}";
        RequestParams params = new RequestParams();
        try {
            StringEntity entity = new StringEntity(json, "utf-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }
    
    public static void orderDetail(RequestCallBack<String> callBack, String orderId) {
    	String url = "http://www.shop.example/Aoat/order/getDetail";
		RequestParams params = new RequestParams();
		// The detail lookup sends the id under the key orderid, while setStatus below uses the key
		// id.
		params.addBodyParameter("orderid", orderId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

	public static void setStatus(RequestCallBack<String> callBack, String orderId, String status) {
		String url = "http://www.shop.example/Aoat/order/setStatus";
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", orderId);
		// The status travels as text in a form field, so the caller passes its string form.
		params.addBodyParameter("status", status);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
    
}
