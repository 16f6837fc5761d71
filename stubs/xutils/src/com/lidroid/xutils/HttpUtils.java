/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the HTTP entry point the app's
 * services call. Requests run on a small pool of daemon threads; HttpHandler delivers the callbacks
 * on the main Looper.
 */
package com.lidroid.xutils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

	private static final int TIMEOUT = 15 * 1000;
	// ASCII characters a URL may carry as they are; everything else is sent as %XX of its UTF-8 bytes.
	private static final String LEGAL = "-._~:/?@!$&'()*+,;=";

	static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-stand-in");
			t.setDaemon(true);
			return t;
		}
	});

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>(method, url, params, null, false, callBack);
		EXECUTOR.execute(handler);
		return handler;
	}

	/** Writes the body of url to target; autoRename is not honoured (the file keeps the target name). */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, target, autoResume,
				callBack);
		EXECUTOR.execute(handler);
		return handler;
	}

	/** Opens a hand-built URL (raw CJK, spaces...) after encoding it, with 15 s timeouts. Used by the stand-in. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	static String encode(String url) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean escape = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			if (b < 0x80 && (Character.isLetterOrDigit(b) || LEGAL.indexOf(b) >= 0 || escape)) {
				sb.append((char) b);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(byte b) {
		return b >= 0 && Character.digit((char) b, 16) >= 0;
	}
}
