/*
 * Checks a server for a newer release of this app and, once the user agrees, downloads the APK and
 * opens the system installer for it. getUpdate hands a callback to UpdateService.upgrade, and that
 * callback compares version names and calls update when the server's is higher. update asks for
 * confirmation, then shows a progress popup while the static httpHandler downloads the file.
 * installApk runs only after a successful download and checks the package name and signatures
 * before installing. A tag of 100 is the only case that shows toasts when the check fails or finds
 * nothing newer.
 */
package com.sl.aomber.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.service.UpdateService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

public class ApkUpdate {
	/**
	 * Shared by the OK handler, which starts the download, and the popup's cancel button, which
	 * stops it. It is null until OK is first pressed.
	 */
	static HttpHandler	httpHandler;

	public static void getUpdate(final Context context, final View view, final int tag) {
		RequestCallBack<String> callBack = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("error", "update: " + error);
				// Any other tag leaves a failed check silent.
				if (tag == 100) {
					Toast.makeText(context, R.string.online_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// An empty response ends the check without any toast, even when tag is 100.
				if (!TextUtils.isEmpty(responseInfo.result)) {
					JSONObject release = JSONObject.parseObject(responseInfo.result);
					String updateUrl = release.getString("download_url");
					if (!TextUtils.isEmpty(updateUrl)) {
						String version = release.getString("version");
						// 从左到右逐段比较服务器版本号与本地版本号
						String[] serverParts = version.split("\\.");
						String appVersion = Utils.getAppVersionName(context);
						String[] appParts = appVersion.split("\\.");
						int newer = 0;
						// The loop stops at the first part that differs. A missing part counts as
						// 0, so "2.1" and "2.1.0" are equal and no update is offered.
						for (int i = 0; newer == 0 && i < Math.max(serverParts.length, appParts.length); i++) {
							newer = Long.compare(versionPart(serverParts, i), versionPart(appParts, i));
						}
						// The dot-separated parts are compared as numbers from the left, so server
						// "2.0.10" against local "2.0.9" offers the update and "2.0.3" against
						// "2.0.5" does not; a part's trailing non-digits ("3b") are left out.
						if (newer > 0) {
							update(context, updateUrl, view);
						} else {
							if (tag == 100) {
								Toast.makeText(context, R.string.update_message, Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						if (tag == 100) {
							Toast.makeText(context, R.string.update_message, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
		UpdateService.upgrade(callBack, Utils.getAppVersionName(context));
	}

	/** The leading digits of part i of a version name as a number; 0 when there are none or no such part. */
	private static long versionPart(String[] parts, int i) {
		// Everything from the first non-digit onward is cut off, so "b3" gives an empty string and
		// counts as 0.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/**
	 * 升级应用程序
	 * 
	 * @param context
	 * @param url
	 * @param view
	 */
	public static void update(final Context context, final String url, final View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View update_view = View.inflate(context, R.layout.popup_window_update, null);
		final TextView tvUpdate = (TextView) update_view.findViewById(R.id.textView_update_loading);
		update_view.findViewById(R.id.textView_update_cancle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the download that is in progress; the popup holding this button is shown
				// only from the OK handler.
				httpHandler.cancel();
				Utils.mPopupWindow.dismiss();
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.update_title).setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.dialog(update_view, context);
				Utils.mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
				HttpUtils httpUtils = new HttpUtils();
				// Installation uses the path reported in the success callback rather than this
				// target string.
				httpHandler = httpUtils.download(url, Environment.getExternalStorageDirectory() + "/Aomber.apk", false, true,
						new RequestCallBack<File>() {

							@Override
							public void onLoading(long total, long current, boolean isUploading) {
								// The current size is formatted by getPrintSize, while the total
								// is always in MB with one decimal: a total of 5,242,880 bytes
								// shows as "5.0MB".
								tvUpdate.setText(getPrintSize(current) + "/"
										+ new DecimalFormat(".0").format(total / (1024 * 1024.0)) + "MB");
							}

							@Override
							public void onSuccess(ResponseInfo<File> responseInfo) {
								// Resets the "count" preference to 0 only after a complete
								// download.
								context.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 0).commit();
								installApk(responseInfo.result.getPath(), context);
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								Utils.mPopupWindow.dismiss();
								Toast.makeText(context, R.string.online_failed, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 安装应用程序
	 * 
	 * @param path
	 * @param context
	 */

	static void installApk(final String path, final Context context) {
		File apkfile = new File(path);
		// A missing file ends the install without any message.
		if (!apkfile.exists()) {
			return;
		}
		// A downloaded APK with a different package name or signature set is deleted, not
		// installed.
		if (!matchesInstalledPackage(path, context)) {
			apkfile.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		context.startActivity(intent);
		// Ends this process right after the installer activity is requested.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private static boolean matchesInstalledPackage(String path, Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		// An unreadable archive, or one that carries no signatures, never matches.
		if (archive == null || !context.getPackageName().equals(archive.packageName) || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same signatures in the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Bytes below 1024 show as "B". Otherwise the size is divided down to whole KB, truncating, so
	 * 1536 gives "1KB". From 1024 KB upward it shows one decimal of MB, so 1,572,864 bytes gives
	 * "1.5MB".
	 */
	public static String getPrintSize(long size) {
		String strSize = null;
		if (size < 1024) {
			strSize = size + "B";
		} else {
			size = size / 1024;
			if (size < 1024) {
				strSize = size + "KB";
			} else {
				DecimalFormat df = new DecimalFormat(".0");
				double mb = size / 1024.0;
				strSize = df.format(mb) + "MB";
			}
		}
		return strSize;
	}
}
