/*
 * Shows the signed-in user's saved addresses. It fetches them through UserService.getAddressList
 * for the stored userid. The first entry fills the default-address bar, and CommonAddressAdapter
 * lists the rest. The ListView's empty view is swapped between progress, not-logged-in,
 * load-failed and no-address panels as the state changes. Add, edit and login actions start other
 * screens for a result, and a RESULT_OK return rereads the userid and reloads. The fields
 * addressId, receiver, phone, address, x and y hold the first entry of the last load, which the
 * default-bar edit click passes on.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.Address;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

import java.util.List;

/**
 * 选择地址
 *
 */
public class AddressActivity extends Activity implements View.OnClickListener{

	private ImageView address_back;//返回
	private Button empty_add,address_add;//添加地址
	private View address_progress,noLogin,linear_add,loadFailed;//等待进度条
	private View address_empty;//没有通信地址
	private View address_edit;//编辑地址
	private View default_bar;
	private ListView common_lv;//通信地址ListView
	private View common_lv_header;
	private Button btn_login,btn_loading;
	private TextView address_receiver,address_phone,address_addr;
	/**
	 * Set when the instance is built and used as the Context for intents, inflation and the
	 * database.
	 */
	private Context mContext = this;
	private SharedPreferences sp;
	private CommonAddressAdapter adapter;
	/**
	 * Filled from entry 0 of the last load that returned entries; until then they are null and x,
	 * y are 0.
	 */
	private String addressId,receiver,phone,address;
	private double x,y;
	/**
	 * 0 means no user is signed in; every action and load branches on this.
	 */
	private int userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address);
		initView();
	}
	/**
	 * 初始化数据
	 */
	private void initView() {
		address_progress = findViewById(R.id.linear_address_progress);//读取提示
		noLogin = findViewById(R.id.relative_address_noLogin);
		linear_add = findViewById(R.id.Linear_address_add);
		loadFailed = findViewById(R.id.relative_address_loadFailed);
		default_bar = findViewById(R.id.linear_address_default_bar);
		address_empty = findViewById(R.id.relative_address_empty);//没有通信地址
		address_edit = findViewById(R.id.linear_address_edit);//编辑地址
		btn_login = (Button)findViewById(R.id.button_address_login);
		btn_loading = (Button)findViewById(R.id.button_address_loading);
		empty_add = (Button)findViewById(R.id.button_empty_add);
		address_add = (Button)findViewById(R.id.button_address_add);
		common_lv = (ListView)findViewById(R.id.listView_address_common);//通信地址ListView
		address_back = (ImageView)findViewById(R.id.imageView_address_back);//返回
		address_receiver = (TextView)findViewById(R.id.textView_address_receiver);
		address_phone = (TextView)findViewById(R.id.textView_address_receiverPhone);
		address_addr = (TextView)findViewById(R.id.textView_address_receiverAddress);

		common_lv_header = View.inflate(mContext, R.layout.listview_common_address_header, null);
		// The header is added here, before showAddress sets any adapter, because older Android
		// releases only accept headers before setAdapter.
		common_lv.addHeaderView(common_lv_header);

		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// A missing key yields 0, which is treated as not signed in.
		userid = sp.getInt("userid", 0);//获取用户id

		empty_add.setOnClickListener(this);
		address_edit.setOnClickListener(this);
		linear_add.setOnClickListener(this);
		address_add.setOnClickListener(this);
		address_back.setOnClickListener(this);
		loadFailed.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_loading.setOnClickListener(this);
		//显示通信地址
		if(!Utils.isOnline(mContext)){
			address_progress.setVisibility(View.GONE);
			common_lv.setEmptyView(loadFailed);
		}else{
			// The progress panel shows as the empty view while the list has no adapter or no rows.
			common_lv.setEmptyView(address_progress);
			showAddress();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			/*返回*/
			case R.id.imageView_address_back:
				finish();
				break;
			/*编辑默认通信地址*/
			case R.id.linear_address_edit:
				// Sends the default address from the last load; if nothing has loaded yet the
				// extras are null and 0.
				Intent intent = new Intent(mContext, EditAddressActivity.class);
				intent.putExtra("id", addressId);
				intent.putExtra("receiver", receiver);
				intent.putExtra("address", address);
				intent.putExtra("phoneNo", phone);
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				startActivityForResult(intent,99);
				break;
			/* 添加默认通信地址*/
			case R.id.Linear_address_add:
				// A user who is not signed in is sent to login with code 99, so a successful
				// return rereads the stored userid and reloads. When signed in but offline, the
				// click does nothing.
				if(userid == 0){
					startActivityForResult(new Intent(mContext,LoginActivity.class), 99);
				}else{
					if(Utils.isOnline(mContext)){
						startActivityForResult(new Intent(mContext, EditAddressActivity.class), 99);
					}				
				}
				break;
			case R.id.button_address_add:
				if(userid == 0){
					startActivityForResult(new Intent(mContext,LoginActivity.class), 99);
				}else{
					if(Utils.isOnline(mContext)){
						startActivityForResult(new Intent(mContext, EditAddressActivity.class), 99);
					}				
				}
				break;
			/* 登录*/
			case R.id.button_address_login:
				// Code 98 makes onActivityResult take the userid from the returned Intent rather
				// than from preferences.
				startActivityForResult(new Intent(mContext,LoginActivity.class), 98);
				break;
			/* 添加地址*/
			case R.id.button_empty_add:
				if (userid == 0) {
					startActivityForResult(new Intent(mContext, LoginActivity.class), 99);
				} else {
					if(Utils.isOnline(mContext)){
						startActivityForResult(new Intent(mContext, EditAddressActivity.class), 99);
					}				
				}
				break;
			/* 重新加载*/
			case R.id.button_address_loading:
				// Offline, the click does nothing and the failed panel stays.
				if(Utils.isOnline(mContext)){
					loadFailed.setVisibility(View.GONE);
					showAddress();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 编辑通信地址
	 * @param position 当前通信地址位置
	 * @param requestCode 请求码
	 */
	private void editAddress(int position,int requestCode){
		Intent intent = new Intent(mContext, EditAddressActivity.class);
		// Position 0 takes its id from addressId, which holds the first entry's id. Other
		// positions read it from the adapter. Positions index the full list, not the adapter's
		// shifted rows.
		if (position == 0) {
			intent.putExtra("id", addressId);
		} else {
			intent.putExtra("id", adapter.getItem(position).getId());
		}
		intent.putExtra("receiver",adapter.getItem(position).getReceiver());
		intent.putExtra("address", adapter.getItem(position).getAddress());
		intent.putExtra("phoneNo", adapter.getItem(position).getPhone_no());
		intent.putExtra("x", adapter.getItem(position).getX());
		intent.putExtra("y",adapter.getItem(position).getY());
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 显示通信地址
	 */
	private void showAddress(){
		// Not signed in: the progress and no-address panels are hidden and the login prompt
		// becomes the empty view.
		if(userid == 0){
			address_progress.setVisibility(View.GONE);
			address_empty.setVisibility(View.GONE);
			common_lv.setEmptyView(noLogin);
		}else{
			noLogin.setVisibility(View.GONE);
			common_lv.setEmptyView(address_progress);//读取进度条

			RequestCallBack<String> callback = new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					address_progress.setVisibility(View.GONE);
					common_lv.setEmptyView(loadFailed);
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The response body is parsed as a JSON array of Address objects.
					List<Address> addressLists = JSONArray.parseArray(responseInfo.result, Address.class);
					// Each pass reads entry 0, so the fields end up holding the first address.
					// When the list is empty they keep the values of an earlier load.
					for (int i = 0; i < addressLists.size(); i++) {
						addressId = addressLists.get(0).getId();
						receiver = addressLists.get(0).getReceiver();
						phone = addressLists.get(0).getPhone_no();
						address = addressLists.get(0).getAddress();
						x = addressLists.get(0).getX();
						y = addressLists.get(0).getY();
					}
					// No addresses: the no-address panel shows, and the default bar and add row
					// are hidden.
					if (addressLists.size()==0) {
						address_progress.setVisibility(View.GONE);
						common_lv.setEmptyView(address_empty);
						address_empty.setVisibility(View.VISIBLE);
						default_bar.setVisibility(View.GONE);
						linear_add.setVisibility(View.GONE);
					} else {
						address_progress.setVisibility(View.GONE);
						// With one address, the default bar shows it and the adapter has 0 rows.
						// The empty view is cleared so that only the header remains.
						common_lv.setEmptyView(null);
						address_empty.setVisibility(View.GONE);
						default_bar.setVisibility(View.VISIBLE);
						linear_add.setVisibility(View.VISIBLE);
					}
					address_receiver.setText(receiver);
					address_phone.setText(phone);
					address_addr.setText(address);
					/*显示常见的通信地址列表*/
					adapter = new CommonAddressAdapter(addressLists,mContext);
					common_lv.setAdapter(adapter);
					try {
						// Stores the fetched addresses in the local database; a failure is only
						// logged, since the screen is already updated.
						MyApplication.mDatabase(mContext).saveOrUpdateAll(addressLists);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			};
			// Asynchronous; the views change only when a callback above runs.
			UserService.getAddressList(callback, String.valueOf(userid));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 99 reloads with the stored userid, which a login started by an add button has just
		// set. Request 98, from the login button, reads the new userid from the result.
		if(resultCode == RESULT_OK){
			// Code 99 comes from the add and edit screens and from a login started by an add
			// button.
			if(requestCode == 99){
				userid = sp.getInt("userid", 0);
				showAddress();
			}else if(requestCode == 98){
				userid = data.getIntExtra("userid", 0);
				showAddress();
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// A slide animation plays whenever the screen closes, including through the back arrow.
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}

	/**
	 * Lists every address except the first, which the default bar already shows.
	 */
	public class CommonAddressAdapter extends BaseAdapter {
		private List<Address> data = null;
		private Context context = null;

		public CommonAddressAdapter(List<Address> data, Context context) {
			this.data = data;
			this.context = context;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be clicked; editing goes through each row's own edit view.
			return false;
		}

		@Override
		public int getCount() {
			if (data == null || data.isEmpty()) {
				return 0;
			}
			// One less than the list size because entry 0 is left out; for example, 3 addresses
			// give 2 rows.
			return data.size() - 1;
		}

		@Override
		public Address getItem(int position) {
			// No offset is applied here, so callers pass full-list indexes; row p corresponds to
			// getItem(p + 1).
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder viewHolder;
			// Reused row views keep their looked-up children in the ViewHolder tag, so
			// findViewById runs only once per inflated row.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_address, null);
				viewHolder = new ViewHolder();
				viewHolder.receiver = (TextView) convertView.findViewById(R.id.textView_addressItem_receiver);
				viewHolder.phone = (TextView) convertView.findViewById(R.id.textView_addressItem_receiverPhone);
				viewHolder.address = (TextView) convertView.findViewById(R.id.textView_addressItem_receiverAddress);
				viewHolder.edit = convertView.findViewById(R.id.linear_addressItem_edit);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 第一条为默认地址，列表从第二条开始显示
			final int currention = position + 1;
			// For example, row 0 shows data.get(1), and its edit click passes index 1 to
			// editAddress.
			viewHolder.receiver.setText(data.get(currention).getReceiver());
			viewHolder.phone.setText(data.get(currention).getPhone_no());
			viewHolder.address.setText(data.get(currention).getAddress());
			// A fresh listener is set on each bind so that a recycled view edits its current row,
			// not the one it showed before.
			viewHolder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editAddress(currention,99);
				}
			});
			return convertView;
		}

		public class ViewHolder {
			private TextView receiver, phone, address;
			private View edit;
		}
	}
}
