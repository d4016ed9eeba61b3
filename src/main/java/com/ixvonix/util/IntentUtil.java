/*
 * Attaches a file to a viewing intent: on Android 7 and later it uses a content URI with a read
 * grant, plus an optional write grant, and before that a plain file URI.
 */
package com.ixvonix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class IntentUtil {

    /**
     * 把文件放到ACTION_VIEW的intent上; Android 7起file://不能交给其它应用, 改由FileProvider提供
     *
     * @param writeAble 是否允许写入
     */
    public static void setDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider registered for this package whose paths
            // cover the file; otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }
}
