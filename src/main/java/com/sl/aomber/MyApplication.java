/*
 * Keeps process-wide state: the application context captured at start, and one lazily created
 * local database, aomber.db, shared by every mDatabase caller. isLogin is a per-instance flag set
 * by saveLoginInfo.
 */
package com.sl.aomber;

import android.app.Application;
import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class MyApplication extends Application {

	public static Context ApplicationContext;
	private static DbUtils db;
	// 是否已登录
	private boolean isLogin;

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationContext = getApplicationContext();
		db = null;
	}

	/** 应用的本地数据库 **/
	public static DbUtils mDatabase(Context context) {
		if (db == null) {
			db = DbUtils.create(context.getApplicationContext(), "aomber.db");
		}
		return db;
	}

	public void saveLoginInfo(boolean isLogin) {
		this.isLogin = isLogin;
	}
}
