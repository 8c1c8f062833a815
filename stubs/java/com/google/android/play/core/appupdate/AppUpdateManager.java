/*
 * Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Google Play in-app
 * updates; the Play Store cannot be had here). The store's record of this app is the settable
 * static `listing` (null, the default: no update). A flexible flow downloads in the background:
 * it reports DOWNLOADING, then DOWNLOADED, to the registered listeners on the main thread. An
 * immediate flow starts the (stand-in) update screen for result with the given request code.
 * completeUpdate installs a downloaded update: the listing is then gone. Calls answer with the
 * real Task API.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    /** The action of the stand-in's immediate update screen. */
    public static final String ACTION_IMMEDIATE_UPDATE = "com.google.android.play.core.appupdate.IMMEDIATE_UPDATE";

    /** A newer version as the store lists it, and how far its download and install have got. */
    public static class Listing {
        public int priority;
        public Integer stalenessDays;
        public boolean immediateAllowed = true;
        public boolean flexibleAllowed = true;
        public long totalBytes = 1L << 20;
        public int installStatus = InstallStatus.UNKNOWN;
        /** Set while an immediate update the app started is still under way in the store. */
        public boolean immediateInProgress;

        public Listing(int priority, Integer stalenessDays) {
            this.priority = priority;
            this.stalenessDays = stalenessDays;
        }
    }

    /** The store's record of this app; null means no update. Tests and tries set it. */
    public static volatile Listing listing;

    private final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Listing current = listing;
        if (current == null) {
            return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN,
                    0, null, false, false));
        }
        int availability = current.immediateInProgress
                ? UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS : UpdateAvailability.UPDATE_AVAILABLE;
        return Tasks.forResult(new AppUpdateInfo(availability, current.installStatus, current.priority,
                current.stalenessDays, current.immediateAllowed, current.flexibleAllowed));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** False when there is no update or the info does not allow this flow. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options,
                                            int requestCode) {
        Listing current = listing;
        int type = options.appUpdateType();
        if (current == null || !appUpdateInfo.isUpdateTypeAllowed(type)) {
            Log.w(TAG, "Update flow type " + type + " not allowed.");
            return false;
        }
        if (type == AppUpdateType.IMMEDIATE) {
            Intent intent = new Intent(ACTION_IMMEDIATE_UPDATE).putExtra("appUpdateType", type);
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        current.installStatus = InstallStatus.DOWNLOADING;
        report(new InstallState(InstallStatus.DOWNLOADING, 0, current.totalBytes, 0));
        mainHandler.post(() -> {
            current.installStatus = InstallStatus.DOWNLOADED;
            report(new InstallState(InstallStatus.DOWNLOADED, current.totalBytes, current.totalBytes, 0));
        });
        return true;
    }

    public Task<Void> completeUpdate() {
        Listing current = listing;
        if (current == null || current.installStatus != InstallStatus.DOWNLOADED) {
            return Tasks.forException(new IllegalStateException("No downloaded update to install."));
        }
        current.installStatus = InstallStatus.INSTALLED;
        listing = null;
        report(new InstallState(InstallStatus.INSTALLED, current.totalBytes, current.totalBytes, 0));
        Log.i(TAG, "Update installed.");
        return Tasks.forResult(null);
    }

    private void report(InstallState state) {
        mainHandler.post(() -> {
            for (InstallStateUpdatedListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }
}
