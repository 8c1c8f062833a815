/*
 * Stand-in for com.google.android.play.core.install.model.AppUpdateType (Google Play in-app
 * updates; the Play Store cannot be had here): the two kinds of update flow.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
