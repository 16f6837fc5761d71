/*
 * Drives the phone book screen, PhoneManager, under Robolectric after StandIn.start(), and checks
 * the category and number lists, search, the call confirmation and the PhoneRecords screen. setUp
 * builds the activity and waits for ten number rows, so each test starts with the first category's
 * first page loaded. List contents are read through rows(), which unwraps the
 * HeaderViewListAdapter that the pull-to-refresh lists put around their adapters. Server-side call
 * counts come from serverCount(), which reads ShopServer's private static counts map by
 * reflection. Stored records are checked through MyApplication.mDatabase, and the confirm dialog
 * is driven through the static Utils.mPopupWindow.
 */
package com.sl.aomber.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.activity.PhoneManager;
import com.sl.aomber.activity.PhoneRecords;
import com.sl.aomber.entity.PhoneCate;
import com.sl.aomber.entity.PhoneList;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShopServer;

/** The phone book job: categories and numbers from the stand-in server, search, call, records. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	private PhoneManager book;
	/**
	 * numbers and found hold the inner ListViews of the two pull-to-refresh wrappers, so their
	 * getAdapter() includes header and footer positions.
	 */
	private ListView cates;
	private ListView numbers;
	private ListView found;

	@Before
	public void setUp() {
		// Started before the activity is built, because the build by itself leads to the first
		// page of numbers that the wait below expects.
		StandIn.start();
		book = Robolectric.buildActivity(PhoneManager.class).setup().get();
		cates = (ListView) book.findViewById(R.id.listView_phone_category);
		numbers = ((PullToRefreshListView) book.findViewById(R.id.listView_phone_content)).getRefreshableView();
		found = ((PullToRefreshListView) book.findViewById(R.id.listView_phone_search)).getRefreshableView();
		// Ten rows is the first page. Later checks count from it: twelve after scrolling to the
		// end, and ten again after a search is cleared.
		StandIn.waitFor(() -> rows(numbers).size() == 10);
	}

	@Test
	public void browseSearchCallThenDeleteTheRecord() throws Exception {
		// the categories, the first one selected with its first page of numbers
		assertEquals(4, cates.getAdapter().getCount());
		assertEquals("生活服务", ((PhoneCate) cates.getAdapter().getItem(0)).getName());
		assertEquals("开锁服务", rows(numbers).get(0).name);
		for (PhoneList p : rows(numbers))
			assertEquals("1", p.categoryid);

		// reaching the last row appends the next page
		// (rows are not selectable, so the list is scrolled the way a finger would)
		for (int i = 0; i < 5; i++)
			numbers.scrollListBy(numbers.getHeight());
		StandIn.waitFor(() -> rows(numbers).size() == 12);
		assertEquals("社区服务站", rows(numbers).get(11).name);

		// another category loads its own numbers
		cates.performItemClick(null, 1, 1);
		StandIn.waitFor(() -> rows(numbers).size() == 5 && "2".equals(rows(numbers).get(0).categoryid));
		TextView second = (TextView) cates.getAdapter().getView(1, null, cates).findViewById(R.id.phone_cate_name);
		// The selected category's name is drawn in this ARGB colour.
		assertEquals(0xFFEF7922, second.getCurrentTextColor());

		// a search shows the matching numbers in place of the two columns
		((EditText) book.findViewById(R.id.editText_phone_content)).setText("急救");
		StandIn.waitFor(() -> rows(found).size() == 1);
		assertEquals(View.GONE, book.findViewById(R.id.linear_phone_data).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.imageView_phone_delete).getVisibility());
		PhoneList sos = rows(found).get(0);
		assertEquals("急救中心", sos.name);

		// calling it: confirm dialog, dial intent, counted on the server, kept as a record
		int before = serverCount(sos.id);
		// Position 1, not 0, because the adapter is the header-wrapped one and position 0 is its
		// header row.
		found.getAdapter().getView(1, null, found).findViewById(R.id.phone_search_call).performClick();
		assertTrue(Utils.mPopupWindow.isShowing());
		Utils.mPopupWindow.getContentView().findViewById(R.id.dialog_ok).performClick();
		// assertDialled checks both ACTION_CALL and the exact tel: URI.
		assertDialled(shadowOf(book).getNextStartedActivity(), "tel:120");
		assertFalse(Utils.mPopupWindow.isShowing());
		// The server count rises asynchronously, so this polls instead of asserting at once. One
		// confirmed call means before + 1.
		StandIn.waitFor(() -> serverCount(sos.id) == before + 1);
		assertEquals(1, MyApplication.mDatabase(book).findAll(PhoneList.class).size());

		// the records screen lists it and calls it again, without a second record
		book.findViewById(R.id.textView_phoneBook_records).performClick();
		// Robolectric only records the started intent. The records screen is therefore built by
		// hand next, and it reads the same database.
		assertEquals(PhoneRecords.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		PhoneRecords records = Robolectric.buildActivity(PhoneRecords.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.listView_phone_records);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("急救中心", ((TextView) row.findViewById(R.id.phone_records_name)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.imageView_phone_delete).getVisibility());
		// The view from the earlier getView is used before edit mode. The call count goes to
		// before + 2, but the database still holds one record.
		row.findViewById(R.id.phone_records_call).performClick();
		Utils.mPopupWindow.getContentView().findViewById(R.id.dialog_ok).performClick();
		assertDialled(shadowOf(records).getNextStartedActivity(), "tel:120");
		StandIn.waitFor(() -> serverCount(sos.id) == before + 2);
		assertEquals(1, MyApplication.mDatabase(book).findAll(PhoneList.class).size());

		// edit mode shows the delete button; deleting empties the list and ends edit mode
		TextView edit = (TextView) records.findViewById(R.id.textView_phoneRecords_edit);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		// Rebuilt, because the row fetched earlier was made before edit mode and still shows the
		// delete button as gone.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_phone_delete).getVisibility());
		row.findViewById(R.id.imageView_phone_delete).performClick();
		assertEquals(0, list.getCount());
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, records.findViewById(R.id.relative_records_empty).getVisibility());
		assertTrue(MyApplication.mDatabase(book).findAll(PhoneList.class).isEmpty());
	}

	@Test
	public void cancelledCallDialsNothingAndKeepsNoRecord() throws Exception {
		// Position 1 skips the list's header, as with found above.
		numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.phone_list_call).performClick();
		Utils.mPopupWindow.getContentView().findViewById(R.id.dialog_cancle).performClick();
		assertFalse(Utils.mPopupWindow.isShowing());
		assertNull(shadowOf(book).getNextStartedActivity());
		assertEquals(0, MyApplication.mDatabase(book).findAll(PhoneList.class).size());
	}

	@Test
	public void clearingTheSearchBringsBackTheCategories() {
		EditText box = (EditText) book.findViewById(R.id.editText_phone_content);
		box.setText("医院");
		// 医院 has two matches, so the wait ends only after the search list has replaced the
		// columns.
		StandIn.waitFor(() -> rows(found).size() == 2);
		book.findViewById(R.id.imageView_phone_delete).performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, book.findViewById(R.id.listView_phone_search).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.linear_phone_data).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.search_phone_hint).getVisibility());
		assertEquals(10, rows(numbers).size());
	}

	@Test
	public void eachSearchShowsTheFirstPageOfItsOwnMatches() {
		EditText box = (EditText) book.findViewById(R.id.editText_phone_content);
		box.setText("医");
		StandIn.waitFor(() -> rows(found).size() == 2);
		// a longer name, and a name with an ampersand, each replace the list with their own matches
		Adapter before = found.getAdapter();
		box.setText("医院");
		StandIn.waitFor(() -> found.getAdapter() != before);
		assertEquals(2, rows(found).size());
		Adapter second = found.getAdapter();
		// A query with & still completes and gives an empty list rather than failing.
		box.setText("维修&");
		StandIn.waitFor(() -> found.getAdapter() != second);
		assertTrue(rows(found).isEmpty());
	}

	@Test
	public void recordsEditShowsTheDeleteButtonAfterAJumpToTheEnd() throws Exception {
		// Twelve records with ids 1 to 12. For i = 1 the number is 010-60000011.
		for (int i = 1; i <= 12; i++) {
			PhoneList p = new PhoneList();
			p.id = String.valueOf(i);
			p.name = "号码" + i;
			p.phone_no = "010-600000" + (10 + i);
			MyApplication.mDatabase(book).saveOrUpdate(p);
		}
		PhoneRecords records = Robolectric.buildActivity(PhoneRecords.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.listView_phone_records);
		records.findViewById(R.id.textView_phoneRecords_edit).performClick();
		// The jump to index 11 builds the last rows fresh. Idling the main looper lets the list
		// lay them out before the last child is read.
		list.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals("号码12", ((TextView) last.findViewById(R.id.phone_records_name)).getText().toString());
		assertEquals(View.VISIBLE, last.findViewById(R.id.imageView_phone_delete).getVisibility());
	}

	@Test
	public void recordsEditDoesNothingOnAnEmptyList() {
		// With no saved records, the edit tap leaves the label at 编辑 and the empty view shown.
		PhoneRecords records = Robolectric.buildActivity(PhoneRecords.class).setup().get();
		TextView edit = (TextView) records.findViewById(R.id.textView_phoneRecords_edit);
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, records.findViewById(R.id.relative_records_empty).getVisibility());
	}

	private static void assertDialled(Intent intent, String uri) {
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	/** The rows of a list, past the pull-to-refresh list's header and footer. */
	private static List<PhoneList> rows(ListView lv) {
		List<PhoneList> out = new ArrayList<PhoneList>();
		// The list's own adapter may be a HeaderViewListAdapter; the wrapped adapter holds only
		// the data rows.
		Adapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		// A null adapter gives an empty list instead of an exception.
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add((PhoneList) a.getItem(i));
		return out;
	}

	/** How often the stand-in server has counted a call to this number (its phone/setcounts). */
	@SuppressWarnings("unchecked")
	private static int serverCount(String id) {
		try {
			// The counts field is private to ShopServer, so it is opened by reflection and read as
			// a static through get(null).
			Field f = ShopServer.class.getDeclaredField("counts");
			f.setAccessible(true);
			synchronized (ShopServer.class) {
				// Keys are "phone:" plus the number's id, and a missing key counts as 0 calls. For
				// example, id 7 is looked up as phone:7.
				Integer n = ((Map<String, Integer>) f.get(null)).get("phone:" + id);
				return n == null ? 0 : n;
			}
		} catch (ReflectiveOperationException e) {
			// A reflection failure is turned into AssertionError, so the test fails without
			// declaring checked exceptions.
			throw new AssertionError(e);
		}
	}
}
