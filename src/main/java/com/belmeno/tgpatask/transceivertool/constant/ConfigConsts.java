/*
 * Holds the log tag that the transceiver tools write under.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public final class ConfigConsts {
    public static final String LOG_TAG = "TGPA_Transceiver";

    private ConfigConsts() {}
}
