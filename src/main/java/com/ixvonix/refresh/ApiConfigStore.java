/*
 * Keeps the list of quote endpoints as a JSON array, formatted by JsonFormatter, in apiConfig.json
 * under the app's external files directory, seeded from the built-in ApiSource constants. saveApi
 * loads the array through loadApiArray in write mode, replaces the entry with the same apiId or
 * appends one, then rewrites the whole file. Both methods create the directory and the file on
 * demand. parseApis, toJsonObjects and extractStrings turn a loaded array into model objects or
 * display strings. findApi resolves a single id, falling back to the built-ins when nothing is
 * stored.
 */
package com.ixvonix.refresh;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixvonix.model.ApiSource;
import com.ixvonix.util.JsonFormatter;

public class ApiConfigStore {
    /**
     * Built-in endpoints; the five-argument constructor defaults resultType to json. Entries are
     * matched by apiId throughout, so these ids must stay unique and stable.
     */
    public static final ApiSource lwl12Api = new ApiSource("0", "LWL12源", "https://api.lwl12.com/hitokoto/v1?encode=realjson", "text", "source", "json");
    public static final ApiSource adApi = new ApiSource("3", "AD源", "https://api.imjad.cn/hitokoto/?charset=utf-8&length=150&encode=json&fun=sync", "hitokoto", "source");
    public static final ApiSource biliApi = new ApiSource("2", "BILIBIBI源", "https://hitoapi.cc/sp/", "text", "source");
    public static final ApiSource satoriApi = new ApiSource("4", "LOLI源", "https://api.satori.moe/hitokoto.php", "hitokoto", "source");
    private static final ApiSource icibaApi = new ApiSource("5", "金山词霸源", "http://open.iciba.com/dsapi/", "content&&note","##NONE##");
    private static final ApiSource yijuApi = new ApiSource("6", "一句源", "http://yiju.ml/api/word.php", "——","##NONE##", "text");
    public static final ApiSource localApi = new ApiSource("1", "本地源", "", "hitokoto","source");

    /**
     * Seed list that initConfigFile writes in this order and that findApi falls back to when the
     * stored array is empty; it is the only route to the two private constants.
     */
    private static final ApiSource[] allApis = {
            lwl12Api, adApi, biliApi, icibaApi, yijuApi, satoriApi, localApi
    };

    /**
     * Every reader and writer here builds its path through this method, in app-specific external
     * storage.
     */
    public static String getConfigPath(Context mContext) {
        return mContext.getExternalFilesDir(null).getAbsolutePath() + "/apiConfig.json";
    }

