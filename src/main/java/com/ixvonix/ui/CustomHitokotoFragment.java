/*
 * Lets the user paste custom hitokoto entries, hands them to CustomHitokotoStore for import, and
 * shows how many custom entries are stored. onActivityCreated binds the views before it attaches
 * listeners. Binding sets viewReady and then calls loadData, so the count is filled only once the
 * views exist and the fragment is visible. The submit button rejects empty input and imports the
 * rest. On success it clears the field and refreshes the count. A JSON or IO failure appears both
 * as a toast and as an error on the field. The underlined link asks the store to show its data
 * file.
 */
package com.ixvonix.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.base.BaseFragment;
import com.ixvonix.refresh.CustomHitokotoStore;

import java.io.IOException;

import org.json.JSONException;

public class CustomHitokotoFragment extends BaseFragment {
    private TextInputLayout inputLayout;
    private FloatingActionButton submitButton;
    private TextView countText;
    private TextView linkText;
    /**
     * Set once bindViews has looked up the views; loadData checks it so updateCount never writes
     * to countText while that field is still null.
     */
    private boolean viewReady;
    @Override
    protected void loadData() {
        // userVisible comes from BaseFragment; both flags must be true, so a fragment that is
        // bound but hidden does not read the store.
        if (viewReady && userVisible){
            updateCount();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_custom_multi_hitokoto,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        initExtras();
        bindListeners();
    }
    private void updateCount(){
        // The count is the length() of whatever loadAll returns, so every call reads the store
        // again rather than caching a number.
        int count = CustomHitokotoStore.loadAll(getActivity()).length();
        String countString = "自定义Hitokoto数量:" + count;
        countText.setText(countString);
    }
    private void bindViews(){
        inputLayout = (TextInputLayout) findView(R.id.act_custom_edt_hitokoto);
        submitButton = (FloatingActionButton) findView(R.id.act_custom_fab);
        countText = (TextView) findView(R.id.act_custom_count);
        linkText = (TextView) findView(R.id.act_custom_open);
        if (linkText != null) {
            // Paint.setFlags replaces the paint's whole flag set with only the underline flag.
            linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        // The flag is raised before loadData so that its guard passes and the count shows as soon
        // as the views exist.
        viewReady = true;
        loadData();
    }

    private void initExtras(){

    }

    private void bindListeners(){
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String input = inputLayout.getEditText().getText().toString();
                    if (TextUtils.isEmpty(input)){
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError("Hitokoto内容不能为空");
                        return;
                    }
                    // A false result leaves the input text and any earlier error on screen
                    // unchanged.
                    boolean result = CustomHitokotoStore.importHitokotos(getActivity(),input,true);
                    if (result){
                        inputLayout.setErrorEnabled(false);
                        inputLayout.getEditText().setText("");
                        updateCount();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(),"自定义hitokoto格式有误",Toast.LENGTH_SHORT).show();
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError("自定义hitokoto格式有误!");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"自定义hitokoto写入文件失败!",Toast.LENGTH_SHORT).show();
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError("自定义hitokoto写入文件失败!");
                }
            }
        });
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开文件链接代码
                CustomHitokotoStore.viewDataFile(getActivity());
            }
        });
    }
}
