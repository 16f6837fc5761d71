/*
 * Exercises the address book screens against ShopServer for a user saved with Utils.saveUserinfo:
 * adding, editing and deleting addresses, failed loads and saves, field checks, locating on the
 * edit page, and picking an address for an order. open records the intent that started each edit
 * page in the opened field. save and the delete step hand the edit page's result back to the book
 * through that intent, so open must come first each time. MainActivity's static x and y are set in
 * setUp, and the chosen address is expected to carry them back.
 */
package com.sl.aomber.accounts;

import static com.sl.aomber.StandIn.setText;
import static com.sl.aomber.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.AddressActivity;
import com.sl.aomber.activity.ChoseAddressActivity;
import com.sl.aomber.activity.EditAddressActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.utils.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The address book job against the stand-in server, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	/**
	 * The microsecond clock modulo 1000000, plus 1000000, so each id lies between 1000000 and
	 * 1999999.
	 */
	private int userid;

	@Before
	public void setUp() {
		StandIn.start();
		// Static position fields that the chooser returns as the address's x and y.
		MainActivity.x = "116.404";
		MainActivity.y = "39.915";
		// the server keeps addresses across tests: each test has its own user
		userid = 1000000 + (int) (System.nanoTime() / 1000 % 1000000);
	}

	@Test
	public void addEditAndDeleteReachTheServerAndTheList() {
		// A saved login for this test's user, so the book loads that user's addresses instead of
		// showing its no-login panel.
		Utils.saveUserinfo(RuntimeEnvironment.getApplication(), userid, 0, "13900000000", "secret1", true, true);
		final AddressActivity book = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// A new user has no addresses, so the empty panel appears once the load returns.
		StandIn.waitFor(() -> book.findViewById(R.id.relative_address_empty).isShown());

		// two new addresses: the newest is the default bar, the other the list's row
		book.findViewById(R.id.button_empty_add).performClick();
		save(book, fill(open(book), "张三", "13900000001", "东城区一号"));
		StandIn.waitFor(() -> "张三".equals(text(book, R.id.textView_address_receiver)));
		book.findViewById(R.id.button_address_add).performClick();
		save(book, fill(open(book), "李四", "13900000002", "西城区二号"));
		// The newest address becomes the default bar.
		StandIn.waitFor(() -> "李四".equals(text(book, R.id.textView_address_receiver)));
		assertEquals("西城区二号", text(book, R.id.textView_address_receiverAddress));
		// row reads position 1, so this is the first address below the list's header.
		assertEquals("张三", text(row(book), R.id.textView_addressItem_receiver));

		// editing the default changes its receiver
		book.findViewById(R.id.linear_address_edit).performClick();
		EditAddressActivity edit = open(book);
		assertEquals("西城区二号", text(edit, R.id.editText_editAddress_address));
		// When an existing address is edited, its address text cannot be changed; only the
		// receiver and phone can.
		assertFalse(edit.findViewById(R.id.editText_editAddress_address).isEnabled());
		setText(edit, R.id.editText_editAddress_contacts, "李四四");
		save(book, edit);
		StandIn.waitFor(() -> "李四四".equals(text(book, R.id.textView_address_receiver)));
		assertEquals("13900000002", text(book, R.id.textView_address_receiverPhone));

		// deleting the other one through its row leaves only the default
		row(book).findViewById(R.id.linear_addressItem_edit).performClick();
		edit = open(book);
		assertEquals("张三", text(edit, R.id.editText_editAddress_contacts));
		edit.findViewById(R.id.textView_editAddress_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(edit::isFinishing);
		// The delete's result goes back through the same intent that open recorded.
		shadowOf(book).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		final ListView list = (ListView) book.findViewById(R.id.listView_address_common);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("李四四", text(book, R.id.textView_address_receiver));
	}

	@Test
	public void aFailedLoadOffersTheRetryWhichShowsTheEmptyBook() {
		Utils.saveUserinfo(RuntimeEnvironment.getApplication(), userid, 0, "13900000000", "secret1", true, true);
		// Going offline before the book is built makes its first load fail.
		StandIn.offline();
		final AddressActivity book = Robolectric.buildActivity(AddressActivity.class).setup().get();
		StandIn.waitFor(() -> book.findViewById(R.id.relative_address_loadFailed).isShown());
		// After the failure the load spinner is hidden.
		assertFalse(book.findViewById(R.id.linear_address_progress).isShown());

		// start restores the working proxy port before the retry.
		StandIn.start();
		book.findViewById(R.id.button_address_loading).performClick();
		StandIn.waitFor(() -> book.findViewById(R.id.relative_address_empty).isShown());
		// no address: the list is empty and its spinner gone
		assertTrue(((ListView) book.findViewById(R.id.listView_address_common)).getAdapter().isEmpty());
		assertFalse(book.findViewById(R.id.linear_address_progress).isShown());
	}

	@Test
	public void aSaveThatFailsOnTheNetworkSaysSo() {
		Utils.saveUserinfo(RuntimeEnvironment.getApplication(), userid, 0, "13900000000", "secret1", true, true);
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
		// Runs the pending location fix before the fields are typed, so the values saved are the
		// typed ones.
		shadowOf(Looper.getMainLooper()).idle();
		fill(edit, "王五", "13900000003", "东城区三号");
		StandIn.offline();
		edit.findViewById(R.id.textView_editAddress_save).performClick();
		StandIn.waitFor(() -> edit.getString(R.string.address_save_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog shown for the save is closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aPageDestroyedWithoutFinishStopsLocating() {
		ActivityController<EditAddressActivity> page = Robolectric.buildActivity(EditAddressActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Locating fills a new address with the address that StandIn.start sets.
		assertEquals("北京市东城区东长安街", text(page.get(), R.id.editText_editAddress_address));
		// as on a rotation: no location fix is left to come
		page.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A zero next-task time means nothing is left queued on the main looper, so no later
		// location update is pending.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void emptyReceiverPhoneOrAddressIsRefused() {
		Utils.saveUserinfo(RuntimeEnvironment.getApplication(), userid, 0, "13900000000", "secret1", true, true);
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the located address fills in a new address
		assertEquals("北京市东城区东长安街", text(edit, R.id.editText_editAddress_address));

		refused(fill(edit, "", "13900000003", "东城区三号"), R.string.contacts_no_empty);
		refused(fill(edit, "王五", "13900000003", ""), R.string.address_no_empty);
		refused(fill(edit, "王五", "", "东城区三号"), R.string.phone_no_empty);
		// Each refusal is a toast shown before any request, so no progress dialog was ever opened.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void noUserIsOfferedTheLoginThenChoosesAnAddress() {
		final AddressActivity book = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// Nothing saved a login in this test, so the book shows its no-login panel.
		assertEquals(View.VISIBLE, book.findViewById(R.id.relative_address_noLogin).getVisibility());
		book.findViewById(R.id.button_address_login).performClick();
		IntentForResult login = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Request code 98 is the login opened from the address book.
		assertEquals(98, login.requestCode);
		// The login result carries the userid, and the book loads that user's addresses, which are
		// empty.
		shadowOf(book).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("userid", userid));
		StandIn.waitFor(() -> book.findViewById(R.id.relative_address_empty).isShown());
		book.findViewById(R.id.button_empty_add).performClick();
		// EditAddressActivity reads the user from the saved login
		Utils.saveUserinfo(RuntimeEnvironment.getApplication(), userid, 0, "13900000000", "secret1", true, true);
		save(book, fill(open(book), "赵六", "13900000004", "东城区四号"));

		// choosing it returns its fields to the order page
		ChoseAddressActivity chose = Robolectric.buildActivity(ChoseAddressActivity.class).setup().get();
		final ListView list = (ListView) chose.findViewById(R.id.listView_choseAddress_lv);
		// Waits until the chooser's list has loaded the single address.
		StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Clicking position 0 picks that address and finishes the chooser with it.
		list.performItemClick(null, 0, 0);
		Intent picked = shadowOf(chose).getResultIntent();
		assertEquals("赵六", picked.getStringExtra("receiver"));
		assertEquals("13900000004", picked.getStringExtra("phone"));
		assertEquals("东城区四号", picked.getStringExtra("address"));
		// x and y come from MainActivity's static fields set in setUp, not from the address
		// itself.
		assertEquals("116.404", picked.getStringExtra("x"));
		assertEquals("39.915", picked.getStringExtra("y"));
		assertEquals(Activity.RESULT_OK, shadowOf(chose).getResultCode());
	}

	/**
	 * The start request of the last edit page, set by open and read by save and the delete step.
	 */
	private IntentForResult opened;

	/** The EditAddressActivity that the address book just started for request 99. */
	private EditAddressActivity open(Activity from) {
		opened = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(99, opened.requestCode);
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, opened.intent).setup().get();
		// Runs queued work such as the location fix before the page is used.
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	/** Saves, lets the page close after its 1.5 s delay and hands its result to the address book. */
	private void save(Activity book, final EditAddressActivity edit) {
		edit.findViewById(R.id.textView_editAddress_save).performClick();
		// Each round moves the looper clock 100 ms, so about 15 rounds pass the page's 1.5 s delay
		// before it finishes.
		StandIn.tick(100, () -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(book).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	private void refused(EditAddressActivity edit, int message) {
		edit.findViewById(R.id.textView_editAddress_save).performClick();
		// The toast is checked at once, because the refusal happens before any request is sent.
		assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the page so that fill can be nested inside save or refused.
	 */
	private static EditAddressActivity fill(EditAddressActivity edit, String receiver, String phone, String address) {
		setText(edit, R.id.editText_editAddress_contacts, receiver);
		setText(edit, R.id.editText_editAddress_phone, phone);
		setText(edit, R.id.editText_editAddress_address, address);
		return edit;
	}

	/** The list's first row (after the header). */
	private static View row(AddressActivity book) {
		ListView list = (ListView) book.findViewById(R.id.listView_address_common);
		// Position 1 skips the header at position 0.
		return list.getAdapter().getView(1, null, list);
	}
}
