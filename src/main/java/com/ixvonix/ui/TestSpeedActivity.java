/*
 * Measures how fast each configured hitokoto API responds. onResume reloads the API list from
 * ApiConfigStore into apiItems, which the adapter displays. A speed test is rate-limited through
 * shared preferences and then sends one request per API through StringRequester. While a request
 * is outstanding its item is flagged as checked and its row shows a spinner. The callback then
 * stores either the elapsed milliseconds or "error" as the item's note, and the adapter colours
 * that note. pendingRequests counts outstanding requests and blocks a new run until it returns to
 * zero.
 */
package com.ixvonix.ui;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.model.ApiSource;
import com.ixvonix.network.StringRequester;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.util.Constants;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class TestSpeedActivity extends BaseActivity {
    private List<ApiSource> apiItems = new ArrayList<>();
    private SpeedTestAdapter adapter;
    /**
     * Incremented for each request sent and decremented in both the success and error callbacks.
     */
    private int pendingRequests = 0;

    private ListView apiListView;
    private AppCompatButton speedButton;

    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_test_speed;
    }

    @Override
    protected void initViews() {
        super.initViews();
        apiListView = (ListView) findViewById(R.id.act_test_list);
        speedButton = (AppCompatButton) findViewById(R.id.act_test_btn);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("API测速");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void initData() {
        // Sets up the API config file through ApiConfigStore before onResume reads the list from
        // it.
        ApiConfigStore.initConfigFile(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (apiItems == null){
            apiItems = new ArrayList<ApiSource>();
        }
        apiItems.clear();
        JSONArray apiArray = ApiConfigStore.loadApiArray(this);
        apiItems.addAll(ApiConfigStore.parseApis(apiArray));
        // adapter is created in initListeners; this refresh relies on it already existing.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners() {
        adapter = new SpeedTestAdapter();
        apiListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTest();

            }
        });
    }
    private void startSpeedTest(){
        // Any request still outstanding from an earlier run refuses the new one.
        if (pendingRequests >0){
            Toast.makeText(context, "正在测试中,请耐心等待测速完成!",Toast.LENGTH_SHORT).show();
            return;
        }else{
            //0次请求时
            pendingRequests = 0;
        }
        // timestamps marks the start of the current rate-limit window, and count is the number of
        // runs already made in it.
        final long timestamps = SpUtils.getShareLong(getActivity(),"test_speed_timestamps",0L);
        long currentTimestamps = System.currentTimeMillis();
        int count = SpUtils.getShareInt(getActivity(), "test_speed_count", 0);
        // Rate limit: at most 10 runs per 5-minute window (300000 ms). The window starts at
        // the first run after the previous one expired.
        long freezeWindow = 5L * 60 * 1000;
        // Once the window has expired, this run starts a new window and is its first.
        if (currentTimestamps - timestamps > freezeWindow ) {
            SpUtils.putShareInt(getActivity(),"test_speed_count",1);
            SpUtils.putShareLong(getActivity(), "test_speed_timestamps", currentTimestamps);
        }else{
            // count is checked before it is incremented, so the eleventh run in the window is
            // refused.
            if (count >= 10) {
                // Remaining cooldown in whole seconds. Example: a window that started 120000 ms
                // ago gives 300 - 120 = 180. Integer division drops any fraction.
                long freeze = 5 * 60 - (currentTimestamps - timestamps)/1000;
                Toast.makeText(context, String.format(Locale.CHINA, "5分钟内最多测速10次,还有%d秒冷却完毕", freeze), Toast.LENGTH_SHORT).show();
                return;
            } else {
                SpUtils.putShareInt(getActivity(), "test_speed_count", (count + 1));
            }
        }


        for (int i = 0; i < apiItems.size(); i++) {
            apiItems.get(i).setChecked(true);
            adapter.notifyDataSetChanged();
            // index and startTimeMills are copied into finals so each callback updates its own row
            // and measures from its own send time.
            final int index = i;
            final long startTimeMills = System.currentTimeMillis();
            pendingRequests++;
            new StringRequester(getActivity()).requestString(getActivity(), apiItems.get(i).getAddress(), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Logger.log("onResponse");
                    apiItems.get(index).setChecked(false);
                    long endTimeMills = System.currentTimeMillis();
                    // Stored as a plain decimal string so that getView can parse it back into
                    // milliseconds.
                    apiItems.get(index).setNote("" + (endTimeMills - startTimeMills));
                    adapter.notifyDataSetChanged();
                    pendingRequests--;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.log("onErrorResponse");
                    apiItems.get(index).setChecked(false);
                    apiItems.get(index).setNote("error");
                    adapter.notifyDataSetChanged();
                    pendingRequests--;
                }
            });
        }
    }
    class SpeedTestAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return apiItems.size();
        }

        @Override
        public Object getItem(int i) {
            return apiItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApiSource item = apiItems.get(position);
            SpeedTestViewHolder holder = null;
            if (convertView == null) {
                holder = new SpeedTestViewHolder();
                // Inflating against a throwaway LinearLayout with attachToRoot false gives the row
                // layout params without attaching it.
                convertView = getLayoutInflater().inflate(R.layout.item_test_list, new LinearLayout(getActivity()), false);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_api_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.tv_api_address);
                holder.speedText = (TextView) convertView.findViewById(R.id.tv_api_speed);
                holder.progressBar = (ContentLoadingProgressBar) convertView.findViewById(R.id.pb_loading);
                convertView.setTag(holder);
            }else{
                holder = (SpeedTestViewHolder) convertView.getTag();
            }
            holder.nameText.setText(item.getName());
            String address = item.getAddress();
            holder.addressText.setText(address);
            // A checked item has a request in flight, so the spinner replaces the result text.
            if (item.isChecked()){
                holder.speedText.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }else{
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.speedText.setVisibility(View.VISIBLE);
                String speed = item.getNote();
                // Green under 100 ms, orange from 100 to 999 ms, red from 1000 ms. Example: "250"
                // is orange. A note that is not a number, such as "error", throws in parseLong, so
                // it is shown as raw text in red.
                int color = Constants.colorRed;
                try {
                    long mills = Long.parseLong(speed);
                    if (mills < 100){
                        color = Constants.colorGreen;
                    }else {
                        if (mills < 1000){
                            color = Constants.colorOrange;
                        }else{
                            color = Constants.colorRed;
                        }
                    }
                    holder.speedText.setText(String.format(getResources().getString(R.string.test_speed_result),speed));
                }catch (Exception e){
                    color = Constants.colorRed;
                    holder.speedText.setText(speed);
                }
                holder.speedText.setTextColor(color);
            }
            return convertView;
        }
    }
    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    class SpeedTestViewHolder{
        TextView nameText;
        TextView addressText;
        TextView speedText;
        ContentLoadingProgressBar progressBar;
    }
}
