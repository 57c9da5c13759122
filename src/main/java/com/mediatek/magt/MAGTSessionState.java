/*
 * Holds the state of one session in public fields that other code reads and writes directly. init
 * must come first, since reset and markReady act only on an initialized session. loadThreadLoads
 * records the latest thread-load array and keeps a per-thread-id map that accumulates across
 * calls.
 */
package com.mediatek.magt;

import java.util.Calendar;
import java.util.HashMap;

public final class MAGTSessionState {
  public int loadCount;
  public int mode;
  public boolean initialized;
  public SystemInit systemInit;
  public boolean locked;
  public boolean ready;
  public final HashMap threadLoadMap = new HashMap();
  public final HashMap gameConfigMap = new HashMap();
  public boolean hasLoaded;
  public int count;
  public MAGTService service;
  public boolean paused;
  public int pendingCount;
  public int level;
  public int option;
  public ThreadLoad[] threadLoads;
  public GameConfig[] gameConfigs;
  public int gameConfigCount;
  public boolean hasGameConfig;
  public int serviceFlags;
  public boolean reconnecting;

  public MAGTSessionState() {
  }

  public final void init(MAGTService service, MAGTInitCache initCache, int game_type, int option, int level) {
    this.service = service;
    this.mode = game_type;
    this.option = option;
    this.level = level;
    // The cache object is kept as the session's SystemInit.
    this.systemInit = initCache;
    Calendar.getInstance().getTime();
    this.initialized = true;
    this.ready = false;
    // A fresh init clears any earlier reconnect request, and the session needs markReady again.
    this.reconnecting = false;
  }

  /**
   * Called after a failed remote call: an initialized session is restored by the next connection check.
   */
  public final void reset() {
    if (this.initialized) {
      this.reconnecting = true;
    }
  }

  public final void loadThreadLoads(ThreadLoad[] threadLoadArray, int count) {
    // The array is kept by reference, so later changes by the caller show through. count must not
    // exceed its length, and entries up to count must be non-null.
    this.threadLoads = threadLoadArray;
    this.loadCount = count;
    for (int i = 0; i < count; ++i) {
      ThreadLoad threadLoad = threadLoadArray[i];
      // The map is never cleared, so ids from earlier calls keep their first values. Entries with
      // ids 5, 7, 5 leave two map entries, and the first 5 wins.
      if (this.threadLoadMap.containsKey(threadLoad.threadId)) continue;
      // Keep a copy of the first entry seen for each thread id
      ThreadLoad copy = new ThreadLoad();
      copy.threadId = threadLoad.threadId;
      copy.loadWeight = threadLoad.loadWeight;
      copy.loadLevel = threadLoad.loadLevel;
      this.threadLoadMap.put(threadLoad.threadId, copy);
    }
    // Stays true once any thread id has been recorded.
    this.hasLoaded = !this.threadLoadMap.isEmpty();
  }

  public final void markReady() {
    if (this.initialized) {
      this.ready = true;
    }
  }
}
