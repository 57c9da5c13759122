/* Stand-in for Adjust's AdjustAttribution (com.adjust.sdk): where an install came from. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount = Double.NaN;
    public String costCurrency;
}
