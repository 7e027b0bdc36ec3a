/*
 * Stand-in for the driver's trace switch: off unless -Dcom.informix.util.trace=true.
 */
package com.informix.util;

public class TraceFlag {

  public static boolean isTraceEnabled() {
    return Boolean.getBoolean("com.informix.util.trace");
  }
}
