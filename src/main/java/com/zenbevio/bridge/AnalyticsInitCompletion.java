package com.zenbevio.bridge;

/**
 * Told once when AnalyticsManager.initAnalytics has finished. errorMessage is null on success.
 */
public interface AnalyticsInitCompletion {
    void onComplete(boolean success, String errorMessage);
}
