/*
 * Lets the user create a new delivery address, or edit or delete one passed in through intent
 * extras (id, receiver, address, phoneNo, x, y). Changes go through UserService, and RESULT_OK is
 * returned so the caller can refresh. The address text comes from the extras, from a live location
 * fix when none was given, or from PoiSearchActivity via request code 8; the picker also replaces
 * the x/y coordinates sent with a save. Every close goes through the overridden finish(), which
 * uses flag, sign and sign2 to decide whether to show a confirmation dialog first. Each dialog's
 * OK and each successful save or delete sets sign2 and calls finish() again, so the second pass
 * really closes.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.Address;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

/******************************************************************
 *	首页 -> 添加地址
 *	发送添加地址 ,编辑,删除地址, 绑定定位, 百度定位等
 *****************************************************************/
public class EditAddressActivity extends Activity implements View.OnClickListener{

	private Context mContext = this;
	private ImageView editAddress_back, editAddress_location;
	private TextView editAddress_save, editAddress_delete;
	private EditText editAddress_contacts, editAddress_address, editAddress_phone;
	/**
	 * The intent_ values hold what was passed in and never change; saveAddressInfo and exitEdit
	 * compare the trimmed field text against them to detect edits. For a new address they are
	 * null, so any text counts as a change.
	 */
	private String receiver, address, phoneNo, intent_receiver, intent_address, intent_phoneNo, intent_id;
	/**
	 * One builder is shared by editAddressBack, deleteAddress and exitDialog, and builder settings
	 * persist between show() calls. The message and the non-cancelable setting applied by
	 * editAddressBack therefore stay on later dialogs.
	 */
	private AlertDialog.Builder dialog;
	/**
	 * Result intent for a successful delete; it carries no extras.
	 */
	private Intent back;
	private String strBack; // 从提交订单界面获得, 去判断点击返回键是否做相应处理
	/**
	 * sign is set by exitEdit once any field differs from the passed-in values. sign2 marks that a
	 * close was confirmed or that a save or delete succeeded, which lets finish() close without
	 * prompting.
	 */
	private boolean flag, sign, sign2;// 若为true, 退出页面时弹出修改地址提示
	private SharedPreferences sp;
	private int userid;
	/**
	 * Static, so the count of received location results is shared by every instance of this page
	 * and keeps growing across visits within the process.
	 */
	private static int LOCATION_COUTNS = 0;
	/**
	 * Milliseconds between repeated location requests, passed to setScanSpan.
	 */
	private static final int UPDATE_TIME = 5000;
	private LocationClient locationClient;
	/**
	 * True once a network-type location result has written the address field, so later periodic
	 * results leave it alone; cleared when the map picker opens.
	 */
	private boolean tag;
	/**
	 * Coordinates are kept as strings and passed to UserService as they are; a map pick replaces
	 * both.
	 */
	private String x, y;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_address);

		initView();
	}
	
	private void initView() {
		
		back = new Intent();
		strBack = getIntent().getStringExtra("back"); // 从订单详情页面进来,传back = "back"
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// 0 is the fallback when no user id is stored, and it is still sent as the user id on
		// save.
		userid = sp.getInt("userid", 0);
		intent_id = getIntent().getStringExtra("id"); // 获得地址数据库id
		dialog = new AlertDialog.Builder(mContext);

		editAddress_back = (ImageView)findViewById(R.id.imageView_editAddress_back); // 退出编辑地址
		editAddress_location = (ImageView)findViewById(R.id.imageView_editAddress_location); // 打开地图选择地址
		editAddress_save = (TextView)findViewById(R.id.textView_editAddress_save); //保存地址
		editAddress_contacts = (EditText)findViewById(R.id.editText_editAddress_contacts); // 填写联系人
		editAddress_address = (EditText)findViewById(R.id.editText_editAddress_address); // 填写地址
		editAddress_phone = (EditText)findViewById(R.id.editText_editAddress_phone); // 填写电话
		editAddress_delete = (TextView)findViewById(R.id.textView_editAddress_delete); // 删除地址

		editAddress_back.setOnClickListener(this);
		editAddress_save.setOnClickListener(this);
		editAddress_delete.setOnClickListener(this);
		editAddress_location.setOnClickListener(this);
		
		// Must run after the views are looked up, since it fills, locks and hides them.
		setAddress();
	}
	
	/**
	 * 根据修改地址或增加地址设置,修改时从首页地址列表传过来
	 */
	private void setAddress() {

		// When the caller passes no coordinates, MainActivity's strings are parsed and formatted
		// back, e.g. "30.5" becomes 30.5 and then "30.5" again.
		x = String.valueOf(getIntent().getDoubleExtra("x", Double.parseDouble(MainActivity.x)));//首页经纬度
		y = String.valueOf(getIntent().getDoubleExtra("y", Double.parseDouble(MainActivity.y)));//首页经纬度
		intent_receiver = getIntent().getStringExtra("receiver");
		intent_address = getIntent().getStringExtra("address");
		intent_phoneNo = getIntent().getStringExtra("phoneNo");
		
		// An address passed in is locked against typing, and only a result from the map picker
		// unlocks it. Without one, a location lookup fills the field asynchronously.
		if (!TextUtils.isEmpty(intent_address)) {
			editAddress_address.setText(intent_address);
			editAddress_address.setFocusable(false);
			editAddress_address.setEnabled(false);
		} else {
			getAddress(mContext); // 直接设置百度地图定位地址
		}
		editAddress_contacts.setText(intent_receiver);
		editAddress_contacts.setSelection(editAddress_contacts.getText().toString().length()); // 设光标在联系人末
		editAddress_phone.setText(intent_phoneNo);

		if (editAddress_contacts.getText().toString().equals("")) { // 若无联系人,自动弹出键盘
			Utils.autoKeyboard(editAddress_contacts);
		}

		// No id means a new address, so there is nothing to delete; the same test selects
		// addAddress over setAddress when saving.
		if (TextUtils.isEmpty(intent_id)) {// 删除地址若没有数据库id
			editAddress_delete.setVisibility(View.GONE); // 设置删除地址不可见

		}
		// With flag set, finish() shows the order-page exit prompt instead of closing.
		if (strBack != null && strBack.equals("back")) {// 提交订单修改地址
			flag = true;// 是否跳转修改地址至订单
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_editAddress_back: // 退出修改地址
			finish();
			break;
		case R.id.textView_editAddress_save: // 保存地址修改
			// Both save and delete check connectivity first and show their failure toast when
			// offline.
			if (Utils.isOnline(mContext)) {
				saveAddressInfo();
			} else {
				Toast.makeText(mContext, R.string.address_save_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.textView_editAddress_delete: // 删除地址
			if (Utils.isOnline(mContext) && !TextUtils.isEmpty("id")) {
				deleteAddress();	
			} else {
				Toast.makeText(mContext, R.string.address_delete_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imageView_editAddress_location: // 查看百度地图
			// Clearing tag lets the next network location result write the address field again.
			tag = false;
			Intent map = new Intent(mContext, PoiSearchActivity.class);
			// The picker always receives the coordinates from the launching intent, not any x/y
			// chosen by an earlier pick.
			map.putExtra("x", getIntent().getDoubleExtra("x", Double.parseDouble(MainActivity.x)));//首页经纬度
			map.putExtra("y", getIntent().getDoubleExtra("y", Double.parseDouble(MainActivity.y)));//首页经纬度
			startActivityForResult(map, 8);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches the startActivityForResult call in onClick; a cancelled pick
		// leaves the field and the coordinates unchanged.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			y = data.getStringExtra("y");
			x = data.getStringExtra("x");
			editAddress_address.setText(data.getStringExtra("mapAddress"));
			// Re-enables the field in case setAddress locked it for an existing address, so the
			// picked text can still be edited.
			editAddress_address.setFocusable(true);
			editAddress_address.setEnabled(true);
			editAddress_address.setFocusableInTouchMode(true);
		}
	}
	// 编辑地址退出
	private void editAddressBack() {
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.address_exit_hint)
		.setMessage(R.string.address_exit_content).setCancelable(false);
		// OK closes both this page and the order page. Clearing flag and setting sign2 makes the
		// nested finish() take the real close path instead of reopening this dialog; cancel keeps
		// the page open.
		dialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				flag = false;// 只做在判断地址是否修改后弹出过一次提示
				sign2 = true;
				finish();
				// 关闭提交订单页面
				CommitOrderActivity.instance.finish();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.show();
	}

	/** 保存地址 **/
	private void saveAddressInfo() {
		receiver = editAddress_contacts.getText().toString().trim();// 收货人
		address = editAddress_address.getText().toString().trim();// 地址
		phoneNo = editAddress_phone.getText().toString().trim();// 收货电话

		// When all three values equal what was passed in, nothing happens at all, not even a toast
		// (e.g. pressing save on an unchanged existing address). Otherwise the fields are checked
		// in the order contacts, address, phone, and the first empty one gets a toast.
		if (!receiver.equals(intent_receiver) || !address.equals(intent_address) || !phoneNo.equals(intent_phoneNo)) {
			// 当联系人不为空, 地址不为空, 电话不为空时
			if (TextUtils.isEmpty(receiver)) {
				Toast.makeText(mContext, R.string.contacts_no_empty, Toast.LENGTH_SHORT).show();
			} else {
				editAddress_address.requestFocus();
				if (TextUtils.isEmpty(address)) {
					Toast.makeText(mContext, R.string.address_no_empty, Toast.LENGTH_SHORT).show();
				} else {
					editAddress_phone.requestFocus();
					if (TextUtils.isEmpty(phoneNo)) {
						Toast.makeText(mContext, R.string.phone_no_empty, Toast.LENGTH_SHORT).show();
					} else {
						final ProgressDialog dialog = new ProgressDialog(mContext);
						dialog.setMessage("正在保存地址。。。");
						dialog.show();
						// 保存地址api
						RequestCallBack<String> callback = new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								dialog.dismiss();
								Toast.makeText(mContext, R.string.address_save_failed, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> data) {
								JSONObject info = JSONObject.parseObject(data.result);
								// 若请求成功,关闭页面, 否则提示失败
								if (info.getString("result").equals("1")) {

									// Waits 1500 ms with the progress dialog still showing, then
									// returns RESULT_OK and closes.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											Intent intent = new Intent();
											setResult(RESULT_OK, intent); // 返回页面刷新
											dialog.dismiss();
											// flag is cleared so finish() skips the order-page
											// exit prompt after a successful save, and sign2
											// likewise skips the unsaved-changes prompt.
											if (strBack != null && strBack.equals("back")) {// 从提交订单页面进入
												flag = false;
											}
											sign2 = true;
											finish();
										}
									}, 1500);
								} else {
									dialog.dismiss();
									Toast.makeText(mContext, R.string.address_save_failed, Toast.LENGTH_SHORT).show();
								}
							}
						};
						// 如若添加地址或编辑地址都调用此api
						if (TextUtils.isEmpty(intent_id)) {
							UserService.addAddress(callback, String.valueOf(userid), address, x, y, receiver, phoneNo);
						} else {
							UserService.setAddress(callback, intent_id, String.valueOf(userid), address, x, y, receiver, phoneNo);
						}
					}
				}
			}
		}
	}

	/**
	 * ----------删除地址----------
	 */
	private void deleteAddress() {
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.address_if_delete);
		dialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestCallBack<String> callback = new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, R.string.address_delete_failed, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject info = JSONObject.parseObject(data.result);
						// 若请求成功,关闭页面, 删除数据库中地址,退出地址编辑页面, 否则提示删除失败
						if (info.getString("result").equals("1")) {
							// The local Address row is removed only after the server reports
							// success, while the page is already closing, and a DbException is
							// only printed. flag is not cleared here, so when the page was opened
							// from the order page, finish() shows that page's exit prompt.
							setResult(RESULT_OK, back); // 返回页面刷新
							sign2 = true;
							finish();

							try { // 删除数据库中地址
								MyApplication.mDatabase(mContext).deleteById(Address.class, intent_id);
							} catch (DbException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(mContext, R.string.address_delete_failed, Toast.LENGTH_SHORT).show();
						}
					}
				};
				// 调用删除地址api
				UserService.deleteAddress(callback, intent_id);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	private void getAddress(Context context) {
		locationClient = new LocationClient(context);// 实例化定位服务，LocationClient类必须在主线程中声明
		LocationClientOption option = new LocationClientOption();

		if (locationClient.isStarted()) {
			locationClient.stop();
		} else {
			locationClient.start();// 调用LocationClient的start()方法，便可发起定位请求
			locationClient.requestLocation();
		}
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setOpenGps(true); // 开启gps
		option.setScanSpan(UPDATE_TIME);// 设置发起定位请求的间隔时间为5000ms
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
		option.setProdName("LocationDemo");
		option.setScanSpan(UPDATE_TIME);// 设置发起定位请求的间隔时间为5000ms

		// Options are applied after start(). With the 5000 ms scan span, the client keeps
		// delivering results until finish() or onDestroy stops it.
		locationClient.setLocOption(option);
		/**
		 * 实现BDLocationListener接口,BDLocationListener为结果监听接口，异步获取定位结果
		 **/
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					StringBuffer sb;
					// 返回的定位结果的时间
					sb = new StringBuffer(256);
					sb.append("Time : ");
					sb.append(location.getTime());
					sb.append("\nError code : "); // 返回定位类型，参数语义请参考类参考中BDLocation类中的常量定义部分
					sb.append(location.getLocType());
					sb.append("\nLatitude : "); // 得到纬度
					sb.append(location.getLatitude());
					sb.append("\nLontitude : "); // 得到经度
					sb.append(location.getLongitude());
					sb.append("\nRadius : "); // 获得当前定位结果语义化地址
					sb.append(location.getAddrStr());
					// 当前获得定位的方法
					int type = location.getLocType();
					// 定位方法（GPS,网络,离线,Wifi）
					if (type == BDLocation.TypeGpsLocation) { // Gps
						sb.append("\nSpeed : ");// 单位：km/h
						sb.append(location.getSpeed());
						sb.append("\nSatellite : ");// 获取卫星数
						sb.append(location.getSatelliteNumber());
					} else if (type == BDLocation.TypeNetWorkLocation) { // 网络
						sb.append("\nAddress : ");// 位置语义化信息
						sb.append(address);
						String address = location.getAddrStr();
						if (!tag) {
							editAddress_address.setText(address);
							tag = true;
						}
					}

					// Incremented for each non-null result of any type.
					LOCATION_COUTNS++;
					sb.append(String.valueOf(LOCATION_COUTNS));
				}
			}
		});
	}

	/**
	 * Only ever sets sign to true. Once any field has differed from the passed-in values on some
	 * check, sign stays true even if the user later reverts the text.
	 */
	private void exitEdit() { // 判断联系人, 地址或电话是否修改
		receiver = editAddress_contacts.getText().toString().trim();
		address = editAddress_address.getText().toString().trim();
		phoneNo = editAddress_phone.getText().toString().trim();
		if (!receiver.equals(intent_receiver) || !address.equals(intent_address) || !phoneNo.equals(intent_phoneNo)) {
			sign = true;
		}
	}

	/**
	 * OK marks the close as confirmed through sign2 and calls finish() again; cancel keeps the
	 * page open.
	 */
	private void exitDialog() {
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.address_exit_edit)
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sign2 = true;
				finish();
			}
		})
		.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	@Override
	public void finish() {
		// Example: opened from the order page, the user presses back. flag is true, so
		// editAddressBack prompts; on OK, flag is false and sign2 is true, so the second pass
		// reaches super.finish(). Otherwise a changed field without sign2 shows exitDialog and
		// keeps the page open.
		if (flag) {
			editAddressBack();
		} else {
			exitEdit();
			if (sign && !sign2) {
				exitDialog();
			} else {
				super.finish();
				// Stops location updates so they no longer write the field after closing; nulling
				// the client keeps onDestroy from stopping it a second time.
				if (locationClient != null && locationClient.isStarted()) {
					locationClient.stop();
					locationClient = null;
				}
				overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A page destroyed without finish(), e.g. on rotation, stops its location updates here.
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}
}
