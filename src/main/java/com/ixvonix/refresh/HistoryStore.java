/*
 * Keeps a rolling log of shown sentences as a JSON array in historyRecord.json, under the app's
 * external files directory. historyFile resolves and creates that file and returns null on any
 * failure, and loadHistory reads and parses it. addHistory reads with forWrite set, skips
 * duplicates, drops the oldest entries so that at most MAX_RECORDS remain, appends, and rewrites
 * the whole file. clearHistory deletes the file, and the next historyFile call recreates it empty.
 */
package com.ixvonix.refresh;

import android.text.TextUtils;

import com.ixvonix.HitokotoApplication;
import com.ixvonix.model.Hitokoto;
import com.ixvonix.util.JsonArrays;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理历史记录的读／写／保存。
 * <p>
 * 记录保存在外部存储的私有目录（最多保留 {@link #MAX_RECORDS} 条）。
 */
public class HistoryStore {

    /** 历史记录最大上限，超出后会删除最早的记录 */
    public static final int MAX_RECORDS = 100;

    /**
     * getExternalFilesDir can return null when shared storage is unavailable. The exception this
     * causes is caught and turned into null, like the mkdirs and createNewFile failures.
     */
    private static File historyFile() {
        try {
            String path = HitokotoApplication.getInstance()
                    .getExternalFilesDir(null).getAbsolutePath() + "/historyRecord.json";
            File file = new File(path);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return null;
                }
            }
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return null;
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 加载整个历史记录
     *
     * @return 从文件中读取到的完整 JSON 数组
     */
    public static JSONArray loadHistory() {
        return loadHistory(false);
    }

    /**
     * 加载整个历史记录
     *
     * @param forWrite 为写入而读取时,出错返回null,以免用空数组覆盖原有记录
     * @return 从文件中读取到的完整 JSON 数组
     */
    private static JSONArray loadHistory(boolean forWrite) {
        try {
            File file = historyFile();
            if (file != null) {
                FileInputStream fis = new FileInputStream(file);
                StringBuilder builder = new StringBuilder("");
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                String historyJson = new String(builder.toString().getBytes(), "UTF-8");
                // A freshly created empty file parses as an empty history.
                if (TextUtils.isEmpty(historyJson)) {
                    return new JSONArray();
                } else {
                    return new JSONArray(historyJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only writers get null on failure; readers receive an empty array.
            if (forWrite) {
                return null;
            }
        }
        return new JSONArray();
    }

    /**
     * 记录历史hitokoto，重复的不记录。
     * 总记录数超出 {@link #MAX_RECORDS} 时会自动删除最旧的记录。
     *
     * @param hitokoto 待记录的一言对象
     */
    public static void addHistory(Hitokoto hitokoto) {
        try {
            JSONObject newHistory = hitokoto.toJson();
            if (newHistory == null) {
                return;
            }
            File file = historyFile();
            if (file != null) {
                JSONArray array = loadHistory(true);
                if (array == null) {
                    return;
                }
                if (indexOfRecord(hitokoto, array) == -1) {
                    // position is one less than the number of entries to remove, and the loop
                    // removes position + 1 from the front. With 100 stored it removes 1, and with
                    // 105 it removes 6; either way 99 remain, and the append brings the total to
                    // 100.
                    int position = array.length() - MAX_RECORDS;
                    if (position >= 0) {
                        for (int i = 0; i <= position; i++) {
                            array = JsonArrays.removeItem(array, 0);
                        }
                    }
                    array.put(newHistory);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(array.toString().getBytes());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 在历史记录中查找目标一言，若存在则返回索引；否则返回 {@code -1} */
    private static int indexOfRecord(Hitokoto hitokoto, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            // A non-object element ends the search with -1, so later records are not compared.
            if (object == null) {
                return -1;
            }
            String value = object.optString("hitokoto");
            String from = object.optString("from");
            // A duplicate needs both the text and the from field to match exactly, with no
            // trimming. A record with empty text never matches.
            if (!TextUtils.isEmpty(value) && value.equals(hitokoto.getText()) && from.equals(hitokoto.getFrom())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean clearHistory() {
        File file = historyFile();
        // Returns false if the file could not be resolved or could not be deleted.
        return file != null && file.exists() && file.delete();
    }
}
