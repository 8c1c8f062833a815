/*
 * Builds a key=value string that joins four fields of one ad revenue event with &.
 */
package com.hw.hwadssdk;

public abstract class AdRecordEventUtils {

    /**
     * Null strings become empty through safeString; revenue uses Java's double text, so 0.5 gives
     * adRevenue=0.5 and 1e-7 gives adRevenue=1.0E-7.
     */
    public static String buildAdRecordEventValue(String adType,
                                                 String adUnitId,
                                                 double revenueUsd,
                                                 String network) {
        return "adType="
                + safeString(adType)
                + "&adUnitId="
                + safeString(adUnitId)
                + "&adRevenue="
                + revenueUsd
                + "&adNetworkName="
                + safeString(network);
    }

    public static String safeString(String value) {
        return value == null ? "" : value;
    }
}
