/*
 * Shows a credits list with one row per API name, prefixed "APIConfig:", followed by a final icon
 * credit row. Tapping a row opens its web address with ACTION_VIEW. API rows find their address by
 * list position in the parallel apiUrls array, while the icon row is matched by its exact text.
 */
package com.ixvonix.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ThanksActivity extends BaseActivity {
    private ListView listView;
    private String[] apiNames = new String[]{"LWL12源","AD源","BILIBIBI源","金山词霸源","一句源","LOLI源"};
    /**
     * Must keep the same order and length as apiNames, because the click handler indexes this
     * array by list position.
     */
    private String[] apiUrls = new String[]{"https://api.lwl12.com/hitokoto/v1?encode=realjson",
    "https://api.imjad.cn/hitokoto/?charset=utf-8&length=150&encode=json&fun=sync",
    "https://hitoapi.cc/sp/",
    "http://open.iciba.com/?c=wiki",
    "http://yiju.ml/",
    "https://api.satori.moe/hitokoto.php"};
    private List<String> items;
    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_thanks;
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView = (ListView) findViewById(R.id.list_thanks);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("感谢列表");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void initData() {
        items = new ArrayList<>();
        for (String api : apiNames){

            items.add("APIConfig:" + api);
        }
        // Appended last, so its position lies past the end of apiUrls. The click handler therefore
        // matches it by text before indexing.
        items.add("ICON:Jordan Blake");
    }

    @Override
    protected void initListeners() {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Uri uri;
                // The exact string must match the one added in initData, otherwise this row would
                // index past the end of apiUrls.
                if ("ICON:Jordan Blake".equals(items.get(position))){
                    uri = Uri.parse("https://twitter.com/jordan_blake");
                }else{
                    uri = Uri.parse(apiUrls[position]);
                }

                // ACTION_VIEW lets the system pick an app able to open the address.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
