/*
 * Settings host activity. On creation it may start the refresh service, depending on a stored
 * preference. It then makes sure the storage permissions are granted before it shows the startup
 * notice. From Marshmallow on, a missing permission leads to a non-cancellable rationale dialog,
 * and that dialog issues the request. The result either sends the user to the system app-details
 * screen, when asking again is no longer possible, or continues to the notice. The activity also
 * hosts PrefsFragment and passes the colour picker callbacks on to it.
 */
package com.ixvonix.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.ixvonix.R;
import com.ixvonix.base.BaseActivity;
import com.ixvonix.refresh.ApiConfigStore;
import com.ixvonix.util.Logger;
import com.ixvonix.util.SpUtils;
import com.ixvonix.utils.Constants;
import com.ixvonix.service.HitokotoService;

public class MainActivity extends BaseActivity implements ColorPickerDialogFragment.ColorPickerDialogListener {
    /**
     * Name of the first permission denied in the latest result, or null once every entry was
     * granted.
     */
    private String deniedPermission = null;
    private PrefsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAutoRefreshEnabled(MainActivity.this)) {
            HitokotoService.startRefresh(MainActivity.this,false);
        }

        // Before Marshmallow permissions are granted at install time, so the runtime check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        }else {
            showStartupNotice();
        }
    }
    private void checkStoragePermission(){
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = PackageManager.PERMISSION_GRANTED;
        // Below JELLY_BEAN readPermission stays granted, so only the write permission decides
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            readPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Either missing permission is enough to trigger the rationale and a request for both.
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED){
            //如果没有以下权限，则申请
            //储存权限
            showPermissionRationale();
        }else {
            showStartupNotice();
        }
    }
    private void showPermissionRationale(){
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        // Not cancellable, because pressing its button is the only path that actually requests the
        // permissions.
        alert.setCancelable(false);
        alert.setTitle(Html.fromHtml("<b>我需要权限(I need AV)</b>"));
        alert.setMessage(Html.fromHtml("配置信息保存在本地文件中<br>需要读写文件的权限<br>保存路径:<br>/storage/emulated/0/hitokoto/"));
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "确定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The request code must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},Constants.WRITE_READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        });
        alert.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode == Constants.WRITE_READ_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The loop stops at the first denial, and each granted entry resets the field to
                // null. Example: [GRANTED, DENIED] ends with the second permission's name. An
                // empty result array leaves the previous value in place.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        deniedPermission = permissions[i];
                        break;
                    } else{
                        deniedPermission = null;
                    }
                }
                if (!TextUtils.isEmpty(deniedPermission)){
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, so only the settings screen can still grant the
                    // permission. Otherwise the app carries on to the notice even though the
                    // permission was denied.
                    if (!shouldShowRequestPermissionRationale(deniedPermission)){
                        showSettingsDialog();
                    }else {
                        showStartupNotice();
                    }
                }else{
                    showStartupNotice();
                }
            }else {
                showStartupNotice();
            }
        }
    }
    public void showStartupNotice(){
        // The first-run dialog has a button with an empty handler, so pressing it only dismisses
        // the dialog.
        if (SpUtils.isFirstRun(MainActivity.this)) {
            android.support.v7.app.AlertDialog.Builder startDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            startDialog.setTitle("提示");
            startDialog.setMessage("这里仅仅是设置界面,桌面小部件才是该应用的正确玩法!");
            startDialog.setCancelable(false);
            startDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            startDialog.create().show();
        }
        // Checked separately from the first-run test, so both the dialog and the API config setup
        // can happen on the same launch.
        if (SpUtils.isFirstRunInNewVersion(this)) {
            initApiConfig();
        }
    }
    private void initApiConfig(){
        ApiConfigStore.initConfigFile(getActivity());
    }
    private void showSettingsDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Cancel continues to the startup notice. Confirm leaves for system settings without
        // showing it.
        builder.setTitle("一言缺少必要的权限!请点击确定打开设置授予权限!");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showStartupNotice();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // ACTION_APPLICATION_DETAILS_SETTINGS expects a package: URI naming this app.
                Uri uri=Uri.parse("package:"+getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("MainActivity onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentLayout() {
        layoutId = R.layout.activity_main;
    }

    @Override
    public void initViews() {
        super.initViews();

        // The reference is kept because the colour picker callbacks below are forwarded to this
        // fragment instance.
        settingsFragment = new PrefsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content, settingsFragment)
                .commit();

    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onColorSelected(int dialogId,int color) {
        // Relies on initViews having already created settingsFragment.
        settingsFragment.onColorSelected(dialogId,color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        settingsFragment.onDialogDismissed(dialogId);
    }
    private boolean isAutoRefreshEnabled(Context context){
        // Reads the default preferences file by name. Auto refresh counts as enabled when the key
        // has never been written.
        return SpUtils.getBoolean(context.getApplicationContext(), "com.ixvonix_preferences", "checkbox_auto_refresh", true);
    }
}
