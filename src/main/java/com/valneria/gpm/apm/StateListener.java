/*
 * Declares three no-argument callbacks that implementers receive for init, refresh and release.
 */
package com.valneria.gpm.apm;

public interface StateListener {

    public abstract void onInit();

    public abstract void onRefresh();

    public abstract void onRelease();
}
