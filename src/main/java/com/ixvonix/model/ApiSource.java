/*
 * Describes one quote endpoint: its id, display name, request address, the response keys that hold
 * the quote text and its source, and whether the response is json or plain text. Both constructors
 * normalize the address through cleanText. equals and hashCode use only that normalized address,
 * so two sources with different ids but the same address are equal. toString emits the same six
 * keys that ApiConfigStore writes to and reads from its config file.
 */
package com.ixvonix.model;

import android.text.TextUtils;

import com.ixvonix.util.AppInfo;

import java.util.regex.Pattern;

public class ApiSource {
    private String id;
    private String name;
    private String address;
    private String note;
    private String hitokotoKey = "hitokoto";
    private String sourceKey = "source";
    private String resultType;
    private boolean checked = false;
    
    public ApiSource(String id, String name, String address, String hitokotoKey, String sourceKey, String resultType) {
        this.id = id;
        this.name = name;
        this.address = cleanText(address);
        this.hitokotoKey = hitokotoKey;
        this.sourceKey = sourceKey;
        // resultType 用于指明返回结果类型，普通文本（text）还是json格式(json)
        this.resultType = resultType;
    }

    /**
     * Same as the six-argument form, with resultType fixed to "json".
     */
    public ApiSource(String id, String name, String address, String hitokotoKey, String sourceKey) {
        this.id = id;
        this.name = name;
        this.address = cleanText(address);
        this.hitokotoKey = hitokotoKey;
        this.sourceKey = sourceKey;
        this.resultType = "json";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Never returns null or empty: an unset or empty note reads as "--".
     */
    public String getNote() {
        return TextUtils.isEmpty(note) ? "--" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getHitokotoKey() {
        return hitokotoKey;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    // 将全角的'【'、'】'、'！'换成半角，并去掉'『'、'』'
    private static String  cleanText(String address) {
        // For example "『【x】！』" becomes "[x]!" after trimming; address must be non-null because
        // replaceAll is called on it directly.
        address = address.replaceAll("【", "[")
                .replaceAll("】", "]")
                .replaceAll("！", "!");
        Pattern pattern = Pattern.compile("[『』]");
        address = pattern.matcher(address).replaceAll("").trim();
        return address;
    }

    public String getResultType() {
        return resultType;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the address is compared; id, name and keys are ignored.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ApiSource apiSource = (ApiSource) obj;
        return address.equals(apiSource.getAddress());
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        String[] keys = {"apiId", "apiName", "apiAddress", "apiHitokotoKey", "apiSourceKey", "resultType"};
        String[] values = {getId(), getName(), getAddress(), getHitokotoKey(), getSourceKey(), getResultType()};
        return AppInfo.formatPairs(keys, values);
    }
}
