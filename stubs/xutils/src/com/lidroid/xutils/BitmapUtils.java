/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.BitmapUtils), which no registry serves: loads an image over
 * HTTP on HttpUtils' pool and sets it on the view on the main thread, with a small memory cache shared by
 * all instances. The disk cache path is accepted but nothing is written to disk.
 */
package com.lidroid.xutils;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public class BitmapUtils {

	private static final LruCache<String, Cached> CACHE = new LruCache<String, Cached>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Cached value) {
			return value.bitmap.getByteCount();
		}
	};
	// The last uri asked for each view, so a late image never lands on a recycled list row.
	private static final Map<View, String> WANTED = new WeakHashMap<View, String>();

	private boolean memoryCacheEnabled = true;
	private long cacheExpiry = Long.MAX_VALUE;

	public BitmapUtils(Context context) {
	}

	public BitmapUtils(Context context, String diskCachePath) {
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
	}

	/** Cached images older than this many milliseconds are loaded again. */
	public void configDefaultCacheExpiry(long expiry) {
		cacheExpiry = expiry;
	}

	public void display(View view, String uri) {
		display(view, uri, null);
	}

	public void display(final View view, final String uri, BitmapDisplayConfig config) {
		final Drawable failed = config == null ? null : config.getLoadFailedDrawable();
		WANTED.put(view, String.valueOf(uri));
		Cached hit = memoryCacheEnabled && uri != null ? CACHE.get(uri) : null;
		if (hit != null && System.currentTimeMillis() - hit.time < cacheExpiry) {
			show(view, new BitmapDrawable(view.getResources(), hit.bitmap));
			return;
		}
		if (config != null && config.getLoadingDrawable() != null) {
			show(view, config.getLoadingDrawable());
		}
		if (uri == null || uri.length() == 0) {
			show(view, failed);
			return;
		}
		final boolean cache = memoryCacheEnabled;
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				try {
					HttpURLConnection conn = HttpUtils.open(uri);
					try {
						if (conn.getResponseCode() < 300) {
							loaded = BitmapFactory.decodeStream(conn.getInputStream());
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = loaded;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && cache) {
							CACHE.put(uri, new Cached(bitmap));
						}
						if (!uri.equals(WANTED.get(view))) {
							return;
						}
						WANTED.remove(view);
						show(view, bitmap != null ? new BitmapDrawable(view.getResources(), bitmap) : failed);
					}
				});
			}
		});
	}

	@SuppressWarnings("deprecation")
	private static void show(View view, Drawable drawable) {
		if (drawable == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	private static class Cached {
		final Bitmap bitmap;
		final long time = System.currentTimeMillis();

		Cached(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}
}
