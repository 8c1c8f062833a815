/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateOptions (Google Play in-app
 * updates): which update flow to start.
 */
package com.google.android.play.core.appupdate;

/**
 * Keeps only the update type; the Play Core class also offers an asset-pack-deletion option.
 */
public class AppUpdateOptions {
    private final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public int appUpdateType() {
        return appUpdateType;
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder(appUpdateType);
    }

    public static class Builder {
        private final int appUpdateType;

        private Builder(int appUpdateType) {
            this.appUpdateType = appUpdateType;
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions(appUpdateType);
        }
    }
}
