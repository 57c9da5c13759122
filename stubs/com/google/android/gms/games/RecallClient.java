// Stand-in for Google Play Games Services v2 (com.google.android.gms.games): the Recall client.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface RecallClient {
    Task<RecallAccess> requestRecallAccess();
}
