/*
 * Lists the contacts that PhoneManager saved to the local database, letting the user call one
 * again or delete it. loadData reads every PhoneList row and builds a new RecordsAdapter each
 * time; the edit toggle and each deletion call it to redraw. The boolean flag is true in normal
 * mode and false in edit mode, where rows show delete icons. Calling uses the same popup and CALL
 * intent as PhoneManager, keeping phone and phoneid in fields between the tap and the confirm.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.PhoneList;
import com.sl.aomber.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneRecords extends Activity implements View.OnClickListener {

	private Context mContext = this;
	private ImageView phone_records_back;
	private View records_empty;
	private TextView phone_records_edit;
	private ListView listView;
	private RecordsAdapter adapter;
	private View dialog_view;
	private TextView ok;
	private TextView cancle;
	private TextView title;
	private String phone;
	private String phoneid;
	/**
	 * false while in edit mode; getView then shows each row's delete icon.
	 */
	private boolean flag = true;
	// 删除按钮的ImageView List
	private List<ImageView> deleteList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_records);
		initView();
	}

	private void initView() {
		records_empty = findViewById(R.id.relative_records_empty);
		listView = (ListView) findViewById(R.id.listView_phone_records);
		phone_records_back = (ImageView) findViewById(R.id.imageView_phoneRecords_back);
		phone_records_edit = (TextView) findViewById(R.id.textView_phoneRecords_edit);

		dialog_view = View.inflate(mContext, R.layout.popup_window_dialog, null);
		title = (TextView) dialog_view.findViewById(R.id.dialog_phone_title);
		title.setText(R.string.dialog_title2);
		ok = (TextView) dialog_view.findViewById(R.id.dialog_ok);
		cancle = (TextView) dialog_view.findViewById(R.id.dialog_cancle);
		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);

		// Shows records_empty in place of the list whenever the adapter has no rows.
		listView.setEmptyView(records_empty);
		phone_records_back.setOnClickListener(this);
		phone_records_edit.setOnClickListener(this);
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_phoneRecords_back:
			finish();
			break;
		case R.id.textView_phoneRecords_edit:
			// Toggling does nothing on an empty list. The mode is chosen by comparing the button
			// text with the literal "编辑". loadData then builds a new adapter with fresh rows,
			// which is what hides the delete icons again, since getView only ever makes them
			// visible.
			if (listView.getCount() != 0) {
				if (phone_records_edit.getText().toString().trim().equals("编辑")) {
					flag = false;
					phone_records_edit.setText(R.string.phone_records_finised);
				} else {
					flag = true;
					phone_records_edit.setText(R.string.phone_records_edit);
				}
				loadData();
			}
			break;
		case R.id.dialog_cancle:
			Utils.mPopupWindow.dismiss();
			break;
		case R.id.dialog_ok:
			Intent intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + phone));
			startActivity(intent);
			Utils.mPopupWindow.dismiss();
			Utils.setPhoneCounts(phoneid);
			break;
		}
	}

	/**
	 * On DbException the previous adapter stays in place.
	 */
	private void loadData() {
		try {
			List<PhoneList> records = MyApplication.mDatabase(mContext).findAll(
					PhoneList.class);
			adapter = new RecordsAdapter(records);
			listView.setAdapter(adapter);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_right_enter,
				R.anim.left_right_exit);
	}

	@SuppressLint("UseSparseArrays")
	class RecordsAdapter extends BaseAdapter {
		private List<PhoneList> data;
		private HashMap<Integer, View> lmap = new HashMap<Integer, View>();
		private BitmapUtils mBitmapUtils;

		public RecordsAdapter(List<PhoneList> data) {
			this.data = data;
			mBitmapUtils = new BitmapUtils(mContext);
			deleteList = new ArrayList<ImageView>();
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
			Holder holder;
			View view;
			// Rows are cached per position for this adapter's lifetime only; loadData replaces the
			// adapter, so mode changes reach newly built rows.
			if (lmap.get(position) == null) {
				holder = new Holder();
				view = View.inflate(mContext, R.layout.item_phone_records, null);
				holder.name = (TextView) view.findViewById(R.id.phone_records_name);
				holder.icon = (ImageView) view.findViewById(R.id.phone_records_icon);
				holder.phone = (TextView) view.findViewById(R.id.phone_records_phone);
				holder.call = (ImageView) view.findViewById(R.id.phone_records_call);
				holder.delete = (ImageView) view.findViewById(R.id.imageView_phone_delete);
				deleteList.add(holder.delete);
				lmap.put(position, view);
				view.setTag(holder);
			} else {
				view = lmap.get(position);
				holder = (Holder) view.getTag();
			}
			final int current = position;
			if (flag == false) {
				holder.delete.setVisibility(View.VISIBLE);
			}
			holder.name.setText(list.name);
			holder.phone.setText(list.phone_no);
			// The icon is loaded only when the phone number is non-empty.
			if (!TextUtils.isEmpty(list.phone_no)) {
				mBitmapUtils.display(holder.icon, list.logo_file);
			}
			holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					phone = adapter.getItem(current).phone_no;
					phoneid = adapter.getItem(current).id;
					Utils.dialog(dialog_view, mContext);
					Utils.mPopupWindow.showAtLocation(
							(View) findViewById(R.id.phone_records_parents),
							Gravity.CENTER, 0, 0);
				}
			});
			// Deletes every stored row whose id matches this contact, then rebuilds the list. If
			// nothing is left, the button text returns to edit while flag stays false.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						MyApplication.mDatabase(mContext).delete(PhoneList.class,
								WhereBuilder.b("id", "=", adapter.getItem(current).id));
					} catch (DbException e) {
						e.printStackTrace();
					}
					loadData();
					if (listView.getCount() == 0) {
						phone_records_edit.setText(R.string.phone_records_edit);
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
			private ImageView delete;
		}
	}

}
