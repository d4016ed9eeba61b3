/*
 * Checks the app's crash handling from two sides. The first test checks that the default
 * uncaught-exception handler writes a report and exits with status 10. The second checks that
 * application startup trims the report directory by age and count. The first test turns
 * System.exit into an exception, so the JVM keeps running and the report can be read afterward.
 */
package com.ixvonix;

import com.ixvonix.crash.CrashHandler;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 19: an uncaught exception writes a crash report; old reports are trimmed */
public class CrashTest extends AppTestBase {

    @Test
    public void uncaughtExceptionWritesReport() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // checkPermission allows everything, so only exit is blocked; the exception thrown from
        // checkExit carries the status for the assertion below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Thread.currentThread().interrupt(); // ends the handler's 5 s pause at once
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 10", e.getMessage());
        } finally {
            System.setSecurityManager(null);
            // Clears the interrupt flag set above, so later code on this thread is not
            // interrupted.
            Thread.interrupted();
        }
        File[] reports = new File(CrashHandler.getCrashDir(app)).listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("crash-\\d+\\.txt"));
        String text = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("EXCEPTION=boom"));
        assertTrue(text, text.contains("STACK_TRACE=java.lang.IllegalStateException: boom"));
    }

    @Test
    public void startUpDropsReportsOlderThanFiveDaysAndKeepsNewestTen() throws Exception {
        File dir = new File(CrashHandler.getCrashDir(app));
        long now = System.currentTimeMillis();
        // The age comes from the timestamp in the name: six days back, past the five-day limit.
        File old = new File(dir, "crash-" + (now - 6 * 86400000L) + ".txt");
        assertTrue(old.createNewFile());
        old.setLastModified(now); // newest on disk: only its age removes it
        HashSet<String> newest = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            File report = new File(dir, "crash-" + (now - i * 3600000L) + ".txt");
            assertTrue(report.createNewFile());
            // Names step back one hour each and modification times one minute each, so entries 0
            // to 9 are newest by either measure, and entries 10 and 11 are the two past the limit
            // of ten.
            report.setLastModified(now - (i + 1) * 60000L);
            if (i < 10) {
                newest.add(report.getName());
            }
        }
        // Calling onCreate again runs the startup cleanup on the files just made; afterward only
        // the ten names collected in newest remain.
        app.onCreate();
        assertEquals(newest, new HashSet<>(Arrays.asList(dir.list())));
    }
}
