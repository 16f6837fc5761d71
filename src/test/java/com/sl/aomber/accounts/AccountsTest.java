/*
 * Drives the account screens through Robolectric against ShopServer, which StandIn.start makes the
 * app's HTTP requests reach: registration with an SMS code read back from the server, logging out,
 * logging in, resetting the password and sending feedback. Each test builds the next activity from
 * the intent the previous screen started, reads results through the activity shadows, and checks
 * the "userinfo" preferences the app writes on login. The helpers register, finishAndLogIn and
 * logIn chain the registration, completion and login screens in the order the app opens them.
 * newPhone gives every call a different number, so an "unknown user" really is unknown.
 */
package com.sl.aomber.accounts;

import static com.sl.aomber.StandIn.setText;
import static com.sl.aomber.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.AboutActivity;
import com.sl.aomber.activity.AccountActivity;
import com.sl.aomber.activity.FeedbackActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.RegistActivity;
import com.sl.aomber.activity.ResetPwdActivity;
import com.sl.aomber.activity.UserActivity;
import com.sl.aomber.activity.UserFinishActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.ShopServer;

/** The accounts job against the stand-in server: register, log out, log in, reset the password, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Counter mixed into newPhone so two calls in the same microsecond still differ; it is only
	 * touched inside that synchronized method.
	 */
	private static int serial;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		StandIn.start();
		// The same preferences file the app saves its login into; the tests read "userid" and
		// "islogin" from it to see who is logged in.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	@Test
	public void registerLogOutAndLogInFromTheUserTab() {
		String phone = newPhone();
		ActivityController<UserActivity> tab = Robolectric.buildActivity(UserActivity.class).setup();
		UserActivity user = tab.get();
		// With no saved login, the tab's name line shows the login/register label.
		assertEquals(user.getString(R.string.login_register), text(user, R.id.tv_user_name));

		// not logged in: the tab opens the login screen, which opens the registration
		user.findViewById(R.id.ll_login_regist).performClick();
		IntentForResult toLogin = shadowOf(user).getNextStartedActivityForResult();
		// Request code 66 is the login screen opened while logged out; once logged in, the same
		// row opens the account screen with code 99.
		assertEquals(66, toLogin.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		register(login, phone, "secret1");
		// register ends on the completion screen, whose login stores a positive userid here.
		int userid = prefs.getInt("userid", 0);
		assertTrue(userid > 0);
		// Pausing and resuming makes the tab read the login again. The name line masks the middle
		// digits: for 13812345678, substring(7) is "5678", giving "138****5678".
		tab.pause().resume();
		assertEquals("138****" + phone.substring(7), text(user, R.id.tv_user_name));

		// the account screen shows the phone and logs out
		user.findViewById(R.id.ll_login_regist).performClick();
		IntentForResult toAccount = shadowOf(user).getNextStartedActivityForResult();
		assertEquals(99, toAccount.requestCode);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toAccount.intent).setup().get();
		assertEquals(phone, text(account, R.id.tv_phone));
		account.findViewById(R.id.btn_exit).performClick();
		assertTrue(account.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// Logging out returns userid 0 to the caller and also clears the saved userid and the
		// islogin flag.
		assertEquals(0, shadowOf(account).getResultIntent().getIntExtra("userid", -1));
		assertEquals(0, prefs.getInt("userid", -1));
		assertFalse(prefs.getBoolean("islogin", true));
		// Activities built separately are not linked, so the account screen's result is handed to
		// the tab by hand before it refreshes.
		shadowOf(user).receiveResult(toAccount.intent, Activity.RESULT_OK, shadowOf(account).getResultIntent());
		tab.pause().resume();
		assertEquals(user.getString(R.string.login_register), text(user, R.id.tv_user_name));

		// logging in again with the password returns the same user to the tab
		user.findViewById(R.id.ll_login_regist).performClick();
		login = Robolectric.buildActivity(LoginActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
		logIn(login, phone, "secret1");
		// The login reply arrives asynchronously, so the looper is run until the screen finishes
		// before its result is read.
		StandIn.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(userid, shadowOf(login).getResultIntent().getIntExtra("userid", 0));
		assertEquals(userid, prefs.getInt("userid", 0));

		// about shows the app's version
		user.findViewById(R.id.user_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(user).getNextStartedActivity())
				.setup().get();
		assertEquals("V1.0.1", text(about, R.id.textView_about_version));
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() {
		String phone = newPhone();
		register(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		// Clearing every preference leaves no saved login, so the next login screen starts from
		// nothing.
		prefs.edit().clear().commit();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, phone, "secret2");
		StandIn.waitFor(() -> login.getString(R.string.login_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
		// A fresh number from newPhone was never registered, so the server answers with the
		// unknown-user message rather than the wrong-password one.
		logIn(login, newPhone(), "secret1");
		StandIn.waitFor(() -> login.getString(R.string.login_user_inexistence).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// Neither refusal finished the screen or saved a user.
		assertEquals(0, prefs.getInt("userid", 0));
	}

	@Test
	public void resetPasswordReplacesTheOldOne() {
		String phone = newPhone();
		register(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		int userid = prefs.getInt("userid", 0);
		// Only userid is zeroed, so the later check proves that the reset's login wrote the same
		// id back.
		prefs.edit().putInt("userid", 0).commit();

		// "forgot password" on the login screen, with a new code from the server
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_resetPwd).performClick();
		Intent toReset = shadowOf(login).getNextStartedActivity();
		assertEquals("reset", toReset.getStringExtra("flag"));
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, toReset).setup().get();
		// The reset screen starts with the registered phone already filled in.
		assertEquals(phone, text(reset, R.id.et_phone));
		// The phone still holds its registration code, so waiting until lastSms differs from it
		// proves that a new code was sent.
		String oldCode = ShopServer.lastSms(phone);
		reset.findViewById(R.id.btn_send_code).performClick();
		StandIn.waitFor(() -> !oldCode.equals(ShopServer.lastSms(phone)));
		setText(reset, R.id.et_code, ShopServer.lastSms(phone));
		setText(reset, R.id.et_new_pwd, "newpass");
		setText(reset, R.id.et_sure_pwd, "newpass");
		reset.findViewById(R.id.textView_submit).performClick();
		StandIn.waitFor(reset::isFinishing);
		// Finishing the reset also finishes the login screen that opened it.
		assertTrue(login.isFinishing());
		finishAndLogIn(shadowOf(reset).getNextStartedActivity());
		assertEquals(userid, prefs.getInt("userid", 0));

		// the old password is refused, the new one logs in
		prefs.edit().putInt("userid", 0).commit();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(again, phone, "secret1");
		// After the reset the old password gets the wrong-password toast.
		StandIn.waitFor(() -> again.getString(R.string.login_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
		logIn(again, phone, "newpass");
		StandIn.waitFor(again::isFinishing);
		assertEquals(userid, prefs.getInt("userid", 0));
	}

	@Test
	public void aRegistrationThatFailsOnTheNetworkSaysSo() throws Exception {
		final String phone = newPhone();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		setText(regist, R.id.et_phone, phone);
		regist.findViewById(R.id.btn_send_code).performClick();
		StandIn.waitFor(() -> ShopServer.lastSms(phone) != null);
		setText(regist, R.id.et_code, ShopServer.lastSms(phone));
		setText(regist, R.id.et_password1, "secret1");
		setText(regist, R.id.et_password2, "secret1");
		regist.findViewById(R.id.tv_submit).performClick();
		// the network drops once the server has taken the code, before the registration goes out
		Field f = ShopServer.class.getDeclaredField("codes");
		f.setAccessible(true);
		Map<?, ?> codes = (Map<?, ?>) f.get(null);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			synchronized (ShopServer.class) {
				if (!codes.containsKey(phone))
					break;
			}
		}
		// Port 1 has no listener, so the registration request that follows fails.
		StandIn.offline();
		StandIn.waitFor(() -> regist.getString(R.string.register_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(regist.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedbackNeedsAPhoneOrEmailContact() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Text with an ampersand and non-ASCII characters, checked character for character on the
		// server below.
		setText(feedback, R.id.editText_advice_advice, "送餐太慢 & 汤洒了");
		// "138abc" is neither a phone number nor an email address, so the send is refused at once;
		// the toast is checked without waiting, which shows no request was needed.
		setText(feedback, R.id.editText_advice_phone, "138abc");
		feedback.findViewById(R.id.textView_advice_commit).performClick();
		assertEquals(feedback.getString(R.string.advice_send_contact2), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// An address with a plus sign is accepted as the contact.
		setText(feedback, R.id.editText_advice_phone, "a+b@b.cn");
		feedback.findViewById(R.id.textView_advice_commit).performClick();
		StandIn.waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.advice_send_succeed), ShadowToast.getTextOfLatestToast());
		// the server has the whole text and contact
		Field f = ShopServer.class.getDeclaredField("messages");
		f.setAccessible(true);
		List<JSONObject> messages = (List<JSONObject>) f.get(null);
		JSONObject sent = messages.get(messages.size() - 1);
		assertEquals("送餐太慢 & 汤洒了", sent.getString("msg"));
		assertEquals("a+b@b.cn", sent.getString("phone"));
	}

	/** Registers through RegistActivity (opened from the login screen) with the code the server sent. */
	private void register(LoginActivity login, final String phone, String password) {
		login.findViewById(R.id.tv_regist).performClick();
		Intent toRegist = shadowOf(login).getNextStartedActivity();
		// The login screen's register link must open RegistActivity.
		assertEquals(RegistActivity.class.getName(), toRegist.getComponent().getClassName());
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
		setText(regist, R.id.et_phone, phone);
		regist.findViewById(R.id.btn_send_code).performClick();
		// Waits until the server has recorded an SMS code for this phone; that code is then typed
		// in.
		StandIn.waitFor(() -> ShopServer.lastSms(phone) != null);
		setText(regist, R.id.et_code, ShopServer.lastSms(phone));
		setText(regist, R.id.et_password1, password);
		setText(regist, R.id.et_password2, password);
		regist.findViewById(R.id.tv_submit).performClick();
		StandIn.waitFor(regist::isFinishing);
		// Finishing the registration also finishes the login screen behind it.
		assertTrue(login.isFinishing());
		finishAndLogIn(shadowOf(regist).getNextStartedActivity());
	}

	/** UserFinishActivity's button logs the user in with what was just set. */
	private void finishAndLogIn(Intent toFinish) {
		assertEquals(UserFinishActivity.class.getName(), toFinish.getComponent().getClassName());
		UserFinishActivity done = Robolectric.buildActivity(UserFinishActivity.class, toFinish).setup().get();
		done.findViewById(R.id.btn_submit).performClick();
		StandIn.waitFor(done::isFinishing);
		// The completion screen's button stores islogin true.
		assertTrue(prefs.getBoolean("islogin", false));
	}

	private static void logIn(LoginActivity login, String phone, String password) {
		setText(login, R.id.et_phone, phone);
		setText(login, R.id.et_pwd, password);
		login.findViewById(R.id.textView_login).performClick();
	}

	private static synchronized String newPhone() {
		// The microsecond clock plus serial, kept to its last eight digits and zero-padded,
		// follows "138" to make 11 digits. For example 5123456789012 + 1 gives 56789013, so the
		// result is "13856789013".
		return "138" + String.format("%08d", (System.nanoTime() / 1000 + ++serial) % 100000000);
	}
}
