/*
 * Stand-in for the server's wire protocol: only the fast-path call that gallarix makes.
 */
package com.informix.jdbc;

import java.sql.SQLException;
import java.util.Vector;

public interface IfxProtocol {

  void executeFastPath(String routine, Vector args, boolean returnsValue) throws SQLException;

  void clear();
}
