/*
 * Persists integer quality results in the private SharedPreferences store
 * CacheConstants.PREFS_NAME, either an arbitrary key and value or the single level under
 * LEVEL_KEY. Writes use commit, which blocks until stored; reads fall back to defaults when there
 * is no context or store.
 */
package com.valneria.gpm.config;

import android.content.Context;
import android.content.SharedPreferences;
import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.util.Logger;

public class QualityCache
{
  private Context context;
  
  public QualityCache(Context context)
  {
    this.context = context;
  }
  
  /**
   * A null context or key makes the call a no-op; the commit result is not checked.
   */
  public void saveValue(String key, int value)
  {
    if ((this.context == null) || (key == null)) {
      return;
    }
    SharedPreferences preferences = this.context.getSharedPreferences(CacheConstants.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      editor.putInt(key, value);
      editor.commit();
      Logger.debug("writeQualityCache");
      return;
    }
    Logger.error("writeQualityCache error");
  }
  
  public void saveLevel(int level)
  {
    if (this.context == null) {
      return;
    }
    SharedPreferences preferences = this.context.getSharedPreferences(CacheConstants.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null) {
        return;
      }
      editor.putInt(CacheConstants.LEVEL_KEY, level);
      editor.commit();
      Logger.debug("writeQualityCache");
      return;
    }
    Logger.error("writeQualityCache error");
  }
  
  /**
   * Returns -111111 when there is no context, no store or no entry, so callers must treat that
   * number as missing rather than as a value.
   */
  public int loadValue(String key)
  {
    if (this.context == null) {
      return -111111;
    }
    SharedPreferences preferences = this.context.getSharedPreferences(CacheConstants.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences == null) {
      return -111111;
    }
    return preferences.getInt(key, -111111);
  }
  
  /**
   * Defaults to 0 in every failure case, which cannot be told apart from a stored level 0.
   */
  public int loadLevel()
  {
    if (this.context == null) {
      return 0;
    }
    SharedPreferences preferences = this.context.getSharedPreferences(CacheConstants.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences == null) {
      return 0;
    }
    return preferences.getInt(CacheConstants.LEVEL_KEY, 0);
  }
}
