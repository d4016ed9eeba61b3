/*
 * Minimal quote holding only text and source, both defaulting to empty strings. The JSON
 * constructor reads hitokoto, then source, so a missing source keeps the parsed text with an empty
 * source. Invalid JSON or a missing key shows a short toast. toString concatenates the two fields
 * into a JSON-shaped string.
 */
package com.ixvonix.model;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleHitokoto {

    private String text = "";
    private String source = "";

    public SimpleHitokoto() {
        text = "";
        source = "";
    }
    public SimpleHitokoto(String text, String source) {
        this.text = text;
        this.source = source;
    }
    public SimpleHitokoto(String jsonText, Context context) {
        try {
            JSONObject json = new JSONObject(jsonText);
            text = json.getString("hitokoto");
            source = json.getString("source");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "数据格式有误!", Toast.LENGTH_SHORT).show();
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString(){
        return "{\"hitokoto\":\""+ text +"\", \"source\": \""+ source +"\"}";
    }

}
