/*
 * Lets the user paste several quotes at once, one per line with an optional "——source", and saves
 * them through DataManager.writeMultiHitokotosToFile. It also shows how many entries the custom
 * file holds and opens that file in a viewer. onActivityCreated binds views, sets isPrepared and
 * wires listeners, so lazyLoad refreshes the count only once views exist and the fragment is
 * visible. After a successful save the input is cleared and the count is re-read from the file.
 */
package com.ixvonix.fragment;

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
import android.widget.Toast;

import com.ixvonix.R;
import com.ixvonix.base.BaseFragment;
import com.ixvonix.data.DataManager;

import java.io.IOException;

import org.json.JSONException;

public class CustomMultiFragment extends BaseFragment {

    private TextInputLayout edt_hitokoto;
    private FloatingActionButton fab_confirm;
    private TextView tv_count;
    private TextView tv_open;
    /**
     * Guards lazyLoad so it does not touch tv_count before initView has bound it.
     */
    private boolean isPrepared;

    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisible) {
            updateView();
        }
    }

    @Override
    protected View getCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_custom_multi_hitokoto, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initView must run before initViewOper, which dereferences fab_confirm and
        // tv_open.
        initView();
        initData();
        initViewOper();
    }

    private void updateView() {
        // Re-reads and parses the whole file on each refresh. readHitokotoFile returns an empty
        // array on failure, so length() never receives null.
        tv_count.setText("自定义Hitokoto数量:" + DataManager.readHitokotoFile(getActivity()).length());
    }

    private void initView() {
        edt_hitokoto = (TextInputLayout) findViewById(R.id.act_custom_edt_hitokoto);
        fab_confirm = (FloatingActionButton) findViewById(R.id.act_custom_fab);
        tv_count = (TextView) findViewById(R.id.act_custom_count);
        tv_open = (TextView) findViewById(R.id.act_custom_open);
        if (tv_open != null) {
            tv_open.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        }
        isPrepared = true;
        // lazyLoad is called right after isPrepared is set, so a fragment that is already visible
        // shows its count without waiting for another visibility change.
        lazyLoad();
    }

    private void initData() {

    }

    private void initViewOper() {
        fab_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String multiHitokotos = edt_hitokoto.getEditText().getText().toString();

                    if (TextUtils.isEmpty(multiHitokotos)) {
                        edt_hitokoto.setErrorEnabled(true);
                        edt_hitokoto.setError("Hitokoto内容不能为空");
                    } else if (DataManager.writeMultiHitokotosToFile(getActivity(), multiHitokotos)) {
                        edt_hitokoto.setErrorEnabled(false);
                        edt_hitokoto.getEditText().setText("");
                        updateView();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "自定义hitokoto格式有误", Toast.LENGTH_SHORT).show();
                    edt_hitokoto.setErrorEnabled(true);
                    edt_hitokoto.setError("自定义hitokoto格式有误!");
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "自定义hitokoto写入文件失败!", Toast.LENGTH_SHORT).show();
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
