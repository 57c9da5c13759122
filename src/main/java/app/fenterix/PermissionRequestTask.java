package app.fenterix;

import android.app.Activity;
import android.content.pm.PackageManager;

import app.support.PermissionCallback;

/**
 * Asks for one runtime permission: a granted one is answered at once, otherwise the system prompt
 * is shown (request code 112) and the answer comes through RuntimePermissionDialog.
 */
public class PermissionRequestTask implements Runnable {
    public static final int REQUEST_CODE = 112;

    public final Activity activity;
    public final PermissionCallback callback;
    public final String permission;

    public PermissionRequestTask(Activity activity, PermissionCallback callback, String permission) {
        this.activity = activity;
        this.callback = callback;
        this.permission = permission;
    }

    @Override
    public void run() {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(permission, true);
            return;
        }
        RuntimePermissionDialog request = new RuntimePermissionDialog(callback, permission);
        request.pending = true;
        RuntimePermissionDialog.instance = request;
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
    }
}
