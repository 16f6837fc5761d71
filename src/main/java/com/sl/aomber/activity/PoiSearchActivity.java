/*
 * Searches places by keyword in the chosen city and lets the user pick one, keeping its name and
 * coordinates in fields until confirmed. The int extra shop selects what confirm does. With 11 it
 * stops the shared location client, stores the city and coordinates for SearchAddress, and
 * finishes that screen with the name. Otherwise it returns x, y and mapAddress to its own caller.
 * Tapping a row makes the confirm bar visible.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.R;
import com.sl.aomber.adapter.SearchAddressAdapter;
import com.sl.aomber.entity.SearchAddressItem;
import com.sl.aomber.service.SearchService;
import com.sl.aomber.utils.Utils;

import java.util.List;

/******************************************************************
 *	选点: 搜索地点并选取一个 (不绘制地图)
 *	编辑地址 (请求 8) -> 返回 x, y, mapAddress
 *	地址搜索 (shop = 11) -> 同地址搜索的选中, 结果交给首页
 *****************************************************************/
public class PoiSearchActivity extends Activity implements OnClickListener, OnItemClickListener {

	private Context mContext = this;
	private EditText search_content;
	private ListView poiList;			// 地点列表
	private View address_bar;
	private TextView chose_address;
	private SearchAddressAdapter adapter;
	private SharedPreferences sp;
	/**
	 * 0 when the extra is missing, which takes the plain result branch in chosePoint.
	 */
	private int shop;
	// 选中的点: x 经度, y 纬度
	private String x, y, name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_poisearch);

		shop = getIntent().getIntExtra("shop", 0);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		search_content = (EditText) findViewById(R.id.search_content);
		poiList = (ListView) findViewById(R.id.map);
		address_bar = findViewById(R.id.map_address_bar);
		chose_address = (TextView) findViewById(R.id.map_chose_address);
		findViewById(R.id.search_back).setOnClickListener(this);
		findViewById(R.id.search_click).setOnClickListener(this);
		findViewById(R.id.map_chose_ok).setOnClickListener(this);
		findViewById(R.id.map_chose_cancle).setOnClickListener(this);
		poiList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_back:
		case R.id.map_chose_cancle:
			finish();
			break;
		case R.id.search_click:
			if (Utils.isOnline(mContext))
				searchPoi();
			break;
		case R.id.map_chose_ok:
			chosePoint();
			break;
		default:
			break;
		}
	}

	// 在当前城市中搜索地点, 只留有坐标的
	private void searchPoi() {
		String query = search_content.getText().toString().trim();
		if (TextUtils.isEmpty(query))
			return;
		Utils.backKeyboard(search_content);
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String result = JSONObject.parseObject(data.result).getString("result");
				List<SearchAddressItem> list = JSONArray.parseArray(result, SearchAddressItem.class);
				// Iterates backwards so a removal does not shift the entries still to be checked.
				// Results without a location are dropped because onItemClick reads their
				// coordinates.
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).getLocation() == null)
						list.remove(i);
				}
				adapter = new SearchAddressAdapter(list, mContext);
				poiList.setAdapter(adapter);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		// A city stored in preferences takes priority; the last located city is the fallback.
		SearchService.searchAddress(callback, query, sp.getString("city", MainActivity.city));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SearchAddressItem item = adapter.getItem(position);
		name = item.getName();
		// The location gives latitude as lat and longitude as lng; they are stored here as y and x
		// to match the rest of the app.
		y = item.getLocation().lat;
		x = item.getLocation().lng;
		chose_address.setText(name);
		address_bar.setVisibility(View.VISIBLE);
	}

	// 确定选点
	private void chosePoint() {
		if (shop == 11) {
			// 与地址搜索页选中一条结果相同: 停止定位, 存城市, 坐标放在静态 x, y
			if (MainActivity.locationClient != null && MainActivity.locationClient.isStarted()) {
				MainActivity.locationClient.stop();
				MainActivity.locationClient = null;
			}
			if (SearchAddress.address_title != null)
				sp.edit().putString("city", SearchAddress.address_title.getText().toString()).commit();
			SearchAddress.x = x;
			SearchAddress.y = y;
			Intent intent = new Intent();
			intent.putExtra("name", name);
			if (SearchAddress.instance != null) {
				// The name goes back through SearchAddress's own result, so its caller receives
				// the pick as if it had been made there.
				SearchAddress.instance.setResult(RESULT_OK, intent);
				SearchAddress.instance.finish();
			}
		} else {
			Intent data = new Intent();
			data.putExtra("x", x);
			data.putExtra("y", y);
			data.putExtra("mapAddress", name);
			setResult(RESULT_OK, data);
		}
		// Both branches close this screen; in the 11 branch no result is set on it.
		finish();
	}
}
