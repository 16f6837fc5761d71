package com.sl.aomber.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.UserActivity;
import com.sl.aomber.utils.ApkUpdate;
import com.sl.aomber.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user tab's "check for updates" against the stand-in server's release (the app is 1.0.1). */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

	private static final String RELEASE = "standin.release.version";
	private UserActivity user;

	@Before
	public void setUp() {
		StandIn.start();
		user = Robolectric.buildActivity(UserActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty(RELEASE);
	}

	@Test
	public void newerVersionIsDownloadedAndRefusedByThePackageCheck() throws Exception {
		user.getSharedPreferences("count", 0).edit().putInt("count", 3).commit();
		user.findViewById(R.id.user_refresh).performClick();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否更新？", shadowOf(offer).getTitle().toString());

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> Utils.mPopupWindow != null && Utils.mPopupWindow.isShowing()
				&& Utils.mPopupWindow.getContentView().findViewById(R.id.textView_update_loading) != null);
		TextView progress = (TextView) Utils.mPopupWindow.getContentView().findViewById(R.id.textView_update_loading);
		// a finished download resets "count"; the check then runs at once
		StandIn.waitFor(() -> user.getSharedPreferences("count", 0).getInt("count", -1) == 0);

		// the progress reached the whole of the server's file ...
		long size = serverApk().length;
		assertEquals(ApkUpdate.getPrintSize(size) + "/.0MB", progress.getText().toString());
		// ... which is no package of this app: deleted, and no installer started
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Aomber.apk").exists());
		assertNull(shadowOf(user).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void sameVersionOffersNothing() {
		System.setProperty(RELEASE, "1.0.1");
		// Home's silent check: the server answers at once, and nothing is shown
		ApkUpdate.getUpdate(user, user.findViewById(R.id.user_parents), 0);
		long end = System.currentTimeMillis() + 1500;
		StandIn.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(0, ShadowToast.shownToastCount());

		// the user tab's check says the app is current
		user.findViewById(R.id.user_refresh).performClick();
		StandIn.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionsAreComparedPartByPart() {
		// 1.1.0 is newer than 1.0.1 though its last digit is smaller
		System.setProperty(RELEASE, "1.1.0");
		user.findViewById(R.id.user_refresh).performClick();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// a release named 1.0.1b is the app's own version
		System.setProperty(RELEASE, "1.0.1b");
		user.findViewById(R.id.user_refresh).performClick();
		StandIn.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	/** The file the server's release names, fetched the way the app reaches the server. */
	private static byte[] serverApk() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.shop.example/download/release.apk").openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}
}
