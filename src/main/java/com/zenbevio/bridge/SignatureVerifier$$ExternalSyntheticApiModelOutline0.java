/*
 * Creates a NotificationChannel from an id, a name and an importance by passing them straight to
 * its constructor.
 */
package com.zenbevio.bridge;

import android.app.NotificationChannel;

public final /* synthetic */ class SignatureVerifier$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
