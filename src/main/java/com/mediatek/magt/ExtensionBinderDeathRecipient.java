/*
 * When the remote binder dies, logs it and tells the extension's state tracker that it is
 * disconnected, but only while an extension reference is still set.
 */
package com.mediatek.magt;

import android.os.IBinder;
import android.util.Log;

public final class ExtensionBinderDeathRecipient implements IBinder.DeathRecipient {
  @Override
  public final void binderDied() {
    if (MAGTExtensionAPI._extension != null) {
      Log.d("MAGTExtensionAPI", "Binder is dead. Notify State Tracker.");
      if (MAGTExtensionAPI._stateTracker != null) {
        MAGTExtensionAPI._stateTracker.OnDisconnected();
      }
    }
  }
}
