/*
 * Shows whether the background HitokotoService is running and lets a single button stop or start
 * it. The overridden hooks supply the layout id, find both views and attach the click listener.
 * Status is re-read from the system on every resume and after every click.
 */
package com.ixvonix.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.utils.ServiceUtils;
import com.ixvonix.service.HitokotoService;

public class ServiceStatusActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusText;
    private Button actionButton;
    /**
     * Cached result of the latest status check, which decides whether a click stops or starts the
     * service.
     */
    private boolean serviceRunning = false;


    private void refreshStatus() {
        //获取状态
        serviceRunning = ServiceUtils.isServiceWork(((ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100), HitokotoService.class.getName());
        if (serviceRunning) {
            statusText.setText("状态:正在运行");
            actionButton.setText("停止服务");
        } else {
            statusText.setText("状态:已停止");
            actionButton.setText("启动服务");
        }
    }

    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_service_status;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getSupportActionBar().setTitle("后台服务状态");
        statusText = (TextView) findViewById(R.id.act_status);
        actionButton = (Button) findViewById(R.id.btn_action);


    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                // The flag is set at once, but refreshStatus below overwrites it with the queried
                // state.
                if (serviceRunning) {
                    HitokotoService.stop(getContext());
                    serviceRunning = false;
                } else {
                    HitokotoService.startRefresh(getContext(), false);
                    serviceRunning = true;
                }
                refreshStatus();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state can change while the activity is not visible, so the status is checked again
        // on each resume.
        refreshStatus();
    }
}
