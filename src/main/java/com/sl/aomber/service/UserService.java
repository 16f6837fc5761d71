/*
 * Wraps the user account endpoints: login, existence check, SMS code request and check,
 * registration, password reset, delivery address management and feedback. Credential calls post
 * username and password as form fields. The existence and SMS calls put the username in the query
 * string of a POST with no body. Adding and editing an address send a JSON body, and feedback is a
 * GET with encoded parameters. Each method builds its own HttpUtils, and the server's reply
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserService {

    /**
     * 用户登录
     * @param username
     * @param password
     * @param callBack
     */
    public static void login(String username, String password, RequestCallBack<String> callBack) {
        String url = "http://www.shop.example/Aoat/user/login";
        RequestParams params = new RequestParams();
        // Username and password go as form fields; register and resetPwd send the same pair to
        // their own endpoints.
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /**
     * 检查用户是否注册
     * @param username
     * @param callBack
     */
    public static void userExits(String username, RequestCallBack<String> callBack) {
        // The username is appended without encoding, so it must be query-safe text; a null name is
        // sent as the word null.
        String url = "http://www.shop.example/Aoat/user/exits?username=" + username;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, callBack);
    }

    /**
     * 根据电话号码获取验证码
     * @param username
     * @param callBack
     */
    public static void getCode(String username, RequestCallBack<String> callBack) {
        // Sends the username in the query of a POST with no body, as userExits does, so the same
        // text rules apply.
        String url = "http://www.shop.example/Aoat/user/gensmscode?username=" + username;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, callBack);
    }

    /**
     * 验证短信验证码
     * @param username
     * @param code
     * @param callBack
     */
    public static void checkCode(String username, String code, RequestCallBack<String> callBack) {
        // Both values are appended unencoded; username abc and code 1234 give a query of
        // username=abc&code=1234.
        String url = "http://www.shop.example/Aoat/user/verifysmscode?username=" + username + "&code=" + code;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, callBack);
    }

    /**
     * 注册
     * @param username
     * @param password
     * @param callBack
     */
    public static void register(String username, String password, RequestCallBack<String> callBack) {
        String url = "http://www.shop.example/Aoat/user/register";
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /**
     * 重置密码
     * @param username
     * @param password
     * @param callBack
     */
    public static void resetPwd(String username, String password, RequestCallBack<String> callBack) {
    	 String url = "http://www.shop.example/Aoat/user/resetpwd";
         RequestParams params = new RequestParams();
         params.addBodyParameter("username", username);
         params.addBodyParameter("password", password);
         HttpUtils http = new HttpUtils();
         http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

	public static void addAddress(RequestCallBack<String> callBack, String userId,
			String address, String x, String y, String receiver,String phoNum) {
		String url = "http://www.shop.example/Aoat/user/addAddress";
		// The coordinates x and y go into the JSON as strings, not numbers. A null argument drops
		// its key, because JSONObject.put removes the mapping for null.
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userId);
			json.put("address", address);
			json.put("x", x);
			json.put("y", y);
			json.put("receiver", receiver);
			json.put("phoneNo", phoNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
		try {
			StringEntity entity = new StringEntity(json.toString(), "utf-8");
			// If the entity cannot be made, no body is set and the POST is still sent.
			params.setBodyEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static void setAddress(RequestCallBack<String> callBack, String addressId,
			String userId,String address, String x, String y, String receiver, String phoNum) {
		String url = "http://www.shop.example/Aoat/user/setAddress";
		JSONObject json = new JSONObject();
		try {
			// The body matches addAddress, plus id, which names the stored address being changed.
			json.put("id", addressId);
			json.put("userid", userId);
			json.put("address", address);
			json.put("x", x);
			json.put("y", y);
			json.put("receiver", receiver);
			json.put("phoneNo", phoNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
		try {
			StringEntity entity = new StringEntity(json.toString(), "utf-8");
			params.setBodyEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	public static void getAddressList(RequestCallBack<String> callBack, String userId) {
		String url = "http://www.shop.example/Aoat/user/getAddressList";
		RequestParams params = new RequestParams();
		// Lists a user's addresses, keyed by userid as a form field.
		params.addBodyParameter("userid", userId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	public static void deleteAddress(RequestCallBack<String> callBack, String addressId) {
		String url = "http://www.shop.example/Aoat/user/deleteAddress";
		RequestParams params = new RequestParams();
		// Deletion needs only the address id, not the user id.
		params.addBodyParameter("id", addressId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
    public static void adavice(RequestCallBack<String> callBack, String userAdavice, String phone) throws UnsupportedEncodingException {
        // Both values are URL-encoded, so a message "hi there" and phone 123 give
        // msg=hi+there&phone=123. The encoding exception is declared rather than caught, so the
        // caller handles it.
        String url = "http://www.shop.example/Aoat/user/message?msg="+URLEncoder.encode(userAdavice, "UTF-8")+"&phone="+URLEncoder.encode(phone, "UTF-8");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, callBack);
    }
}
