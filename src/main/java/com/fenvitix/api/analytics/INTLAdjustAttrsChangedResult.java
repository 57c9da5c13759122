package com.fenvitix.api.analytics;

import com.fenvitix.api.INTLResult;

/** Adjust attribution change (observer 704): the attribution as JSON. */
public class INTLAdjustAttrsChangedResult extends INTLResult {
    public String adjust_attribution_ = "";
}
