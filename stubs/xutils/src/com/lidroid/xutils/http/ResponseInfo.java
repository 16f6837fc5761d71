/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.http.ResponseInfo), which no registry serves: the result of a
 * request (the body as a UTF-8 String) or of a download (the File).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	ResponseInfo(T result) {
		this.result = result;
	}
}
