/*
 * Stand-in for Google's User Messaging Platform (consent) information (the consent service cannot
 * be had here). This machine is in no consent region, so an update makes consent required only
 * when the request's debug settings place it in the EEA; the stand-in form then records consent.
 * The status is UNKNOWN until the first update.
 */
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;
    boolean consentObtained;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        if (activity == null) {
            onFailure.onConsentInfoUpdateFailure(new FormError(1, "No activity"));
            return;
        }
        ConsentDebugSettings debug = parameters.debugSettings;
        boolean inEea = debug != null && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        status = inEea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        Log.i("UMP", "consent info updated, privacy options " + status
                + (debug == null ? "" : ", test devices " + debug.testDeviceHashedIds));
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return status;
    }
}
