/*
 * Records uncaught exceptions as text reports in an app-specific external folder, then ends the
 * process. init stores the Context, keeps the previous default handler, registers this object and
 * prunes old reports. Each later crash goes through uncaughtException, handleException,
 * collectDeviceInfo and saveCrashReport. The crashInfo Properties is shared state: version and
 * Build entries are put into it before the exception entries, and all of it is written to one
 * crash-<millis>.txt file. trimReports holds the report count at ten, and getLatestReport picks
 * the newest file by modification time.
 */
package com.ixvonix.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvonix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

/**
 * 全局未捕获异常处理器，将崩溃信息保存到文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 单例模式
    private static CrashHandler instance;
    /**
     * Guards only the creation of the singleton in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Filled by collectDeviceInfo and then saveCrashReport before each write; a later report in
     * the same process overwrites the same keys.
     */
    private Properties crashInfo = new Properties();
    /**
     * Set only by init, and read by handleException, saveCrashReport and the trimming methods, so
     * init must run before any of them.
     */
    private Context context;

    private CrashHandler() {
    }

    /**
     * 获取实例，双重检查锁
     *
     * @return 异常捕获器对象
     */
    public static CrashHandler getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside the lock stops two threads that both saw null from creating two handlers.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context Context
     */
    public void init(Context context) {
        // Storing the context first matters because cleanOldReports, at the end of this method,
        // already needs it to find the crash folder.
        this.context = context;
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置本类为默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        // 清理5天前的旧日志
        cleanOldReports(5);
    }

    /**
     * 委托android的宿主UncaughtExceptionHandler处理
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 异常捕获回调
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only when the throwable has no localized message, and that
        // case goes to the saved default handler. Every other case takes the else branch, which
        // waits and then kills the process. So does a false result when no default handler was
        // saved.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Sleep一会后结束程序
            try {
                // The five-second pause gives the Toast thread started in handleException time to
                // show its message before the process is killed.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "Error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * 收集异常信息并保存到文件
     *
     * @param ex 异常对象
     * @return 是否处理成功
     */
    private boolean handleException(final Throwable ex) {
        // A null throwable counts as handled, so uncaughtException goes on to kill the process
        // without writing a report or showing a Toast.
        if (ex == null) {
            Log.w("CrashHandler", "handleException --- ex==null");
            return true;
        }

        // Returning false here hands the crash to the previous default handler, with no report and
        // no Toast.
        if (ex.getLocalizedMessage() == null) {
            return false;
        }

        // 收集设备信息
        collectDeviceInfo(context);
        // 使用Toast来显示异常信息
        final File report = saveCrashReport(ex);
        // The Toast is shown from a new thread that prepares its own Looper, because Toast needs a
        // Looper on the calling thread and the crashing thread is about to end. loop() keeps this
        // thread alive until the process is killed.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                String msg;
                if (report != null && report.exists()) {
                    msg = "一言已停止运行!错误日志已保存至:/Android/data/com.ixvonix/files/crash/" + report.getName();
                } else {
                    msg = "一言已停止运行!";
                }
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * 把异常栈信息转换成字符串
     */
    private String stackTraceToString(Throwable e) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace into a StringWriter captures the full trace, including any causes, as
        // report text.
        e.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString() + "\n";
    }

    /**
     * 保存错误报告
     */
    private File saveCrashReport(Throwable ex) {
        // A null or empty path means the external folder could not be used. The crash then gets no
        // file, and the Toast shows the short message.
        String crashDir = getCrashDir(context);
        if (TextUtils.isEmpty(crashDir)) {
            return null;
        }
        // Trimming to nine before writing leaves room for the new file, so at most ten reports
        // remain.
        trimReports(9);

        String stackTrace = stackTraceToString(ex);
        crashInfo.put("EXCEPTION", ex.getLocalizedMessage());
        crashInfo.put("STACK_TRACE", stackTrace);

        try {
            // cleanOldReports later parses this name. For crash-1000.txt it reads the text between
            // the first '-' and the first '.', giving 1000.
            String fileName = "crash" + "-" + System.currentTimeMillis() + ".txt";
            File file = new File(crashDir, fileName);
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            FileOutputStream trace = new FileOutputStream(file);
            try {
                // 保存错误堆栈信息
                String stackStr = crashInfo.getProperty("STACK_TRACE");
                // STACK_TRACE is taken out before store so that Properties does not escape its
                // line breaks; it is appended raw after the key=value block instead.
                crashInfo.remove("STACK_TRACE");
                // 保存key=value形式的属性
                crashInfo.store(trace, "");
                // 保存信息
                trace.write(("STACK_TRACE=" + stackStr).getBytes());
                trace.flush();
            } finally {
                // Closing in finally releases the stream even when store or write throws; that
                // exception still reaches the catch below, and the method returns null.
                trace.close();
            }
            return file;
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occurred while writing report file...", e);
        }
        return null;
    }

    /**
     * 收集程序崩溃的设备信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // A missing package is logged and skipped, so the report still gets the Build fields
            // that follow.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is replaced with text because Properties, as a Hashtable,
                // rejects null values.
                String versionName = pi.versionName == null ? "not set" : pi.versionName;
                String versionCode = pi.versionCode + "";
                crashInfo.put("versionName", versionName);
                crashInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "Error while collect package info", e);
        }
        // 使用反射来收集设备信息.在Build类中包含各种设备信息,
        // 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        // 返回 Field 对象的一个数组，这些对象反映此 Class 对象所表示的类或接口所声明的所有字段
        // Build 有这些东西 BOARD, BOOTLOADER, BRAND, CPU_ABI, CPU_ABI2, DEVICE
        // DISPLAY, FINGERPRINT, HARDWARE, HOST, ID, MANUFACTURER,
        // MODEL,PRODUCT, RADIO, SERIAL, TAGS, TYPE, UNKNOWN, USER
        Field[] fields = Build.class.getDeclaredFields();
        // Each declared field of Build is read as a static with get(null). A field that cannot be
        // read throws, is logged and is skipped without stopping the loop.
        for (Field field : fields) {
            try {
                // setAccessible(Boolean flag)将此对象的 accessible 标志设置为指示的布尔值。
                // 值为 true 则指示反射的对象在使用时应该取消 Java 语言访问检查。
                // 值为 false 则指示反射的对象应该实施 Java 语言访问检查。
                field.setAccessible(true);
                // Joining with an empty string turns a null into the text null and an array into
                // its default toString, so every stored value is a non-null String.
                crashInfo.put(field.getName(), "" + field.get(null));
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "Error while collect crash info", e);
            }
        }
    }

    /**
     * 获取APP崩溃异常报告目录
     *
     * @param context Context
     * @return 返回路径
     */
    public static String getCrashDir(Context context) {
        // getExternalFilesDir returns null when shared storage is not available; callers treat the
        // resulting null as no report folder.
        File appCacheDir = context.getExternalFilesDir(null);
        if (appCacheDir == null) {
            return null;
        }
        File crashDir = new File(appCacheDir, "crash");
        // The folder is created on demand, and a failed mkdirs also yields null.
        if (!crashDir.exists() && !crashDir.mkdirs()) {
            return null;
        }
        return crashDir.getAbsolutePath();
    }


    /**
     * 清理指定天数前的的异常报告
     *
     * @param days 指定天数
     */
    public void cleanOldReports(int days) {
        String crashDir = getCrashDir(context);
        if (TextUtils.isEmpty(crashDir)) {
            return;
        }
        File dir = new File(crashDir);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean ret = false;
                try {
                    // A name without '-' is parsed from index 0, and a name without '.' makes
                    // substring throw. Either way the exception is caught and the file is kept.
                    String timestampText = name.substring(name.indexOf("-") + 1, name.indexOf("."));
                    long fileTimestamps = Long.parseLong(timestampText);
                    long diff = System.currentTimeMillis() - fileTimestamps;
                    Log.d("CrashHandler", "fileTimestamps:" + fileTimestamps + ",diff:" + diff);
                    // The limit is int arithmetic: days = 5 gives 432,000,000 ms, and days must
                    // stay below 25 for the product to fit in an int.
                    if (diff > days * 24 * 60 * 60 * 1000) {
                        ret = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return ret;
            }
        });
        for (File f : files) {
            f.delete();
        }
        // After the age-based pass, only the ten newest reports are kept.
        trimReports(10);
    }

    /**
     * 只保留指定数量的日志
     *
     * @param num 保留日志的数量
     */
    public void trimReports(int num) {
        String crashDir = getCrashDir(context);
        if (TextUtils.isEmpty(crashDir)) {
            return;
        }
        File dir = new File(crashDir);
        File[] files = dir.listFiles();

        // Sort files by last modified in descending order.
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                // This will enforce descending order.
                return compareFiles((File) o1, (File) o2);
            }

            // Newer files sort first. Equal times return -1 as well, so no pair compares as equal.
            public int compareFiles(File file1, File file2) {
                if (file1.lastModified() < file2.lastModified()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // With files sorted newest first, every index from num upward is deleted; num = 9 keeps
        // indices 0 to 8.
        for (int i = 0; i < files.length; i++) {
            Logger.log(files[i].getName());
            // If the index is greater than num - 1 then delete the file.
            if (i > (num - 1)) {
                files[i].delete();
            }
        }
    }


    /**
     * Returns the most recently modified file in the crash folder, or null when the folder is
     * unavailable or empty. It needs only a Context, not init.
     */
    public static File getLatestReport(Context context) {
        String crashDir = getCrashDir(context);
        if (TextUtils.isEmpty(crashDir)) {
            return null;
        }
        File dir = new File(crashDir);
        File[] files = dir.listFiles();

        // Sort files by last modified in descending order.
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                // This will enforce descending order.
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File file1, File file2) {
                if (file1.lastModified() < file2.lastModified()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        if (files.length > 0) {
            return files[0];
        } else {
            return null;
        }

    }
}
