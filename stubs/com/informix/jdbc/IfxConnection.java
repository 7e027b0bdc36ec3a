/*
 * Stand-in for the database server's connection interface: only the members that gallarix calls.
 * The server can't be had here; IfxSqliConnect plays it.
 */
package com.informix.jdbc;

import com.informix.util.Trace;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxConnection extends Connection {

  /** Database types: 0 no database, 1 ANSI mode, 2 logging, 3 no logging. */
  int getDatabaseType() throws SQLException;

  String getDbName() throws SQLException;

  String getUserName() throws SQLException;

  String getDbVersion() throws SQLException;

  Trace getTrace();
}
