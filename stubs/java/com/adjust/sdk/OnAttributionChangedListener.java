/*
 * Stand-in for the Adjust SDK's attribution callback (the Adjust service cannot be had here).
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
