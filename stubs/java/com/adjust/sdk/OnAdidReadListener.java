/*
 * Stand-in for the Adjust SDK's adid callback (the Adjust service cannot be had here).
 */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
