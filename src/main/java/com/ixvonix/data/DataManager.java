/*
 * Keeps user-defined quotes as a JSON array of {"hitokoto","source"} objects in one file on
 * external storage. Every write first reads the current array through readHitokotoFile, which runs
 * convertOldData to migrate the older plain-string file. The write then appends the new entry
 * unless its text is already present and rewrites the whole file. writeMultiHitokotosToFile splits
 * pasted text into lines and sends each through the single-entry write. openCustomFile hands the
 * file to an external viewer, and problems are reported to the user with toasts.
 */
package com.ixvonix.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvonix.utils.Constants;
import com.ixvonix.utils.Logx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Returns true only when the entry was appended and the file rewritten. It returns false when
     * storage is not mounted or the text equals an existing entry's text exactly; the source plays
     * no part in that check. It throws IOException when the directory or file cannot be created or
     * the existing content cannot be read.
     */
    public static boolean writeHitokotoFile(Context context, String newHitokoto, String newSource) throws JSONException, IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            newHitokoto = new String(newHitokoto.getBytes(), "UTF-8");
            JSONObject hitokotoObj = new JSONObject();
            hitokotoObj.put("hitokoto", newHitokoto);
            hitokotoObj.put("source", newSource);

            File hitokotoFile = new File(Constants.CUSTOM_FILE_PATH);
            File dir = hitokotoFile.getParentFile();
            // A missing directory or file is created first, and failing to create either aborts
            // with IOException before anything is written.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException();
            }

            if (!hitokotoFile.exists() && !hitokotoFile.createNewFile()) {
                throw new IOException();
            }

            // An unreadable file is not overwritten with just the new entry.
            JSONArray hitokotoArray = readHitokotoFile(context, true);
            if (hitokotoArray == null) {
                throw new IOException("自定义hitokoto读取失败!");
            }

            // skip entries whose text is already saved
            for (int i = 0; i < hitokotoArray.length(); i++) {
                String hitokoto = hitokotoArray.getJSONObject(i).getString("hitokoto");
                if (newHitokoto.equals(hitokoto)) {
                    Toast.makeText(context, "该条自定义hitokoto已存在!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // The whole array, not just the new object, is written back because FileOutputStream
            // truncates the file on open. For example, with two stored entries the file ends up
            // holding a three-element array.
            hitokotoArray.put(hitokotoObj);
            FileOutputStream fileOutputStream = new FileOutputStream(hitokotoFile);

            Logx.d("将自定义hitokoto保存至文件:" + hitokotoArray.toString());
            fileOutputStream.write(hitokotoArray.toString().getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();

            Toast.makeText(context, "自定义hitokoto保存成功!", Toast.LENGTH_SHORT).show();
            Logx.d("dir path:" + dir.getAbsolutePath());
            return true;
        } else {
            Toast.makeText(context, "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Each line is split on "——". The part before the first separator is the quote and the part
     * after it is the source. For example, "A——B" saves ("A","B") and "A" saves ("A",""). A false
     * result from writeHitokotoFile for a duplicate line is not checked, so the loop continues and
     * the method returns true unless an exception escapes.
     */
    public static boolean writeMultiHitokotosToFile(Context context, String multiHitokotos) throws IOException, JSONException {
        Logx.d("multiHitokotos:" + multiHitokotos);
        // one entry per line, text and source separated by "——"
        String[] hitokotos = multiHitokotos.split("\\n");
        for (String hitokoto : hitokotos) {
            Logx.d("hitokoto:" + hitokoto);
            String[] hitokotoDetail = hitokoto.split("——");
            // A line made only of separators, such as "——", splits to an empty array and aborts
            // the batch with IOException. Lines processed before it remain saved.
            if (hitokotoDetail == null || hitokotoDetail.length == 0) {
                throw new IOException();
            }
            if (hitokotoDetail.length < 2) {
                writeHitokotoFile(context, hitokotoDetail[0], "");
            } else {
                writeHitokotoFile(context, hitokotoDetail[0], hitokotoDetail[1]);
            }
        }
        return true;
    }

    /**
     * Opens the file as text/plain in whichever activity handles ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    public static void openCustomFile(Context context) {
        File hitokotoFile = new File(Constants.CUSTOM_FILE_PATH);
        if (!hitokotoFile.exists()) {
            Toast.makeText(context, "文件不存在!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(hitokotoFile);
            intent.setDataAndType(uri, "text/plain");
            context.startActivity(intent);
        }
    }

    /**
     * This public read never returns null. On unmounted storage or any read or parse failure it
     * yields an empty array, so callers can call length() directly.
     */
    public static JSONArray readHitokotoFile(Context context) {
        return readHitokotoFile(context, false);
    }

    /**
     * As readHitokotoFile(Context), except that with forWrite a failure yields null, so that the
     * caller does not overwrite the file with an empty array.
     */
    private static JSONArray readHitokotoFile(Context context, boolean forWrite) {
        JSONArray hitokotoArray;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Migration runs before each read, so the content read below already includes
                // entries moved from the old file.
                DataManager.convertOldData();

                File hitokotoFile = new File(Constants.CUSTOM_FILE_PATH);
                File dir = hitokotoFile.getParentFile();
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException();
                }
                if (!hitokotoFile.exists() && !hitokotoFile.createNewFile()) {
                    throw new IOException();
                }
                Logx.d("读取已保存的hitikoto文件路径：" + hitokotoFile.getAbsolutePath());

                FileInputStream fileInputStream = new FileInputStream(hitokotoFile);

                StringBuilder stringBuilder = new StringBuilder("");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
                String readLine;
                // Line breaks are dropped while joining, which the JSON parser tolerates as
                // whitespace between tokens.
                while ((readLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(readLine);
                }
                bufferedReader.close();
                String result = new String(stringBuilder.toString().getBytes(), "UTF-8");
                Logx.d("读取已保存的hitikoto文件内容：" + result + "lalala");

                // An empty file, such as one just created above, yields an empty array instead of
                // a parse error.
                if (TextUtils.isEmpty(stringBuilder)) {
                    hitokotoArray = new JSONArray();
                } else {
                    // Content that is not a JSON array, or an element that is not an object
                    // (getJSONObject in the logging loop throws), falls through to the catch
                    // below.
                    hitokotoArray = new JSONArray(new String(stringBuilder.toString().getBytes(), "UTF-8"));
                    for (int i = 0; i < hitokotoArray.length(); i++) {
                        Logx.d(i + ":" + hitokotoArray.getJSONObject(i).toString());
                    }
                }
            } else {
                Toast.makeText(context.getApplicationContext(), "SDcard不存在或者不能进行读写操作!", Toast.LENGTH_SHORT).show();
                hitokotoArray = new JSONArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), "自定义hitokoto读取失败!", Toast.LENGTH_SHORT).show();
            // With forWrite set, null tells writeHitokotoFile to abort; otherwise callers get an
            // empty array.
            hitokotoArray = forWrite ? null : new JSONArray();
        }
        return hitokotoArray;
    }

    /**
     * Moves entries from the old file (a plain array of strings) into the new file
     * as objects with an empty source, then deletes the old file.
     */
    public static void convertOldData() {
        try {
            File hitokotoOldFile = new File(Constants.OLD_CUSTOM_FILE_PATH);
            File hitokotoFile = new File(Constants.CUSTOM_FILE_PATH);
            File dir = hitokotoFile.getParentFile();

            // Unlike the read and write paths, the results of mkdirs and createNewFile are not
            // checked here. Later I/O errors fall to the catch, which only logs them.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!hitokotoFile.exists()) {
                hitokotoFile.createNewFile();
            }
            JSONArray newHitokotoArray = new JSONArray();
            // Migration happens only when the old file exists and has content; otherwise the new
            // file is left untouched.
            if (hitokotoOldFile.exists() && hitokotoOldFile.length() > 0) {
                Reader fileReader = new InputStreamReader(new FileInputStream(hitokotoOldFile), "UTF-8");
                StringBuilder stringBuilder = new StringBuilder("");
                char[] chars = new char[1024];
                int len;
                while ((len = fileReader.read(chars)) != -1) {
                    // The reader decodes across chunk boundaries, so a multi-byte character is
                    // never split.
                    stringBuilder.append(chars, 0, len);
                }
                fileReader.close();
                Logx.d("读取已保存的旧版hitikoto文件内容：" + stringBuilder.toString());
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    // Each old element is read with getString and wrapped as an object with an
                    // empty source.
                    JSONArray oldHitokotoArray = new JSONArray(stringBuilder.toString());
                    for (int i = 0; i < oldHitokotoArray.length(); i++) {
                        String hitokoto = oldHitokotoArray.getString(i);
                        JSONObject hitokotoObj = new JSONObject();
                        hitokotoObj.put("hitokoto", hitokoto);
                        hitokotoObj.put("source", "");
                        newHitokotoArray.put(hitokotoObj);
                    }
                }
                FileOutputStream fileOutputStream = new FileOutputStream(hitokotoFile);
                Logx.d("将自定义hitokoto保存至文件:" + newHitokotoArray.toString());
                fileOutputStream.write(newHitokotoArray.toString().getBytes());
                fileOutputStream.close();

                // The old file is deleted only after the new file has been written. An exception
                // during parsing or writing therefore keeps the old file, so a later read retries
                // the migration.
                hitokotoOldFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logx.d("CustomHitokotoActivity 老版数据转换失败:" + e.getMessage());
        }
    }
}
