package app.fenterix;

import app.support.PermissionCallback;

/**
 * A runtime permission request waiting for the host activity's onRequestPermissionsResult, which
 * ScreenRecordAssistant.onRequestPermissionsResult forwards here.
 */
public class RuntimePermissionDialog {
    public static RuntimePermissionDialog instance;

    public final PermissionCallback callback;
    public final String permission;
    /** True while the system prompt is open. */
    public boolean pending;

    public RuntimePermissionDialog(PermissionCallback callback, String permission) {
        this.callback = callback;
        this.permission = permission;
    }

    /** Ends the request; a later result finds no request to answer. */
    public void dismiss(boolean pending) {
        this.pending = false;
        if (instance == this) {
            instance = null;
        }
    }
}
