/*
 * Stand-in for the server's integer value, as a fast-path argument.
 */
package com.informix.jdbc;

public class IfxInteger {

  private final int value;

  public IfxInteger(int value) {
    this.value = value;
  }
}
