/*
 * Sets up process-wide state at launch: ThreeTen time-zone data is initialized, this object is
 * published in the static instance field, and the crash handler is installed with the application
 * context.
 */
package com.ixvonix;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.ixvonix.crash.CrashHandler;

public class HitokotoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidThreeTen.init(this);
        instance = this;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

    }

    public static HitokotoApplication instance;

    public HitokotoApplication (){}

    public static synchronized HitokotoApplication getInstance(){
        if ( instance == null){
            instance = new HitokotoApplication();
        }
        return instance;
    }
}
