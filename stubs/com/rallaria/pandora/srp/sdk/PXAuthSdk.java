// Stand-in for the recorder's licence SDK (PXAuth), whose server can't be had: it always refuses,
// so every gated ScreenRecordAssistant call keeps reporting -1000.
package com.rallaria.pandora.srp.sdk;

public class PXAuthSdk {
    private static final PXAuthSdk instance = new PXAuthSdk();

    public static PXAuthSdk getInstance() {
        return instance;
    }

    /** No licence server answers, so the check never passes. */
    public boolean verifyAuth() {
        return false;
    }

    /** The key is refused: there is no server to check it against. */
    public int setSecretKey(String key) {
        return -1;
    }

    public void verifyDestroy() {
    }

    public String getSDKVersion() {
        return "stand-in";
    }
}
