/*
 * Callback receiving one report message as a string.
 */
package com.valneria.gpm.report2;

public interface ReportListener
{
  public abstract void send(String message);
}
