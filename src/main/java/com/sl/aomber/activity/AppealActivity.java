/*
 * Merchant complaint screen for the shop id in the intent. It loads the shop's details into the
 * header, and lets the user dial the shop or attach one image before submitting the complaint
 * text. The shop loaded at start must be present before commit, because the complaint carries its
 * name, phone and address. The picked image bytes and file name stay in fields until commit. If an
 * image exists its upload is started, and the complaint request is sent right after without
 * waiting. Only the complaint reply decides success, which swaps in a success layout.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sl.aomber.R;
import com.sl.aomber.constant.AppURL;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.service.AppealService;
import com.sl.aomber.service.ShopService;

import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 商家申诉
 */
public class AppealActivity extends Activity implements OnClickListener {
	private Context mContext = this;
	private String shopid;
	/**
	 * Null until getMerchantInfo succeeds; the dial and commit paths check it first.
	 */
	private Shop shop;
	private EditText edt_message;
	private ImageView img_add;
	private byte[] image;		// 选中的图片
	/**
	 * Stays empty until an image is picked, so a complaint with no picture sends an empty image
	 * name.
	 */
	private String imageName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appeal);
		shopid = getIntent().getStringExtra("shopid");
		edt_message = (EditText) findViewById(R.id.editText_salesReturn_edt);
		img_add = (ImageView) findViewById(R.id.imageView_salesReturn_add);
		img_add.setOnClickListener(this);
		findViewById(R.id.imageView_sales_back).setOnClickListener(this);
		findViewById(R.id.textView_salesReturn_commit).setOnClickListener(this);
		findViewById(R.id.sales_shop_callPhone).setOnClickListener(this);
		getMerchantInfo();
	}

	// 获取商家信息
	private void getMerchantInfo() {
		ShopService.getMerchantInfo(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// The parsed shop stays in the field for the dial button and for the shop fields
				// sent with the complaint.
				shop = JSONObject.parseObject(data.result, Shop.class);
				((TextView) findViewById(R.id.textView_sales_title)).setText(getString(R.string.sales_return_title) + "：" + shop.getName());
				((TextView) findViewById(R.id.sales_shop_time)).setText("营业时间："
						+ shop.getRunning_begin_time() + "-" + shop.getRunning_end_time());
				((TextView) findViewById(R.id.sales_shop_phone)).setText("商家电话：" + shop.getPhoneno());
				((TextView) findViewById(R.id.sales_shop_address)).setText("商家地址：" + shop.getAddress());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mContext, R.string.data_loading_exception, Toast.LENGTH_SHORT).show();
			}
		}, shopid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_sales_back:
		// The success layout's back image also routes here, because appeal reattaches this
		// listener after swapping the content view.
		case R.id.imageView_appeal_back:
			finish();
			break;
		case R.id.sales_shop_callPhone:
			if (shop != null) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shop.getPhoneno())));
			}
			break;
		case R.id.imageView_salesReturn_add:// 选择图片
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, 1);
			break;
		case R.id.textView_salesReturn_commit:
			commit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that carries a content uri is read; cancelling keeps any earlier
		// image.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Copies in 4 KB chunks until read returns -1 at end of stream.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				image = out.toByteArray();
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.data_loading_exception, Toast.LENGTH_SHORT).show();
				// image is assigned only after a full read, so on error the earlier image, name
				// and preview stay unchanged.
				return;
			}
			imageName = fileName(data.getData());
			img_add.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
	}

	// 图片的文件名
	private String fileName(Uri uri) {
		// Asks the provider for the display name. If the cursor is null or has no row, the uri's
		// last path segment is used instead, e.g. a uri ending in /images/42 gives 42.
		Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		return uri.getLastPathSegment();
	}

	// 提交申诉,有图片时同时把图片传到 SERVER_APPEAL_IMG
	private void commit() {
		// Blank or whitespace-only text is rejected before the shop is checked.
		if (TextUtils.isEmpty(edt_message.getText().toString().trim())) {
			Toast.makeText(mContext, R.string.sales_return_edit_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		if (shop == null) {
			Toast.makeText(mContext, R.string.data_loading_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		if (image != null) {
			// The upload is asynchronous; appeal is called immediately afterwards, not from the
			// upload callback, and the upload outcome is only logged.
			upload();
		}
		appeal();
	}

	private void upload() {
		RequestParams params = new RequestParams();
		// The raw image bytes form the whole POST body, and the file name is appended to the
		// upload url rather than sent as a field.
		params.setBodyEntity(new ByteArrayEntity(image));
		new HttpUtils().send(HttpRequest.HttpMethod.POST, AppURL.SERVER_APPEAL_IMG + imageName, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> data) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i("appeal", "upload: " + msg);
					}
				});
	}

	private void failed() {
		Toast.makeText(mContext, "申诉提交失败，请重试", Toast.LENGTH_SHORT).show();
	}

	private void appeal() {
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		RequestCallBack<String> callBack = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				// The reply's result field must be the string "1"; any other value, including a
				// missing field, counts as failure.
				if ("1".equals(JSONObject.parseObject(data.result).getString("result"))) {
					// Replacing the content view removes the form, so the new layout's back image
					// needs its own listener.
					setContentView(R.layout.activity_appeal_succeed);
					findViewById(R.id.imageView_appeal_back).setOnClickListener(AppealActivity.this);
				} else {
					failed();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				failed();
			}
		};
		// The user id and name come from the userinfo preferences, defaulting to 0 and an empty
		// string. The message is trimmed the same way commit checked it.
		AppealService.appeal(callBack, shopid, shop.getName(), shop.getPhoneno(), shop.getAddress(),
				String.valueOf(sp.getInt("userid", 0)), sp.getString("username", ""),
				edt_message.getText().toString().trim(), imageName);
	}
}
