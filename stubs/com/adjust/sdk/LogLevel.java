/* Stand-in for Adjust's LogLevel (com.adjust.sdk). */
package com.adjust.sdk;

public enum LogLevel { VERBOSE, ERROR }
