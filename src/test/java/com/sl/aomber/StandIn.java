package com.sl.aomber;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.ShopServer;

/** Starts the stand-in server once and points the app's http:// requests and position at it. */
public final class StandIn {

	private static int port;

	public static synchronized void start() {
		if (port == 0) {
			port = ShopServer.start(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("baidu.location.latitude", "39.915");
		System.setProperty("baidu.location.longitude", "116.404");
		System.setProperty("baidu.location.city", "北京市");
		System.setProperty("baidu.location.address", "北京市东城区东长安街");
	}

	/** Points the app's requests at a port where nothing listens, so each fails as on a dropped network; start() undoes it. */
	public static void offline() {
		System.setProperty("http.proxyPort", "1");
	}

	/** Sets the default time zone so that the local time is the given minute of the day. */
	public static void at(int minuteOfDay) {
		long offset = (minuteOfDay - System.currentTimeMillis() / 60000 % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Like waitFor, but moves the main looper's clock on by stepMillis each round, for the app's own delays. */
	public static void tick(long stepMillis, BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Scrolls the list down to the row that is last when called, one row at a time, as a finger does, so its rows are
	 * built in order.
	 */
	public static void scrollToLastRow(ListView list) {
		int last = list.getCount() - 1 - list.getFooterViewsCount();
		for (int i = list.getFirstVisiblePosition() + 1; i <= last; i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
