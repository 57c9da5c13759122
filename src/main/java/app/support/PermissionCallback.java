/*
 * Gets one permission's answer; PermissionRequestTask calls it at once when already granted.
 */
package app.support;

public interface PermissionCallback {
    void onResult(String permission, boolean isGrant);
}
