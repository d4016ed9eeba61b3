/*
 * Edits one stored custom hitokoto. The entry to change arrives as "hitokoto" and "source" intent
 * extras, which initData keeps as originalHitokoto and originalSource and places in the two input
 * fields. Saving passes both the original and the new values to
 * CustomHitokotoStore.updateHitokoto. On success it refreshes the count, broadcasts the new pair
 * as JSON with the action "com.ixvonix.custom", and closes the screen. The count label re-reads
 * the whole store on every resume and after each successful save, and the underlined link text
 * hands off to the store to open the data file.
 */
package com.ixvonix.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.refresh.CustomHitokotoStore;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHitokotoActivity extends BaseActivity{
    private TextInputLayout hitokotoLayout;
    private TextInputLayout sourceLayout;
    private FloatingActionButton saveButton;

    private TextView countText;
    private TextView openLink;

    private String originalHitokoto;
    private String originalSource;

    @Override
    protected void onResume() {
        super.onResume();
        refreshCount();
    }

    /**
     * The count is the length of the full array loaded from the store, so it reflects what is on
     * disk rather than anything held in this activity.
     */
    private void refreshCount(){
        JSONArray jsonArray = CustomHitokotoStore.loadAll(getContext());
        countText.setText("自定义Hitokoto数量:" + jsonArray.length());
    }

    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_edit_hitokoto;
    }

    @Override
    protected void initViews() {
        super.initViews();
        hitokotoLayout = (TextInputLayout)findViewById(R.id.act_custom_edt_hitokoto);
        sourceLayout = (TextInputLayout)findViewById(R.id.act_custom_edt_source);
        saveButton = (FloatingActionButton)findViewById(R.id.act_custom_fab);
        countText = (TextView)findViewById(R.id.act_custom_count);
        openLink = (TextView)findViewById(R.id.act_custom_open);
        if (openLink != null){
            // Setting the underline flag on the text paint makes the label look like a link.
            openLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("编辑本地hitokoto");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void initData() {
        Intent intent = this.getIntent();
        // An absent extra yields null, which leaves that field empty and is passed to
        // updateHitokoto as the original value.
        if (intent != null){
            originalHitokoto = intent.getStringExtra("hitokoto");
            originalSource = intent.getStringExtra("source");
            hitokotoLayout.getEditText().setText(originalHitokoto);
            sourceLayout.getEditText().setText(originalSource);
        }

    }

    @Override
    protected void initListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String hitokoto = hitokotoLayout.getEditText().getText().toString();
                    String source = sourceLayout.getEditText().getText().toString();
                    // Only the hitokoto text is required; an empty source is saved as is.
                    if (TextUtils.isEmpty(hitokoto)){
                        hitokotoLayout.setErrorEnabled(true);
                        hitokotoLayout.setError("Hitokoto内容不能为空");
                        return;
                    }
                    boolean ok = CustomHitokotoStore.updateHitokoto(getContext(),originalHitokoto,
                            hitokoto,originalSource,source);
                    // When updateHitokoto returns false nothing is shown and the screen stays
                    // open.
                    if (ok){
                        hitokotoLayout.setErrorEnabled(false);
                        refreshCount();
                        // The "hitokoto" extra carries both fields as one JSON string, for example
                        // {"hitokoto":"text","source":"src"}, built from the edited values rather
                        // than the originals.
                        Intent sendIntent = new Intent("com.ixvonix.custom");
                        JSONObject object = new JSONObject();
                        object.put("hitokoto",hitokoto);
                        object.put("source",source);
                        sendIntent.putExtra("hitokoto",object.toString());
                        getContext().sendBroadcast(sendIntent);
                        finish();
                    }
                } catch (JSONException e) {
                    hitokotoLayout.setErrorEnabled(true);
                    hitokotoLayout.setError("自定义hitokoto格式有误!");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    hitokotoLayout.setErrorEnabled(true);
                    hitokotoLayout.setError("自定义hitokoto写入文件失败!");
                }

            }
        });
        openLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomHitokotoStore.viewDataFile(getContext());
            }
        });
    }
}
