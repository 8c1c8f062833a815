/*
 * Stand-in for Google's User Messaging Platform (consent) entry point (the consent service cannot
 * be had here). One ConsentInformation per process (reset() forgets it, for tests). The forms
 * "show" by logging: the consent form records consent when it is required and not yet given; the
 * privacy options form opens only when privacy options are required. Both answer at once.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                && !info.consentObtained) {
            Log.i("UMP", "consent form shown and answered");
            info.consentObtained = true;
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required"));
            return;
        }
        Log.i("UMP", "privacy options form shown");
        listener.onConsentFormDismissed(null);
    }

    public static synchronized void reset() {
        consentInformation = null;
    }
}
