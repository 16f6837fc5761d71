/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.http.HttpHandler), which no registry serves: one request or
 * download, run on HttpUtils' pool. Every callback is posted to the main Looper; after cancel() none is.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Runs one request on a pool thread: it opens the connection, adds the Range, header and body
 * settings, reads the reply into a String or a file, and hands each outcome to the callback
 * through post, which drops everything once cancelled is set.
 */
public class HttpHandler<T> implements Runnable {

	private final HttpRequest.HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final String target;
	private final boolean autoResume;
	private final RequestCallBack<T> callBack;
	private volatile boolean cancelled;
	private volatile HttpURLConnection conn;

	/** Made by HttpUtils; target is null for a plain request, else the file a download writes. */
	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target,
			boolean autoResume, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target;
		this.autoResume = autoResume;
		this.callBack = callBack;
	}

	/**
	 * Only sets the flag and disconnects; no callback runs after this, whereas xUtils 2 calls the
	 * callback's onCancelled.
	 */
	public void cancel() {
		cancelled = true;
		HttpURLConnection c = conn;
		if (c != null) {
			c.disconnect();
		}
	}

	@Override
	public void run() {
		// No onStart callback is sent before the request here, unlike xUtils 2.
		try {
			conn = HttpUtils.open(url);
			if (cancelled) {
				return;
			}
			conn.setRequestMethod(method.name());
			File file = target == null ? null : new File(target);
			long done = file != null && autoResume && file.exists() ? file.length() : 0;
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			byte[] body = new byte[0];
			if (params != null) {
				body = params.body();
				if (params.contentType() != null) {
					conn.setRequestProperty("Content-Type", params.contentType());
				}
				for (String[] h : params.headers()) {
					conn.setRequestProperty(h[0], h[1]);
				}
			}
			if (method == HttpRequest.HttpMethod.POST) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 300) {
				fail(new HttpException("HTTP " + code), conn.getResponseMessage());
				return;
			}
			InputStream in = conn.getInputStream();
			if (file == null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out, 0, -1);
				succeed(out.toString("UTF-8"));
			} else {
				if (code != 206) {
					done = 0;
				}
				long length = conn.getContentLengthLong();
				OutputStream out = new FileOutputStream(file, done > 0);
				try {
					copy(in, out, done, length < 0 ? -1 : done + length);
				} finally {
					out.close();
				}
				succeed(file);
			}
		} catch (Exception e) {
			fail(new HttpException(e), String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Copies in to out; a download reports its progress about 5 times a second and once at the end. */
	private void copy(InputStream in, OutputStream out, long done, long total) throws Exception {
		boolean progress = target != null;
		long last = 0;
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1 && !cancelled) {
			out.write(buf, 0, n);
			done += n;
			if (progress && System.currentTimeMillis() - last >= 200) {
				last = System.currentTimeMillis();
				loading(total < 0 ? done : total, done);
			}
		}
		in.close();
		if (progress && !cancelled) {
			loading(total < 0 ? done : total, done);
		}
	}

	private void loading(final long total, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void succeed(Object result) {
		final ResponseInfo<T> info = new ResponseInfo<T>((T) result);
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void fail(final HttpException error, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	private void post(final Runnable r) {
		if (cancelled || callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					r.run();
				}
			}
		});
	}
}
