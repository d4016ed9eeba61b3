/*
 * Hosts two fragment pages behind fixed tabs, titled for adding one custom hitokoto or several at
 * once. initViews fills tabFragments and tabTitles in the same order, so index 0 pairs the first
 * fragment with the first title and index 1 the second; the pager adapter reads both lists by
 * position. setupWithViewPager then ties the tab strip to the pager. The action bar, when present,
 * gets a title and an up button.
 */
package com.ixvonix.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomHitokotoActivity extends BaseActivity{
    private boolean paused = false;
    private List<String> tabTitles = new ArrayList<>();
    /**
     * Parallel to tabTitles: getCount takes its size from tabTitles, so the two lists must keep
     * the same length or getItem would throw IndexOutOfBoundsException for the extra position.
     */
    private List<BaseFragment> tabFragments = new ArrayList<>();
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_custom_hitokoto;
    }

    @Override
    protected void initViews() {
        super.initViews();
        ViewPager viewPager = (ViewPager)findViewById(R.id.vp_view);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabFragments.add(new CustomHitokotoFragment2());
        tabFragments.add(new CustomHitokotoFragment());
        tabTitles.add("添加一条");
        tabTitles.add("添加多条");
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // setupWithViewPager below rebuilds the tab strip from the adapter's getPageTitle, so the
        // labels shown end up coming from tabTitles either way.
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the instance already held in the list rather than building a new one, so
                // each position always maps to the same fragment object.
                return tabFragments.get(position);
            }

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("自定义Hitokoto");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void initData() {}

    @Override
    protected void initListeners() {}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = false;
    }
}
