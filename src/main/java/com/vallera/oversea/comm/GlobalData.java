package com.vallera.oversea.comm;

/** The game's ids that the pay hub was given at init. */
public class GlobalData {
    private static final GlobalData INSTANCE = new GlobalData();

    public String serverId;
    public String roleId;

    public static GlobalData singleton() {
        return INSTANCE;
    }
}
