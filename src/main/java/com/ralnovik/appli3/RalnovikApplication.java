/*
 * Keeps a static reference to the running Application so static helpers can reach a Context,
 * initializes LanguageManager at startup, and reports the app's version name through that
 * reference.
 */
package com.ralnovik.appli3;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class RalnovikApplication extends Application {
    private static final String TAG = RalnovikApplication.class.getSimpleName();
    private static final boolean LOCAL_LOG = false;

    /**
     * Set in onCreate and cleared in onTerminate; getAppVersionName returns an empty string while
     * it is null.
     */
    private static RalnovikApplication sInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Runs after sInstance is assigned, so getAppVersionName already works during this call.
        LanguageManager.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        sInstance = null;
    }

    /**
     * Returns "" when no instance is set or the package lookup fails, and otherwise the manifest
     * versionName.
     */
    public static String getAppVersionName() {
        String versionName = "";
        if (sInstance != null) {
            PackageManager packageManager = sInstance.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(
                        sInstance.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

}