    /**
     * Creates the file if absent, then saves each built-in source silently. Because saveApi
     * replaces by apiId, rerunning this resets the built-in entries to their defaults while
     * entries with other ids stay. Returns false when creation fails or a save throws.
     */
    public static boolean initConfigFile(Context mContext) {
        try{
            String configPath = getConfigPath(mContext);
            File afile =new File(configPath);
            if (afile.exists() || afile.createNewFile()){
                for(ApiSource apiSource: allApis){
                    saveApi(mContext, apiSource, false);
                }
                return true;
            }
        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /**
     * Adds or replaces one entry by apiId and rewrites the file. With storage unmounted it shows a
     * toast and returns false without touching the file. A missing directory or file is created
     * first, and IOException is thrown if that fails.
     */
    public static boolean saveApi(Context mContext, ApiSource newApi, boolean showMsg) throws IOException, JSONException {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Toast.makeText(mContext, "SD卡不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            return false;
        }
        String configPath = getConfigPath(mContext);
        File afile =new File(configPath);
        if (!afile.getParentFile().exists()) {
            if (!afile.getParentFile().mkdirs()) {
                throw new IOException();
            }
        }
        // 如果配置文件不存在, 则新建
        if (!afile.exists()) {
            if (!afile.createNewFile()) {
                throw new IOException();
            }
        }
        // Each value is encoded with the default charset and decoded as UTF-8, which leaves it
        // unchanged under Android's UTF-8 default.
        String apiId = new String(newApi.getId().getBytes(), "UTF-8");
        String apiName = new String(newApi.getName().getBytes(), "UTF-8");
        String address = new String(newApi.getAddress().getBytes(), "UTF-8");
        String hitokotoKey = new String(newApi.getHitokotoKey().getBytes(), "UTF-8");
        String sourceKey = new String(newApi.getSourceKey().getBytes(), "UTF-8");
        String resultType = new String(newApi.getResultType().getBytes(), "UTF-8");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("apiId", apiId);
        jsonObject.put("apiName", apiName);
        jsonObject.put("apiAddress", address);
        jsonObject.put("apiHitokotoKey", hitokotoKey);
        jsonObject.put("apiSourceKey", sourceKey);
        jsonObject.put("resultType", resultType);

        // Read in write mode so a read or parse failure gives null and stops here, instead of
        // overwriting the stored list with just this entry.
        JSONArray jsonArray = loadApiArray(mContext, true);
        if (jsonArray == null) {
            throw new IOException("api配置文件读取失败!");
        }
        // Index of the stored entry with this apiId, or -1 when there is none.
        int existIndex = CustomHitokotoStore.indexOfHitokoto(apiId, "apiId", jsonArray);
        // A match is replaced in place, keeping its position. With showMsg the method toasts and
        // returns false before writing, so a replacement reaches disk only on silent calls such as
        // initConfigFile.
        if(existIndex != -1){
            jsonArray.put(existIndex, jsonObject);
            if(showMsg){
                Toast.makeText(mContext, "该api已存在", Toast.LENGTH_SHORT).show();
                return false;
            }
        }else{
            jsonArray.put(jsonObject);
        }

        // Opening the stream truncates the file, so the whole array is rewritten each time; close
        // runs in finally even if the write fails.
        FileOutputStream fout = new FileOutputStream(afile);
        byte[] bytes = JsonFormatter.formatJson(jsonArray.toString()).getBytes();
        try {
            fout.write(bytes);
            fout.flush();
        } finally {
            fout.close();
        }
        if(showMsg){
            Toast.makeText(mContext, "自定义api保存成功!", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Read-only callers get an empty array instead of null on any failure or unmounted storage.
     */
    public static JSONArray loadApiArray(Context mContext){
        return loadApiArray(mContext, false);
    }

    /**
     * As loadApiArray(Context), except that with forWrite an IO error or unparseable content
     * returns null, so that saveApi does not overwrite the file with an empty array.
     */
    private static JSONArray loadApiArray(Context mContext, boolean forWrite){
        try{
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                String configPath = getConfigPath(mContext);
                File afile =new File(configPath);
                if(!afile.getParentFile().exists()){
                    if(!afile.getParentFile().mkdirs()) {
                        throw new IOException();
                    }
                }
                // 如果配置文件不存在, 则新建
                if (!afile.exists()) {
                    if(!afile.createNewFile()){
                        throw new IOException();
                    }
                }

                // 读取配置文件内容
                FileInputStream fin = new FileInputStream(afile);
                StringBuilder content = new StringBuilder("");
                BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
                String line;
                // Lines are joined without separators, because readLine drops the line breaks.
                while ((line = br.readLine()) != null)   {
                    content.append(line);
                }
                br.close();
                // A newly created or empty file reads as an empty array rather than a parse error.
                if(TextUtils.isEmpty(content)){
                    return new JSONArray();
                }
                return new JSONArray(new String(content.toString().getBytes(), "UTF-8"));
            }else{
                Toast.makeText(mContext.getApplicationContext(), "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            e.printStackTrace();
            if (forWrite) {
                return null;
            }
        }
        return new JSONArray();
    }

    /**
     * Non-object elements are skipped, and order is kept.
     */
    public static List<JSONObject> toJsonObjects(JSONArray jsonArray){
        List<JSONObject> jsonObjects = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if(jsonObject != null){
                jsonObjects.add(jsonObject);
            }
        }
        return jsonObjects;
    }

    /**
     * Entry keys default to hitokoto, source and json. Entries lacking a name, id or address are
     * dropped, so the built-in local source, whose address is empty, never appears in this list.
     */
    public static List<ApiSource> parseApis(JSONArray jsonArray){
        List<ApiSource> apiSources = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if(jsonObject != null){
                String apiName = jsonObject.optString("apiName", "");
                String apiId = jsonObject.optString("apiId", "");
                String address = jsonObject.optString("apiAddress","");
                String hitokotoKey = jsonObject.optString("apiHitokotoKey", "hitokoto");
                String sourceKey = jsonObject.optString("apiSourceKey", "source");
                String resultType = jsonObject.optString("resultType", "json");
                if(TextUtils.isEmpty(apiName) || TextUtils.isEmpty(apiId) || TextUtils.isEmpty(address)){
                    continue;
                }
                apiSources.add(new ApiSource(apiId, apiName, address, hitokotoKey, sourceKey, resultType));
            }
        }
        return apiSources;
    }

    /**
     * Values that are missing or empty are dropped, so the result can be shorter than the input
     * and its positions need not match it.
     */
    public static String[] extractStrings(List<JSONObject> jsonObjects, String key){
        List<String> strings = new ArrayList<>();
        for (JSONObject jsonObject : jsonObjects) {
            String value = jsonObject.optString(key, "");
            if(TextUtils.isEmpty(value)) {
                continue;
            }
            strings.add(value);
        }
        String[] array = new String[strings.size()];
        for(int i = 0; i < strings.size(); i++){
            array[i] = strings.get(i);
        }
        return array;
    }

    /**
     * Returns the first entry with this apiId, or null. Unlike parseApis it accepts an empty
     * address, so the local source with id "1" can be found.
     */
    public static ApiSource findApi(Context mContext, String apiId){
        JSONArray apiArray = ApiConfigStore.loadApiArray(mContext);
        // 配置为空时使用内置的api列表
        if(apiArray == null || apiId == null || apiArray.length() == 0){
            try {
                for(int i = 0; i < ApiConfigStore.allApis.length; i++){
                    // Each built-in is converted through its toString output, which carries the
                    // same six keys that saveApi writes.
                    JSONObject jsonObject = new JSONObject(ApiConfigStore.allApis[i].toString());
                    apiArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for(int i = 0; i < apiArray.length(); i++){
            JSONObject jsonObject = apiArray.optJSONObject(i);
            if(jsonObject == null || !apiId.equals(jsonObject.optString("apiId"))){
                continue;
            }
            String address = jsonObject.optString("apiAddress");

            String name = jsonObject.optString("apiName");
            String hitokotoKey = jsonObject.optString("apiHitokotoKey", "hitokoto");
            String sourceKey = jsonObject.optString("apiSourceKey", "source");
            String resultType = jsonObject.optString("resultType", "json");
            return new ApiSource(apiId, name, address, hitokotoKey, sourceKey, resultType);
        }
        return null;
    }
}
