/*
 * Shows the user's delivery addresses, fetched from the server, and either returns the tapped one
 * to the caller or opens EditAddressActivity to add or edit one. showAddress sends the request
 * with the user id stored in the "userinfo" preferences. On success it parses the JSON, rebuilds
 * the list adapter and caches the addresses in the local database. Adding and editing both use
 * request code 99, and onActivityResult reloads the list when that code comes back with RESULT_OK.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.sl.aomber.MyApplication;
import com.sl.aomber.R;
import com.sl.aomber.entity.Address;
import com.sl.aomber.service.UserService;
import com.sl.aomber.utils.Utils;

import java.util.List;

/**
 * 选择送货地址页面
 * 
 */
public class ChoseAddressActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the activity itself, so the HTTP callback and the inner adapter can show toasts, build
     * intents and inflate rows.
     */
    private Context mContext = this;

    private View chose_add;
    private ImageView choseAddress_back;
    private Button add_adress;
    private ListView mListView;
    private ChoseAddressAdapter adapter;
    private SharedPreferences sp;
    /**
     * Read once in initView and defaults to 0 when no id is stored, so the request is then sent
     * with "0".
     */
    private int userid;

    private List<Address> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chose_address);
        initView();
        showAddress();

    }

    /**
     * Must run before showAddress, because the success callback writes into mListView.
     */
    private void initView() {
        chose_add = findViewById(R.id.Linear_chose_address_add);
        add_adress = (Button) findViewById(R.id.button_chose_address_add);
        mListView = (ListView) findViewById(R.id.listView_choseAddress_lv);
        choseAddress_back = (ImageView) findViewById(R.id.imageView_choseAddress_back);

        sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        userid = sp.getInt("userid", 0);

        chose_add.setOnClickListener(this);
        add_adress.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        choseAddress_back.setOnClickListener(this);

    }

    private void showAddress() {
        RequestCallBack<String> callback = new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException exception, String message) {
                Toast.makeText(mContext, R.string.data_loading_exception, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> data) {
                // Parses the body as a JSON array of Address. Each success replaces both the list
                // and the adapter, so a reload after an edit rebuilds the whole list.
                addresses = JSONArray.parseArray(data.result, Address.class);
                adapter = new ChoseAddressAdapter(addresses);
                mListView.setAdapter(adapter);

                try {
                    // Caches the fetched addresses locally. A DbException is only printed, and the
                    // list is still shown.
                    MyApplication.mDatabase(mContext).saveOrUpdateAll(addresses);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        };
        // The request is asynchronous, so adapter and addresses stay null until the first success.
        // A failure shows a toast and leaves any earlier list unchanged.
        UserService.getAddressList(callback, String.valueOf(userid));
    }

    @Override
    public void onClick(View v) {
        // The add row and the add button behave the same way. When the device is offline, a tap
        // does nothing and shows no message.
        switch (v.getId()) {
            case R.id.imageView_choseAddress_back:
                this.finish();
                break;
            case R.id.Linear_chose_address_add:
                if (Utils.isOnline(mContext)) {
                    // 跳转到“编辑”页面
                    Intent address = new Intent(mContext, EditAddressActivity.class);
                    // 99 is the only code that onActivityResult acts on.
                    startActivityForResult(address, 99);
                }
                break;
            case R.id.button_chose_address_add:
                if (Utils.isOnline(mContext)) {
                    // 跳转到“编辑”页面
                    Intent address = new Intent(mContext, EditAddressActivity.class);
                    startActivityForResult(address, 99);
                }
                break;
        }
    }

    // 选择地址 返回
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the chosen address to the caller and closes. The phone goes under "phone", and x
        // and y are turned into strings with String.valueOf.
        Intent intent = new Intent();
        intent.putExtra("id", adapter.getItem(position).getId());
        intent.putExtra("receiver", adapter.getItem(position).getReceiver());
        intent.putExtra("address", adapter.getItem(position).getAddress());
        intent.putExtra("phone", adapter.getItem(position).getPhone_no());
        intent.putExtra("x", String.valueOf(adapter.getItem(position).getX()));
        intent.putExtra("y", String.valueOf(adapter.getItem(position).getY()));
        ChoseAddressActivity.this.setResult(RESULT_OK, intent);
        this.finish();
    }

    // 编辑地址
    private void editAddress(int position, int requestCode) {
        // Unlike onItemClick, this puts the phone under "phoneNo" and passes x and y in their own
        // type rather than as strings.
        Intent intent = new Intent(mContext, EditAddressActivity.class);
        intent.putExtra("id", adapter.getItem(position).getId());
        intent.putExtra("receiver", adapter.getItem(position).getReceiver());
        intent.putExtra("address", adapter.getItem(position).getAddress());
        intent.putExtra("phoneNo", adapter.getItem(position).getPhone_no());
        intent.putExtra("x", adapter.getItem(position).getX());
        intent.putExtra("y", adapter.getItem(position).getY());
        // Only requestCode 99 triggers a reload on return, and the adapter passes 99.
        startActivityForResult(intent, requestCode);
    }

    // 添加或者编辑地址后刷新地址列表
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit leaves the current list as it is.
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                showAddress();

            }
        }
    }

    @Override
    public void finish() {
        // Every call to finish in this class, including the back icon and picking an address,
        // plays the left-to-right transition.
        super.finish();
        this.overridePendingTransition(R.anim.left_right_enter, R.anim.left_right_exit);
    }

    public class ChoseAddressAdapter extends BaseAdapter {

        private List<Address> data;

        public ChoseAddressAdapter(List<Address> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // Before the first successful load there is no data, so the list shows zero rows
            // instead of failing.
            return data == null ? 0 : data.size();
        }

        @Override
        public Address getItem(int position) {
            // The position comes from the ListView and so is within the list the adapter was built
            // with.
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // There is no stable id, so the row position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Inflates a row only when there is none to recycle, and caches its views in the tag
            // so reused rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_address, null);
                holder = new ViewHolder();
                holder.receiver = (TextView) convertView.findViewById(R.id.textView_addressItem_receiver);
                holder.phone = (TextView) convertView.findViewById(R.id.textView_addressItem_receiverPhone);
                holder.address = (TextView) convertView.findViewById(R.id.textView_addressItem_receiverAddress);
                holder.edit = convertView.findViewById(R.id.linear_addressItem_edit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on every getView call, so a recycled row edits the address
            // it now shows, not the one it first held.
            final int currention = position;

            holder.receiver.setText(data.get(currention).getReceiver());
            holder.phone.setText(data.get(currention).getPhone_no());
            holder.address.setText(data.get(currention).getAddress());

            // 编辑地址
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAddress(currention, 99);
                }
            });
            return convertView;
        }

        /**
         * Holds the views of one row between reuses.
         */
        public class ViewHolder {
            private TextView receiver;// 收件人
            private TextView phone;// 联系电话
            private TextView address;// 送货地址
            private View edit;// 编辑地址
        }

    }

}
