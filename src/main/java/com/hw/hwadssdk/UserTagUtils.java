/*
 * Builds and reads a user-tag evaluation request. canRequest gates on an enabled flag, a non-blank
 * user id and an adjust id accepted by CampaignUserTypeUtils. buildRequestUrl appends both trimmed
 * ids as query parameters and returns an empty string when the gate fails. readEffectiveParams
 * pulls the data.effective_params object out of a response body, and mergeEffectiveParams copies
 * its keys into a target object.
 */
package com.hw.hwadssdk;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class UserTagUtils {

    public static boolean canRequest(boolean enabled, String userId, String adjustId) {
        return enabled
                && !CampaignUserTypeUtils.trimToEmpty(userId).isEmpty()
                && CampaignUserTypeUtils.hasValidAdjustId(adjustId);
    }

    public static String buildRequestUrl(String userId, String adjustId) {
        // Passes true for enabled, so only the two id checks apply here; a caller's own enabled
        // flag is not consulted.
        if (!canRequest(true, userId, adjustId)) {
            return "";
        }
        String url = "https://console.example/open/v1/user_tags/evaluate";
        url = CampaignUserTypeUtils.appendQueryParam(url, "gb_id", CampaignUserTypeUtils.trimToEmpty(userId));
        return CampaignUserTypeUtils.appendQueryParam(url, "adjust_id", CampaignUserTypeUtils.trimToEmpty(adjustId));
    }

    public static JSONObject readEffectiveParams(String body) {
        try {
            // A null body becomes an empty string, and any parse failure is caught below, giving
            // an empty object.
            JSONObject root = new JSONObject(body == null ? "" : body);
            // A missing or non-numeric code maps to -1 through parseResponseCode, so it fails the
            // 200 check.
            int code = parseResponseCode(root.opt("code"));
            if (code != HttpURLConnection.HTTP_OK
                    || !"success".equals(root.optString("message", ""))) {
                return new JSONObject();
            }
            JSONObject data = root.optJSONObject("data");
            Object params = data == null ? null : data.opt("effective_params");
            // Every path returns a JSONObject, never null, so callers can merge the result without
            // a null check.
            return params instanceof JSONObject ? (JSONObject) params : new JSONObject();
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static void mergeEffectiveParams(JSONObject target, JSONObject source) {
        if (target == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Keys already present in target are overwritten; a put that throws is skipped so
                // the remaining keys still copy.
                target.put(key, source.get(key));
            } catch (Exception ignored) {
            }
        }
    }

    private static int parseResponseCode(Object codeValue) {
        return codeValue instanceof Number ? ((Number) codeValue).intValue() : -1;
    }
}
