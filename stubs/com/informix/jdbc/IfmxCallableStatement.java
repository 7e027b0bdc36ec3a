/*
 * Stand-in for the server's callable statement type; IfxSqliConnect.prepareCall hands one out.
 */
package com.informix.jdbc;

import java.sql.CallableStatement;

public interface IfmxCallableStatement extends CallableStatement {
}
