/*
 * Drives a widget refresh from start to finish. refreshWidgetData picks a random enabled source
 * key, then either reads a random entry from the local custom store or fetches that source's
 * address over the network. parseResponse URL-decodes each network reply and rebuilds it as a JSON
 * string with "hitokoto" and "source" fields. That string goes to updateWidget, which broadcasts
 * it to the widget and writes a history record. The static isRequesting flag allows one network
 * request at a time, and calls made while it is set are dropped rather than queued; cacheHitokoto,
 * getCurrentHitokoto and isHitokotoEmpty share the "currentHitokoto" preference entry.
 */
package com.ixvonix.refresh;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvonix.HitokotoApplication;
import com.ixvonix.model.ApiSource;
import com.ixvonix.model.Hitokoto;
import com.ixvonix.model.SimpleHitokoto;
import com.ixvonix.network.StringRequester;
import com.ixvonix.util.AppInfo;
import com.ixvonix.util.Logger;
import com.ixvonix.util.RandomDateGenerator;
import com.ixvonix.util.RandomUtils;
import com.ixvonix.util.SpUtils;
import com.ixvonix.widget.HitokotoWidgetProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

public class RefreshTool {
    /**
     * Set just before a request is sent and cleared in both the success and the error listener.
     * While it is true, requestHitokoto returns at once without calling back, so a refresh made in
     * that window has no effect.
     */
    private static boolean isRequesting = false;

    /**
     * Sends the same broadcast a click would, but flagged as not coming from a click event.
     */
    public static void refreshWidget(int appWidgetId) {
        sendRefreshBroadcast(appWidgetId, false);
    }

