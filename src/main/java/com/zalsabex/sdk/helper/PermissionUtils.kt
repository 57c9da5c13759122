/*
 * Offers static helpers that check and request runtime permissions from an activity. Both public
 * requestPermission overloads go through a private one. It checks the grant and, only when the
 * permission is missing, runs a callback that is told whether a rationale should be shown. The two
 * callbacks differ only in firing the legacy requestPermissions call or an ActivityResultLauncher.
 * The storage and phone-state helpers add version gates before checking or requesting. Each
 * request method returns whether the permission was already held, so false means a request was
 * sent and its outcome arrives later.
 */
package com.zalsabex.sdk.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionUtils private constructor() {
    companion object {
        private fun isPermissionGranted(context: Context, permission: String): Boolean {
            // Below Android 6 (M), permissions are granted at install, so this reports true
            // without querying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }
            val result = ContextCompat.checkSelfPermission(context, permission)
            return result == PackageManager.PERMISSION_GRANTED
        }

        private fun requestPermission(
            context: Activity,
            permission: String,
            func: (isBecauseDenied: Boolean) -> Unit
        ): Boolean {
            val hasPermission = isPermissionGranted(context, permission)
            if (!hasPermission) {
                // This is true after an earlier denial without "don't ask again". It is false on a
                // first request and after a permanent denial.
                val isBecauseDenied = ActivityCompat.shouldShowRequestPermissionRationale(context, permission)
                func(isBecauseDenied)
            }
            // Returns the state from before any request, so a call that launches a request still
            // yields false.
            return hasPermission
        }

        @JvmStatic
        @JvmOverloads
        fun requestPermission(
            activity: Activity,
            permission: String,
            requestCode: Int = 0,
            denyTipRes: Int = 0
        ): Boolean {
            return requestPermission(activity, permission) { isBecauseDenied ->
                if (isBecauseDenied) {
                    // A zero resource id means no tip. The toast only precedes the request, which
                    // is fired in every denied case.
                    if (denyTipRes != 0) {
                        Toast.makeText(activity, activity.getString(denyTipRes), Toast.LENGTH_LONG)
                            .show()
                    }
                }
                ActivityCompat
                    .requestPermissions(activity, arrayOf(permission), requestCode)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun requestPermission(
            activity: Activity,
            launcher: ActivityResultLauncher<String>,
            permission: String,
            denyTipRes: Int = 0
        ): Boolean {
            return requestPermission(activity, permission) { isBecauseDenied ->
                if (isBecauseDenied) {
                    if (denyTipRes != 0) {
                        Toast.makeText(activity, activity.getString(denyTipRes), Toast.LENGTH_LONG)
                            .show()
                    }
                }
                // The launcher must already be registered with the activity, which has to happen
                // before the activity is started.
                launcher.launch(permission)
            }
        }

        @JvmStatic
        fun checkReadPhoneStatePermission(context: Context): Boolean {
            // From Android 10 (Q) on, this returns false without looking up the grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return false
            }
            return isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)
        }

        @JvmStatic
        fun checkWriteExternalStoragePermission(context: Context): Boolean {
            // From Android 11 (R) on, the check passes without looking up the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        @JvmStatic
        fun requestWriteExternalStoragePermission(
            activity: Activity,
            requestCode: Int,
            denyTipRes: Int
        ): Boolean {
            // Uses the same R gate as the check, so no request is made there and true is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return requestPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                requestCode,
                denyTipRes
            )
        }

        @JvmStatic
        fun requestWriteExternalStoragePermission(
            activity: Activity,
            launcher: ActivityResultLauncher<String>,
            denyTipRes: Int
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return requestPermission(
                activity,
                launcher,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                denyTipRes
            )
        }
    }
}
