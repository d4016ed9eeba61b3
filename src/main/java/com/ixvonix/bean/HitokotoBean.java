/*
 * Holds one quote text and its source. The values come either from the setters or constructor
 * arguments, or are parsed from a JSON object string with "hitokoto" and "source" keys. toString
 * writes the same two keys back out as a JSON-style string, and both fields start as empty strings
 * rather than null.
 */
package com.ixvonix.bean;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class HitokotoBean {
    private String hitokoto = "";
    private String source = "";

    public HitokotoBean() {
    }

    public HitokotoBean(String hitokoto, String source) {
        this.hitokoto = hitokoto;
        this.source = source;
    }

    /**
     * If the response is not valid JSON or lacks a key, the error is logged and a toast is shown.
     * A key parsed before the failure keeps its value and the rest stay empty. For example, a
     * response with "hitokoto" but no "source" keeps the text and leaves source as "".
     */
    public HitokotoBean(String response, Context context) {
        try {
            JSONObject object = new JSONObject(response);
            hitokoto = object.getString("hitokoto");
            source = object.getString("source");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "数据格式有误!", Toast.LENGTH_SHORT).show();
        }
    }

    public String getHitokoto() {
        return hitokoto;
    }

    public void setHitokoto(String hitokoto) {
        this.hitokoto = hitokoto;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "{\"hitokoto\":\"" + hitokoto + "\", \"source\": \"" + source + "\"}";
    }
}
