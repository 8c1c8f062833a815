/*
 * Stand-in for the Adjust SDK's attribution record (the Adjust service cannot be had here): plain
 * fields the Adjust stand-in fills in.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
