/*
 * Lets the user add one quote with an optional source and saves it through
 * DataManager.writeHitokotoFile. It shows how many entries the custom file holds and opens that
 * file in a viewer. Views are bound in onActivityCreated, and lazyLoad refreshes the count once
 * views exist and the fragment is visible. After a successful save, the fields are cleared, the
 * count is re-read, and the new entry is broadcast as JSON under the action "com.ixvonix.custom".
 */
package com.ixvonix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvonix.R;
import com.ixvonix.base.BaseFragment;
import com.ixvonix.data.DataManager;
import com.ixvonix.utils.Logx;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSingleFragment extends BaseFragment {

    private TextInputLayout edt_hitokoto;
    private TextInputLayout edt_source;
    private FloatingActionButton fab_confirm;
    private TextView tv_count;
    private boolean isPrepared;
    private TextView tv_open;

    /**
     * Holds the array from the last updateView call; in this class it is read only for the count.
     */
    private JSONArray hitokotoArray;

    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisible) {
            updateView();
        }
    }

    @Override
    protected View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_custom_hitokoto, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initData();
        initViewOper();
    }

    private void updateView() {
        // readHitokotoFile returns an empty array rather than null on failure, so both length()
        // calls below always have an array.
        hitokotoArray = DataManager.readHitokotoFile(getActivity());
        tv_count.setText("自定义Hitokoto数量:" + hitokotoArray.length());
        Logx.d("自定义hitokoto的数量:" + hitokotoArray.length());
    }

    private void initView() {
        edt_hitokoto = (TextInputLayout) findViewById(R.id.act_custom_edt_hitokoto);
        edt_source = (TextInputLayout) findViewById(R.id.act_custom_edt_source);
        fab_confirm = (FloatingActionButton) findViewById(R.id.act_custom_fab);
        tv_count = (TextView) findViewById(R.id.act_custom_count);
        tv_open = (TextView) findViewById(R.id.act_custom_open);
        if (tv_open != null) {
            tv_open.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        }
        isPrepared = true;
        lazyLoad();
    }

    private void initData() {

    }

    private void initViewOper() {
        fab_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String hitokoto = edt_hitokoto.getEditText().getText().toString();
                    String source = edt_source.getEditText().getText().toString();

                    // Only the text is required; an empty source is saved as "".
                    if (TextUtils.isEmpty(hitokoto)) {
                        edt_hitokoto.setErrorEnabled(true);
                        edt_hitokoto.setError("Hitokoto内容不能为空");
                    } else if (DataManager.writeHitokotoFile(getActivity(), hitokoto, source)) {
                        edt_hitokoto.setErrorEnabled(false);
                        edt_hitokoto.getEditText().setText("");
                        edt_source.getEditText().setText("");
                        updateView();
                        // notify listeners about the newly saved entry
                        Intent intent = new Intent("com.ixvonix.custom");
                        // The payload has the same shape as a stored entry. A receiver can parse
                        // it like a file element, for example with HitokotoBean(String, Context).
                        JSONObject temp = new JSONObject();
                        temp.put("hitokoto", hitokoto);
                        temp.put("source", source);
                        intent.putExtra("hitokoto", temp.toString());
                        // The broadcast is sent only after the file write succeeded, so receivers
                        // never see an entry that was rejected as a duplicate.
                        getActivity().sendBroadcast(intent);
                    }

                } catch (JSONException e) {
                    edt_hitokoto.setErrorEnabled(true);
                    edt_hitokoto.setError("自定义hitokoto格式有误!");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    edt_hitokoto.setErrorEnabled(true);
                    edt_hitokoto.setError("自定义hitokoto写入文件失败!");
                }
            }
        });

        tv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManager.openCustomFile(getActivity());
            }
        });
    }

}
