/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.http.RequestParams), which no registry serves: headers, and a
 * body of either form fields (x-www-form-urlencoded, UTF-8) or one HttpEntity.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * Collects headers and either string form fields or one entity; HttpHandler writes the body only
 * for POST, so fields given to a GET are not sent.
 */
public class RequestParams {

	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<String[]> fields = new ArrayList<String[]>();
	private HttpEntity entity;

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		fields.add(new String[] { name, value });
	}

	public void setBodyEntity(HttpEntity entity) {
		this.entity = entity;
	}

	List<String[]> headers() {
		return headers;
	}

	String contentType() {
		if (entity != null) {
			return entity.getContentType() == null ? null : entity.getContentType().getValue();
		}
		return fields.isEmpty() ? null : "application/x-www-form-urlencoded; charset=UTF-8";
	}

	byte[] body() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (entity != null) {
			entity.writeTo(out);
			return out.toByteArray();
		}
		StringBuilder sb = new StringBuilder();
		for (String[] f : fields) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=')
					.append(f[1] == null ? "" : URLEncoder.encode(f[1], "UTF-8"));
		}
		return sb.toString().getBytes("UTF-8");
	}
}
