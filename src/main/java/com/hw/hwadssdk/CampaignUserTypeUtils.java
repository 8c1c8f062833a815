/*
 * Static helpers for a campaign user type request. They decide whether the request may run, build
 * its URL with encoded query parameters, add the normalized user type, and decide whether a
 * response version may be applied. No state is kept. String inputs are trimmed, and null is
 * treated as empty or replaced with a default.
 */
package com.hw.hwadssdk;

import java.net.URLEncoder;

public abstract class CampaignUserTypeUtils {

    /**
     * Null or blank input gives "Default"; otherwise the trimmed value, so "  vip " gives "vip".
     */
    public static String normalize(String campaignUserTypeParam) {
        if (campaignUserTypeParam == null) {
            return "Default";
        }

        String normalized = campaignUserTypeParam.trim();
        if (normalized.isEmpty()) {
            return "Default";
        }

        return normalized;
    }

    public static String trimToEmpty(String value) {
        if (value == null) {
            return "";
        }

        return value.trim();
    }

    /**
     * Returns an empty string instead of a URL when the adjust id is too short; otherwise appends
     * the four parameters in this order, with the adjust id trimmed and each value encoded.
     */
    public static String buildRequestUrl(String campaignName,
                                         String gbChannel,
                                         String gbId,
                                         String adjustId) {
        if (!hasValidAdjustId(adjustId)) {
            return "";
        }

        String url = "https://console.service.example/advertise/getCampaignUserType";
        url = appendQueryParam(url, "campaign", campaignName);
        url = appendQueryParam(url, "channel", gbChannel);
        url = appendQueryParam(url, "gb_id", gbId);
        url = appendQueryParam(url, "adjust_id", trimToEmpty(adjustId));
        return url;
    }

    /**
     * The user type goes through normalize first, so null or blank adds
     * campaign_user_type=Default.
     */
    public static String appendCampaignUserTypeParam(String requestUrl, String campaignUserTypeParam) {
        return appendQueryParam(requestUrl, "campaign_user_type", normalize(campaignUserTypeParam));
    }

    /**
     * Valid means more than five characters after trimming: " abc123 " (6) passes and "12345"
     * fails.
     */
    public static boolean hasValidAdjustId(String adjustId) {
        return trimToEmpty(adjustId).length() > 5;
    }

    /**
     * Every flag must allow the request and a campaign must already have been requested. Then the
     * trimmed name must be non-empty and equal to the trimmed expected name, so " A " matches "A"
     * but two empty names do not.
     */
    public static boolean canRequestCampaignAb(boolean countryAvailable,
                                               boolean abRefreshAllowed,
                                               boolean insideChina,
                                               boolean adEnabled,
                                               String adjustId,
                                               String campaignName,
                                               String expectedCampaign,
                                               boolean hasRequestedCampaign) {
        if (!countryAvailable
                || !abRefreshAllowed
                || insideChina
                || !adEnabled
                || !hasValidAdjustId(adjustId)
                || !hasRequestedCampaign) {
            return false;
        }

        String campaignNameValue = campaignName == null ? "" : campaignName.trim();
        String expectedCampaignValue = expectedCampaign == null ? "" : expectedCampaign.trim();
        return !campaignNameValue.isEmpty() && campaignNameValue.equals(expectedCampaignValue);
    }

    /**
     * Adds ? when the URL has none, & when it has one, and nothing when it already ends in ? or &:
     * "u" gives "u?k=v" and "u?a=1" gives "u?a=1&k=v".
     */
    public static String appendQueryParam(String url, String key, String value) {
        String separator = url.contains("?") ? "&" : "?";
        String suffix = url.endsWith("?") || url.endsWith("&") ? "" : separator;
        return url + suffix + key + "=" + encodeUrlParam(value);
    }

    /**
     * Encodes as UTF-8 form data with null taken as empty: a space becomes + and & becomes %26.
     */
    public static String encodeUrlParam(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A non-positive previous version always applies. Otherwise a response is rejected when its
     * request version is newer than the previous one, and applied only when the previous version
     * is at least the latest. Previous 3 with request 5 gives false; previous 5, request 3, latest
     * 5 gives true, and with latest 6, false.
     */
    public static boolean canApplyAbResponse(int previousVersion, int requestVersion, int latestVersion) {
        if (previousVersion <= 0) {
            return true;
        }
        if (requestVersion > 0 && previousVersion < requestVersion) {
            return false;
        }
        return previousVersion >= latestVersion;
    }

    /**
     * Only a switch value of exactly 1 with insideChina false allows it; 0, 2 or any other value
     * does not.
     */
    public static boolean canRequestInitialAb(int countrySwitch, boolean insideChina) {
        return countrySwitch == 1 && !insideChina;
    }
}
