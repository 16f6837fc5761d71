/*
 * Shows a phone directory: a category list fills from the server, choosing a category loads its
 * contacts ten at a time, and reaching the bottom of that list fetches the next page. Typing in
 * the search box swaps the category views for a separate search list. The int field tag records
 * which list is live (10 for search, 0 otherwise), and getView, saveRecord and the call-icon
 * listener all read it to choose a layout or data source. Tapping a call icon stores the number,
 * id and row position in fields and shows a shared popup. Confirming places the call, copies the
 * contact into the local database and passes its id to Utils.setPhoneCounts.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.PhoneCateAdapter;
import com.sl.aomber.entity.PhoneCate;
import com.sl.aomber.entity.PhoneList;
import com.sl.aomber.pulltorefresh.PullToRefreshBase;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.PhoneBookService;
import com.sl.aomber.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class PhoneManager extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Context mContext = this;
	// 标志位（判断当前listview的item点击）
	private int mPosition = -1;
	private View dialog_view;
	private TextView ok;
	private TextView cancle;
	private TextView title;
	/**
	 * Number to dial, set by the call-icon listener and read when the dialog's ok button is
	 * pressed.
	 */
	private String phone;
	private ImageView phone_back;
	private ImageView phone_delete;
	private TextView phone_records;
	private ListView cateListView;
	private String categoryid;
	private PullToRefreshListView listListView;
	private PullToRefreshListView searchListView;
	private PhoneCateAdapter mCateAdapter;
	private PhoneListAdapter mListAdapter;
	private PhoneListAdapter mSearchAdapter;
	private List<PhoneCate> parseArray_cate;
	private List<PhoneList> parseArray_list;
	private List<PhoneList> parseArray_search;
	/**
	 * Last category page requested; reset to 0 on category change and pre-incremented by
	 * bottomLoading, so bottom loads ask for pages 1, 2, 3 and so on.
	 */
	private int list_pageIndex;
	private int search_pageIndex;
	private EditText search_phone;
	private String searchName;
	private TextView search_hint;
	// 得到某个联系人的id
	private String phoneid;
	// 判断listView转换标志位（0）
	private int tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_book);
		// Views must be bound before getCategory, because its success callback fills cateListView
		// and then loads the contact list.
		initView();
		getCategory();

	}

	private void initView() {
		cateListView = (ListView) findViewById(R.id.listView_phone_category);
		listListView = (PullToRefreshListView) findViewById(R.id.listView_phone_content);
		searchListView = (PullToRefreshListView) findViewById(R.id.listView_phone_search);
		phone_back = (ImageView) findViewById(R.id.imageView_phoneBook_back);
		phone_delete = (ImageView) findViewById(R.id.imageView_phone_delete);
		phone_records = (TextView) findViewById(R.id.textView_phoneBook_records);
		search_phone = (EditText) findViewById(R.id.editText_phone_content);
		search_hint = (TextView) findViewById(R.id.search_phone_hint);

		// The dialog content is inflated once and handed to Utils.dialog on every call-icon tap;
		// its ok and cancel buttons route to this activity's onClick.
		dialog_view = View.inflate(mContext, R.layout.popup_window_dialog, null);
		title = (TextView) dialog_view.findViewById(R.id.dialog_phone_title);
		title.setText(R.string.dialog_title2);
		ok = (TextView) dialog_view.findViewById(R.id.dialog_ok);
		cancle = (TextView) dialog_view.findViewById(R.id.dialog_cancle);
		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);

		phone_back.setOnClickListener(this);
		phone_delete.setOnClickListener(this);
		phone_records.setOnClickListener(this);

		// Pull gestures are off on both lists; paging comes only from the last-item-visible
		// listener registered in pullRefresh.
		listListView.setMode(PullToRefreshBase.Mode.DISABLED);
		searchListView.setMode(PullToRefreshBase.Mode.DISABLED);

		cateListView.setOnItemClickListener(this);
		search_phone.addTextChangedListener(new TextWatcher_Enum());
		scrollCloseKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_phoneBook_back:
			finish();
			break;
		case R.id.textView_phoneBook_records:
			Intent records = new Intent(mContext, PhoneRecords.class);
			startActivity(records);
			overridePendingTransition(R.anim.right_left_enter,
					R.anim.right_left_exit);
			break;
		case R.id.imageView_phone_delete:
			// setText("") fires TextWatcher_Enum, which resets tag to 0 and applies the same
			// visibility changes made below.
			search_phone.setText("");
			phone_delete.setVisibility(View.GONE);
			searchListView.setVisibility(View.GONE);
			search_hint.setVisibility(View.VISIBLE);
			findViewById(R.id.linear_phone_data).setVisibility(View.VISIBLE);
			Utils.backKeyboard(phone_delete);
			break;
		case R.id.dialog_cancle:
			Utils.mPopupWindow.dismiss();
			break;
		case R.id.dialog_ok:
			// The CALL action dials at once rather than opening the dialer, which requires the
			// CALL_PHONE permission.
			Intent intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + phone));
			startActivity(intent);
			Utils.mPopupWindow.dismiss();
			// mPosition is -1 until the first call-icon tap; saveRecord reads that row from
			// whichever adapter tag selects.
			if (mPosition != -1) {
				saveRecord(mPosition);
			}
			Utils.setPhoneCounts(phoneid);
			break;
		}
	}

	/**
	 * Highlights the tapped category and reloads its list from page "0", with the paging counter
	 * reset so the next bottom load asks for page 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		categoryid = parseArray_cate.get(position).getId();
		mCateAdapter.setSelectItem(position);
		mCateAdapter.notifyDataSetInvalidated();
		list_pageIndex = 0;
		getList(categoryid, "0");
	}

	/**
	 * Hides the keyboard as soon as the search list is dragged or flung; the category list has no
	 * such listener.
	 */
	private void scrollCloseKeyboard() {
		searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Utils.backKeyboard(view);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Utils.backKeyboard(view);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Builds a fresh PhoneList from the five fields of the row at position, taken from the search
	 * adapter when tag is 10 and from the category adapter otherwise. A DbException is only
	 * printed, so a failed save does not affect the call already started.
	 */
	private void saveRecord(int position) {
		try {
			PhoneList list = new PhoneList();
			if (tag == 10) {
				list.id = mSearchAdapter.getItem(position).id;
				list.categoryid = mSearchAdapter.getItem(position).categoryid;
				list.name = mSearchAdapter.getItem(position).name;
				list.phone_no = mSearchAdapter.getItem(position).phone_no;
				list.logo_file = mSearchAdapter.getItem(position).logo_file;
			} else {
				list.id = mListAdapter.getItem(position).id;
				list.categoryid = mListAdapter.getItem(position).categoryid;
				list.name = mListAdapter.getItem(position).name;
				list.phone_no = mListAdapter.getItem(position).phone_no;
				list.logo_file = mListAdapter.getItem(position).logo_file;
			}
			MyApplication.mDatabase(mContext).saveOrUpdate(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 获取分类->默认
	private void getCategory() {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "phone1: " + error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// The response body is parsed as a JSON array of categories; the first category is
				// loaded at page "0" as the default view.
				parseArray_cate = JSONArray.parseArray(data.result,
						PhoneCate.class);
				mCateAdapter = new PhoneCateAdapter(parseArray_cate, mContext);
				cateListView.setAdapter(mCateAdapter);
				getList(parseArray_cate.get(0).getId(), "0");
			}
		};
		PhoneBookService.getCategory(callback);
	}

	/**
	 * Fetches one page of ten contacts for the category. On success it replaces the adapter,
	 * discarding earlier pages, and re-registers the bottom listener bound to this category.
	 */
	private void getList(final String categoryid, String list_pageIndex) {
		PhoneBookService.getList(new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "phone2: " + error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// The list response is an object whose "rows" field holds the contact array.
				String rows = JSONObject.parseObject(data.result).getString(
						"rows");
				parseArray_list = JSONArray
						.parseArray(rows, PhoneList.class);
				mListAdapter = new PhoneListAdapter(parseArray_list);
				listListView.setAdapter(mListAdapter);
				pullRefresh(categoryid);
			}
		}, list_pageIndex, "10", categoryid);
	}

	/**
	 * Each call sends the current search_pageIndex and then increments it. Every keystroke with
	 * non-empty text lands here, after the watcher has set search_pageIndex back to 0.
	 */
	private void getSearchData(String name) {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "phone3: " + error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String rows = JSONObject.parseObject(data.result).getString(
						"rows");
				parseArray_search = JSONArray.parseArray(rows,
						PhoneList.class);
				mSearchAdapter = new PhoneListAdapter(parseArray_search);
				// Each search response gets a new adapter, so only the latest response is shown.
				searchListView.setAdapter(mSearchAdapter);
			}
		};
		try {
			PhoneBookService.getSearchData(callback, String
					.valueOf(search_pageIndex++), "10", new String(name
					.getBytes(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// listview的uptoRefresh
	private void pullRefresh(final String cateid) {
		// Replaces any earlier listener, so bottom loads always page the category that getList
		// last loaded.
		listListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				bottomLoading(cateid);
				listListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Appends the next page to the current category adapter. For example, after getList loads page
	 * 0, the first bottom load sends "1". A "[]" result leaves the list unchanged. Failures are
	 * ignored.
	 */
	private void bottomLoading(String cateid) {
		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String rows = JSONObject.parseObject(data.result).getString(
						"rows");
				if (!rows.equals("[]")) {
					parseArray_list = JSONArray.parseArray(rows,
							PhoneList.class);
					// parseArray_list now holds only this page, while the adapter keeps the
					// accumulated list it was built with.
					mListAdapter.addData(parseArray_list);
					mListAdapter.notifyDataSetChanged();
				}
			}
		};
		PhoneBookService.getList(callback, String.valueOf(++list_pageIndex),
				"10", cateid);
	}

	/**
	 * Back with non-empty search text clears the search and consumes the key instead of closing
	 * the screen; any other key or case uses the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (search_phone.getText().toString().trim().length() != 0) {
				tag = 0;
				search_phone.setText("");
				phone_delete.setVisibility(View.GONE);
				searchListView.setVisibility(View.GONE);
				search_hint.setVisibility(View.VISIBLE);
				findViewById(R.id.linear_phone_data).setVisibility(View.VISIBLE);
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void finish() {
		super.finish();
		// Applied here so both the back icon and the system Back key leave with the left-to-right
		// animation.
		overridePendingTransition(R.anim.left_right_enter,
				R.anim.left_right_exit);
	}

	/**
	 * Caches one inflated row per position in lmap and ignores convertView, so a cached row keeps
	 * the layout that tag selected when it was first built. A new adapter is created for every
	 * response, which starts a fresh cache.
	 */
	@SuppressLint("UseSparseArrays")
	class PhoneListAdapter extends BaseAdapter {
		private List<PhoneList> data;
		private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
		private BitmapUtils mBitmapUtils;

		public PhoneListAdapter(List<PhoneList> data) {
			this.data = data;
			mBitmapUtils = new BitmapUtils(mContext);
		}

		public void addData(List<PhoneList> list) {
			data.addAll(list);
		}

		@Override
		public boolean isEnabled(int position) {
			// 去掉listview的item间的蓝色条
			return false;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public PhoneList getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			PhoneList list = data.get(position);
			final Holder holder;
			View view;
			if (lmap.get(position) == null) {
				holder = new Holder();
				if (tag == 10) {
					view = View.inflate(mContext, R.layout.item_phone_search,
							null);
					holder.name = (TextView) view
							.findViewById(R.id.phone_search_name);
					holder.icon = (ImageView) view
							.findViewById(R.id.phone_search_icon);
					holder.phone = (TextView) view
							.findViewById(R.id.phone_search_phone);
					holder.call = (ImageView) view
							.findViewById(R.id.phone_search_call);
				} else {
					view = View
							.inflate(mContext, R.layout.item_phone_list, null);
					holder.name = (TextView) view
							.findViewById(R.id.phone_list_name);
					holder.icon = (ImageView) view
							.findViewById(R.id.phone_list_icon);
					holder.phone = (TextView) view
							.findViewById(R.id.phone_list_phone);
					holder.call = (ImageView) view
							.findViewById(R.id.phone_list_call);
				}
				lmap.put(position, view);
				view.setTag(holder);
			} else {
				view = lmap.get(position);
				holder = (Holder) view.getTag();
			}
			// The listener reads tag and the adapter fields when tapped, not when the row was
			// built.
			final int current = position;
			holder.name.setText(list.name);
			holder.phone.setText(list.phone_no);
			if (!TextUtils.isEmpty(list.logo_file)) {
				mBitmapUtils.display(holder.icon, list.logo_file);
			}
			holder.call.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						mPosition = current;
						if (tag == 10) {
							phone = mSearchAdapter.getItem(current).phone_no;
							phoneid = mSearchAdapter.getItem(current).id;
						} else {
							phone = mListAdapter.getItem(current).phone_no;
							phoneid = mListAdapter.getItem(current).id;
						}
						// Shows the confirmation popup centred over the screen's root view and
						// hides the keyboard; any exception is printed and swallowed.
						Utils.dialog(dialog_view, mContext);
						Utils.mPopupWindow.showAtLocation(
								(View) findViewById(R.id.phone_parents),
								Gravity.CENTER, 0, 0);
						Utils.backKeyboard(holder.call);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			return view;
		}

		private class Holder {
			private ImageView icon;
			private TextView name;
			private TextView phone;
			private ImageView call;
		}
	}

	/**
	 * Runs on every text change. Trimmed non-empty text switches to search mode and requests page
	 * "0" again, so typing "ab" sends two requests, one for "a" and one for "ab". Text that trims
	 * to empty, such as spaces only, restores the category views.
	 */
	class TextWatcher_Enum implements TextWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			searchName = search_phone.getText().toString().trim();
			if (!TextUtils.isEmpty(searchName)) {
				tag = 10;
				search_hint.setVisibility(View.GONE);
				findViewById(R.id.linear_phone_data).setVisibility(View.GONE);
				phone_delete.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.VISIBLE);
				search_pageIndex = 0;
				getSearchData(searchName);
			}
			if (searchName.length() == 0) {
				tag = 0;
				phone_delete.setVisibility(View.GONE);
				searchListView.setVisibility(View.GONE);
				search_hint.setVisibility(View.VISIBLE);
				findViewById(R.id.linear_phone_data).setVisibility(
						View.VISIBLE);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	}

}
