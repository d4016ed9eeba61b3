/*
 * Shows one history record passed as the "beanJsonStr" JSON extra, lets the user put it on the
 * widget, and toggles whether its text is kept in the local custom data. initData parses the extra
 * into hitokoto and fills the four text views, then loadSavedState looks the text up in
 * CustomHitokotoStore and sets saved and the button label to match. toggleSave adds or deletes by
 * the text depending on saved, then runs loadSavedState again so the label follows what the store
 * now holds rather than what was attempted.
 */
package com.ixvonix.ui;

import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.model.Hitokoto;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailActivity extends BaseActivity{
    private TextView hitokotoView;
    private TextView sourceView;
    private TextView fromView;
    private TextView timeView;
    private AppCompatButton saveButton;

    /**
     * Mirrors the store as of the last loadSavedState call, the only place that assigns it;
     * toggleSave uses it to choose between add and delete.
     */
    private boolean saved = false;
    private Hitokoto hitokoto;
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_history_detail;
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("记录明细");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        hitokotoView = (TextView)findViewById(R.id.tv_hitokoto);
        sourceView = (TextView)findViewById(R.id.tv_source);
        fromView = (TextView)findViewById(R.id.tv_from);
        timeView = (TextView)findViewById(R.id.tv_time);
        saveButton = (AppCompatButton)findViewById(R.id.btn_save);
        findViewById(R.id.btn_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hitokoto stays null when initData finished early or failed to parse, so the
                // button then does nothing.
                if (hitokoto == null){
                    return;
                }
                // The widget receives hitokoto.toString() rather than getText(), together with
                // getFrom() and the success message string.
                RefreshTool.updateWidgetHitokoto(getContext(),hitokoto.toString(),
                        hitokoto.getFrom(),getString(R.string.use_success_msg));
            }
        });
    }

    @Override
    protected void initData() {
        // finish() does not return from this method, so each check returns after it.
        if (getIntent() == null){
            finish();
            return;
        }
        String jsonStr = getIntent().getStringExtra("beanJsonStr");
        if (TextUtils.isEmpty(jsonStr)){
            finish();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Logger.log("detail:" + jsonStr);
            hitokoto = new Hitokoto(jsonObject);
            hitokotoView.setText(hitokoto.getText());
            sourceView.setText(hitokoto.getSource());
            fromView.setText(hitokoto.getFrom());
            timeView.setText(hitokoto.formatTime(true));
            loadSavedState();
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * The lookup matches the record's text against each stored object's "hitokoto" key, so an
     * entry with the same text but a different source still counts as saved.
     */
    private void loadSavedState(){
        JSONArray jsonArray = CustomHitokotoStore.loadAll(getApplicationContext());
        // -1 means the hitokoto is not in the local data
        int index = CustomHitokotoStore.indexOfHitokoto(hitokoto.getText(),"hitokoto",jsonArray);
        if (index == -1){
            saved = false;
            saveButton.setText(R.string.save_to_local_data);
        }else {
            saved = true;
            saveButton.setText(R.string.remove_from_local_data);
        }
    }

    @Override
    protected void initListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSave();
            }
        });
    }

    /**
     * Any exception from the store shows a toast with its message; loadSavedState runs in every
     * case, so after a failure the button label and saved still match the store.
     */
    private void toggleSave(){
        try {
            if (saved){
                CustomHitokotoStore.deleteHitokoto(getApplicationContext(),hitokoto.getText(),true);
            }else {
                CustomHitokotoStore.addHitokoto(getApplicationContext(),
                        hitokoto.getText(),hitokoto.getSource(),true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,"操作失败!Exception:" + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        loadSavedState();
    }
}
