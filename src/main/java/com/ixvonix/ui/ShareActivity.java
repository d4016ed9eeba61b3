/*
 * Lets the user edit and share the current hitokoto. initData fetches the hitokoto from
 * RefreshTool. onResume writes its text, plus a dash-prefixed source when there is one, into the
 * input field. The share button passes the trimmed field text to AppInfo.share.
 */
package com.ixvonix.ui;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;

import com.ixvonix.R;
import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.util.AppInfo;

public class ShareActivity extends BaseActivity {
    private FloatingActionButton shareButton;
    private TextInputLayout contentInput;
    /**
     * Loaded once in initData and reused on every resume.
     */
    private SimpleHitokoto shareContent;
    @Override
    protected void onResume() {
        // Every resume rewrites the field from shareContent, so edits made before leaving the
        // screen are lost. Example: text "A" with source "B" gives "A——B", and an empty source
        // gives just "A".
        super.onResume();
        String content = shareContent.getText();
        String authorDetail = shareContent.getSource();
        if (TextUtils.isEmpty(authorDetail)){
            authorDetail = "";
        }else{
            authorDetail = "——" + authorDetail;
        }
        contentInput.getEditText().setText(content + authorDetail);
        Editable etable = contentInput.getEditText().getText();
        // Puts the cursor after the last character so that typing appends.
        Selection.setSelection(etable, etable.length());
    }
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_share;
    }

    @Override
    protected void initViews() {
        super.initViews();
        shareButton = (FloatingActionButton) findViewById(R.id.act_share_share_fab);
        contentInput = (TextInputLayout) findViewById(R.id.act_share_content);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("分享内容");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void initData() {
        shareContent = RefreshTool.getCurrentHitokoto(this);
    }

    @Override
    protected void initListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input made only of whitespace counts as empty.
                String input = contentInput.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(input)){
                    contentInput.setErrorEnabled(true);
                    contentInput.setError("分享内容不能为空");
                    return;
                }
                contentInput.setErrorEnabled(false);
                // Shares with an empty title string and null for the last argument.
                AppInfo.share(getActivity(),"",input,null);
            }
        });
    }
}
