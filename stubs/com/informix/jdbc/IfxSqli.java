/*
 * Stand-in for the server's protocol object. Client and server are this machine, so the one
 * fast-path routine gallarix calls, ifx_file_to_file, copies a local file.
 */
package com.informix.jdbc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Vector;

public class IfxSqli {

  static final String FILE_TO_FILE =
      "function informix.ifx_file_to_file(lvarchar,int,lvarchar,int)";

  public IfxSqli(IfxSqliConnect conn) {
  }

  public void executeFastPath(String routine, Vector args, boolean returnsValue)
      throws SQLException {
    // Any other routine throws here, while the real driver sends whatever routine it is given to
    // the server.
    if (!FILE_TO_FILE.equals(routine))
      throw new SQLException("stand-in server: no fast-path routine " + routine);
    try {
      Files.copy(Paths.get(args.elementAt(0).toString()), Paths.get(args.elementAt(2).toString()),
                 StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new SQLException("stand-in server: can't copy the file: " + e);
    }
  }

  public void clear() {
  }
}
