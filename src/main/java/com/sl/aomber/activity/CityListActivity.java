/*
 * Lists the fixed service cities. Tapping one stores it as the city in the userinfo preferences,
 * updates the address search title if that static view exists, and closes the screen.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sl.aomber.R;

/**
 * 城市列表: 选中的城市作为地址搜索的城市
 */
public class CityListActivity extends Activity implements OnItemClickListener {

	// 本应用服务的城市
	private static final String[] CITIES = { "北京市", "上海市", "广州市" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.citylist);

		ListView listView = (ListView) findViewById(R.id.listview);
		// Each row uses the city_item layout, with the city name placed in its cityName text view.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.city_item, R.id.cityName, CITIES));
		listView.setOnItemClickListener(this);
		findViewById(R.id.imageView_citylist_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// SearchAddress 以标题文字作为搜索城市, 并在选中地址时存入 city
		getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("city", CITIES[position]).commit();
		// The static title may be null; in that case only the preference is written.
		if (SearchAddress.address_title != null) {
			SearchAddress.address_title.setText(CITIES[position]);
		}
		finish();
	}
}
