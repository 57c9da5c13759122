// Stand-in for Google Play Games Services v2 (com.google.android.gms.games), a sign-in service no registry serves.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
