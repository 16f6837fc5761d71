/*
 * Personal-centre screen that shows whether the user is logged in and routes each menu row to its
 * screen or action. Login state is read from the "userinfo" preferences in getInitPre, which runs
 * from initView during onCreate and again on every onResume, so it runs twice on first launch.
 * When a user id is stored, the avatar is fetched from a URL built from that id; otherwise a login
 * prompt and placeholder image are shown. Tapping the header opens the account screen (request 99)
 * or the login screen (request 66), and onActivityResult handles both codes.
 */
package com.sl.aomber.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.DbException;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.PhoneList;
import com.sl.aomber.entity.SearchHistoryItem;
import com.sl.aomber.utils.ApkUpdate;
import com.sl.aomber.utils.Utils;

// 个人中心
public class UserActivity extends Activity implements OnClickListener {

	private TextView tvUsername; // 登录注册
	private TextView user_address; // 订单地址
	private TextView user_Tsukkomi; // 意见吐槽
	private TextView user_phone; // 电话设置
	private TextView user_refresh;// 检查更新
	private TextView user_cache; // 清除缓存
	private TextView user_about;// 关于我们
	private ImageView loginRegist; // 登录注册图片
	private Context mContext = this;
	private SharedPreferences sp;
	/**
	 * Zero means logged out; getInitPre, the header click handler and onActivityResult all test or
	 * set this value.
	 */
	private int userid;
	private LinearLayout llLoginRegist;
	private String username;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig displayConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		// Downloaded avatars are cached on disk under a "Bitmap" folder in external storage.
		bitmapUtils = new BitmapUtils(mContext, Environment.getExternalStorageDirectory() + "/Bitmap");
		displayConfig= new BitmapDisplayConfig();
		// The same no_login2 image is used while loading, on failure and when logged out, so a
		// missing avatar looks like the logged-out state.
		displayConfig.setLoadFailedDrawable(mContext.getResources().getDrawable(R.drawable.no_login2));
		displayConfig.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.no_login2));
		llLoginRegist = (LinearLayout) findViewById(R.id.ll_login_regist);
		loginRegist = (ImageView) findViewById(R.id.imageView_login_regist);
		tvUsername = (TextView) findViewById(R.id.tv_user_name);

		user_address = (TextView) findViewById(R.id.user_address);
		user_Tsukkomi = (TextView) findViewById(R.id.user_Tsukkomi);
		user_phone = (TextView) findViewById(R.id.user_phone);
		user_refresh = (TextView) findViewById(R.id.user_refresh);
		user_cache = (TextView) findViewById(R.id.user_cache);
		user_about = (TextView) findViewById(R.id.user_about);
		user_address.setOnClickListener(this);
		user_Tsukkomi.setOnClickListener(this);
		user_phone.setOnClickListener(this);
		user_refresh.setOnClickListener(this);
		user_cache.setOnClickListener(this);
		user_about.setOnClickListener(this);

		// Must run after bitmapUtils, displayConfig and the header views are assigned, because
		// getInitPre uses all of them.
		getInitPre();
		llLoginRegist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request codes 99 and 66 must match the checks in onActivityResult.
				if (userid != 0) { //跳转到账户界面
					Intent alter = new Intent(mContext, AccountActivity.class);
					alter.putExtra("userid", userid);
					alter.putExtra("username", username);
					UserActivity.this.startActivityForResult(alter, 99);
				} else { // 跳转到登陆界面
					Intent login = new Intent(mContext, LoginActivity.class);
					UserActivity.this.startActivityForResult(login, 66);
				}

			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_address:
			Intent intent = new Intent(mContext, AddressActivity.class);
			startActivity(intent);
			break;
		case R.id.user_Tsukkomi:
			Intent advice = new Intent(mContext, FeedbackActivity.class);
			startActivity(advice);
			break;
		case R.id.user_phone:
			Intent phone = new Intent(mContext, PhoneManager.class);
			startActivity(phone);
			break;
		case R.id.user_refresh:
			ApkUpdate.getUpdate(mContext, findViewById(R.id.user_parents), 100);
			break;
		case R.id.user_cache:
			// The "cleaning" toast appears before the deletes run, and the "finished" toast is
			// posted whether or not a DbException was caught.
			Toast.makeText(mContext, R.string.clean_cache, Toast.LENGTH_SHORT).show();
			try {
				// Clearing the cache here means emptying the stored search history and phone list
				// tables in the app database.
				MyApplication.mDatabase(mContext).deleteAll(SearchHistoryItem.class);
				MyApplication.mDatabase(mContext).deleteAll(PhoneList.class);
			} catch (DbException e) {
				e.printStackTrace();
			}
			// The Handler is created on the UI thread, so the delayed toast also runs on it, 2500
			// ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.clean_cache_finished, Toast.LENGTH_SHORT)
							.show();
				}
			}, 2500);

			break;
		case R.id.user_about:
			Intent about = new Intent(mContext, AboutActivity.class);
			startActivity(about);
			break;
		}
	}

	/**
	 * 回显登陆状态
	 */
	private void getInitPre() {
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// If nothing is stored, the defaults give userid 0 and an empty username, which selects
		// the logged-out branch below.
		userid = sp.getInt("userid", 0);
		username = sp.getString("username", "");
		if (userid != 0) {// 以登陆
			String pathUrl = "http://images.example/image/upload/UserLogo/" + userid + ".jpg";
			// With the memory cache off and a short default expiry of 10, a changed avatar at the
			// same URL is fetched again rather than served from a stale cached copy.
			bitmapUtils.configMemoryCacheEnabled(false);
			bitmapUtils.configDefaultCacheExpiry(10);
			bitmapUtils.display(loginRegist, pathUrl, displayConfig);
			tvUsername.setText(Utils.subUserName(username));
			tvUsername.setTextColor(Color.parseColor("#ffffff"));
			tvUsername.setBackgroundColor(Color.TRANSPARENT);
		} else {
			tvUsername.setText(R.string.login_register);
			tvUsername.setTextColor(Color.parseColor("#FF0000"));
			tvUsername.setBackgroundResource(R.drawable.login_regist_bg);
			loginRegist.setImageResource(R.drawable.no_login2);
		}
	}

	/**
	 * activity返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the field changes here; onResume runs after this callback and calls getInitPre,
		// which rereads userid from preferences and redraws the header.
		if (requestCode == 66 && resultCode == Activity.RESULT_OK) {
			userid = data.getIntExtra("userid", 0);
		} else if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
			userid = data.getIntExtra("userid", 0);
			// This is the same URL pattern as in getInitPre, so the account screen's returned id
			// reloads the avatar at once.
			String pathUrl = "http://images.example/image/upload/UserLogo/" + userid + ".jpg";
			bitmapUtils.configMemoryCacheEnabled(false);
			bitmapUtils.configDefaultCacheExpiry(10);
			bitmapUtils.display(loginRegist, pathUrl, displayConfig);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereading preferences on every return picks up a login or logout made on another screen.
		getInitPre();
	}

}
