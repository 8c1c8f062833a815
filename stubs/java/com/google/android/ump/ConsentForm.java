/*
 * Stand-in for Google's User Messaging Platform (consent) form callbacks (the consent service
 * cannot be had here).
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
