package com.fenvitix.api.cutout;

import com.fenvitix.core.cutout.DisplayCutoutManager;
import com.fenvitix.foundation.Singleton;
import com.fenvitix.tools.IT;

public class INTLDisplayCutout {
    private static IT.Observer sObserver;

    public static void loadDisplayCutoutData() {
        Singleton.getSingleton(DisplayCutoutManager.class).loadDisplayCutoutData();
    }

    /** The observer receives each cutout result sent on 1501; a new observer replaces the previous one. */
    public static synchronized void setCutoutObserver(final INTLCutoutObserver observer) {
        if (sObserver != null) IT.removeObserver(1501, sObserver);
        sObserver = observer == null ? null : (result, seqId) -> observer.onCutoutNotify((INTLCutoutResult) result);
        if (sObserver != null) IT.addObserver(1501, sObserver);
    }
}
