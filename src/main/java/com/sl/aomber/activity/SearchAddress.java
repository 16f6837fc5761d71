/*
 * Lets the user choose an address or place and return it to the calling screen in one of four
 * ways: by typing a query, from saved search history, from the user's default address, or by
 * opening the city list, map or address chooser. initView makes this activity the click listener
 * for every button, then fills the default address and the history from the local database. Each
 * text change either runs a live search through SearchService or, once the box is empty, brings
 * back the history view. Choices go back through setResult codes and extras. A picked search or
 * history place also leaves its coordinates in the static x and y and writes the shown city into
 * the userinfo preferences. Several methods show and hide the history list, result list,
 * default-address block and empty-state view by hand, so they must agree on which panel is
 * showing.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.adapter.SearchAddressAdapter;
import com.sl.aomber.entity.Address;
import com.sl.aomber.entity.SearchAddressItem;
import com.sl.aomber.entity.SearchHistoryItem;
import com.sl.aomber.service.SearchService;
import com.sl.aomber.utils.Utils;

import java.util.List;

/**
 * Implements both listener interfaces itself, so one onClick switch handles every button and
 * onItemClick handles the search-result list; the history list gets its own anonymous listener.
 */
public class SearchAddress extends Activity implements OnClickListener,OnItemClickListener{
	private Context mContext = this;
	private View search_history;
	private ImageView address_search;
	private ImageView address_location; 
	private ImageView default_chose;
	private ImageView address_search_back;
	private ImageView address_search_delete;
	/**
	 * Public static, so other classes can reach the city title; it is reassigned each time
	 * initView runs.
	 */
	public static TextView address_title;
	private EditText address_search_content;
	private View relative_datanull;
	private View linear_default_address;
	private View relative_default_address;
	public static SearchAddress instance = null;
	private ListView listView_search_lv;
	private ListView listView_history_lv;
	private TextView default_address;
	private TextView default_name;
	private TextView default_phone;
	/**
	 * Read from the userinfo preferences, where 0 is the default when no id is stored; 0 is
	 * treated as no logged-in user.
	 */
	public static int userid;
	private TextView search_address_map;
	private TextView search_address_message;
	private List<SearchHistoryItem> list_name;
	/**
	 * Coordinates of the default address, kept as strings and sent back when the default row is
	 * tapped; onActivityResult replaces them after a new choice.
	 */
	private String adr_x;
	private String adr_y;
	private SearchAddressAdapter adapter;
	private HistoryAdapter adapter2;
	private SharedPreferences sp;
	private Editor editor;
	private String city;
	private String address;
	/**
	 * Longitude (x) and latitude (y) of the last picked search or history place, handed back
	 * through these statics rather than the result Intent.
	 */
	public static String x;
	public static String y;
	/**
	 * Default address row for this user, or null; the text watcher checks it before showing the
	 * default block again.
	 */
	private Address findFirst;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_search_address);
		instance = this;
		initView();													// 调用代码来显示布局中的控件
	}

	private void initView() {			// 页面初始化方法
		
		search_history = View.inflate(mContext, R.layout.listview_search_footer,null);
		relative_datanull = findViewById(R.id.relative_search2_dataEmpty);
		listView_search_lv = (ListView) findViewById(R.id.listView_search_lv);
		listView_history_lv = (ListView) findViewById(R.id.listView_history_lv);
		linear_default_address = findViewById(R.id.linear_default_address);
		relative_default_address = findViewById(R.id.relative_default_address);
		search_address_map = (TextView) findViewById(R.id.search_address_map);
		search_address_message = (TextView) findViewById(R.id.search_address_message);
		address_title = (TextView) findViewById(R.id.textView_searchAddress_title);
		address_search_back = (ImageView) findViewById(R.id.imageView_searchAddress_back);
		default_name = (TextView) findViewById(R.id.textView_defaultAddress_name);
		default_phone = (TextView) findViewById(R.id.textView_defaultAddress_phone);
		default_chose = (ImageView) findViewById(R.id.imageView_defaultAddress_next);	
		default_address = (TextView) findViewById(R.id.textView_defaultAddress_address);
		address_search = (ImageView) findViewById(R.id.imageView_searchAddress_search);
		address_search_delete = (ImageView) findViewById(R.id.imageView_searchAddress_delete);
		address_search_content = (EditText) findViewById(R.id.editText_searchAddress_content);
		address_location = (ImageView) findViewById(R.id.imageView_searchAddress_location);
		search_address_map.setOnClickListener(this);
		address_search_back.setOnClickListener(this);
		address_title.setOnClickListener(this);
		address_search.setOnClickListener(this);
		address_search_delete.setOnClickListener(this);
		address_location.setOnClickListener(this);
		listView_search_lv.setOnItemClickListener(this);	
		default_chose.setOnClickListener(this);		
		search_history.setOnClickListener(this);
		// The inflated footer is attached to the history list only, and its clicks go to this
		// activity's onClick.
		listView_history_lv.addFooterView(search_history);
		default_chose.setOnClickListener(this);
		relative_default_address.setOnClickListener(this);  
		address_search_content.addTextChangedListener(new AddressTextWatcher());
		
		// editor is kept for the life of the activity and committed after each city write.
		sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		editor=sp.edit();
		userid = sp.getInt("userid",0);
		city = sp.getString("city","正在定位...");
		// Without a connection the title shows a fixed string resource instead of the stored city;
		// searches read the city from this title, so they then use that text.
		if(Utils.isOnline(mContext)){
			address_title.setText(city);
		}else{
			address_title.setText(R.string.address_location2);
		}
			
		// Both calls below need the views found above, so they run only after the lookups.
		defaultAddress();				// 默认地址初始化方法
		
		searchHistory();				// 搜索历史初始化方法
		
		scrollCloseKeyboard();			// 滑动列表关闭软键盘方法
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_searchAddress_title:   // 城市切换
			 if(Utils.isOnline(mContext)){
				// Stops the location client shared through MainActivity and clears it, so later
				// reads of MainActivity.locationClient see null.
				if(MainActivity.locationClient!=null &&MainActivity.locationClient.isStarted()){
			  	   MainActivity.locationClient.stop();
			  	   MainActivity.locationClient=null;
			     }
			    Intent cityList = new Intent(mContext, CityListActivity.class);
				startActivity(cityList);
			 }
			break;
		case R.id.imageView_searchAddress_back:	 //返回
			finish();
			break;
		case R.id.search_address_map:			// 跳转地图模式
			Intent map = new Intent(mContext,PoiSearchActivity.class);
			map.putExtra("shop", 11);
			startActivity(map);
			break;
		case R.id.imageView_searchAddress_delete:		//清空输入框内容
			address_search_content.setText("");
			break;
		case R.id.imageView_searchAddress_search: //搜索地址
			// Searching runs only when Utils.isOnline returns true; otherwise the tap does
			// nothing.
			if(Utils.isOnline(mContext))
			searchAddress();
			break;
		case R.id.imageView_searchAddress_location:  // 切换定位到首页
			if(Utils.isOnline(mContext)){
				Intent intent = new Intent();
				// Result code 1 carries no extras; before finishing, the city held in
				// MainActivity.city replaces the stored city.
				setResult(1, intent);
	    		editor.putString("city", MainActivity.city);
	    		editor.commit();
				finish();
			}
			break;
		case R.id.relative_default_address:			// 选择默认地址
			Intent adr = new Intent();
			adr.putExtra("adr", default_address.getText().toString());
			adr.putExtra("x", adr_x);
			adr.putExtra("y", adr_y);
			// Result code 2 returns the shown default address text with its x and y strings, which
			// stay null if no default row was loaded.
			setResult(2,adr);
			finish();
			break;
		case R.id.imageView_defaultAddress_next:			// 用户登录后切换默认地址
			if(Utils.isOnline(mContext)){
				Intent chose = new Intent(mContext,ChoseAddressActivity.class);
				// Request code 44 is matched in onActivityResult to refresh the default block.
				startActivityForResult(chose ,44);
				overridePendingTransition(R.anim.right_left_enter, R.anim.right_left_exit);
			}
			break;	
			case R.id.Linear_search_footer:					// 清空搜素历史
				// Dropping the adapter empties the list on screen at once; then every stored
				// history row is deleted, and a DbException is only logged.
				listView_history_lv.setAdapter(null);
				try {
					MyApplication.mDatabase(mContext).deleteAll(SearchHistoryItem.class);
				} catch (DbException e) {
					e.printStackTrace();
				}
				break;
		default:
			break;
		}
	}
	
	//滑动列表关闭软键盘
	private void scrollCloseKeyboard() {
		listView_search_lv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling or a finger-drag scroll hides the keyboard; the idle state does nothing.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:  //开始抛滑动
					Utils.backKeyboard(view);
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Utils.backKeyboard(view);
					break;
				default:
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	//	查找默认地址信息
	private void defaultAddress() {
		// Takes the first Address row whose userid column equals the stored id; when the id is 0
		// or no row matches, the whole default block is hidden.
		if(userid!=0){
			try {
				findFirst = MyApplication.mDatabase(mContext).findFirst(Selector.from(Address.class).where("userid", "=", userid));
				if(findFirst !=null){
					default_name.setText(findFirst.getReceiver());
					default_phone.setText(findFirst.getPhone_no());
					default_address.setText(findFirst.getAddress());
					adr_x = String.valueOf(findFirst.getX());
					adr_y = String.valueOf(findFirst.getY());
				}else{
					linear_default_address.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			linear_default_address.setVisibility(View.GONE);
		}
	}
	//搜索地址列表，手动点击
	private void searchAddress() {
		
		// Query and city are both read from the UI at tap time, and the city is the title text, so
		// it is whatever the title currently shows.
		address = address_search_content.getText().toString().trim();
		city = address_title.getText().toString().trim();
		// A blank or spaces-only query does nothing, because the text was trimmed first.
		if(!TextUtils.isEmpty(address)){
			Utils.backKeyboard(address_search);
			linear_default_address.setVisibility(View.GONE);
			listView_history_lv.setVisibility(View.GONE);
			listView_search_lv.setVisibility(View.VISIBLE);
			search_address_message.setText(R.string.address_search_result);
			RequestCallBack<String> callback = new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> data) {
					// The reply body is a JSON object whose "result" field holds the array of
					// places.
					String result = JSONObject.parseObject(data.result).getString("result");
					List<SearchAddressItem> parseArray = JSONArray.parseArray(result, SearchAddressItem.class);
					try {
						// Keeps only places in the title's city that have a location; after a
						// removal i steps back so the element shifted into slot i is checked too,
						// e.g. [A other city, B, C no location] leaves [B].
						for (int i = 0; i < parseArray.size(); i++) {
							if(!city.equals(parseArray.get(i).getCity()) 
								|| parseArray.get(i).getLocation() ==null){
								parseArray.remove(i);
								i--;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					adapter = new SearchAddressAdapter(parseArray,mContext);
					listView_search_lv.setAdapter(adapter);
					// An empty result hides the result label and shows the empty-state view
					// instead.
					if(listView_search_lv.getCount() ==0){
						search_address_message.setVisibility(View.GONE);
						relative_datanull.setVisibility(View.VISIBLE);
					}else{
						search_address_message.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
				}
			};
			// The request is asynchronous; the callback above fills the list when the reply
			// arrives.
			SearchService.searchAddress(callback, address, city);
		}
	}
	//搜索地址列表，监听输入框变化
	private void autoShowAddress() {
		// Runs for every nonempty text change, so each keystroke sends a new request and each
		// reply replaces the adapter when it arrives.
		address = address_search_content.getText().toString().trim();
		city = address_title.getText().toString().trim();
		// Removes the search icon drawn in the box; onTextChanged puts it back once the box is
		// empty.
		address_search_content.setCompoundDrawables(null, null, null, null);
		listView_history_lv.setVisibility(View.GONE);
		search_address_message.setVisibility(View.GONE);
		address_location.setVisibility(View.GONE);
		linear_default_address.setVisibility(View.GONE);
		address_search.setVisibility(View.VISIBLE);
		address_search_delete.setVisibility(View.VISIBLE);
		listView_search_lv.setVisibility(View.VISIBLE);
		RequestCallBack<String> callback = new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				String result = JSONObject.parseObject(data.result).getString("result");
				List<SearchAddressItem> parseArray = JSONArray.parseArray(result, SearchAddressItem.class);
				try {
					// Unlike the manual search, this filter keeps places from any city and drops
					// only those without a location, with the same step-back removal.
					for (int i = 0; i < parseArray.size(); i++) {
						if(parseArray.get(i).getLocation() ==null){
							parseArray.remove(i);
							i--;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter = new SearchAddressAdapter(parseArray,mContext);
				listView_search_lv.setAdapter(adapter);
				// Hides an empty-state view left over from an earlier manual search.
				if(relative_datanull.isShown()){
					relative_datanull.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		SearchService.searchAddress(callback, address, city);
	}
	//保存搜索记录到数据库
	private void saveRecord(int position) {
		try {
			SearchHistoryItem history = new SearchHistoryItem();
			// Reads from the search-result adapter, so position must index the list shown in
			// listView_search_lv.
			history.uid = adapter.getItem(position).getUid();
			history.name = adapter.getItem(position).getName();
			try {
				// Coordinates are copied only when both parts exist; a missing location throws
				// here and is logged, and the record is still saved without x and y.
				if(adapter.getItem(position).getLocation().lat!=null && adapter.getItem(position).getLocation().lng!=null){
					history.y = adapter.getItem(position).getLocation().lat;
					history.x = adapter.getItem(position).getLocation().lng;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any DbException while saving is only logged, and the pick still goes ahead.
			MyApplication.mDatabase(mContext).saveOrUpdate(history);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	//查找搜索记录
	private void searchHistory() {
		// Also called from the text watcher when the box is cleared, which reloads every history
		// row and sets the item listener again.
		search_address_message.setText(R.string.address_search_history);
		try {
			list_name = MyApplication.mDatabase(mContext).findAll(SearchHistoryItem.class);
			// A null list leaves any earlier adapter in place.
			if(list_name!=null){
				adapter2 = new HistoryAdapter(list_name);
				listView_history_lv.setAdapter(adapter2);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		listView_history_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				try {
		    		// The shown city is stored before the item is read, so it is saved even if
		    		// reading the item throws.
		    		editor.putString("city", address_title.getText().toString());
		    		editor.commit();
					intent.putExtra("name", adapter2.getItem(position).name);
					// A history row saved without coordinates sets x and y to its null fields,
					// replacing any earlier values.
					y=	adapter2.getItem(position).y;
					x=adapter2.getItem(position).x;
				} catch (Exception e) {
					e.printStackTrace();
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	/**
	 * 地址列表监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent();
		try {
			 // As with the title click, the shared location client is stopped and cleared before
			 // leaving.
			 if(MainActivity.locationClient!=null && MainActivity.locationClient.isStarted()){
				   MainActivity.locationClient.stop();
				   MainActivity.locationClient=null;
				}
    		// Like the history click, stores the title text as the current city.
    		editor.putString("city", address_title.getText().toString());
    		editor.commit();
			intent.putExtra("name", adapter.getItem(position).getName());
			// x holds longitude and y latitude. They are passed back through the static fields,
			// not the Intent, which carries only the name; a place without a location gives none.
			y = x = null;
			y = adapter.getItem(position).getLocation().lat;
			x = adapter.getItem(position).getLocation().lng;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try, so the record is saved even when the place had no location.
		saveRecord(position);
		// setResult has to come before finish for the caller to receive it.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the address chooser updates the block; extras are read by
		// key, and a missing one gives null.
		if(requestCode==44&&resultCode==Activity.RESULT_OK){
			default_name.setText(data.getStringExtra("receiver"));
			default_phone.setText(data.getStringExtra("phone"));
			default_address.setText(data.getStringExtra("address"));
			adr_y = data.getStringExtra("y");
			adr_x = data.getStringExtra("x");
		}
	}
	@Override
	public void finish() {
		// Every finish in this activity, including the ones after setResult, plays the
		// left-to-right exit animation.
		super.finish();
		overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
	}
	/**
	 * 搜索历史Adapter
	 */
	class HistoryAdapter extends BaseAdapter{

		private List<SearchHistoryItem> data;

		public HistoryAdapter(List<SearchHistoryItem> data) {
			super();
			this.data = data;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return data==null ? 0 : data.size();
		}

		@Override
		public SearchHistoryItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its ViewHolder, so findViewById runs only when a row is
			// first inflated.
			if(convertView==null){
				convertView = View.inflate(mContext, R.layout.item_search_history, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textView_history_name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(data.get(position).name);
			return convertView;
		}
		private class ViewHolder{
			private TextView name;
		}
	}
	
	class AddressTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Any nonempty text starts a live search; the empty branch below restores the start
			// view.
			if(!TextUtils.isEmpty(address_search_content.getText().toString())){
				autoShowAddress();
			}
            
            // Both checks use the untrimmed text, so spaces alone still start a search and keep
            // the history hidden.
            if(address_search_content.length()==0){
            		Drawable drawable= getResources().getDrawable(R.drawable.search_address_normal);
                	// 这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    address_search_content.setCompoundDrawables(drawable, null, null, null);
            		relative_datanull.setVisibility(View.GONE);
            		listView_search_lv.setVisibility(View.GONE);
            		address_search.setVisibility(View.GONE);
            		address_search_delete.setVisibility(View.GONE);
                	listView_history_lv.setVisibility(View.VISIBLE);
                	search_address_message.setVisibility(View.VISIBLE);
                	address_location.setVisibility(View.VISIBLE);
                	// The default block comes back only if a user is logged in and a default row
                	// was found.
                	if(userid != 0 && findFirst!=null){
                		linear_default_address.setVisibility(View.VISIBLE);
                	}
                	// Reloads history so places saved by earlier picks appear.
                	searchHistory();
            	}
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
