/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.http.client.HttpRequest), which no registry serves: only the
 * methods the app sends.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
