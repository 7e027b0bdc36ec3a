/*
 * Stand-in for the database server behind a connection; the real server can't be had here.
 * Each instance is a fresh, empty server whose catalog lives in a private H2 in-memory database.
 * SELECTs and any other statement go to H2; the statements of the server's own language that
 * gallarix sends are carried out on the catalog here. Commit and rollback are H2's own.
 */
package com.informix.jdbc;

import com.informix.lang.IfxTypes;
import com.informix.util.Trace;

import org.h2.jdbc.JdbcConnection;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxSqliConnect extends JdbcConnection implements IfxConnection {

  private static final int I = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern CALL_JAR =
      Pattern.compile("\\{ ?call sqlj\\.(install_jar|remove_jar) ?\\(.*\\) ?\\}", I);
  private static final Pattern EXT_NAME =
      Pattern.compile("EXECUTE PROCEDURE sqlj\\.(setUDTExtName|unsetUDTExtName) ?\\(.*\\)", I);
  private static final Pattern EXECUTE =
      Pattern.compile("EXECUTE PROCEDURE (\\w+) ?\\( ?\\? ?\\)", I);
  private static final Pattern CREATE_SYSTEM = Pattern.compile("CREATE PROCEDURE (\\w+) ?"
      + "\\((\\w+) (l?varchar)\\((\\d+)\\)\\) system (.*); END PROCEDURE", I);
  private static final Pattern CREATE_JAVA = Pattern.compile(
      "CREATE (FUNCTION|PROCEDURE) (\\w+) ?\\((.*?)\\) (?:RETURNS .+? )?"
      + "EXTERNAL NAME '([^']*)' LANGUAGE JAVA.*", I);
  private static final Pattern DROP_ROUTINE =
      Pattern.compile("DROP (ROUTINE|FUNCTION|PROCEDURE) (\\w+) ?(?:\\((.*)\\))?", I);
  private static final Pattern CREATE_TYPE = Pattern.compile(
      "CREATE OPAQUE TYPE (\\w+) ?\\(internallength = (\\w+)(?:, alignment = (\\d+))?\\)", I);
  private static final Pattern CREATE_CAST =
      Pattern.compile("CREATE (IMPLICIT|EXPLICIT) CAST ?\\((.+?) as (.+?) with (\\w+)\\)", I);
  private static final Pattern DROP_CAST = Pattern.compile("DROP CAST ?\\((.+?) as (.+?)\\)", I);
  private static final Pattern DROP_TYPE = Pattern.compile("DROP TYPE (\\w+) RESTRICT", I);
  private static final Pattern[] SERVER_LANGUAGE = {CALL_JAR, EXT_NAME, EXECUTE, CREATE_SYSTEM,
      CREATE_JAVA, DROP_ROUTINE, CREATE_TYPE, CREATE_CAST, DROP_CAST, DROP_TYPE};

  private static final String[] CATALOG = {
    "CREATE SCHEMA informix",
    "CREATE SCHEMA sqlj",
    "CREATE DOMAIN lvarchar AS VARCHAR",
    "CREATE TABLE informix.systables (tabname VARCHAR, owner VARCHAR)",
    "INSERT INTO informix.systables VALUES ('retained_jars', 'sqlj')",
    "CREATE TABLE sqlj.retained_jars (jarname VARCHAR PRIMARY KEY)",
    "CREATE TABLE informix.sysroutinelangs (langid INT, langname VARCHAR)",
    "INSERT INTO informix.sysroutinelangs VALUES (2, 'spl'), (3, 'java')",
    "CREATE TABLE informix.sysprocedures (procid INT AUTO_INCREMENT PRIMARY KEY,"
        + " procname VARCHAR, owner VARCHAR, isproc CHAR(1), paramtypes VARCHAR, langid INT,"
        + " externalname VARCHAR)",
    "CREATE TABLE informix.sysxtdtypes (extended_id INT PRIMARY KEY, owner VARCHAR,"
        + " name VARCHAR, type INT, mode CHAR(1), length INT, align INT, externalname VARCHAR)",
    "INSERT INTO informix.sysxtdtypes VALUES (1, 'informix', 'lvarchar', 43, 'B', -1, -1, NULL),"
        + " (2, 'informix', 'sendrecv', 40, 'B', -1, -1, NULL),"
        + " (3, 'informix', 'impexp', 40, 'B', -1, -1, NULL),"
        + " (4, 'informix', 'impexpbin', 40, 'B', -1, -1, NULL),"
        + " (5, 'informix', 'boolean', 45, 'B', 1, -1, NULL)",
    "CREATE TABLE informix.syscasts (owner VARCHAR, argument_type INT, argument_xid INT,"
        + " result_type INT, result_xid INT, routine_name VARCHAR, class CHAR(1))"
  };

  private final String dbName;
  private final String userName;
  private final int databaseType;
  private final String dbVersion;
  private final Trace trace = new Trace();
  /** procedures whose body is one system statement: name to {parameter, expression, length} */
  private final Hashtable systemProcedures = new Hashtable();

  public IfxSqliConnect(String dbName, String userName, int databaseType, String dbVersion)
      throws SQLException {
    // Each connection opens its own unnamed H2 in-memory database, so the catalog and every table
    // go away when the connection closes, unlike a real server, whose catalog persists between
    // connections.
    super("jdbc:h2:mem:", new Properties(), "", "", false);
    this.dbName = dbName;
    this.userName = userName;
    this.databaseType = databaseType;
    this.dbVersion = dbVersion;
    Statement stmt = super.createStatement();
    for (String sql : CATALOG)
      stmt.execute(sql);
    stmt.close();
  }

  public int getDatabaseType() { return databaseType; }

  public String getDbName() { return dbName; }

  public String getUserName() { return userName; }

  public String getDbVersion() { return dbVersion; }

  public Trace getTrace() { return trace; }

  public boolean isInUserTransaction() throws SQLException {
    return !getAutoCommit();
  }

  public Statement createStatement() throws SQLException {
    return (Statement)statement(Statement.class, null, super.createStatement());
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    if (isServerLanguage(sql))
      return (PreparedStatement)statement(PreparedStatement.class, sql, null);
    return super.prepareStatement(forH2(sql));
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    // Every call text gets a proxy with no H2 statement behind it, so only the server-language
    // texts listed above can run and any other call throws on execute, while the real driver
    // prepares any callable statement.
    return (CallableStatement)statement(IfmxCallableStatement.class, sql, null);
  }

  /**
   * A statement whose server-language text is carried out here, with the parameters set on it;
   * any other text goes to the H2 statement behind it.
   */
  private Object statement(Class type, final String prepared, final Statement h2)
      throws SQLException {
    final Hashtable params = new Hashtable();
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          String name = method.getName();
          if (name.startsWith("set") && args != null && args.length == 2
              && args[0] instanceof Integer) {
            params.put(args[0], args[1]);
            return null;
          }
          String sql = (args != null && args.length == 1 && args[0] instanceof String)
                       ? (String)args[0] : prepared;
          if (name.startsWith("execute") && isServerLanguage(sql)) {
            int count = runServerLanguage(sql.trim().replaceAll("\\s+", " "), params);
            return name.equals("execute") ? (Object)Boolean.FALSE : (Object)count;
          }
          if (name.equals("close") && h2 == null)
            return null;
          if (h2 == null)
            throw new SQLException("stand-in server: " + name + " is not supported here");
          if (name.startsWith("execute") && sql != null)
            args[0] = forH2(sql);
          try {
            return method.invoke(h2, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      });
  }

  private static boolean isServerLanguage(String sql) {
    if (sql == null)
      return false;
    String text = sql.trim().replaceAll("\\s+", " ");
    for (Pattern p : SERVER_LANGUAGE)
      if (p.matcher(text).matches())
        return true;
    return false;
  }

  /** The server's quoted-owner form is read as a plain schema name. */
  private static String forH2(String sql) {
    return sql.replace("'sqlj'.", "sqlj.");
  }

  private int runServerLanguage(String sql, Hashtable params) throws SQLException {
    Matcher m;
    if ((m = CALL_JAR.matcher(sql)).matches()) {
      // Here install_jar only checks that a file: URL names an existing local file and records the
      // jar's name, never reading the jar, whereas the server's sqlj.install_jar loads the jar
      // into the database.
      if (m.group(1).equalsIgnoreCase("install_jar")) {
        String url = (String)params.get(1);
        if (!url.startsWith("file:") || !new File(url.substring(5)).isFile())
          throw new SQLException("stand-in server: no jar at " + url);
        String jar = dbName + "." + userName + "." + params.get(2);
        if (count("SELECT COUNT(*) FROM sqlj.retained_jars WHERE jarname = ?", jar) != 0)
          throw new SQLException("stand-in server: jar " + jar + " is already installed");
        return update("INSERT INTO sqlj.retained_jars VALUES (?)", jar);
      }
      return updateOne("DELETE FROM sqlj.retained_jars WHERE jarname = ?",
                       dbName + "." + userName + "." + params.get(1));
    }
    if ((m = EXT_NAME.matcher(sql)).matches())
      return updateOne("UPDATE informix.sysxtdtypes SET externalname = ? WHERE name = ?",
                       m.group(1).equalsIgnoreCase("setUDTExtName") ? params.get(2) : null,
                       params.get(1));
    if ((m = EXECUTE.matcher(sql)).matches()) {
      String[] proc = (String[])systemProcedures.get(m.group(1).toLowerCase());
      if (proc == null)
        throw new SQLException("stand-in server: no procedure " + m.group(1));
      // a value longer than the declared parameter is cut to its length
      String value = (String)params.get(1);
      int length = Integer.parseInt(proc[2]);
      runSystem(evaluate(proc[1], proc[0],
                         value.length() > length ? value.substring(0, length) : value));
      return 0;
    }
    if ((m = CREATE_SYSTEM.matcher(sql)).matches()) {
      createRoutine(m.group(1), "t", m.group(3).toLowerCase(), 2, null);
      systemProcedures.put(m.group(1).toLowerCase(),
                           new String[] {m.group(2), m.group(5), m.group(4)});
      return 0;
    }
    if ((m = CREATE_JAVA.matcher(sql)).matches()) {
      createRoutine(m.group(2), m.group(1).equalsIgnoreCase("FUNCTION") ? "f" : "t",
                    m.group(3).trim(), 3, m.group(4));
      return 0;
    }
    if ((m = DROP_ROUTINE.matcher(sql)).matches())
      return dropRoutine(m.group(1).toUpperCase(), m.group(2), m.group(3));
    if ((m = CREATE_TYPE.matcher(sql)).matches()) {
      if (count("SELECT COUNT(*) FROM informix.sysxtdtypes WHERE name = ?", m.group(1)) != 0)
        throw new SQLException("stand-in server: type " + m.group(1) + " exists");
      boolean variable = m.group(2).equalsIgnoreCase("variable");
      return update("INSERT INTO informix.sysxtdtypes (extended_id, owner, name, type, mode,"
                    + " length, align) SELECT MAX(extended_id) + 1, ?, ?, ?, 'B', ?, ?"
                    + " FROM informix.sysxtdtypes",
                    userName, m.group(1), variable ? 40 : 41,
                    variable ? -1 : Integer.parseInt(m.group(2)),
                    m.group(3) == null ? -1 : Integer.parseInt(m.group(3)));
    }
    if ((m = CREATE_CAST.matcher(sql)).matches()) {
      int[] from = typeOf(m.group(2));
      int[] to = typeOf(m.group(3));
      return update("INSERT INTO informix.syscasts VALUES (?, ?, ?, ?, ?, ?, ?)", userName,
                    from[0], from[1], to[0], to[1], m.group(4),
                    m.group(1).substring(0, 1).toUpperCase());
    }
    if ((m = DROP_CAST.matcher(sql)).matches()) {
      int[] from = typeOf(m.group(1));
      int[] to = typeOf(m.group(2));
      return updateOne("DELETE FROM informix.syscasts WHERE argument_type = ?"
                       + " AND argument_xid = ? AND result_type = ? AND result_xid = ?",
                       from[0], from[1], to[0], to[1]);
    }
    m = DROP_TYPE.matcher(sql);
    m.matches();
    int xid = typeOf(m.group(1))[1];
    if (count("SELECT COUNT(*) FROM informix.syscasts WHERE argument_xid = ? OR result_xid = ?",
              xid, xid) != 0)
      throw new SQLException("stand-in server: casts of " + m.group(1) + " remain");
    return update("DELETE FROM informix.sysxtdtypes WHERE extended_id = ?", xid);
  }

  private void createRoutine(String name, String isproc, String paramtypes, int langid,
                             String externalname) throws SQLException {
    if (matchingRoutines("ROUTINE", name, paramtypes).length() != 0)
      throw new SQLException("stand-in server: routine " + name + " exists");
    update("INSERT INTO informix.sysprocedures (procname, owner, isproc, paramtypes, langid,"
           + " externalname) VALUES (?, ?, ?, ?, ?, ?)",
           name, userName, isproc, paramtypes, langid, externalname);
  }

  private int dropRoutine(String kind, String name, String paramtypes) throws SQLException {
    String ids = matchingRoutines(kind, name, paramtypes);
    if (ids.length() == 0)
      throw new SQLException("stand-in server: no routine " + name);
    if (kind.equals("PROCEDURE"))
      systemProcedures.remove(name.toLowerCase());
    return update("DELETE FROM informix.sysprocedures WHERE procid IN (" + ids + ")");
  }

  /** procids of the rows that a name and, when given, a parameter list name, comma-joined */
  private String matchingRoutines(String kind, String name, String paramtypes)
      throws SQLException {
    PreparedStatement ps = super.prepareStatement(
        "SELECT procid, isproc, paramtypes FROM informix.sysprocedures WHERE procname = ?");
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    StringBuilder ids = new StringBuilder();
    while (rs.next()) {
      if ((kind.equals("FUNCTION") && !rs.getString(2).equals("f"))
          || (kind.equals("PROCEDURE") && !rs.getString(2).equals("t"))
          || (paramtypes != null && !fold(paramtypes).equals(fold(rs.getString(3)))))
        continue;
      ids.append(ids.length() == 0 ? "" : ",").append(rs.getInt(1));
    }
    ps.close();
    return ids.toString();
  }

  private static String fold(String types) {
    return types.trim().replaceAll("\\s*,\\s*", ",").replaceAll("\\s+", " ").toLowerCase();
  }

  /** {type code, extended_id}: a built-in type up to code 18 has no extended_id */
  private int[] typeOf(String name) throws SQLException {
    for (int code = 0; code <= 18; code++)
      if (name.trim().equalsIgnoreCase(IfxTypes.IfxTypeToName(code)))
        return new int[] {code, 0};
    PreparedStatement ps = super.prepareStatement(
        "SELECT type, extended_id FROM informix.sysxtdtypes WHERE name = ?");
    ps.setString(1, name.trim());
    ResultSet rs = ps.executeQuery();
    if (!rs.next())
      throw new SQLException("stand-in server: no type " + name);
    int[] type = {rs.getInt(1), rs.getInt(2)};
    ps.close();
    return type;
  }

  /** a system statement's expression: quoted literals and the parameter joined with || */
  private static String evaluate(String expr, String param, String value) throws SQLException {
    StringBuilder out = new StringBuilder();
    for (String part : expr.split("\\|\\|(?=(?:[^']*'[^']*')*[^']*$)")) {
      part = part.trim();
      if (part.startsWith("'") && part.endsWith("'") && part.length() > 1)
        out.append(part.substring(1, part.length() - 1).replace("''", "'"));
      else if (part.equalsIgnoreCase(param))
        out.append(value);
      else
        throw new SQLException("stand-in server: can't evaluate " + part);
    }
    return out.toString();
  }

  private static void runSystem(String command) throws SQLException {
    try {
      // The command runs through sh on this machine with its output read and dropped, and only a
      // non-zero exit status counts as failure; the server's SYSTEM statement runs it on the
      // database host instead.
      Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
      while (p.getInputStream().read() != -1)
        ;
      if (p.waitFor() != 0)
        throw new SQLException("stand-in server: system command failed: " + command);
    } catch (java.io.IOException | InterruptedException e) {
      throw new SQLException("stand-in server: can't run " + command, e);
    }
  }

  private int count(String sql, Object... args) throws SQLException {
    PreparedStatement ps = bind(sql, args);
    ResultSet rs = ps.executeQuery();
    rs.next();
    int n = rs.getInt(1);
    ps.close();
    return n;
  }

  private int update(String sql, Object... args) throws SQLException {
    PreparedStatement ps = bind(sql, args);
    int n = ps.executeUpdate();
    ps.close();
    return n;
  }

  /** an update that must touch a row */
  private int updateOne(String sql, Object... args) throws SQLException {
    int n = update(sql, args);
    if (n == 0)
      throw new SQLException("stand-in server: nothing matches " + args[args.length - 1]);
    return n;
  }

  private PreparedStatement bind(String sql, Object... args) throws SQLException {
    PreparedStatement ps = super.prepareStatement(sql);
    for (int i = 0; i < args.length; i++)
      ps.setObject(i + 1, args[i]);
    return ps;
  }
}
