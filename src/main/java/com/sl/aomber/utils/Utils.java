/*
 * Static helpers shared across the app: network and version checks, popups, image loading and
 * sharing, call-count reporting, formatting, keyboard control and saved login data. Every popup
 * helper stores its window in mPopupWindow, so only the latest one can be reached through it.
 * dialog and imgDialog only build the window, and the caller must show it. loadAddress reads the
 * userid that saveUserinfo writes to the "userinfo" preferences.
 */
package com.sl.aomber.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.activity.CartListActivity;
import com.sl.aomber.activity.ShopDetailActivity;
import com.sl.aomber.activity.UserCartActivity;
import com.sl.aomber.entity.Address;
import com.sl.aomber.service.PhoneBookService;
import com.sl.aomber.service.ShopService;
import com.sl.aomber.service.UserService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	// 共用的弹出窗口，由 dialog、imgDialog、dropdownList 创建
	public static PopupWindow mPopupWindow;

	/** 网络是否可用 **/
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network at all, so the null check
		// must come first.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 当前版本名称 **/
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "0";
		}
	}

	/** 居中显示的对话框，由调用者显示 **/
	public static void dialog(View view, Context context) {
		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// Setting a background lets the focusable popup react to outside touches and the back key,
		// and a transparent one leaves only the view visible.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** 放大的图片，点击关闭，由调用者显示 **/
	public static void imgDialog(View view, Context context) {
		mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xcc000000));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dismisses whatever mPopupWindow holds when the click happens, which may be
				// a newer popup if another helper has run since.
				mPopupWindow.dismiss();
			}
		});
	}

	/** 在 anchor 下方显示下拉列表，宽为 width **/
	public static void dropdownList(View view, View anchor, int width) {
		mPopupWindow = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT,
				true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
		// Unlike dialog and imgDialog, this helper shows its popup right away, below anchor.
		mPopupWindow.showAsDropDown(anchor);
	}

	/** 本地数据库文件是否存在 **/
	public static boolean fileIsExists() {
		return MyApplication.ApplicationContext.getDatabasePath("aomber.db")
				.exists();
	}

	/** 把已登录用户的收货地址同步到本地数据库 **/
	public static void loadAddress(final Context context) {
		int userid = context.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE).getInt("userid", 0);
		// A missing userid reads as 0, and then no request is sent.
		if (userid == 0) {
			return;
		}
		UserService.getAddressList(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The whole response is parsed as a list of Address rows and written with
					// saveOrUpdateAll; a parse or database error is only printed.
					MyApplication.mDatabase(context).saveOrUpdateAll(
							JSONArray.parseArray(responseInfo.result, Address.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "loadAddress: " + msg);
			}
		}, String.valueOf(userid));
	}

	/** 加载图片，tag 为 "1" 时是商品图片，否则是店铺 logo **/
	public static void loadImage(String url, ImageView imageView, String tag) {
		BitmapUtils bitmapUtils = new BitmapUtils(MyApplication.ApplicationContext);
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		// Any tag other than "1", including null, picks the logo placeholder.
		int res = "1".equals(tag) ? R.drawable.default_img : R.drawable.default_logo;
		config.setLoadingDrawable(imageView.getResources().getDrawable(res));
		config.setLoadFailedDrawable(imageView.getResources().getDrawable(res));
		bitmapUtils.display(imageView, url, config);
	}

	/** 下载图片到 dp/dp_share.jpg，供分享使用 **/
	public static void loadImage(String url) {
		// Every call writes to the same fixed path under external storage, because auto-rename is
		// turned off.
		File dir = new File(Environment.getExternalStorageDirectory(), "dp");
		dir.mkdirs();
		new HttpUtils().download(url, new File(dir, "dp_share.jpg").getPath(),
				false, false, new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i("error", "loadImage: " + msg);
					}
				});
	}

	/** 分享图片 **/
	public static void shareMsg(String title, String imgPath, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = new File(imgPath);
		// When the image file is missing, the share falls back to plain text with only the
		// subject.
		if (file.exists()) {
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		context.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * One callback is shared by both count reports; success is ignored and failures are only
	 * logged.
	 */
	private static RequestCallBack<String> countCallBack = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.i("error", "counts: " + msg);
		}
	};

	/** 记录拨打商家电话的次数 **/
	public static void setMerchantPhoCount(String shopId) {
		ShopService.setMerchantPhoCount(countCallBack, shopId);
	}

	/** 记录拨打电话簿号码的次数 **/
	public static void setPhoneCounts(String id) {
		PhoneBookService.setCounts(countCallBack, id);
	}

	/** 毫秒转为日期时间 **/
	public static String stringToDate(long time) {
		// A new formatter is built on each call and uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/** 手机号中间四位显示为 * **/
	public static String subUserName(String username) {
		// Null, or text shorter than 11 characters, is returned as is. Otherwise the first 3 and
		// everything from index 7 are kept, so "12345678901" becomes "123****8901".
		if (username == null || username.length() < 11) {
			return username;
		}
		return username.substring(0, 3) + "****" + username.substring(7);
	}

	/** 收起软键盘 **/
	public static void backKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 弹出软键盘 **/
	public static void autoKeyboard(final View view) {
		view.requestFocus();
		// The keyboard request runs 300 ms after focus is requested, because showSoftInput can
		// fail on a view that is not yet focused or attached.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/** 是否全为数字 **/
	public static boolean checkDigit(String str) {
		// An empty string gives false because + needs at least one digit; a null argument throws.
		return str.matches("[0-9]+");
	}

	/** 保存登录信息 **/
	public static void saveUserinfo(Context context, int userid, int usertype,
			String username, String password, boolean islogin, boolean remember) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE).edit();
		editor.putInt("userid", userid);
		editor.putString("username", username);
		editor.putBoolean("islogin", islogin);
		// commit writes synchronously, so a loadAddress call made right after this reads the new
		// userid.
		editor.commit();
		// 登录或退出后，购物车、购物车标签页和商品详情页的用户id随之更新
		CartListActivity.userid = userid;
		UserCartActivity.userid = userid;
		ShopDetailActivity.userid = userid;
	}
}
