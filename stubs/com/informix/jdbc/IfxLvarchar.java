/*
 * Stand-in for the server's lvarchar value, as a fast-path argument.
 */
package com.informix.jdbc;

public class IfxLvarchar {

  private final String value;

  public IfxLvarchar(String value) {
    this.value = value;
  }

  public void setConnection(IfxConnection conn) {
  }

  public void setExtendedTypeName(String name) {
  }

  public String toString() {
    return value;
  }
}
