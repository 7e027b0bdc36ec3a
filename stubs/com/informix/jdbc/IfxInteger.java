/*
 * Stand-in for the server's integer value, as a fast-path argument. The stand-in's file copy
 * reads only the two path arguments, so the value isn't kept.
 */
package com.informix.jdbc;

public class IfxInteger {

  public IfxInteger(int value) {
  }
}
