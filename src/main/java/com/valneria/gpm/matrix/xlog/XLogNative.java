/*
 * Exposes one public static call that hands a logger path name straight to native code.
 */
package com.valneria.gpm.matrix.xlog;

public class XLogNative {

    /**
     * API - set logger.
     */
    public static void setXLogger(String pathName){
        XLogNative.setXLoggerNative(pathName);
    }

    private static native void setXLoggerNative(String pathName);
}
