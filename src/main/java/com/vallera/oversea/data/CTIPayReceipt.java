package com.vallera.oversea.data;

/** A receipt the pay hub can restore, by pay channel. */
public class CTIPayReceipt {
    public String payChannel;
}
