/*
 * Covers MainActivity's launch without storage permissions: a rationale dialog, a permission
 * request with code 10, and a service start on launch. launchAndAsk brings both tests to the point
 * where the request is pending. One test then grants the permissions and expects a notice dialog
 * and a written config file. The other denies with the rationale turned off and expects a way to
 * the app's system settings page.
 */
package com.ixvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.service.HitokotoService;
import com.ixvonix.ui.MainActivity;
import com.ixvonix.ui.PrefsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: launch, storage permission flow, auto refresh on start */
public class SettingsLaunchTest extends AppTestBase {
    /**
     * The request is asserted to list these two permissions in this order.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /** Launches without storage permissions and taps 确定 on the rationale */
    private MainActivity launchAndAsk() {
        // Denied first, so launch shows the rationale dialog.
        shadowOf(app).denyPermissions(PERMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The neutral button of the rationale dialog leads to the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities(); // the system's permission screen
        return activity;
    }

    @Test
    public void launchAsksForStorageThenShowsNoticeAndWritesConfig() {
        MainActivity activity = launchAndAsk();
        PrefsFragment settings = (PrefsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("立即刷新", settings.findPreference("refresh_hitokoto").getTitle());
        // The service is started at launch even before permissions are granted.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(component(HitokotoService.class), service.getComponent());
        File config = new File(ApiConfigStore.getConfigPath(app));
        // Deleting the config means that finding it again after the grant proves the grant path
        // wrote it.
        config.delete();

        shadowOf(app).grantPermissions(PERMS);
        // The callback is called by hand after the shadow grant, and 0 is
        // PackageManager.PERMISSION_GRANTED for both permissions.
        activity.onRequestPermissionsResult(10, PERMS, new int[]{0, 0});
        idle();
        android.support.v7.app.AlertDialog notice = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("提示", ((android.widget.TextView) notice.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(config.length() > 0);
    }

    @Test
    public void denialWithDontAskAgainOffersSystemSettings() {
        Activity activity = launchAndAsk();
        // With the rationale off for the write permission, the denial (-1 is PERMISSION_DENIED)
        // takes the "don't ask again" path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(10, PERMS, new int[]{-1, -1});
        idle();
        // The positive button of the dialog that follows opens the app details settings for
        // package com.ixvonix.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixvonix", settings.getDataString());
    }
}
