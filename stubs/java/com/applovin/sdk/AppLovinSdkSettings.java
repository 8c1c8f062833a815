/*
 * Stand-in for the AppLovin MAX SDK settings (the ad service cannot be had here): keeps the user
 * identifier it is given.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public volatile String userIdentifier;

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}
