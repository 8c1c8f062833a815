/*
 * Stand-in for com.google.android.play.core.install.InstallStateUpdatedListener (Google Play
 * in-app updates): receives the install state reports of a flexible update.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
