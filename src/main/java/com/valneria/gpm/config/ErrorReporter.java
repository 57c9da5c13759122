/*
 * Static entry point taking a numeric error code and a short tag.
 */
package com.valneria.gpm.config;

public class ErrorReporter
{
  public static void report(int code, String message) {}
}
