/*
 * Shows one tab of the user's orders, chosen by the "status" argument, as a paged list with
 * placeholder panels for loading, load failure, no orders and not logged in. orderMgr reads the
 * stored user id, resets paging and fetches page 0 through OrderService. Its callback builds a
 * fresh OrderMgrAdapter and picks which placeholder serves as the list's empty view. bottomLoading
 * appends later pages when the last row shows. The adapter's row buttons change an order's status
 * on the server and then call orderMgr again, so every action reloads the list from page 0.
 */
package com.sl.aomber.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.activity.AppealActivity;
import com.sl.aomber.activity.LoginActivity;
import com.sl.aomber.activity.OrderDetailActivity;
import com.sl.aomber.activity.ShopInfoActivity;
import com.sl.aomber.entity.OrderManager;
import com.sl.aomber.pulltorefresh.PullToRefreshBase;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;
import com.sl.aomber.service.OrderService;
import com.sl.aomber.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 订单管理
 */
public class OrderMgrFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Tab code from the fragment arguments (one of the status_* constants); set once in onCreate
	 * and read by the loaders, the click offsets and every row's button layout.
	 */
	private int status;
	
	private View view;
	private OrderMgrAdapter adapter;

	private List<OrderManager> array;
	private PullToRefreshListView mListView;
	private View listView_header;
	private ListView listView;
	private View progressBar,loadFailed,isEmpty,isLogin;
	/**
	 * Last page requested. orderMgr resets it to 0, and bottomLoading and its failure callback
	 * move it up and down.
	 */
	private int pageIndex;                //加载页数
	private Button btn_login;
	private AlertDialog.Builder dialog;

	/**
	 * Static, so it holds the id from the most recent orderMgr call on any instance; "0" means not
	 * logged in.
	 */
	public static String userid;
	private SharedPreferences sp;
	private String rows;

	/**
	 * Local tab codes only. The request code sent to the server differs, for example status_three
	 * sends 0 and status_zero sends 1.
	 */
	public static final int status_zero = 0;   //新订单
	public static final int status_one = 1; //待收货
	public static final int status_two = 2;   //已完成
	public static final int status_three = 3;    //已取消
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an arguments Bundle; without one getArguments() returns null and this line throws.
		// A missing "status" key reads as 0, the new-orders tab.
		status = this.getArguments().getInt("status"); //接收页面传过来的值
		// One builder shared by the cancel and delete buttons of all rows; each click sets its
		// title and buttons again before show().
		dialog = new AlertDialog.Builder(getActivity());
	}

	/**
	 *  订单管理缺省页
	 */
	private void orderMgr() {
		progressBar = view.findViewById(R.id.Linear_fragment_progress);
		loadFailed = view.findViewById(R.id.relative_fragment_loadFailed);
		isEmpty = view.findViewById(R.id.linear_fragment_isEmpty);
		isLogin =view.findViewById(R.id.relative_fragment_noLogin);
		btn_login=(Button) view.findViewById(R.id.order_login);
		// The progress panel is the first empty view, so it shows until a callback or the checks
		// below swap in another panel.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);// 不可下拉刷新
		mListView.setEmptyView(progressBar);
		btn_login.setOnClickListener(this);
		loadFailed.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		sp = getActivity().getSharedPreferences("userinfo", getActivity().MODE_PRIVATE);
		// getInt defaults to 0 when no id is stored, which the check below reads as logged out.
		userid = String.valueOf(sp.getInt("userid",0));
		// The offline check does not return, so a request still goes out when a user id exists;
		// its onFailure then shows the same failure panel.
		if(!Utils.isOnline(getActivity())){
			progressBar.setVisibility(View.GONE);
			loadFailed.setVisibility(View.VISIBLE);
			mListView.setEmptyView(loadFailed);
		}else{
			loadFailed.setVisibility(View.GONE);
		}
		// Logged out: only the login panel shows, and any rows left from an earlier session are
		// removed from the existing adapter.
		if(userid.equals("0")){//未登录时显示
			progressBar.setVisibility(View.GONE);
			loadFailed.setVisibility(View.GONE);
			isEmpty.setVisibility(View.GONE);
			isLogin.setVisibility(View.VISIBLE);
			mListView.setEmptyView(isLogin);
			if(adapter !=null){
				adapter.clearData(array);
				adapter.notifyDataSetChanged();
			}
		}else{
			isLogin.setVisibility(View.GONE);
			// A full reload always starts again from page 0, so load-more continues from page 1.
			pageIndex = 0;
			RequestCallBack<String> callBack = new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String mes) {
					Log.i("error", "order: "+mes);
					progressBar.setVisibility(View.GONE);
					loadFailed.setVisibility(View.VISIBLE);
					mListView.setEmptyView(loadFailed);
				}
				@Override
				public void onSuccess(ResponseInfo<String> data) {
					// Each successful reload replaces the list and the adapter rather than
					// appending. Any row or load-more callback still pending then works on the new
					// adapter.
					JSONObject object = JSONObject.parseObject(data.result);
					String rows = object.getString("rows");
					array = JSONArray.parseArray(rows, OrderManager.class);
					adapter = new OrderMgrAdapter(array);
					mListView.setAdapter(adapter);
					// Emptiness is judged by the raw JSON text, so only an exact "[]" shows the
					// no-orders panel; a missing "rows" key would throw on this call.
					if(rows.equals("[]")){
						progressBar.setVisibility(View.GONE);
						loadFailed.setVisibility(View.GONE);
						isLogin.setVisibility(View.GONE);
						isEmpty.setVisibility(View.VISIBLE);
						mListView.setEmptyView(isEmpty);
					}else{
						isEmpty.setVisibility(View.GONE);
					}
				}
			};
			// Tab-to-server code mapping: 0→1, 1→2, 2→3, 3→0. Any other status sends no request
			// and leaves the progress panel showing.
			switch (status) {
			case status_zero:
				OrderService.orderManager(callBack, pageIndex, 1,userid);
				break;
			case status_one:
				OrderService.orderManager(callBack, pageIndex, 2,userid);
				break;
			case status_two:
				OrderService.orderManager(callBack, pageIndex, 3,userid);
				break;
			case status_three:
				OrderService.orderManager(callBack, pageIndex, 0,userid);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = View.inflate(getActivity(), R.layout.fragment_order_manager, null);
		mListView = (PullToRefreshListView) view.findViewById(R.id.listView_fragment_orderManager);
		listView_header = View.inflate(getActivity(), R.layout.listview_order_header, null);
		TextView system_message = (TextView) listView_header.findViewById(R.id.order_system_message);
		listView = mListView.getRefreshableView();
		// Only the new and awaiting-receipt tabs get the message header. onItemClick relies on
		// this split when it turns a tapped row's position into an adapter index.
		if (status == status_zero || status == status_one) {
			listView.addHeaderView(listView_header);
			if (status == status_one) {
				system_message.setText(R.string.order_wait_receive_message);
			}
		} 
		orderMgr();   //缺省页
		pullRefresh();//上拉事件
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Offsets treat position 0 as a row that comes before any added header. With the header,
		// position 1 is the header and is ignored, and a tap at position 3 opens item 1 (3 − 2).
		// Without it, position 3 opens item 2 (3 − 1).
		int index;
		if (status == status_zero || status == status_one) {
			if (position == 1) {
				return;
			} else {
				index = position - 2;
			}
		} else {
			index = position - 1;
		}
		Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
		intent.putExtra("No", adapter.getItem(index).getNo());
		intent.putExtra("shopid", adapter.getItem(index).getShopid());
		intent.putExtra("shopName", adapter.getItem(index).getShopname());
		startActivity(intent);
	}
	
	  /**
	    * 上拉加载
	    */
	private void pullRefresh() {
		// The listener is set again on each call; the last one set replaces the earlier ones.
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				bottomLoading();// 加载更多
				// Called right away, not when the response arrives, so the list's refresh state
				// resets while the request is still in flight.
				mListView.onRefreshComplete();
			}
		});
	}

	private void bottomLoading() {
		RequestCallBack<String> callBack = new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// Undoes the pre-increment so the next scroll to the bottom asks for the same page
				// again.
				pageIndex--;
			}
			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject object = JSONObject.parseObject(data.result);
				rows = object.getString("rows");
				// An empty page leaves the list as it is. Appending needs the adapter that
				// orderMgr's callback created, so a load-more before the first success would fail
				// here.
				if (!rows.equals("[]")) {
					array = JSONArray.parseArray(rows, OrderManager.class);
					adapter.addData(array);
					adapter.notifyDataSetChanged();
				}
			}
		};
		// Uses the same tab-to-server mapping as orderMgr. The pre-increment means the first
		// load-more after orderMgr asks for page 1. pageIndex still advances when the request
		// returns an empty page; a failed request takes it back.
		switch (status) {
		case status_zero:
			OrderService.orderManager(callBack,++pageIndex, 1,userid);
			break;
		case status_one:
			OrderService.orderManager(callBack,++pageIndex, 2,userid);
			break;
		case status_two:
			OrderService.orderManager(callBack,++pageIndex, 3,userid);
			break;
		case status_three:
			OrderService.orderManager(callBack,++pageIndex, 0,userid);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.order_login:
			Intent login = new Intent(getActivity(),LoginActivity.class);
			startActivity(login);	
			break;
		case R.id.relative_fragment_loadFailed:
			// Retries only when the device reports a connection; otherwise the tap does nothing
			// and the failure panel stays.
			if (Utils.isOnline(getActivity())) {
				loadFailed.setVisibility(View.GONE);
				orderMgr();
			}
			break;
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Offline: the adapter is detached so the list shows its empty view instead of old rows.
		if(!Utils.isOnline(getActivity()))
		{
			mListView.setAdapter(null);
		}
		// Reloads from page 0 on every resume, so orders changed on other screens show up on
		// return.
		isEmpty.setVisibility(View.GONE);
		orderMgr();
		pullRefresh();
	}
	
	public class OrderMgrAdapter extends BaseAdapter {

		private List<OrderManager> data;

		private BitmapUtils mBitmapUtils;
		private BitmapDisplayConfig mDisplayConfig;
		public OrderMgrAdapter(List<OrderManager> data) {
			this.data = data;
			// Images are cached under a "Bitmap" folder on external storage; a failed load shows
			// the default logo.
			mBitmapUtils = new BitmapUtils(MyApplication.ApplicationContext,Environment.getExternalStorageDirectory()+"/Bitmap");
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadFailedDrawable(getActivity().getResources().getDrawable(R.drawable.default_logo));
		}
		/**
		 * Empties the adapter's own list; the argument is not read. Because orderMgr gives the
		 * adapter its list, this also empties the fragment's array.
		 */
		public void clearData(List<OrderManager> array){
			data.clear();
		}
		public void addData(List<OrderManager> array) {
			data.addAll(array);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, which lets the empty view show.
			return data == null ? 0 : data.size();
		}

		@Override
		public OrderManager getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(getActivity(), R.layout.item_order_manager, null);
				holder.shopname = (TextView) convertView.findViewById(R.id.textView_order_name);
				holder.no = (TextView) convertView.findViewById(R.id.textView_order_Num);
				holder.reachTime = (TextView) convertView.findViewById(R.id.textView_order_reachTime);
				holder.order_time = (TextView) convertView.findViewById(R.id.textView_order_time);
				holder.number = (TextView) convertView.findViewById(R.id.textView_order_number);
				holder.number1 = (TextView) convertView.findViewById(R.id.textView_order_number1);
				holder.amount = (TextView) convertView.findViewById(R.id.textView_order_totalPrcie);
				holder.amount1 = (TextView) convertView.findViewById(R.id.textView_order_totalPrcie1);
				holder.amount2 = (TextView) convertView.findViewById(R.id.textView_order_totalPrcie2);
				holder.shopphoto = (ImageView) convertView.findViewById(R.id.imageView_order_shopphoto);
				holder.order_operate = (TextView) convertView.findViewById(R.id.order_operate);
				holder.order_delete = (ImageView) convertView.findViewById(R.id.order_delete);
				holder.order_againBuy =(TextView) convertView.findViewById(R.id.order_againBuy);
				holder.order_salesReturn = (TextView) convertView.findViewById(R.id.order_sales_return);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Final copies let the click listeners below find this row's order later by its
			// position.
			final int currentPosition = position;
			final OrderManager order = data.get(currentPosition);
			holder.shopname.setText(order.getShopname());
			if (TextUtils.isEmpty(order.getShopname())) {
				holder.shopname.setText(R.string.shop_name);
			}
			holder.no.setText("订单号：" + order.getNo());
			holder.number.setText(order.getTotal());
			// Whole amounts print without decimals (12.0 → "12"). Others use pattern ".0", which
			// keeps one decimal and drops a leading zero (12.5 → "12.5", 0.5 → ".5").
			if (order.getAmount() % 1 == 0) {
				holder.amount.setText((int) order.getAmount() +"");
			} else {
				holder.amount.setText(new DecimalFormat(".0").format(order.getAmount()));
			}
			holder.order_time.setText(Utils.stringToDate(order.getOrder_time()));
			holder.reachTime.setText("配送时间：" + order.getReach_time() + "分钟送达");
			// With no photo name, no image load starts. A recycled row keeps whatever its
			// ImageView showed before.
			if (order.getShopphoto()!=null && !"".equals(order.getShopphoto())) {
				mBitmapUtils.display(holder.shopphoto, "http://www.shop-images.example/image/upload/ShopLogo/"	+ order.getShopphoto(),mDisplayConfig);
			}
			// status is fixed for the fragment, so every row, recycled or not, takes the same
			// branch. That is why these views are made visible and never hidden again here.
			if (status == status_zero || status == status_one) {
				holder.order_operate.setVisibility(View.VISIBLE);
				if (status == status_zero) {
					// New orders: the operate button asks for confirmation, then sends status "0"
					// for this order and reloads the tab when the request succeeds.
					holder.order_operate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.setIcon(android.R.drawable.ic_dialog_info);
							dialog.setTitle("您确定要取消订单吗？");
							dialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RequestCallBack<String> callBack = new RequestCallBack<String>() {
										@Override
										public void onFailure(HttpException error,
												String msg) {
											Toast.makeText(getActivity(), R.string.online_failed, Toast.LENGTH_SHORT).show();
										}
										@Override
										public void onSuccess(ResponseInfo<String> data) {
											orderMgr();
										}
									};
									// The order is looked up by position when OK is pressed, so if
									// a reload lands first it may point at a different order.
									OrderService.setStatus(callBack, adapter.getItem(currentPosition).getNo(),"0");
								}
							});
							dialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							dialog.show();
						}
					});
				} else if (status == status_one) {
					// Awaiting receipt: the same button becomes a receipt confirmation that sends
					// status "3" at once, with no dialog.
					holder.order_operate.setText(R.string.item_order_receiver_ok);
					holder.order_operate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RequestCallBack<String> callBack = new RequestCallBack<String>() {
								@Override
								public void onFailure(HttpException error,
										String msg) {
									Toast.makeText(getActivity(), R.string.online_failed, Toast.LENGTH_SHORT).show();
								}
								@Override
								public void onSuccess(ResponseInfo<String> data) {
									orderMgr();
								}
							};
							OrderService.setStatus(callBack, adapter.getItem(currentPosition).getNo(),"3");
						}
					});
				}
			} else if (status == status_two || status == status_three) {
				// Finished and cancelled tabs offer delete and buy-again for every row.
				holder.order_delete.setVisibility(View.VISIBLE);
				holder.order_againBuy.setVisibility(View.VISIBLE);
				// 删除订单
				holder.order_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.setIcon(android.R.drawable.ic_dialog_info); 
						dialog.setTitle("您确定要删除该订单记录吗？"); 
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RequestCallBack<String> callBack = new RequestCallBack<String>() {
										@Override
										public void onFailure(HttpException error, String msg) {
											Toast.makeText(getActivity(), R.string.online_failed, Toast.LENGTH_SHORT).show();
										}
										@Override
										public void onSuccess(ResponseInfo<String> data) {
											orderMgr();
										}
									};
									// Delete sends status "999" after confirmation, then reloads
									// the tab; a failure only shows a toast.
									OrderService.setStatus(callBack, adapter.getItem(currentPosition).getNo(), "999");
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					}
				});
				// 重新购买
				holder.order_againBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {// 跳转到店铺详情
						Intent intent = new Intent(getActivity(),ShopInfoActivity.class);
						intent.putExtra("shopid", adapter.getItem(currentPosition).getShopid());
						startActivity(intent);
					}
				});
				// Only finished orders get the appeal button, which opens AppealActivity for the
				// order's shop.
				if (status == status_two) {
					holder.order_salesReturn.setVisibility(View.VISIBLE);
					holder.order_salesReturn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {// 商家申诉
							Intent sales = new Intent(getActivity(),AppealActivity.class);
							sales.putExtra("shopid", adapter.getItem(currentPosition).getShopid());
							startActivity(sales);
						}
					});
				}else if(status==status_three){
					// Cancelled orders have their text dimmed to light_black. Only this tab sets
					// these colours, and status does not change between rows.
					holder.no.setTextColor(getResources().getColor(R.color.light_black));
					holder.shopname.setTextColor(getResources().getColor(R.color.light_black));
					holder.amount.setTextColor(getResources().getColor(R.color.light_black));
					holder.amount1.setTextColor(getResources().getColor(R.color.light_black));
					holder.amount2.setTextColor(getResources().getColor(R.color.light_black));
					holder.number.setTextColor(getResources().getColor(R.color.light_black));
					holder.number1.setTextColor(getResources().getColor(R.color.light_black));
					holder.reachTime.setTextColor(getResources().getColor(R.color.light_black));
				}
			}
			return convertView;
		}
		private class Holder {
			private TextView shopname, no,number, number1, reachTime, order_time,amount,amount1,amount2, order_salesReturn,order_againBuy,order_operate;
			private ImageView shopphoto,order_delete;
		}	 
	}

}
