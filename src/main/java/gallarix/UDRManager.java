package gallarix;

import com.informix.jdbc.IfmxCallableStatement;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxInteger;
import com.informix.jdbc.IfxLvarchar;
import com.informix.jdbc.IfxSqli;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.util.IfxErrMsg;
import com.informix.util.Trace;
import com.informix.util.TraceFlag;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Deploys Java UDRs to an Informix database. It copies a client jar to a server temp file,
 * installs it with sqlj.install_jar, and registers each method as a SQL routine. One instance
 * wraps one connection, and the isInUserTx field is overwritten on every createUDRs call.
 */
public class UDRManager {

	private static final Object       logger = Trace.getLoggerForClass(UDRManager.class);
    private IfxConnection conn       = null;
    private String        jarTmpPath = null;
    private Locale        locale     = null;
    private Trace         trace      = null;
	private boolean 	  isInUserTx = false;

    /**
     * Keys are Class.getName() forms, such as "int" for primitives and "java.lang.String" for
     * classes. Any type not listed maps to "unknown", which fromClassesToIfxNames rejects. byte
     * and char both map to char(1).
     */
    static Hashtable JavaToIfxNameTable;

    final static String IFX_FILE_TO_FILE = 
        "function informix.ifx_file_to_file(lvarchar,int,lvarchar,int)";
    /**
     * Location flags passed to ifx_file_to_file. One marks a path on the server host and the other
     * a path on the client host.
     */
    final static int LO_SERVER_FILE = 0x10000000;
    final static int LO_CLIENT_FILE = 0x20000000;                         

    static {
      if (JavaToIfxNameTable==null) {
          JavaToIfxNameTable = new Hashtable(30);
          JavaToIfxNameTable.put("boolean", "boolean");
          JavaToIfxNameTable.put("char",    "char(1)");
          JavaToIfxNameTable.put("byte",    "char(1)");
          JavaToIfxNameTable.put("short",   "smallint");
          JavaToIfxNameTable.put("int",     "int");
          JavaToIfxNameTable.put("long",    "int8");
          JavaToIfxNameTable.put("float",   "smallfloat");
          JavaToIfxNameTable.put("double",  "float");
          JavaToIfxNameTable.put("java.lang.String",
                                            "lvarchar");
          JavaToIfxNameTable.put("java.math.BigDecimal",
                                            "decimal");
          JavaToIfxNameTable.put("java.lang.Boolean",
                                            "boolean");
          JavaToIfxNameTable.put("java.lang.Integer",
                                            "int");
          JavaToIfxNameTable.put("java.lang.Short",
                                            "smallint");
          JavaToIfxNameTable.put("java.lang.Long",
                                            "int8");
          JavaToIfxNameTable.put("java.lang.Float",
                                            "smallfloat");
          JavaToIfxNameTable.put("java.lang.Double",
                                            "float");
          JavaToIfxNameTable.put("java.sql.Date",
                                            "date");
          JavaToIfxNameTable.put("java.sql.Time",
                                            "datetime hour to second");
          JavaToIfxNameTable.put("java.sql.Timestamp",
                                            "datetime year to fraction(5)");
          JavaToIfxNameTable.put("com.informix.lang.IntervalYM",
                                            "interval year to month");
          JavaToIfxNameTable.put("com.informix.lang.IntervalDF",
                                            "interval day to fraction(5)");
          JavaToIfxNameTable.put("java.sql.Blob",
                                            "blob");
          JavaToIfxNameTable.put("java.sql.Clob",
                                            "clob");
      }
    }

  /**
   * UDRManager class constructor
   */
  public 
  UDRManager(Connection conn)
    throws SQLException {

    // The temp path is chosen from the server's OS, not the client's, because the jar is written
    // to the server's file system.
    locale = Locale.getDefault();               // get default locale
    if (conn == null)                           // check if parameter conn
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale); // is null
    this.conn = (IfxConnection)conn;            // store parameter conn

