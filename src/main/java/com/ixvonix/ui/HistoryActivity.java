/*
 * Shows the history of hitokoto records newest first, with a count in the title, a text search, a
 * clear-all action and a tap-through to a detail screen. records is the single list the inner
 * HistoryAdapter reads. loadRecords, the search listener and the clear dialog all refill it from
 * HistoryStore.loadHistory, reverse it and call updateTitle, which notifies the adapter and sets
 * the count. Tapping a row serializes that Hitokoto to JSON and passes it to HistoryDetailActivity
 * as the "beanJsonStr" extra.
 */
package com.ixvonix.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.model.Hitokoto;
import com.ixvonix.refresh.HistoryStore;
import com.ixvonix.util.Logger;
import com.ixvonix.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends BaseActivity{
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * Shared with HistoryAdapter, which reads it by position; it is only ever cleared and
     * refilled, so the adapter never needs a new reference.
     */
    private ArrayList<Hitokoto> records = new ArrayList<>();
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_history;
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("历史记录");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.history_list_rv);
        // A plain top-to-bottom layout; the newest-first order comes from reversing records, not
        // from the layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL,false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {}

    @Override
    protected void onResume() {
        super.onResume();
        loadRecords();
    }

    /**
     * Called on every resume and after a successful clear. Stored order A, B, C is displayed as C,
     * B, A.
     */
    private void loadRecords(){
        records.clear();
        JSONArray jsonArray = HistoryStore.loadHistory();
        for (int i = 0;i < jsonArray.length();i++){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            records.add(new Hitokoto(jsonObject));
        }
        // newest records first
        Collections.reverse(records);
        updateTitle();
    }

    /**
     * Replaces the plain title set in initViews with one carrying the count; 12 records gives
     * "历史记录(12)". During a search the count is the number of matches.
     */
    private void updateTitle(){
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("历史记录(" + records.size() + ")");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_history_menu, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)search.getActionView();
        if (searchView == null){
            return true;
        }
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.log("onQueryTextChange:" + newText);
                records.clear();
                // Each change re-reads the full history instead of narrowing the last result, so
                // deleting characters brings matches back. Records with empty text are skipped
                // here, although loadRecords keeps them, and an empty query matches every record
                // that has text.
                JSONArray jsonArray = HistoryStore.loadHistory();
                for (int i = 0;i < jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    String text = jsonObject.optString("hitokoto","");
                    if (TextUtils.isEmpty(text)){
                        continue;
                    }
                    if (!text.contains(newText)){
                        continue;
                    }
                    records.add(new Hitokoto(jsonObject));
                }
                // Reversed after filtering so matches keep the same newest-first order as the full
                // list.
                Collections.reverse(records);
                updateTitle();
                return true;
            }
        });
        // The clear action only opens a confirmation dialog; nothing is deleted until its positive
        // button is pressed.
        menu.findItem(R.id.action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showClearDialog();
                return true;
            }
        });
        return true;
    }

    /**
     * The anonymous DialogFragment holds a reference to this activity, which the ValidFragment
     * lint check flags because the framework cannot re-create such a fragment on its own.
     */
    @SuppressLint("ValidFragment")
    private void showClearDialog(){
        DialogFragment fragment = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("注意")
                        .setMessage("确定要清除全部历史记录吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a successful clear reloads the list; on failure no message
                                // is shown and the displayed records stay as they were.
                                boolean ok = HistoryStore.clearHistory();
                                if (ok){
                                    Toast.makeText(getActivity(),"删除成功!",Toast.LENGTH_SHORT).show();
                                    loadRecords();
                                }
                            }
                        })
                        .setNegativeButton("取消",null)
                        .setCancelable(false);
                return builder.create();
            }
        };
        fragment.show(getFragmentManager(),"tag");
    }

    /**
     * Does nothing when toJson returns null, so a record that cannot be serialized cannot be
     * opened.
     */
    private void openDetail(Hitokoto hitokoto){
        Intent intent = new Intent(getContext(),HistoryDetailActivity.class);
        JSONObject jsonObject = hitokoto.toJson();
        if (jsonObject == null){
            return;
        }
        intent.putExtra("beanJsonStr",jsonObject.toString());
        startActivity(intent);
    }

    class HistoryAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            // Guarded for null although records is assigned at construction, so the adapter
            // reports zero rows rather than throwing.
            return records == null ? 0 : records.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HistoryViewHolder)holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        public HistoryViewHolder createHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_lv,parent,false);
            return new HistoryViewHolder(view);
        }
        public void bindHolder(HistoryViewHolder holder,int position){
            // This captured item is used only for the row text; the click handler below looks the
            // record up again.
            final Hitokoto hitokoto = records.get(position);
            holder.hitokotoView.setText(hitokoto.getText());
            holder.timeView.setText(hitokoto.getTimeAgo());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading getAdapterPosition at click time, not the bound position, means that
                    // after the list is refilled or the holder is reused the tap opens the record
                    // the row currently shows.
                    openDetail(records.get(holder.getAdapterPosition()));
                }
            });
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder{
            TextView timeView;
            TextView hitokotoView;
            HistoryViewHolder(View itemView) {
                super(itemView);
                timeView = (TextView) itemView.findViewById(R.id.tv_timestamp);
                hitokotoView = (TextView) itemView.findViewById(R.id.tv_hitokoto);
            }
        }
    }
}
