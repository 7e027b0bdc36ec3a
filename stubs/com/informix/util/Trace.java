/*
 * Stand-in for the driver's trace: lines go to standard error.
 */
package com.informix.util;

public class Trace {

  public static Object getLoggerForClass(Class c) {
    return c.getName();
  }

  public void writeTrace(Object logger, int level, String message) {
    System.err.println(logger + " [" + level + "] " + message);
  }
}