    /**
     * Sends an explicit broadcast to HitokotoWidgetProvider with the "com.ixvonix.refresh" action,
     * passing the widget id and the click flag as extras. Nothing is fetched here; the provider
     * decides what follows.
     */
    public static void sendRefreshBroadcast(int appWidgetId, boolean isFromClickEvent) {
        Intent intent = new Intent(HitokotoApplication.getInstance(), HitokotoWidgetProvider.class);
        intent.setAction("com.ixvonix.refresh");
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("isFromClickEvent", isFromClickEvent);

        HitokotoApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * 刷新每日一言
     */
    public static void refreshWidgetData(int appWidgetId, boolean fromUser, boolean forceChange) {
        // 检查网络环境,网络不可用时,使用本地自定义API
        if (AppInfo.isNetworkAvailable(HitokotoApplication.getInstance())) {
            // When online, every refresh goes through a randomly chosen enabled source key, and
            // that key may itself be the local custom source "1".
            refreshWithSource(appWidgetId, getSourceKey(), fromUser, forceChange);
        } else {
            // When offline, only the local custom store can serve, and only if that source is
            // among the selected ones; otherwise the call does nothing.
            if (WidgetPrefs.getInstance().hasSourceOneSelected()) {
                refreshCustom(appWidgetId, ApiConfigStore.localApi, fromUser);
            }
        }
    }

    /**
     * The refresh is counted before any check, so the counter also grows when the request is later
     * skipped or fails. Key "1" means the local custom store, and any other key is looked up by id
     * in ApiConfigStore.
     */
    private static void refreshWithSource(int appWidgetId, String source, boolean fromUser, boolean forceChange) {
        Logger.log("refreshData 本次刷新使用的源:" + source);
        StatisticsStore.getInstance().incrementRefreshCount();

        // An empty key is replaced by a new random pick, which can also rewrite the stored source
        // set.
        if (TextUtils.isEmpty(source)) {
            source = RefreshTool.getSourceKey();
        }

        if ("1".equals(source)) {
            // 本地自定义API
            refreshCustom(appWidgetId, ApiConfigStore.localApi, fromUser);
        } else {
            ApiSource selectedApi = ApiConfigStore.findApi(HitokotoApplication.getInstance(), source);

            // This URL is only logged; refreshNet reads the address from selectedApi, and
            // requestHitokoto drops a null lookup result.
            String apiUrl = selectedApi != null
                    ? selectedApi.getAddress()
                    : "https://api.source.example/hitokoto/v1?encode=realjson";

            Logger.log("refreshData 本次刷新使用的appWidgetId:" + appWidgetId + ",url:" + apiUrl);
            RefreshTool.refreshNet(appWidgetId, selectedApi, fromUser, forceChange);
        }
    }

    /**
     * With the only-Wi-Fi preference on and no Wi-Fi, the refresh is skipped unless forceChange is
     * true. User-started refreshes get a toast on success and on error; background failures are
     * only logged.
     */
    private static void refreshNet(int appWidgetId, final ApiSource selectedApi, final boolean fromUser, boolean forceChange) {
        Logger.log("刷新:refreshNet");
        boolean wifiConnected = AppInfo.isWifiConnected(HitokotoApplication.getInstance());
        // 网络类型检查
        if (WidgetPrefs.getInstance().isOnlyWifi() && !wifiConnected && !forceChange) {
            return;
        }
        final Context context = HitokotoApplication.getInstance();
        requestHitokoto(selectedApi, new RefreshCallback() {
            @Override
            public void onSuccess(String dealWithResponse) {
                Logger.log("refreshNet refresh success:" + dealWithResponse);
                // selectedApi is non-null here, because requestHitokoto returns without calling
                // back when it is null.
                updateWidget(appWidgetId, context, dealWithResponse, selectedApi.getName(), fromUser ? "刷新成功" : "");
            }

            @Override
            public void onError(String message) {
                Logger.log("refreshNet  error:" + message);
                if (fromUser) {
                    Toast.makeText(context, "刷新失败!" + message, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Picks a random custom entry whose text differs from the one shown now. Example: with three
     * stored entries, one of them current, two remain and nextInt(2) chooses index 0 or 1. With a
     * single entry equal to the current one, nothing is updated and no toast is shown.
     */
    private static void refreshCustom(int appWidgetId, ApiSource api, boolean fromUser) {
        Logger.log("刷新:refreshCustom");
        // 检查读写权限

        HitokotoApplication application = HitokotoApplication.getInstance();
        // Both storage permissions must be granted before the custom file is read; otherwise the
        // refresh is skipped with only a log line.
        int checkWriteStoragePermission = ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int checkReadStoragePermission = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (checkWriteStoragePermission == PackageManager.PERMISSION_GRANTED && checkReadStoragePermission == PackageManager.PERMISSION_GRANTED) {
            try {
                Logger.log("允许写入文件");
                JSONArray array = CustomHitokotoStore.loadAll(application);
                // 排除当前正在显示的hitokoto
                JSONArray distinctArray = new JSONArray();
                if (array.length() > 0) {
                    // Parse failures of the cached current entry are caught inside
                    // getCurrentHitokoto and do not stop this refresh.
                    String hitokoto = getCurrentHitokoto(application).getText();
                    Logger.log("refreshCustom 当前显示的hitokoto:" + hitokoto);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // getString throws JSONException for an entry without a "hitokoto" field,
                        // which ends the whole refresh in the catch below with the format-error
                        // toast.
                        if (!object.getString("hitokoto").equals(hitokoto)) {
                            distinctArray.put(object);
                        }
                    }
                    int distinctLength = distinctArray.length();
                    Logger.log("剩余的自定义hitokoto数量：" + distinctLength);
                    if (distinctLength > 0) {
                        int randomIndex = new Random().nextInt(distinctLength);

                        Logger.log("refreshCustom 刷新自定义hitokoto randomIndex:" + randomIndex);
                        JSONObject obj = distinctArray.getJSONObject(randomIndex);
                        // An entry with empty "hitokoto" text is treated as malformed and reported
                        // through the same catch block as a parse failure.
                        if (obj == null || isHitokotoEmpty(obj.toString())) {
                            throw new JSONException("刷新自定义数据失败,数据格式有误");
                        }
                        updateWidget(appWidgetId, application, obj.toString(), api.getName(), fromUser ? "刷新成功" : "");
                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(HitokotoApplication.getInstance(), "无法刷新!自定义hitokoto数据格式有误!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Logger.log("不允许写文件");
        }
    }

    /**
     * Keeps only the selected keys that parse as integers, in their Integer.valueOf form, so
     * {"05", "abc"} becomes {"5"}. The cleaned set is written back only when some key failed to
     * parse; a set holding only {"05"} is normalised for this pick but stays stored as it is. One
     * key is then drawn at random, with "0" passed as the default.
     */
    private static String getSourceKey() {
        Set<String> from = WidgetPrefs.getInstance().getHitokotoFromSources();
        HashSet<String> newFrom = new HashSet<>();
        boolean found = false;
        for (String tmpKey : from) {
            try {
                tmpKey = "" + Integer.valueOf(tmpKey);
                newFrom.add(tmpKey);
            } catch (Exception e) {
                found = true;
            }
        }
        if (found) {
            WidgetPrefs.getInstance().setHitokotoFromSources(newFrom);
        }
        return RandomUtils.randomElement(newFrom, "0");
    }

    /**
     * Does nothing, and never calls back, while another request is running or when api is null.
     * Both listeners clear the flag before the callback runs, so a callback may start another
     * request.
     */
    private static void requestHitokoto(final ApiSource api, final RefreshCallback callback) {
        if (isRequesting || api == null) {
            return;
        }

        isRequesting = true;
        String url = api.getAddress();

        // For source id "5", the address gets a random day between a fixed start date and today,
        // appended as "?date=" in LocalDate's ISO form. The stored address must therefore carry no
        // query string of its own.
        if (api.getId().equals("5")) {
            LocalDate localDate = LocalDate.of(2012, 1, 1);
            LocalDate endDate = LocalDate.now();
            RandomDateGenerator randomDateGenerator = new RandomDateGenerator(localDate, endDate);
            url += "?date=" + randomDateGenerator.nextRandom().toString();
        }

        final Context context = HitokotoApplication.getInstance();
        new StringRequester(context).requestString(
                context, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("onSuccess");
                        isRequesting = false;
                        try {
                            if (callback != null) {
                                // Parsing happens inside the success listener, so callers receive
                                // the normalised JSON string rather than the raw reply.
                                String dealWithResponse = parseResponse(response, api);
                                callback.onSuccess(dealWithResponse);
                            }
                        } catch (UnsupportedEncodingException e) {
                            Logger.log("刷新失败,数据转码错误!");
                            e.printStackTrace();
                            Toast.makeText(context, "刷新失败,数据转码错误!", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log("onError:" + error.getMessage());
                        isRequesting = false;
                        if (callback != null) {
                            callback.onError(error.getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Returns a JSON string with "hitokoto" and "source" keys. On a JSON error both are set to
     * empty, which isHitokotoEmpty then reports as empty.
     */
    private static String parseResponse(String response, ApiSource api) throws UnsupportedEncodingException {

        try {
            //匹配后面不是两位十六进制数的%，替换为%25，避免解码出错
            String regex = "%(?![0-9a-fA-F]{2})";
            // Example: "100% sure" becomes "100%25 sure" and decodes back to "100% sure", while
            // "%20" decodes to a space. URLDecoder also turns "+" into a space.
            String decoded = URLDecoder.decode(response.replaceAll(regex, "%25"), "UTF-8");
            response = decoded.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Logger.log("dealWithResponse response:" + response);

        Logger.log("dealWithResponse api.getResultType():" + api.getResultType());

        JSONObject tmpJson = new JSONObject();

        try {
            // For "text" results the key is a separator, and split reads it as a regex. With key
            // "——", "Be kind——Someone" gives hitokoto "Be kind" and source "Someone", and any text
            // after a second separator is dropped. An empty key keeps the whole reply as the text.
            if ("text".equals(api.getResultType())) {
                // 纯文本,用key切割出hitokoto和来源
                String hitokotoKey = api.getHitokotoKey();
                if ("".equals(hitokotoKey)) {
                    tmpJson.put("hitokoto", response);
                    tmpJson.put("source", "");
                } else {
                    String[] sourceCut = response.split(hitokotoKey);

                    // split returns an empty array when the reply is made only of separators, for
                    // example "——" with key "——"; the raw reply is then kept as the text.
                    if (sourceCut.length == 0) {
                        tmpJson.put("hitokoto", response);
                        tmpJson.put("source", "");
                    } else {
                        String hitokotoText = sourceCut[0];

                        // Replies from source "6" get "。" appended to their text part.
                        if ("6".equals(api.getId())) {
                            hitokotoText += "。";
                        }

                        tmpJson.put("hitokoto", hitokotoText);
                        if (sourceCut.length > 1) {
                            tmpJson.put("source", sourceCut[1]);
                        } else {
                            tmpJson.put("source", "");
                        }
                    }
                }
            } else {
                JSONObject jsonObject = new JSONObject(response);

                String hitokotoKey = api.getHitokotoKey();
                // For JSON results the key may join several field names with "&&". Their values
                // are joined with newlines, and a missing field adds an empty line: key "a&&b" on
                // {"a":"x"} gives "x\n".
                String[] keys = hitokotoKey.split("&&");
                StringBuilder hitokotoBuilder = new StringBuilder();
                Logger.log("dealWithResponse-------keys.length:" + keys.length);
                if (keys.length > 1) {
                    for (int i = 0; i < keys.length; i++) {
                        Logger.log("dealWithResponse-------hitokotoKey:" + keys[i]);

                        hitokotoBuilder.append(jsonObject.optString(keys[i], ""));
                        if (i < keys.length - 1) {
                            hitokotoBuilder.append("\n");
                        }
                    }
                } else {
                    hitokotoBuilder.append(jsonObject.optString(hitokotoKey, ""));
                }

                tmpJson.put("hitokoto", hitokotoBuilder.toString());
                // A source key of "##NONE##" means the source always stays empty.
                if ("##NONE##".equals(api.getSourceKey())) {
                    tmpJson.put("source", "");
                } else {
                    JSONObject souceJsonObject = new JSONObject(response);
                    tmpJson.put("source", souceJsonObject.optString(api.getSourceKey(), ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            //解析出错时,清空hitokoto和来源
            try {
                tmpJson.put("hitokoto", "");
                tmpJson.put("source", "");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return tmpJson.toString();
    }

    /**
     * Never returns null. If the cached entry is missing or not valid JSON, the JSONException is
     * logged and the object comes back without the fields this method would set.
     */
    public static SimpleHitokoto getCurrentHitokoto(Context context) {
        SimpleHitokoto simpleHitokoto = new SimpleHitokoto();
        try {
            resumeCurrentHitokoto(context, simpleHitokoto);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log("RefreshTool getCurrentHitokoto exception:" + e.getMessage());
        }
        return simpleHitokoto;
    }

    /**
     * Keeps just one previous entry: the current cached value is copied into "hitokotoHistory1",
     * overwriting it, and the new value becomes current only if its text is non-empty. An empty
     * new value therefore leaves "currentHitokoto" unchanged while still copying it into the
     * history slot.
     */
    public static void cacheHitokoto(String hitokotoJson) {
        Logger.log("RefreshTool cachingHitokoto ：" + hitokotoJson);
        //将当前缓存的hitokoto存入历史
        HitokotoApplication application = HitokotoApplication.getInstance();
        String currentCacheHitokoto = SpUtils.getShareString(application, "currentHitokoto", "");
        if (!isHitokotoEmpty(currentCacheHitokoto)) {
            SpUtils.putShareString(application, "hitokotoHistory1", currentCacheHitokoto);
        }

        if (!isHitokotoEmpty(hitokotoJson)) {
            // 将此条数据作为当前缓存
            SpUtils.putShareString(application, "currentHitokoto", hitokotoJson);
        }


    }

    /**
     * Returns true for null, an empty string, the literal "null", text that is not a JSON object,
     * an object without a "hitokoto" key, or one whose "hitokoto" is empty. getString throws for a
     * missing key, and the catch turns that into true.
     */
    public static boolean isHitokotoEmpty(String hitokotoJson) {
        try {
            if ("null".equals(hitokotoJson) || TextUtils.isEmpty(hitokotoJson)) {
                Logger.log("RefreshTool hitokotoIsEmpty,hitokoto:" + hitokotoJson);
                return true;
            }
            JSONObject object = new JSONObject(hitokotoJson);
            String hitokoto = object.getString("hitokoto");
            if (object.isNull("hitokoto") || TextUtils.isEmpty(hitokoto)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * Throws JSONException when the cached value is empty or lacks either key. Both fields are set
     * only after both keys have been read.
     */
    private static void resumeCurrentHitokoto(Context context, SimpleHitokoto hitokoto) throws JSONException {
        String currentHitokotoJson = SpUtils.getShareString(context, "currentHitokoto", "");
        Logger.log("RefreshTool resumeCurrentHitokoto currentHitokotoJson:" + currentHitokotoJson);
        JSONObject object = new JSONObject(currentHitokotoJson);
        String hitokotoTxt = object.getString("hitokoto");
        String sourceTxt = object.getString("source");

        hitokoto.setText(TextUtils.isEmpty(hitokotoTxt) ? "" : hitokotoTxt);
        hitokoto.setSource(TextUtils.isEmpty(sourceTxt) ? "" : sourceTxt);

    }

    /**
     * Pushes the same JSON to each widget id reported by the provider, from last to first. Each
     * call shows its own toast and adds its own history record, so three widgets with non-empty
     * text give three records, and three toasts when a message is given.
     */
    public static void updateWidgetHitokoto(Context context, String hitokoto, String from, String toastMsg) {
        int[] ids = HitokotoWidgetProvider.getAllWidgetIds(context);
        for (int i = (ids.length - 1); i >= 0; i--) {

            Logger.log("updateWidgetHitokoto  未指定小部件，刷新全部:" + ",ids[" + i + "]=" + ids[i]);
            updateWidget(ids[i], context, hitokoto, from, toastMsg);
        }
    }

    /**
     * The broadcast and toast happen before the JSON is parsed, so parsing only decides whether a
     * history record is written. A record is added only when the "hitokoto" text is non-empty; it
     * stores from as the source name and the current time as its timestamp.
     */
    public static void updateWidget(int appWidgetId, Context context, String hitokoto, String from, String toastMsg) {
        Intent intent = new Intent("com.ixvonix.widget");
        intent.putExtra("hitokoto", hitokoto);
        intent.putExtra("appWidgetId", appWidgetId);

        context.sendBroadcast(intent);
        if (!TextUtils.isEmpty(toastMsg)) {
            Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        }


        try {
            JSONObject jsonObject = new JSONObject(hitokoto);

            String text = jsonObject.optString("hitokoto");
            String source = jsonObject.optString("source");
            if (!TextUtils.isEmpty(text)) {
                // 记录到历史
                Hitokoto history = new Hitokoto();
                history.setTimestamp(System.currentTimeMillis());
                history.setFrom(from);
                history.setText(text);
                history.setSource(source);
                HistoryStore.addHistory(history);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "success Exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented inline by refreshNet. onSuccess receives parseResponse output, and onError
     * receives the Volley error message, which may be null.
     */
    public interface RefreshCallback {

        void onSuccess(String dealWithResponse);

        void onError(String errorMessage);
    }
}
