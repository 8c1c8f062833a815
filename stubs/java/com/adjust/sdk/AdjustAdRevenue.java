/*
 * Stand-in for the Adjust SDK's ad revenue record (the Adjust service cannot be had here). It keeps
 * what it is given so the Adjust stand-in can log it and tests can read it.
 */
package com.adjust.sdk;

public class AdjustAdRevenue {
    public final String source;
    public Double revenue;
    public String currency;
    public String network;
    public String unit;
    public String placement;

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueNetwork(String network) {
        this.network = network;
    }

    public void setAdRevenueUnit(String unit) {
        this.unit = unit;
    }

    public void setAdRevenuePlacement(String placement) {
        this.placement = placement;
    }

    @Override
    public String toString() {
        return "AdjustAdRevenue{source=" + source + ", revenue=" + revenue + " " + currency + ", network=" + network
                + ", unit=" + unit + ", placement=" + placement + "}";
    }
}
