/*
 * Shows usage counters stored in the statistics preferences: refreshes, single clicks, double
 * clicks and the fastest double-click interval. The values are read again on every onResume, so
 * the text matches the stored counts each time the screen returns to the foreground.
 */
package com.ixvonix.ui;

import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.util.Constants;
import com.ixvonix.util.SpUtils;

public class StatisticsActivity extends BaseActivity {
    private TextView statsText;
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_statistics;
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("统计信息");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        statsText = (TextView) findViewById(R.id.tv_statistics);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each counter falls back to 0 when it has never been stored.
        int singleClick = SpUtils.getInt(getApplication(), Constants.statisticsKey, Constants.singleClickCountKey,0);
        int doubleClick = SpUtils.getInt(getApplication(), Constants.statisticsKey, Constants.doubleClickCountKey,0);
        // Unlike the counters, the interval falls back to 300 ms when no double click has been
        // recorded yet.
        int doubleFast = SpUtils.getInt(getApplication(), Constants.statisticsKey, Constants.doubleClickIntervalKey,300);
        String statistics = "刷新次数:" + SpUtils.getInt(getApplication(), Constants.statisticsKey, Constants.refreshCountKey,0) +
                "\n单击次数:" + singleClick +
                "\n双击次数:" + doubleClick +
                "\n双击最快手速:两次点击间隔(" + doubleFast + "ms)\n";
        statsText.setText(statistics);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }
}