    /* set jarTmpPath depending on server environment 
     */
    if (isNTServer(this.conn))
             jarTmpPath = "c:\\Temp\\";  
    else jarTmpPath = "/tmp/";

	// The trace field is only set when tracing is on at construction. Later trace calls rely on
	// the flag still being on.
	if (TraceFlag.isTraceEnabled())
	{
		trace = this.conn.getTrace();
		if (trace == null)
			System.out.println("UDRManager: Trace is NULL");
		else 	trace.writeTrace(logger, 1, "UDRManager: constructor exited");
	}

  }

  /**
   * Given a jar file, deploy its UDRs in it to an Informix database.
   * The following steps are done in this method:
   *   1. install jar file.
   *   2. register UDRs from Java code to the database.
   *
   * @param mdata      UDRMetaData object 
   * @param jarfile    jar file to be deployed
   * @param classname  class name that contains the UDRs
   * @param deploy     deploy flag passed to sqlj.install_jar
   *
   * @exception SQLException    whenever any errors
   */
  public void 
  createUDRs(UDRMetaData mdata, String jarfile, 
             String classname, int deploy)
    throws SQLException {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:createUDRs() entered");

    if (mdata == null)         // check if mdata param is null
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

    if (classname == null)    // check if classname is null
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

    // Every argument and catalog check runs before anything is copied to the server, so a rejected
    // call leaves no temp file behind.
    checkJarFile(jarfile, locale); // check if jarfile is ready

    // A database type of 0 is rejected outright. Only types 1 and 2 get explicit transaction
    // handling below.
    int dbtype = conn.getDatabaseType();
    if (dbtype == 0)
      throw IfxErrMsg.getSQLException(-79844,
                                      "",locale); 

    /* check if there are UDRs and the corresponding SQL name
     * has been set
     */
    Hashtable udrs = mdata.udrs;
    if (udrs == null || udrs.size() == 0)
      throw IfxErrMsg.getSQLException(-79842,
                                      "",locale);

    /* check if jar file sql name is specified in mdata
     */
    String jarFileSQLName = mdata.jarFileSQLName;
    if (jarFileSQLName == null)
      throw IfxErrMsg.getSQLException(-79843,
                                      "",locale);
    // A jar already recorded in sqlj.retained_jars fails here, before the transport step.
    checkJarInSysCatalog(jarFileSQLName, conn, locale);

    /* transport jar file to target server
     */
    String jarFileInServer = 
      transportJarToServer(jarfile, jarTmpPath, conn, locale);

    /* install jar file to the database
     */
    if (dbtype == 1 ||
        dbtype == 2) {
      // remember whether in iDS tx before
      if (((IfxSqliConnect)conn).isInUserTransaction())
		isInUserTx = true;
      else {
        // A transaction already open by the caller is left alone. Only one started here is later
        // committed, rolled back, and returned to autocommit.
        isInUserTx = false;
        // start a SQL transaction for iDS DBs
        conn.setAutoCommit(false);
      }
    }

    try {
      // install jar file; register UDRs
      installJarNow(jarFileSQLName, jarFileInServer, deploy, conn);
      registerUDRs(mdata, classname, null, conn, locale);
    } catch (SQLException se) {
      // Rollback only undoes a transaction this method started. Inside the caller's transaction,
      // the caller decides what happens after the rethrow.
      if ((dbtype == 1 ||
          dbtype == 2) && !isInUserTx) {
        conn.rollback();
        conn.setAutoCommit(true);
      }
      removeFileInServer(jarFileInServer, conn);
      throw se;
    }

    // The commit comes before the temp file is removed, so removal is not part of the install
    // transaction. On the exception path the temp file is removed before the rethrow.
    if ((dbtype == 1 ||
        dbtype == 2) && !isInUserTx) {
      // commit the transaction; reset autocommit to true for 
      // iDS transaction
      conn.commit();
      conn.setAutoCommit(true);
    }

    // remove the temporary jar file in server
    removeFileInServer(jarFileInServer, conn);

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:createUDRs() exited");
  }

  /** 
   * Remove a UDR from the database. After removing all UDRs
   * from a jar file, this jar file can be removed by call
   * removeJarNow() method.
   *
   * @param sqlname   UDR SQL name
   * @exception SQLException  whenever any errors
   */
  public void
  removeUDR(String sqlname)
    throws SQLException {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:removeUDR(String) entered");

    if (sqlname == null)
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

    // No parameter list is given, so the server resolves the routine by name alone.
    String sql = "DROP ROUTINE " + sqlname;

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "sql = " + sql);

    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sql);
    } finally {
      stmt.close();
    }

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:removeUDR(String) exited");
  }

  /** 
   * Remove a UDR from the database. After removing all UDRs
   * from a jar file, this jar file can be removed by call
   * removeJarNow() method.
   *
   * @param sqlname        UDR SQL name
   * @param methodparams   java.lang.Class array
   * @exception SQLException  whenever any errors
   */
  public void
  removeUDR(String sqlname, Class[] methodparams)
    throws SQLException {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:removeUDR(String, Class[]) entered");

    if (sqlname == null)
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

    String sqlparams = "";
    // With a null or empty array the statement becomes "DROP ROUTINE name()", meaning a routine
    // with no parameters.
    if (methodparams != null)
    sqlparams = fromClassesToIfxNames(methodparams, null, null, trace, locale);
    String sql = "DROP ROUTINE " + sqlname + "(" + sqlparams + ")";

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "sql = " + sql);
    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sql);
    } finally {
      stmt.close();
    }
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:removeUDR(String, Class[]) exited");
  }

  /** 
   * Remove an installed jar from the server
   *
   * @param jarfilesqlname  Jar File SQL Name
   * @param undeploy        Whether to remove UDRs from jar file
   * @exception SQLException  whenever any errors
   */
  public void
  removeJar(String jarfilesqlname, int undeploy)
    throws SQLException {

    removeJarNow(jarfilesqlname, undeploy, conn, locale);
  }

  /** 
   * Set temporary path for jar file.
   * Overrides the default path chosen in the constructor.
   *
   * @param path   Jar File temp path
   * @exception SQLException  whenever any errors
   */
  public void
  setJarTmpPath(String path)
    throws SQLException {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:setJarTmpPath() entered");

    jarTmpPath = getJarTmpPathNow(conn, path, locale);

	if (TraceFlag.isTraceEnabled())
	{
		trace.writeTrace(logger, 3, "jarTmpPath = " + jarTmpPath);
		trace.writeTrace(logger, 1, 
			"UDRManager:setJarTmpPath() exited");
	}
  }

  // The following are static utility methods

  /**
   * Return whether the server is a NT server
   * @param conn   IfxConnection object      
   * @exception SQLException              whenever any errors
   */
  static boolean 
  isNTServer(IfxConnection conn)
    throws SQLException {

    boolean NTserver = false;
    int     points   = 0;

    // return false if conn is null
    if (conn == null)
      return false;

    String dbversion = conn.getDbVersion();
    // Detection only looks at the version string. A server is taken as NT when the character after
    // the second '.' is 'T'. For example, "9.40.TC1" has its second dot at index 4 followed by
    // 'T', so the result is true. The loop stops as soon as a match is found.
    for (int i=0; i < dbversion.length() && !NTserver; i++)
        if (dbversion.charAt(i) == '.')
            if ((++points) == 2 && dbversion.charAt(i+1) == 'T')
                NTserver = true;
    return NTserver;
  }

  /**
   * Return correct jar temporary directory on both Unix and
   * Nt servers
   *
   * @param conn   IfxConnection object
   * @exception SQLException  whenever any errors
   */
  static String 
  getJarTmpPathNow(IfxConnection conn, String path, Locale locale)
    throws SQLException {

    if (path == null)
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);
    // The separator is appended for the server's OS. For example, "/var/tmp" becomes "/var/tmp/"
    // on Unix, and "D:\jars" becomes "D:\jars\" on NT.
    if (isNTServer(conn)) 
      return (path + "\\");
    else  return (path + "/");
  }
  
  /**
   * Check if a given jarfile is correct or not
   *
   * @param jarfile  jar file
   * @exception SQLException  if jarfile is not ready
   */
  static void
  checkJarFile(String jarfile, Locale locale)
    throws SQLException {

    if (jarfile == null)
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

    File jarFileObj = new File(jarfile);
    // The file must exist and be readable on the client. A missing or unreadable file gives -79845
    // rather than an I/O exception later.
    if (!jarFileObj.exists() || !jarFileObj.canRead())
    throw IfxErrMsg.getSQLException(-79845,
                                    "",locale);
  }
  
  /**
   * Check if a given jarfilesqlname is in the syscatalog
   *
   * @param jarfilesqlname    JAR file SQL name
   * @param conn              IfxConnection object
   * @param locale            Locale object contents the locale
   * @exception SQLException  whenever any errors
   */
  static void 
  checkJarInSysCatalog(String jarfilesqlname, IfxConnection conn, Locale locale)
    throws SQLException {

    Trace  trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:checkJarInSysCatalog() entered");
	}


    /* Check if table sqlj.retained_jars exists. */
    boolean tabExists = false;
    // On a database without the sqlj.retained_jars table, the duplicate check is skipped and any
    // name is accepted.
    String sql = 
      "select tabname from informix.systables" +
      " where tabname = 'retained_jars' and " +
      "owner = 'sqlj'";

    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(sql);
    tabExists = rs.next();
    rs.close();
    if (!tabExists) {
      // if table not exists, bypass checking
       stmt.close();

	  if (TraceFlag.isTraceEnabled())
		{
			trace.writeTrace(logger, 3, "sql = " + sql);
			trace.writeTrace(logger, 1, 
				"UDRManager:checkJarInSysCatalog() exited");
		}

       return; 
    }

    // Retained jars are keyed by database, user and SQL name. For example, database "mydb", user
    // "usr1" and name "myjar" give "mydb.usr1.myjar".
    String jarfullname = 
                conn.getDbName() + "." + 
                conn.getUserName() + "." +
                jarfilesqlname;
    boolean jarExists = false;
    sql = "select jarname from 'sqlj'.retained_jars" +
          " where jarname = ?";

    PreparedStatement pstmt = conn.prepareStatement(sql);
    pstmt.setString(1, jarfullname);
    rs = pstmt.executeQuery();
    jarExists = rs.next();
    rs.close();
    pstmt.close();
    stmt.close();

    if (jarExists)
    throw IfxErrMsg.getSQLException(-79839,
                                    "",locale);

	if (TraceFlag.isTraceEnabled())
	{
		trace.writeTrace(logger, 3, "sql = " + sql);
		trace.writeTrace(logger, 1, 
			"UDRManager:checkJarInSysCatalog() exited");
	}
  }

  /**
   * Transport jar file to target server. jarfile on the
   * JDBC client machine is copied to a temporary file in 
   * target server.
   *
   * @param jarfile       jar file need to be transported
   * @param jarTmpPath    jar file temp path
   * @param conn          IfxConnection object
   * @exception SQLException   if jarfile is not a jar file or the transport fails
   */
  static String
  transportJarToServer(String jarfile, String jarTmpPath, 
                        IfxConnection conn, Locale locale) 
  throws SQLException {

    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:transportJarToServer() entered");
		trace.writeTrace(logger, 3, "jarfile = '" + jarfile + "'");
		trace.writeTrace(logger, 3, "jarTmpPath = '" + jarTmpPath + "'");
	}

    // The client's separator is used because jarfile is a client path. If no separator is found,
    // idx is -1 and the whole string is taken as the file name.
    String fsep =  System.getProperty("file.separator");
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "fsep = '" + fsep + "'");
    int idx = jarfile.lastIndexOf(fsep);
    String jarnameDotJar = jarfile.substring(idx+1);
    // The check is case-sensitive, so "x.JAR" is rejected with -79846.
    if ( !jarnameDotJar.endsWith(".jar") )
      throw IfxErrMsg.getSQLException(-79846,
                                      "",locale);
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "jarnameDotJar = '" 
														+ jarnameDotJar + "'");

    // create jar temp file in the server
    String jarFileInServer = jarTmpPath + jarnameDotJar;

    // create parameter vector for fastpath calling
    IfxLvarchar ip1 = new IfxLvarchar(jarfile);
    ip1.setConnection(conn);
    ip1.setExtendedTypeName("lvarchar");

    // The argument order is source path, source location, destination path, destination location.
    // This copies the client file to the server path. For example, "/home/u/x.jar" with jarTmpPath
    // "/tmp/" lands at "/tmp/x.jar".
    IfxInteger ip2 = new IfxInteger(LO_CLIENT_FILE);

    IfxLvarchar ip3 = new IfxLvarchar(jarFileInServer);
    ip3.setConnection(conn);
    ip3.setExtendedTypeName("lvarchar");

    IfxInteger ip4 = new IfxInteger(LO_SERVER_FILE);

    Vector inVec = new Vector();
    inVec.addElement(ip1);
    inVec.addElement(ip2);
    inVec.addElement(ip3);
    inVec.addElement(ip4);

    IfxSqli sqli=null;
    // A failure to build the protocol object is reported as -79735, and the original exception
    // only appears in the trace.
    try {
    sqli = new IfxSqli((IfxSqliConnect)conn);
    }
    catch(Exception e) {
      if (TraceFlag.isTraceEnabled()) {
         trace.writeTrace(logger, 3,
                          "exception occurs: " + e.toString());
      }
      throw IfxErrMsg.getSQLException(-79735,
                                      "",locale);
    }
	if (TraceFlag.isTraceEnabled())
	{
		trace.writeTrace(logger, 3, 
							"UDRManager.transportJarToServer():");
		trace.writeTrace(logger, 3, 
							   "Transport from: '" + jarfile + "'");
		trace.writeTrace(logger, 3, 
							   "            to: '" + jarFileInServer + "'");
	}

    // transport jarfile to an object file in server
    sqli.executeFastPath(IFX_FILE_TO_FILE,
                         inVec, false);
    sqli.clear();

    /* the object file may not readable,
     * run "chmod 666" to change its permission
     * (in unix), then make the client's file writable
     */
    if (!isNTServer(conn))
        changeFilePermissionInServer(jarFileInServer, conn);
    // This runs on both server types. The command is picked from the client's own separator.
    changeFilePermissionInClient(jarfile, conn, locale);

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:transportJarToServer() exited");

    return jarFileInServer;
  }

  /**
   * Makes the client jar writable by running chmod a+w where the separator is "/", and attrib -r
   * otherwise. A non-zero exit status or any exception, including the one thrown inside the try,
   * ends as -79838.
   */
  static void
  changeFilePermissionInClient(String jarfile, IfxConnection conn, Locale locale)
    throws SQLException {

    Trace trace = null;
    if(TraceFlag.isTraceEnabled())
    {
    	trace = conn.getTrace();
    	trace.writeTrace(logger, 1, 
    					 "UDRManager:changeFilePermissionInClient() entered");
    }
    

    String[] cmd = null;
    if (System.getProperty("file.separator").equals("/"))
         cmd = new String[] {"chmod", "a+w", jarfile};
    else
         cmd = new String[] {"attrib", "-r", jarfile};
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "cmd is '"+String.join(" ", cmd) +"'");

    try {
    Process child = Runtime.getRuntime().exec(cmd);
    if (child.waitFor() != 0)
      throw IfxErrMsg.getSQLException(-79838,
                                      "",locale);
    }
    catch(Exception e) {
       if(TraceFlag.isTraceEnabled())
	 {
	    trace.writeTrace(logger, 3,
			     "exception occurs: " + e.toString());
	 }
      throw IfxErrMsg.getSQLException(-79838,
                                      "",locale);
    }
    	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:changeFilePermissionInClient() exited");

  }

  // change file permission to 666 in the server

  static void 
  changeFilePermissionInServer(String jarfile, IfxConnection conn)
    throws SQLException {

    // Makes the copied file readable on a Unix server. A throwaway SPL procedure runs the shell
    // command on the server host and is then dropped. The name is fixed, so an existing
    // gallarix_chperm makes the CREATE fail.
    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:changeFilePermissionInServer() entered");
	}
    
    Statement stmt = conn.createStatement();
    String sql = null;
    // In the SQL literal, '' stands for one quote, so the server runs chmod 666 'fname'. On NT the
    // name is wrapped in double quotes instead. The parameter is declared lvarchar(4096), so a
    // long path is passed whole.
    if (isNTServer(conn))
      sql = 
      "CREATE PROCEDURE gallarix_chperm (fname lvarchar(4096)) \n" +
        "system 'cmd /C attrib -r \"' || fname || '\"'; \n" +
      "END PROCEDURE";
    else 
      sql = 
      "CREATE PROCEDURE gallarix_chperm (fname lvarchar(4096)) \n" +
        "system 'chmod 666 ''' || fname || ''''; \n" +
      "END PROCEDURE";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    stmt.execute(sql);

    sql = "EXECUTE PROCEDURE gallarix_chperm (?)";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    PreparedStatement pstmt = conn.prepareStatement(sql);
    // The name is escaped for the quoting style used in the procedure body, so a quote inside the
    // path cannot end the shell argument.
    pstmt.setString(1, shellArgument(jarfile, conn));
    try {
      pstmt.execute();
    } catch (SQLException e) {
      // The procedure is dropped even so, or its fixed name would fail every later CREATE.
      pstmt.close();
      stmt.execute("DROP PROCEDURE gallarix_chperm (lvarchar)");
      throw e;
    }
    pstmt.close();

    // The DROP names the lvarchar signature to match the parameter of the procedure created above.
    sql = "DROP PROCEDURE gallarix_chperm (lvarchar)";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    stmt.execute(sql);

    stmt.close();
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:changeFilePermissionInServer() exited");
  }

  // remove file in server

  static void
  removeFileInServer(String jarfile, IfxConnection conn)
    throws SQLException {

    // Deletes the server temp file, using the same create, execute and drop pattern as
    // changeFilePermissionInServer, with rm on Unix and del on NT.
    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:removeFileInServer() entered");
	}
  
    Statement stmt = conn.createStatement();
    String sql = null;
    if (isNTServer(conn))
      sql = 
      "CREATE PROCEDURE gallarix_rmfile (fname lvarchar(4096)) \n" +
        "system 'cmd /C del \"' || fname || '\"'; \n" +
      "END PROCEDURE";
    else 
      sql = 
      "CREATE PROCEDURE gallarix_rmfile (fname lvarchar(4096)) \n" +
        "system 'rm ''' || fname || ''''; \n" +
      "END PROCEDURE";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    stmt.execute(sql);

    sql = "EXECUTE PROCEDURE gallarix_rmfile (?)";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    PreparedStatement pstmt = conn.prepareStatement(sql);
    pstmt.setString(1, shellArgument(jarfile, conn));
    try {
      pstmt.execute();
    } catch (SQLException e) {
      // The procedure is dropped even so, or its fixed name would fail every later CREATE.
      pstmt.close();
      stmt.execute("DROP PROCEDURE gallarix_rmfile (lvarchar)");
      throw e;
    }
    pstmt.close();

    sql = "DROP PROCEDURE gallarix_rmfile (lvarchar)";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "UDRManager: sql = " + sql);
    stmt.execute(sql);

    stmt.close();

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:removeFileInServer() exited");
  }

  static void
  installJarNow(String jarFileSQLName, String jarFileInServer, 
                int deploy, IfxConnection conn)
    throws SQLException {

    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:installJarNow() entered");
	}


    // sqlj.install_jar takes a URL, so the server path gets a "file:" prefix, for example
    // "file:/tmp/x.jar".
    String jarURLOnServer = "file:" + jarFileInServer;
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, 
			"sql = execute procedure sqlj.install_jar('" + 
			jarURLOnServer + "', '" + jarFileSQLName + "', " + deploy + ")");
    IfmxCallableStatement cstmt = 
        (IfmxCallableStatement)conn.prepareCall("{ call sqlj.install_jar(?,?,?) }");

    cstmt.setString(1, jarURLOnServer);
    cstmt.setString(2, jarFileSQLName);
    cstmt.setInt(    3, deploy);
    cstmt.executeUpdate();
    cstmt.close();

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:installJarNow() exited");
  }

  static 
  void removeJarNow(String jarfilesqlname, int undeploy,
                    IfxConnection conn, Locale locale)
    throws SQLException {

    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, 
			"UDRManager:removeJarNow() entered");
	}


    // Nothing is sent to the server when the name is null.
    if (jarfilesqlname == null)
    throw IfxErrMsg.getSQLException(-79708,
                                    "",locale);

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, 
			"sql = execute procedure sqlj.remove_jar('" +
			jarfilesqlname + "', " + undeploy + ")");
    IfmxCallableStatement cstmt = 
        (IfmxCallableStatement)conn.prepareCall("{ call sqlj.remove_jar(?,?) }");
    cstmt.setString(1, jarfilesqlname);
    cstmt.setInt(    2, undeploy);
    cstmt.executeUpdate();
    cstmt.close();

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:removeJarNow() exited");
  }

  /**
   * Creates one routine per Method key in mdata.udrs. Hashtable order is unspecified, so routines
   * are created in no defined order. A method returning void becomes a PROCEDURE, and any other
   * method becomes a FUNCTION with a RETURNS clause.
   */
  static void
  registerUDRs(UDRMetaData mdata, String classname, 
               String udtsqlname, IfxConnection conn, Locale locale)
    throws SQLException {

    Trace trace = null;
    if (TraceFlag.isTraceEnabled())
	{
		trace = conn.getTrace();
		trace.writeTrace(logger, 1, "UDRManager:registerUDRs() entered");
	}


    Method  m = null;
    String  mName = null;
    String  mSQLName = null;
    String  mSQLParams = null;
    String  mJavaParams = null;
    String  mSQLReturn = null;
    String  sql = null;

    Hashtable udrs = mdata.udrs;
    // With no UDRs this returns without creating a statement.
    if (udrs == null || udrs.size() == 0) {
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:registerUDRs() exited");
      return;
    }

    // jarFileSQLName is checked in createUDRs()
    String jarFileSQLName = mdata.jarFileSQLName;
    Statement stmt = conn.createStatement();
    Enumeration keys = udrs.keys();
    while (keys.hasMoreElements()) {
      m = (Method)keys.nextElement();
	  if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "m = " + m.toString());
      mName = m.getName();
      UDRMetaData.udrinfo udr = (UDRMetaData.udrinfo)udrs.get(m);
      mSQLName = udr.sqlname;
      // The SQL and Java parameter lists are built from the same getParameterTypes() array, so
      // their positions line up. For example, (int, String) gives "int, lvarchar" and "int,
      // java.lang.String".
      mSQLParams = fromClassesToIfxNames(m.getParameterTypes(), 
                                         classname, udtsqlname, trace, locale);
      mJavaParams = fromClassesToJavaNames(m.getParameterTypes(), trace);
      // void has no SQL type; such methods are registered as procedures
      if (m.getReturnType() == Void.TYPE)
        mSQLReturn = "void";
      else
        mSQLReturn = fromClassesToIfxNames(new Class[]{m.getReturnType()}, 
                                           classname, udtsqlname, trace, locale);
      // The EXTERNAL NAME has the form 'jarSQLName:class.method(javaTypes)', for example
      // 'myjar:pkg.C.f(int)'.
      if (mSQLReturn.equals("void"))
       sql = "CREATE PROCEDURE " + mSQLName + 
              " (" + mSQLParams + ") " +
              "EXTERNAL NAME '" + jarFileSQLName + ":" + 
              classname + "." + mName + "(" + mJavaParams + ")' " + 
              "LANGUAGE JAVA " + 
              "NOT VARIANT " + 
              "END PROCEDURE";
      else sql = "CREATE FUNCTION " + mSQLName + 
              " (" + mSQLParams + ") " +
              "RETURNS " + mSQLReturn + " " +
              "EXTERNAL NAME '" + jarFileSQLName + ":" + 
              classname + "." + mName + "(" + mJavaParams + ")' " + 
              "LANGUAGE JAVA " + 
              "NOT VARIANT " + 
              "END FUNCTION";
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, "sql = " + sql);
      try {
        stmt.executeUpdate(sql);
      } catch (SQLException se) {
        stmt.close();
        throw se;
      }
    }
    stmt.close();
	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, "UDRManager:registerUDRs() exited");
  }

  static String 
  fromClassesToJavaNames(Class[] classes, Trace trace) {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:fromClassesToJavaNames() entered");
    int numclass = classes.length;

    // An empty array gives "", which produces "()" in the SQL text.
    if (numclass == 0) return "";

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < numclass; i++) {
      if (i != numclass - 1) 
        buf.append(classes[i].getName() + ", ");
      else buf.append(classes[i].getName());
    }

	if (TraceFlag.isTraceEnabled())
	{
		trace.writeTrace(logger, 3, "buf = '" +
			buf.toString() + "'");
		trace.writeTrace(logger, 1, 
			"UDRManager:fromClassesToJavaNames() exited");
	}
    return buf.toString();
  }

  static String 
  fromClassesToIfxNames(Class[] classes, String classname, String udtsqlname, 
                        Trace trace, Locale locale) 
  throws SQLException {

	if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 1, 
			"UDRManager:fromClassesToIfxNames() entered");
    int     numclass = classes.length;
    String  ifxname = null;
    String  javatypename;

    if (numclass == 0) return "";

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < numclass; i++) {
      
      ifxname = null;
      javatypename = classes[i].getName();
	  if (TraceFlag.isTraceEnabled())
		trace.writeTrace(logger, 3, 
			"javatypename = " + javatypename);

      // A parameter of the class being registered is named by udtsqlname rather than looked up in
      // the table. Without a udtsqlname it is looked up like any other type.
      if (javatypename.equals(classname) && udtsqlname != null) {
        ifxname = udtsqlname;
      } else {

          /* java.lang.Object and java.sql.SQLData parameter/return
           * types are not supported for registration
           */
           if (javatypename.equals("java.lang.Object") ||
               javatypename.equals("java.sql.SQLData"))
			throw IfxErrMsg.getSQLException(-79860,
										"",locale);
         
          // Types without a table entry fail with -79714. The whole list is rejected, not just
          // that one entry.
          ifxname = JavaToIfxName(javatypename);
          if (ifxname.equals("unknown"))
			throw IfxErrMsg.getSQLException(-79714,
				        			"",locale);
      }
      // Entries are joined with ", " and there is no trailing separator.
      if (i != numclass - 1) 
        buf.append(ifxname + ", ");
      else buf.append(ifxname);
    }

	if (TraceFlag.isTraceEnabled())
	{
		trace.writeTrace(logger, 3, "buf = '" +
			buf.toString() + "'");
		trace.writeTrace(logger, 1, 
			"UDRManager:fromClassesToIfxNames() exited");
	}
    return buf.toString();
  }
  
  // file name as it is placed inside quotes of a server shell command
  private static String shellArgument(String fname, IfxConnection conn)
    throws SQLException {
    if (isNTServer(conn))
      return fname;
    // Each ' becomes '\'', which closes the single-quoted shell string, adds an escaped quote and
    // reopens it. For example, O'Neil becomes O'\''Neil. NT names are returned unchanged because
    // they sit inside double quotes.
    return fname.replace("'", "'\\''");
  }

  /**
   * A missing entry gives the "unknown" sentinel rather than null.
   */
  private static String JavaToIfxName(String javatypename) {
    String name = (String)JavaToIfxNameTable.get(javatypename);
    if (name == null)
      return "unknown";
    else return name;
  }

}
