/*
 * Keeps a user-maintained list of sentences in one JSON file on external storage, with import,
 * add, update, delete, lookup and viewing. Every write follows the same path: check that external
 * storage is mounted, read the whole array through loadAll, change it in memory, then overwrite
 * the file with the complete array. Every read first passes through migrateLegacyFile, so an older
 * file of plain strings is turned into {hitokoto, source} objects before anything is parsed.
 * indexOfHitokoto is the shared lookup, so duplicate checks and edits all match on trimmed
 * sentence text. Writers read with forWrite set, so a failed read stops the write instead of
 * replacing the file with an empty array.
 */
package com.ixvonix.refresh;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvonix.util.Constants;
import com.ixvonix.util.IntentUtil;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理用户自定义的 hitokoto 文件的读/写/导入/查找操作。
 * <p>
 * 存储格式：JSON 数组，每项形如 {"hitokoto": "...", "source": "..."}，
 * 位于 {@link com.ixvonix.util.Constants#customHitokotoBPath}。
 */
public class CustomHitokotoStore {

    /**
     * 导入hitokoto
     *
     * @param multiHitokotos 待导入的hitokoto,可为JSON数组;否则按文本解析:hitokoto和source中间由「——」符号拼接,并由换行符分隔
     * @param showToast      是否显示提示信息
     * @throws IOException 如果写入文件时遇到异常
     */
    public static boolean importHitokotos(Context context, String multiHitokotos, boolean showToast) throws IOException, JSONException {
        Logger.log("multiHitokotos:" + multiHitokotos);
        // t1 and t2 only feed the elapsed-time log at the end; they play no part in the import
        // itself.
        long t1 = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Logger.log("自定义hitokoto的开始时间:" + formatter.format(System.currentTimeMillis()));
        JSONArray allHitokotos = new JSONArray();
        int count = 0;
        File file = new File(Constants.customHitokotoBPath);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Reading with forWrite makes a parse or I/O failure return null here. The import then
            // throws instead of writing a nearly empty array over the existing data.
            allHitokotos = loadAll(context, true);
            if (allHitokotos == null) {
                throw new IOException("自定义hitokoto读取失败!");
            }
            JSONArray array = null;
            // The input is tried first as a JSON array. Any parse failure leaves array null and
            // falls through to the line-based text format below.
            try {
                array = new JSONArray(multiHitokotos);
            } catch (Exception jsonE) {
                jsonE.printStackTrace();
            }
            if (array == null) {
                array = new JSONArray();
                // In the text format each line is one entry, with the sentence and the source
                // joined by the double dash: a line reading text——author becomes {hitokoto: text,
                // source: author}.
                String[] untreatedHitokotos = multiHitokotos.split("\\n");
                for (String aUntreatedHitokoto : untreatedHitokotos) {
                    if (aUntreatedHitokoto != null && !"".equals(aUntreatedHitokoto)) {//考虑到可能在原文件有空行,所以过滤掉空字符串
                        String[] result;
                        // split drops trailing empty strings, so a line made only of the separator
                        // gives length 0 and is skipped. A line with no separator keeps the whole
                        // line as the sentence with an empty source. Anything after a second
                        // separator is dropped.
                        if ((result = aUntreatedHitokoto.split("——")).length > 0) {
                            JSONObject hitokoto = new JSONObject();
                            if (result.length < 2) {
                                hitokoto.put("hitokoto", result[0]);
                                hitokoto.put("source", "");
                            } else {
                                hitokoto.put("hitokoto", result[0]);
                                hitokoto.put("source", result[1]);
                            }
                            array.put(hitokoto);
                        }
                    }
                }
            }
            // Each candidate is checked against allHitokotos, which grows as entries are accepted.
            // So repeats inside the same import are dropped as well as sentences already in the
            // file, and count ends as the number actually added. Non-object elements of a JSON
            // input are skipped.
            for (int i = 0; i < array.length(); i++) {
                JSONObject hitokoto = array.optJSONObject(i);
                if (hitokoto != null) {
                    String value = hitokoto.optString("hitokoto");
                    if (!"".equals(value)) {//过滤掉空字符串
                        if (indexOfHitokoto(value, "hitokoto", allHitokotos) == -1) {//如果已有该标语,则不添加
                            count++;
                            allHitokotos.put(hitokoto);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(context, "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Overwrites the whole file with the merged array.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // On Android the default charset used by getBytes is UTF-8, which matches the UTF-8
            // decoding in loadAll.
            fos.write(allHitokotos.toString().getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
        // The toast reports count rather than the input size. Re-importing data that is already
        // stored shows 0, although the file is still rewritten.
        if (showToast) {
            Toast.makeText(context, count + "条数据导入成功!", Toast.LENGTH_SHORT).show();
        }
        long t2 = System.currentTimeMillis();
        Logger.log("自定义hitokoto的结束时间:" + formatter.format(System.currentTimeMillis()));
        Logger.log("自定义hitokoto的总数量：" + count + ",总耗时:" + ((t2 - t1) / 1000.0) + "s");
        return true;
    }

    /**
     * 全量覆盖保存整个数组到磁盘
     *
     * @param hitokotos 要写入的完整 JSON 数组
     * @return true 表示写入成功（失败时抛 {@link IOException}）
     * @throws IOException 文件写入失败时
     */
    public static boolean saveAll(JSONArray hitokotos) throws IOException {
        // Unlike the other writers, this does no mount check and no read-back: the caller's array
        // replaces the file as it is. A missing parent directory makes the FileOutputStream
        // constructor throw.
        Logger.log("multiHitokotos:" + hitokotos);
        long t1 = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Logger.log("自定义hitokoto的开始时间:" + formatter.format(System.currentTimeMillis()));
        File file = new File(Constants.customHitokotoBPath);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(hitokotos.toString().getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
        long t2 = System.currentTimeMillis();
        Logger.log("自定义hitokoto的结束时间:" + formatter.format(System.currentTimeMillis()));
        Logger.log("自定义hitokoto的总数量：0,总耗时:" + ((t2 - t1) / 1000.0) + "s");
        return true;
    }

    /**
     * 增加hitokoto
     *
     * @param hitokoto 标语
     * @param source   出处
     */
    public static boolean addHitokoto(Context context, String hitokoto, String source) throws IOException, JSONException {
        // Index -1 tells insertHitokoto to append at the end, and toasts are shown.
        return insertHitokoto(context, hitokoto, source, true, -1);
    }

    /**
     * 增加hitokoto
     *
     * @param hitokoto  标语
     * @param source    出处
     * @param showToast 是否显示提示信息
     */
    public static boolean addHitokoto(Context context, String hitokoto, String source, boolean showToast) throws IOException, JSONException {
        // Same as the form above, with the toast choice passed through.
        return insertHitokoto(context, hitokoto, source, showToast, -1);
    }

    /**
     * 更新hitokoto
     *
     * @param oldHitokoto 原标语
     * @param hitokoto    新标语内容
     * @param oldSource   原标语出处
     * @param source      新标语出处
     * @throws IOException 写入磁盘异常
     * @throws JSONException 无法构建JSON数据
     */
    public static boolean updateHitokoto(Context context, String oldHitokoto, String hitokoto, String oldSource, String source) throws IOException, JSONException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only the sentence text must be non-empty; the source may be an empty string.
            if (TextUtils.isEmpty(hitokoto)) {
                Toast.makeText(context, "hitokoto内容为空!", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // Unchanged text and source count as success without touching the file.
                // oldHitokoto and oldSource must be non-null for these equals calls.
                if (oldHitokoto.equals(hitokoto) && oldSource.equals(source)) {
                    return true;
                } else {
                    JSONObject values = new JSONObject();
                    values.put("hitokoto", hitokoto);
                    values.put("source", source);
                    File file = new File(Constants.customHitokotoBPath);
                    File parent = file.getParentFile();
                    // The directory and file are created ahead of the read, as in insertHitokoto.
                    // Either creation failing throws a bare IOException.
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException();
                        }
                    }
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            throw new IOException();
                        }
                    }
                    // This plain read turns a read failure into an empty array. The old entry is
                    // then not found, and the update returns false without writing.
                    JSONArray array = loadAll(context);
                    int oldHitokotoIndex;
                    if ((oldHitokotoIndex = indexOfHitokoto(oldHitokoto, "hitokoto", array)) != -1) {//找到原hitokoto的位置
                        // insertHitokoto rejects the new text if another entry of the file already
                        // has it.
                        return insertHitokoto(context, hitokoto, source, true, oldHitokotoIndex);
                    } else {
                        // An old sentence that is not in the file is not added as a new one; the
                        // method reports failure.
                        return false;
                    }
                }
            }
        } else {
            Toast.makeText(context, "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 保存hitokoto;index为-1时追加到末尾,否则替换该索引处的条目
     */
    public static boolean insertHitokoto(Context context, String hitokoto, String source, boolean showToast, int index) throws IOException, JSONException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The round trip through getBytes and UTF-8 decoding leaves the text unchanged when
            // the platform charset is UTF-8, as it is on Android.
            hitokoto = new String(hitokoto.getBytes(), "UTF-8");
            source = new String(source.getBytes(), "UTF-8");
            JSONObject values = new JSONObject();
            values.put("hitokoto", hitokoto);
            values.put("source", source);
            File file = new File(Constants.customHitokotoBPath);
            File parent = file.getParentFile();
            // The parent directory and the file are created up front so the read and the final
            // FileOutputStream have a target. Either creation failing throws a bare IOException.
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException();
                }
            }
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new IOException();
                }
            }
            // The read happens inside the mount check, so null here means a real read or parse
            // failure, not unmounted storage.
            JSONArray array = loadAll(context, true);
            if (array == null) {
                throw new IOException("自定义hitokoto读取失败!");
            }
            // Duplicate check on trimmed text, applied to both appends and replacements; the entry
            // being replaced does not count.
            int existing = indexOfHitokoto(hitokoto, "hitokoto", array);
            if (existing != -1 && existing != index) {
                if (showToast) {
                    Toast.makeText(context, "该hitokoto已存在", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            // A non-negative index replaces that slot in place, keeping the entry's position in
            // the list. updateHitokoto passes the position it found with the same trimmed lookup.
            if (index != -1) {
                array.put(index, values);//更新该索引值处hitokoto的值
            } else {
                array.put(values);
            }
            // The file is rewritten only after the duplicate check passes, so a rejected sentence
            // leaves it untouched.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(array.toString().getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            if (showToast) {
                Toast.makeText(context, "hitokoto保存成功!", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else {
            Toast.makeText(context, "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 读取所有自定义数据
     *
     * @return 读取到的 JSON 数组,出错时返回空数组
     */
    public static JSONArray loadAll(Context context) {
        // Callers that only display data use this form, where any error becomes an empty array.
        return loadAll(context, false);
    }

    /**
     * 读取所有自定义数据
     *
     * @param forWrite 为写入而读取时,出错返回null,以免写入方用空数组覆盖原有数据
     * @return 读取到的 JSON 数组,出错时返回空数组(forWrite时返回null)
     */
    private static JSONArray loadAll(Context context, boolean forWrite) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Migration runs on every read, before the new-format file is opened. A legacy
                // file is therefore folded in the first time anything reads the store.
                migrateLegacyFile();
                File file = new File(Constants.customHitokotoBPath);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IOException();
                    }
                }
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        throw new IOException();
                    }
                }
                FileInputStream fis = new FileInputStream(file);
                StringBuilder builder = new StringBuilder("");
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line = null;
                // Lines are joined without separators. JSON allows no raw line breaks inside
                // strings, so dropping them does not change the parsed result.
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                br.close();
                // An empty or freshly created file is read as an empty list rather than a parse
                // error.
                if (TextUtils.isEmpty(builder)) {
                    return new JSONArray();
                }
                String content = new String(builder.toString().getBytes(), "UTF-8");
                return new JSONArray(content);
            } else {
                // Unmounted storage gives an empty array even when forWrite is set. The writers
                // check the mount state themselves before calling.
                Toast.makeText(context.getApplicationContext(), "sdcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
                return new JSONArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure lands here, including malformed JSON and directory or file creation
            // errors.
            return forWrite ? null : new JSONArray();
        }

    }

    /**
     * 如果存在旧版本的自定义hitokoto文件，则将其转换为新格式并删除旧文件
     */
    private static void migrateLegacyFile() {
        File file = null;
        File bFile = null;
        try {
            file = new File(Constants.customHitokotoPath);
            bFile = new File(Constants.customHitokotoBPath);
            File parent = bFile.getParentFile();
            if (!parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // The new-format file is created even when there is nothing to migrate.
            if (!bFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                bFile.createNewFile();
            }
            JSONArray array = new JSONArray();
            // Only a non-empty legacy file triggers conversion. An empty one is neither converted
            // nor deleted.
            if (file.exists() && file.length() > 0) {
                Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                StringBuilder builder = new StringBuilder("");
                char[] temp = new char[1024];
                int len;
                while ((len = in.read(temp)) != -1) {
                    // The reader decodes across chunk boundaries, so a multi-byte character is
                    // never split.
                    builder.append(temp, 0, len);
                }
                in.close();
                Logger.log("读取已保存的旧版hitikoto文件内容：" + builder.toString());
                if (!TextUtils.isEmpty(builder.toString())) {
                    // The legacy format is a JSON array of plain strings. Each string s becomes
                    // {hitokoto: s, source: empty}, in the original order.
                    JSONArray origin = new JSONArray(builder.toString());
                    for (int i = 0; i < origin.length(); i++) {
                        String value = origin.getString(i);
                        JSONObject values = new JSONObject();
                        values.put("hitokoto", value);
                        values.put("source", "");
                        array.put(values);
                    }
                }
                // The converted array is written to the new path without merging. The legacy file
                // is then deleted, so the conversion does not run again.
                FileOutputStream fos = new FileOutputStream(bFile);
                Logger.log("将自定义hitokoto保存至文件:" + array.toString());
                try {
                    fos.write(array.toString().getBytes());
                } finally {
                    fos.close();
                }
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception e) {
            // Failures are only logged, so loadAll still goes on to read whatever the new file
            // holds.
            e.printStackTrace();
            Logger.log("CustomHitokotoActivity 老版数据转换失败:" + e.getMessage());
        }
    }

    /**
     * Shorthand for the form below, with toasts shown.
     */
    public static void deleteHitokoto(Context context, String hitokoto) throws IOException, JSONException {
        deleteHitokoto(context, hitokoto, true);
    }

    /**
     * 将某个指定的hitokoto从自定义hitokoto中移除
     *
     * @param hitokoto  待移除的hitokoto
     * @param showToast 是否显示提示信息
     */
    public static void deleteHitokoto(Context context, String hitokoto, boolean showToast) throws IOException {
        // A failed read gives an empty array here. The sentence is then reported as absent and
        // nothing is written.
        JSONArray allHitokotos = loadAll(context);
        int index;
        int originSize = allHitokotos.length();
        // Only the first trimmed match is removed; later entries with the same text stay.
        if ((index = indexOfHitokoto(hitokoto, "hitokoto", allHitokotos)) != -1) {
            allHitokotos = SpUtils.removeItem(allHitokotos, index);
            saveAll(allHitokotos);
            // The deleted toast depends on the array actually getting shorter after
            // SpUtils.removeItem, not only on a match being found.
            if (originSize > allHitokotos.length() && showToast) {
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (showToast) {
                Toast.makeText(context, "自定义数据中无该hitokoto", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取某个key的值在JSONArray中的位置索引值
     *
     * @param item 要查找的值
     * @param key  item所在的key
     * @param arr  要索引的JSONArray
     * @return 目标所在的索引,如果都没有找到,则返回-1
     */
    public static int indexOfHitokoto(String item, String key, JSONArray arr) {
        // Both the query and the stored values are trimmed, so a query of " 你好 " finds a stored
        // "你好". item must be non-null, or trim throws.
        item = item.trim();
        String value;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.optJSONObject(i);
            // A non-object element ends the search with -1, so entries after it are not examined.
            if (object == null) {
                return -1;
            }
            value = object.optString(key);
            // Entries whose key is empty or missing never match.
            if (!TextUtils.isEmpty(value)) {
                if (item.equals(value.trim())) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * 调用其它app查看text文档
     *
     * @param file_path 文件路径
     */
    public static void viewFile(Context context, String file_path) {
        File file = new File(file_path);
        // A missing file only shows its path in a toast; no intent is sent.
        if (!file.exists()) {
            Toast.makeText(context, "(" + file_path + ")" + "文件不存在!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtil.setDataAndType(context, intent, "text/plain", file, false);
        context.startActivity(intent);
    }

    public static void viewDataFile(Context context) {
        viewFile(context, Constants.customHitokotoBPath);
    }

}
