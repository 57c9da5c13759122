/*
 * Carries one report, made of its source, message text and debug flag, and holds a static
 * reference to the GPMNativeHelper class.
 */
package com.valneria.gpm.report2;

import com.valneria.gpm.jni.GPMNativeHelper;

public final class ReportEvent
{
  public static final Class nativeHelperClass = GPMNativeHelper.class;
  public boolean debug;
  public String message;
  public String source;
  
  public ReportEvent(String source, String message, boolean debug)
  {
    this.source = source;
    this.message = message;
    this.debug = debug;
  }
  
  /**
   * The debug flag plays no part in validity.
   */
  public static boolean isValid(ReportEvent event)
  {
    return (event != null) && (event.source != null) && (event.message != null);
  }
}
