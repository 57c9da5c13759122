// Stand-in for Google Play Games Services v2 (com.google.android.gms.games): a Recall session.
package com.google.android.gms.games;

public class RecallAccess {
    private final String sessionId;

    RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
