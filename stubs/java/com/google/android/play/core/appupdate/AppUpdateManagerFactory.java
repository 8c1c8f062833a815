/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Google Play in-app
 * updates; the Play Store cannot be had here).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
