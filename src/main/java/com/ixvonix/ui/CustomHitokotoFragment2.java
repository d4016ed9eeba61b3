/*
 * Lets the user type a custom hitokoto with an optional source, saves it through
 * CustomHitokotoStore, and shows how many custom entries are stored. onActivityCreated binds the
 * views, marks the fragment initialized and loads the count, then attaches the click handlers.
 * After each successful save the count is reloaded and the new entry is broadcast as JSON so other
 * components can pick it up. A second link opens the stored data file.
 */
package com.ixvonix.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseFragment;
import com.ixvonix.refresh.CustomHitokotoStore;
import com.ixvonix.util.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomHitokotoFragment2 extends BaseFragment {

    private TextInputLayout hitokotoLayout;
    private TextInputLayout sourceLayout;
    private FloatingActionButton submitButton;
    private TextView countView;
    private TextView openView;
    private JSONArray customArray;
    /**
     * Set only after the views are bound; until then loadData does nothing, because countView
     * would still be null.
     */
    private boolean initialized;

    @Override
    protected void loadData() {
        // Both checks are needed: the stored entries are read only once the views exist and the
        // fragment is visible, as reported by the userVisible flag from BaseFragment.
        if (!initialized || !userVisible) {
            return;
        }
        loadCount();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_custom_hitokoto, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before listeners are attached, since bindListeners dereferences
        // submitButton and openView.
        bindViews();
        initExtra();
        bindListeners();
    }

    private void loadCount() {
        // Replaces the cached array with a fresh read each time, so the shown count follows the
        // stored data after every save.
        customArray = CustomHitokotoStore.loadAll(getActivity());
        countView.setText("自定义Hitokoto数量:" + customArray.length());
        Logger.log("自定义hitokoto的数量:" + customArray.length());
    }

    private void bindViews() {
        hitokotoLayout = (TextInputLayout) findView(R.id.act_custom_edt_hitokoto);
        sourceLayout = (TextInputLayout) findView(R.id.act_custom_edt_source);
        submitButton = (FloatingActionButton) findView(R.id.act_custom_fab);
        countView = (TextView) findView(R.id.act_custom_count);
        openView = (TextView) findView(R.id.act_custom_open);
        if (openView != null) {
            openView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        // The flag is raised before loadData so the count is filled in at once if the fragment is
        // already visible.
        initialized = true;
        loadData();
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String hitokoto = hitokotoLayout.getEditText().getText().toString();
                    String source = sourceLayout.getEditText().getText().toString();
                    // Only the text is required; an empty source is stored and broadcast as an
                    // empty string.
                    if (TextUtils.isEmpty(hitokoto)) {
                        hitokotoLayout.setErrorEnabled(true);
                        hitokotoLayout.setError("Hitokoto内容不能为空");
                        return;
                    }
                    // When this returns false nothing changes on screen: the fields keep their
                    // text and no error is shown.
                    boolean addResult = CustomHitokotoStore.addHitokoto(getActivity(), hitokoto, source);
                    if (addResult) {
                        hitokotoLayout.setErrorEnabled(false);
                        hitokotoLayout.getEditText().setText("");
                        sourceLayout.getEditText().setText("");
                        loadCount();
                        //广播新增的自定义一言
                        Intent intent = new Intent("com.ixvonix.custom");
                        // Receivers of "com.ixvonix.custom" read the entry as a JSON string in
                        // the "hitokoto" extra with keys "hitokoto" and "source".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("hitokoto",hitokoto);
                        jsonObject.put("source",source);
                        intent.putExtra("hitokoto",jsonObject.toString());
                        getActivity().sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    // Reached only from the JSONObject put calls, which run after the entry has
                    // already been saved and counted.
                    hitokotoLayout.setErrorEnabled(true);
                    hitokotoLayout.setError("自定义hitokoto格式有误!");
                    e.printStackTrace();
                } catch (IOException e) {
                    // Thrown by addHitokoto; nothing is cleared or broadcast, so the typed text
                    // stays for another try.
                    e.printStackTrace();
                    hitokotoLayout.setErrorEnabled(true);
                    hitokotoLayout.setError("自定义hitokoto写入文件失败!");
                }
            }
        });
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomHitokotoStore.viewDataFile(getActivity());
            }
        });
    }

    private void initExtra() {

    }

}
