package com.ixvonix;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.model.ApiSource;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.refresh.WidgetPrefs;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.service.OnClickWidgetService;
import com.ixvonix.service.WidgetClickEventService;
import com.ixvonix.ui.MainActivity;
import com.ixvonix.ui.PrefsFragment;
import com.ixvonix.util.Constants;
import com.ixvonix.widget.HitokotoWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: a phone with external storage mounted, storage permissions granted,
 * Wi-Fi on, a local HTTP server that an API entry in apiConfig.json points at, widgets placed with
 * ShadowAppWidgetManager, started services taken and run, and the main looper idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected HttpServer server;
    /** What the local server answers; a test may change it */
    protected volatile String serverBody = "{\"hitokoto\":\"本机一言\",\"source\":\"本机\"}";
    /**
     * Sent with serverBody; a test can set an error status to make the API call fail.
     */
    protected volatile int serverStatus = 200;
    /** The query of the last request the local server answered */
    protected volatile String serverQuery;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // The phone's storage stays where the app's paths (util/Constants) first found it, empty
        // at each test's start; FileProvider keeps the roots it read first in a static
        File storage = new File(Constants.customHitokotoBPath).getParentFile().getParentFile();
        // Only the contents go; the directory itself stays, so paths built from Constants keep
        // pointing at it.
        deleteContents(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every test starts on Wi-Fi; call setNetwork to change it.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stopped with no delay so the server is gone before the next test.
            server.stop(0);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Depth first: a directory is emptied before its own delete, which fails on a
                // non-empty one.
                deleteContents(file);
                file.delete();
            }
        }
    }

    /** Active network of the given type, or none for -1 */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type leaves no active network, so isNetworkAvailable reports false.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the local server and returns its address */
    protected String startServer() throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back for the returned address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's thread, hence the volatile fields.
            serverQuery = exchange.getRequestURI().getQuery();
            byte[] bytes = serverBody.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: each Chinese character
            // here takes three bytes.
            exchange.sendResponseHeaders(serverStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds an API entry pointing at the local server to apiConfig.json and chooses it as the only source */
    protected ApiSource useLocalApi(String hitokotoKey, String sourceKey, String resultType) throws Exception {
        // The id "9" is the one chooseSources selects next.
        ApiSource api = new ApiSource("9", "本机源", startServer(), hitokotoKey, sourceKey, resultType);
        ApiConfigStore.saveApi(app, api, false);
        chooseSources("9");
        return api;
    }

    protected void chooseSources(String... ids) {
        // The ids go in as a set, so repeated ids collapse.
        WidgetPrefs.getInstance().setHitokotoFromSources(new HashSet<>(Arrays.asList(ids)));
    }

    protected int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(HitokotoWidgetProvider.class, R.layout.widget_horizontal_center_shadow_none);
    }

    protected View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    protected String widgetText(int id, int viewId) {
        return ((TextView) widgetView(id).findViewById(viewId)).getText().toString();
    }

    /** Runs each service that was started, as the system would; returns how many ran */
    protected int runStartedServices() {
        int count = 0;
        Intent intent;
        // The queue is read until empty, so services started by a service run here are also picked
        // up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            count++;
        }
        return count;
    }

    protected void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Any class other than the first two is run as OnClickWidgetService.
        Class<? extends Service> cls = name.equals(HitokotoService.class.getName()) ? HitokotoService.class
                : name.equals(WidgetClickEventService.class.getName()) ? WidgetClickEventService.class
                : OnClickWidgetService.class;
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /**
     * Idles the main looper until the condition holds and no refresh request is in flight (Volley
     * answers on other threads)
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in all, with 20 ms sleeps between idles.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition alone is not enough: a request still in flight could change the state
            // after the test moves on.
            if (condition.call() && !(Boolean) ReflectionHelpers.getStaticField(RefreshTool.class, "isRequesting")) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen as the user opens it */
    protected PrefsFragment openSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The settings fragment is looked up in R.id.content of MainActivity.
        return (PrefsFragment) controller.get().getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the settings row with this key */
    protected void clickPreference(PrefsFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                // Adapter positions exclude list headers, so the header count is added to reach
                // the row's position in the ListView.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                idle();
                return;
            }
        }
        // Reached only when no row on the root screen has this key.
        fail("no preference " + key);
    }

    protected ComponentName component(Class<?> cls) {
        return new ComponentName(app, cls);
    }
}
