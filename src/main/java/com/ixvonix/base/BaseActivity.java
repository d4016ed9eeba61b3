package com.ixvonix.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base activity: onCreate sets the layout that setContentLayout() names, then calls initViews(),
 * initData() and initListeners(), in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected int layoutId;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the hooks run, so initViews, initData and initListeners can all use it.
        context = this;
        // setContentLayout must assign layoutId here, before setContentView reads it; a field left
        // unset stays 0, which names no layout.
        setContentLayout();
        setContentView(layoutId);
        initViews();
        initData();
        initListeners();
    }

    /**
     * Sets layoutId to the screen's layout
     */
    protected abstract void setContentLayout();

    protected void initViews() {
    }

    protected abstract void initData();

    protected abstract void initListeners();

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 标题栏的返回箭头
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen rather than opening a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
