/*
 * Lists the locally stored custom hitokoto entries, shows their count, filters them by text and
 * opens the add screen. Each onResume reloads hitokotos from CustomHitokotoStore.loadAll. The
 * search listener rebuilds that same list with only the entries whose text contains the query.
 * Both paths end in updateCount, which refreshes the SlideAdapter and the count label. The adapter
 * is built in initListeners around this list object, so the list is cleared and refilled in place
 * rather than replaced, and a delete through the adapter calls back into updateCount.
 */
package com.ixvonix.ui;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.util.Logger;
import com.ixvonix.view.slideview.SlideAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManageActivity extends BaseActivity{
    private FloatingActionButton addButton;
    private SearchView searchView;
    private ArrayList<SimpleHitokoto> hitokotos;
    private ListView listView;
    private TextView countText;
    private SlideAdapter adapter;
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_data_manage;
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView = (ListView)findViewById(R.id.list_data);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("管理本地数据");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        countText = (TextView)findViewById(R.id.tv_api_name);
        addButton = (FloatingActionButton)findViewById(R.id.act_data_manage_add_fab);
    }

    @Override
    protected void initData() {
        hitokotos = new ArrayList<>();
    }

    /**
     * Refills the shared list from the store; on a JSONException the count is still refreshed,
     * showing however many entries were added before the failure.
     */
    private void loadData(){
        try {
            if (hitokotos == null){
                hitokotos = new ArrayList<>();
            }
            // Cleared in place because the adapter keeps a reference to this exact list; assigning
            // a new list would leave the adapter showing the old one.
            hitokotos.clear();
            JSONArray jsonArray = CustomHitokotoStore.loadAll(DataManageActivity.this);
            // A missing "source" reads as empty, as in the search; an entry missing "hitokoto"
            // throws and ends the loop, leaving only the entries read before it.
            for (int i = 0;i < jsonArray.length();i++){
                JSONObject ob = jsonArray.getJSONObject(i);
                String text = ob.getString("hitokoto");
                String source = ob.optString("source","");
                SimpleHitokoto simpleHitokoto = new SimpleHitokoto(text,source);
                hitokotos.add(simpleHitokoto);
            }
            updateCount();
        } catch (JSONException e) {
            e.printStackTrace();
            updateCount();
        }
    }

    @Override
    protected void initListeners() {
        adapter = new SlideAdapter(this, hitokotos, new SlideAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDeleted() {
                updateCount();
            }
        });
        listView.setAdapter(adapter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming back from the add screen runs onResume, which reloads the list, so newly
                // added entries appear without extra wiring.
                startActivity(new Intent(getContext(),CustomHitokotoActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * Called from loadData, the search listener and the adapter's delete callback; the null check
     * covers calls made before initListeners has built the adapter.
     */
    private void updateCount(){
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        // The format string receives the current list size as its only argument, so after
        // filtering it shows the number of matches, not the stored total.
        countText.setText(String.format(getResources().getString(R.string.data_manage_title_str),hitokotos.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        searchView = (SearchView)search.getActionView();
        Logger.log("onCreateOptionsMenu,searchView == null?" + (searchView == null));
        // Without an action view the menu is still shown, just with no search behaviour attached.
        if (searchView == null){
            return true;
        }
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.log("onQueryTextChange:" + newText);
                if (hitokotos == null){
                    hitokotos = new ArrayList<>();
                }
                hitokotos.clear();
                // Each keystroke re-reads the whole store rather than narrowing the previous
                // result, so deleting characters widens the match again: "ab" then "a" shows every
                // entry containing "a". An empty query matches every entry with non-empty text,
                // since contains("") is true.
                JSONArray jsonArray = CustomHitokotoStore.loadAll(DataManageActivity.this);
                for (int i = 0;i < jsonArray.length();i++){
                    JSONObject ob = jsonArray.optJSONObject(i);
                    String text = ob.optString("hitokoto","");
                    // Unlike loadData, entries with empty text are dropped here, so clearing the
                    // query can show fewer rows than the unfiltered list.
                    if (TextUtils.isEmpty(text)){
                        continue;
                    }
                    if (!text.contains(newText)){
                        continue;
                    }
                    String source = ob.optString("source","");
                    hitokotos.add(new SimpleHitokoto(text, source));
                }
                updateCount();
                return true;
            }
        });
        return true;
    }
}
