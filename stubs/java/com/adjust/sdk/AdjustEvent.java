/*
 * Stand-in for the Adjust SDK's event (the Adjust service cannot be had here). It keeps what it is
 * given so the Adjust stand-in can log it and tests can read it.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String eventToken;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();
    public final Map<String, String> partnerParameters = new LinkedHashMap<>();
    public Double revenue;
    public String currency;
    public String deduplicationId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }

    @Override
    public String toString() {
        return "AdjustEvent{token=" + eventToken + ", callback=" + callbackParameters + ", partner=" + partnerParameters
                + ", revenue=" + revenue + " " + currency + ", deduplicationId=" + deduplicationId + "}";
    }
}
