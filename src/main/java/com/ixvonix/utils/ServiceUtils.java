/*
 * Checks whether a service class name appears in a given list of running services.
 */
package com.ixvonix.utils;

import android.app.ActivityManager;

import java.util.List;

/**
 * @description 探测后台服务运行信息
 */
public class ServiceUtils {

    public static boolean isServiceWork(List<ActivityManager.RunningServiceInfo> mServiceList, String className) {
        boolean isWork = false;
        for (int i = 0; i < mServiceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = mServiceList.get(i);
            // Compares full class names exactly; the first match ends the loop, and an empty list
            // gives false.
            if (className.equals(serviceInfo.service.getClassName())) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

}
