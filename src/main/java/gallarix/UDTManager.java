/*
 * Installs Java-implemented opaque SQL types on an Informix server over a JDBC connection, removes
 * them, and builds the class and jar files they come from. createUDTClass turns field metadata
 * into generated Java source and compiles it with javac, and createJar packs class files with the
 * jar tool. createUDT checks the jar and class, copies the jar to a server temporary directory,
 * installs it, and then creates the type, its support functions, its casts and its external name.
 * removeUDT undoes these steps in reverse order. Both open and close their own transaction when
 * getDatabaseType returns 1 or 2 and the caller has none, and the isInUserTx field carries that
 * choice from the start of the method to its commit or rollback.
 */
package gallarix;

import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.lang.IfxTypes;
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

/** This class provides methods
 *  1.  To install an JDBC UDT onto the Informix database server when it has
 *      been defined by a user.
 *  2.  To remove the JDBC UDT from the Informix database server.
 *
 */
public class UDTManager
{
    /**
     * A single logger shared by all instances; it is passed with a level number to every
     * writeTrace call.
     */
    private static final Object logger
        = Trace.getLoggerForClass(UDTManager.class);

    /**
     * Every statement, catalog query and transaction call in this class goes through this
     * connection. The constructor casts the caller's Connection to it, so any other Connection
     * class fails there with ClassCastException.
     */
    private IfxConnection conn;
    /**
     * Server-side directory that createUDT copies the jar into before installing it. The
     * constructor picks a default from the server's operating system, and setJarTmpPath replaces
     * it.
     */
    private String jarTmpPath;
    /**
     * Used only to build the messages of the SQLExceptions thrown through IfxErrMsg.
     */
    private Locale locale;
    /**
     * Fetched from the connection only when tracing is enabled at construction time; otherwise it
     * stays null.
     */
    private Trace trace;

    /**
     * Written by createUDT and removeUDT when the database type is 1 or 2. True means the caller
     * already had a transaction open, so the method neither commits nor rolls back and leaves
     * autocommit as it found it.
     */
    private boolean isInUserTx;

/** The constructor accepts an opened database connection as its sole argument.
 *
 */
    public UDTManager(Connection conn)
        throws SQLException
    {
        // Set before the null check so that even the first exception can build its message.
        locale = Locale.getDefault();
        if (conn == null)
        {
            throw IfxErrMsg.getSQLException(-79708, "", locale);
        }
        this.conn = (IfxConnection)conn;

        // Both defaults end with a path separator.
        if (UDRManager.isNTServer(this.conn))
            jarTmpPath = "c:\\Temp\\";
        else
            jarTmpPath = "/tmp/";

        // A missing trace object is reported on standard output rather than thrown, so
        // construction still succeeds.
        if (TraceFlag.isTraceEnabled())
        {
            trace = this.conn.getTrace();
            if (trace == null)
            {
                System.out.println("UDTManager: Trace is NULL");
            }
            else
            {
                trace.writeTrace(logger, 99, "UDTManager: constructor exited");
            }
        }
    }

/** This method installs a JDBC UDT as an opaque type in the Informix
 *  database server.
 *  mdata is an instance of the UDTMetaData class.  It includes information
 *  that describes the Informix SQL UDT.  This information includes:
 *  SQL Type Name,
 *  SQL name of the jar file,
 *  Length and alignment of the UDT,
 *  Support routines and casts.
 *
 */
    public void createUDT(UDTMetaData mdata, String jarfile, String classname, int deploy)
        throws SQLException
	{
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:createUDT(mata,jarfile,classname,deploy) entered");
        }

        // A missing metadata object or class name gives one error code, and a missing SQL type
        // name gives another. Each of these checks runs before transportJarToServer, so none of
        // them leaves a copied jar on the server.
        if (mdata == null)
        {
            throw IfxErrMsg.getSQLException(-79708,"",locale);
        }

        if (classname == null)
        {
            throw IfxErrMsg.getSQLException(-79708,"",locale);
        }

        if (mdata.sqlname == null)
        {
            throw IfxErrMsg.getSQLException(-79849,"",locale);
        }

		// If the jarfile does not exist, or is malformed, an exception will be thrown.
		UDRManager.checkJarFile(jarfile, locale); 

        // Type 0 is rejected outright. Types 1 and 2 later make this method manage its own
        // transaction, and any other value runs the statements without that step.
        int dbtype = conn.getDatabaseType();
        if (dbtype == 0)
            throw IfxErrMsg.getSQLException(-79844, "", locale);

		// If the class cannot be loaded, or does not implement
		// the SQLData interface an exception will be thrown.
        checkUDTClass(classname);

        // A type of the same name already in the catalog stops the install rather than replacing
        // it. When the database type is 1, only types owned by the current user count.
        boolean udtExists = isUDTInSysCatalog(mdata.sqlname);
        if (udtExists)
            throw IfxErrMsg.getSQLException(-79848, "", locale);

        // If a mandatory parameter is missing a SQL Exception should be thrown here.
        String jarFileSQLName = mdata.jarFileSQLName;
        // The jar's SQL name is mandatory because every EXTERNAL NAME clause and the external-name
        // procedure refer to it.
        if (jarFileSQLName == null)
        {
            throw IfxErrMsg.getSQLException(-79843, "", locale);
        }
        UDRManager.checkJarInSysCatalog(jarFileSQLName, conn, locale);

        // Path of the jar copy on the server. Both the catch block below and the normal path after
        // the commit remove it.
        String jarFileInServer = UDRManager.transportJarToServer(jarfile, jarTmpPath,
                                                         conn, locale);

        if (dbtype == 1 || dbtype == 2)
        {
            /* Verify whether a transaction is in progress. If not,
               start a new transaction.
             */
            if (((IfxSqliConnect)conn).isInUserTransaction())
            {
                // The caller's transaction is joined, so the caller decides whether the CREATE
                // statements below are kept.
                isInUserTx = true;
            }
            else
            {
                isInUserTx = false;
                if (TraceFlag.isTraceEnabled())
                {
                    trace.writeTrace(logger, 2, "UDTManager.createUDT(): start new tx");
                }
                // With autocommit off, every statement from here to the commit or rollback below
                // belongs to one transaction that this method owns.
                conn.setAutoCommit(false);
            }
        }

        // The order matters. The jar must be installed before any function names it in EXTERNAL
        // NAME, and the type must exist before routines and casts that use it. The casts name
        // their routines by cast.methodsqlname, so the casts are made after the routine
        // registrations. The external name is set last, once the type exists.
        try {
            UDRManager.installJarNow(jarFileSQLName, jarFileInServer, deploy,
                                     conn);
            registerUDT(mdata);
            registerSupportUDRs(mdata, classname);
            UDRManager.registerUDRs(mdata, classname, mdata.sqlname,
                                    conn, locale);
            registerImplCasts(mdata.implCasts, mdata.sqlname);
            registerExplCasts(mdata.explCasts, mdata.sqlname);
            setExternalName(mdata.sqlname, jarFileSQLName, classname);
        } catch (SQLException e) {
            // When the caller owns the transaction, or the database type is neither 1 nor 2, no
            // rollback is done here. Only the server copy of the jar is removed, and the
            // statements that already ran are not undone.
            if (isInUserTx || (dbtype != 1 && dbtype != 2))
            {
                UDRManager.removeFileInServer(jarFileInServer, conn);
                throw e;
            }
            else
            {
                if (TraceFlag.isTraceEnabled())
                {
                    trace.writeTrace(logger, 2, "UDTManager.createUDT(): " +
                                                "rollback new tx");
                }
                // The rollback undoes every CREATE run since autocommit was turned off. Autocommit
                // is then switched back on before the jar copy is removed and the exception is
                // rethrown.
                conn.rollback();
                conn.setAutoCommit(true);
                UDRManager.removeFileInServer(jarFileInServer, conn);
                throw e;
            }
        }

        // Only a transaction that this method started is committed and returned to autocommit.
        if ((dbtype == 1 || dbtype == 2) && (!isInUserTx))
        {
            if (TraceFlag.isTraceEnabled())
            {
                trace.writeTrace(logger, 2, "UDTManager.createUDT(): " +
                                            "commit new tx");
            }
            conn.commit();

            conn.setAutoCommit(true);
        }

		// The jar copy in the server's temporary directory is removed after the commit here, and
		// after the rollback on the exception path.
		UDRManager.removeFileInServer(jarFileInServer, conn);

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:createUDT(mata,jarfile,classname,deploy) exited");
        }
	}

    /**
     * Builds a Java class for the type from its field metadata, compiles it with javac, and
     * returns the class name. Fields are numbered from 1 to getFieldCount. A length of -1 is
     * rejected here, although registerUDT would treat -1 as variable length.
     */
    public String createUDTClass(UDTMetaData mdata)
        throws SQLException
    {
        // Collects one CodeGenUtil.Field per metadata field, in field-number order, which is the
        // order generateFile receives them in.
        Vector fields = new Vector();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:createUDTClass() entered");
        }

        if (mdata == null)
        {
            throw IfxErrMsg.getSQLException(-79708, "", locale);
        }

        if (mdata.getSQLName() == null)
        {
            throw IfxErrMsg.getSQLException(-79849, "", locale);
        }

        // A type with no fields cannot be generated, and neither can one without a fixed length.
        if (mdata.getFieldCount() < 1)
        {
            throw IfxErrMsg.getSQLException(-79850, "", locale);
        }

        if (mdata.getLength() == -1)
        {
            throw IfxErrMsg.getSQLException(-79851, "", locale);
        }

        CodeGenUtil cg = new CodeGenUtil();
        if (TraceFlag.isTraceEnabled())
        {
                trace.writeTrace(logger, 3, "count is " + mdata.getFieldCount());
        }
        for (int iCount = 1; iCount <= mdata.getFieldCount(); iCount++)
        {
            String name = mdata.getFieldName(iCount);
            int type = mdata.getFieldType(iCount);
            if (TraceFlag.isTraceEnabled())
            {
                trace.writeTrace(logger, 3, "Field = " + iCount + ", '" +
                                 name + "'");
            }

            // A field with no name, or with a type of -1, rejects the whole class before any file
            // is written.
            if (name == null || type == -1)
            {
                throw IfxErrMsg.getSQLException(-79852, "", locale);
            }

            int len = mdata.getFieldLength(iCount);
            // The length is narrowed to short for toStringType, while the procedure-name helpers
            // below receive the full int.
            String typeName = cg.toStringType(type, (short)len);

            // These field types need a length. A length of -1 is refused for string types and for
            // the type codes 10 and 14.
            if ((len == -1) && (IfxTypes.isString(type) ||
                                (type == 10) || (type == 14)))
            {
                throw IfxErrMsg.getSQLException(-79863, "", locale);
            }

            // The read procedure name depends on the type name and length, and the write procedure
            // name also depends on the field name.
            String readProcName = CodeGenUtil.getReadProcName(typeName, len);
            String writeProcName = CodeGenUtil.getWriteProcName(typeName, 
                                                                name, len);

            // Field is an inner class of CodeGenUtil, so it is created through the cg instance.
            fields.addElement(cg.new Field(name, typeName, 
                                           readProcName, writeProcName));
        }

        // compilesource returns the file name unchanged after javac succeeds. The class name is
        // the text before the first dot, so "Point.java" gives "Point".
        String javafilename = compilesource(cg.generateFile(mdata.getSQLName(),
                                                            mdata.getClassName(),
                                                            fields));
        String classname = 
            javafilename.substring(0, javafilename.indexOf('.'));

        // The source is deleted only after a successful compile. If javac fails, the method has
        // already thrown and the .java file stays.
        if (!mdata.keepJavaFile)
        {
            removeClientFile(javafilename);
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 3, "keepJavaFile = " + mdata.keepJavaFile);
            trace.writeTrace(logger, 3, "classname = '" + classname + "'");
            trace.writeTrace(logger, 1, "UDTManager:createUDTClass() exited");
        }
        return classname;
    }

/** This method packs the given class files into a jar file named after
 *  the SQL name in the UDTMetaData argument, and returns the jar file name.
 *
 */
    public String createJar(UDTMetaData mdata, String classnames[])
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
            trace.writeTrace(logger, 1, "UDTManager:createJar() entered");

        if (mdata == null)
        {
            throw IfxErrMsg.getSQLException(-79708,"",locale);
        }

        if (mdata.sqlname == null)
        {
            throw IfxErrMsg.getSQLException(-79849,"",locale);
        }

        /* If a mandatory parameter is missing a SQL Exception should be
           thrown here.
        */
        if (classnames == null)
        {
            throw IfxErrMsg.getSQLException(-79708, "", locale);
        }
        // An empty array gives the same error code as a missing class file below.
        if (classnames.length == 0)
        {
            throw IfxErrMsg.getSQLException(-79853, "", locale);
        }

        // The jar is named after the type, so a type named "point" gives "point.jar". It is a
        // relative path, so it is created in the working directory that the jar process inherits
        // from this JVM.
        String jarfilename = mdata.sqlname + ".jar";
        File clsFileObj = null;
        for (int i = 0; i < classnames.length; i++)
        {
            // Every path is checked before jar runs, so a single missing file stops the method
            // before any jar file is written.
            clsFileObj = new File(classnames[i]);
            if ( !clsFileObj.exists())
            {
                throw IfxErrMsg.getSQLException(-79853, "", locale);
            }
        }
        // Each class file path is one argument, spaces and all. {"A.class", "B.class"} gives
        // "jar cf point.jar A.class B.class".
        String[] cmd = new String[3 + classnames.length];
        cmd[0] = "jar"; cmd[1] = "cf"; cmd[2] = jarfilename;
        System.arraycopy(classnames, 0, cmd, 3, classnames.length);
        if (TraceFlag.isTraceEnabled())
            trace.writeTrace(logger, 3, "cmd is '" + String.join(" ", cmd) + "'");
        try {
          // The array form of exec starts jar directly, without a shell. waitFor blocks until jar
          // exits. A nonzero exit code, an IOException from starting the process, or an
          // interruption all end in the same -79847 SQLException through the catch block.
          Process p = Runtime.getRuntime().exec(cmd);
          if (p.waitFor() != 0)
            throw IfxErrMsg.getSQLException(-79847, "", locale);
        } catch (Exception e) {
          if (TraceFlag.isTraceEnabled()) trace.writeTrace(logger, 3, "exeception occurs : " + e.toString());
          throw IfxErrMsg.getSQLException(-79847, "", locale);
        }
        if (TraceFlag.isTraceEnabled()) trace.writeTrace(logger, 1, "UDTManager:createJar() exited");
        return jarfilename;
    }

    /**
     * Removes a type created by createUDT, together with its casts, the cast routines, and the
     * other Java routines that take the type. The jar itself is left in place, and removeJar
     * handles that. A type that is not in the catalog fails before any transaction setting
     * changes.
     */
    public void removeUDT(String sqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:removeUDT() entered");
        }

        if (sqlname == null)
        {
            throw IfxErrMsg.getSQLException(-79708, "", locale);
        }

        int dbtype = conn.getDatabaseType();
        if (dbtype == 0)
            throw IfxErrMsg.getSQLException(-79844, "", locale);

        // The extended id is looked up before autocommit is touched, because the cast cleanup
        // matches catalog rows by this id rather than by name.
        int xid = getUDTXid(sqlname);

        if (dbtype == 1 || dbtype == 2)
        {
            /* Verify whether a transaction is in progress. If not,
               start a new transaction.
             */
            if (((IfxSqliConnect)conn).isInUserTransaction())
            {
                isInUserTx = true;
            }
            else
            {
                isInUserTx = false;
                // Autocommit is turned off so that all the drops below form one transaction, which
                // this method commits or rolls back.
                conn.setAutoCommit(false);
            }
        }

        // The external name is unset first. The casts and their routines, then the remaining
        // routines that take the type, are dropped next. DROP TYPE comes last because the RESTRICT
        // form refuses a type that is still referenced.
        try {
          unsetExternalName(sqlname);
          unregisterCastsAndCastUDRs(sqlname, xid);
          unregisterNonCastUDRs(sqlname, xid);
          unregisterUDT(sqlname);
        } catch (SQLException e) {
            // This follows the same rule as createUDT: when the transaction is not this method's
            // own, the exception is rethrown without a rollback.
            if (isInUserTx || (dbtype != 1 && dbtype != 2))
            {
                throw e;
            }
            else
            {
                conn.rollback();
                conn.setAutoCommit(true);
                throw e;
            }
        }

        if ((dbtype == 1 || dbtype == 2) && (!isInUserTx))
        {
            conn.commit();

            conn.setAutoCommit(true);
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:removeUDT() exited");
        }
    }

/** This method removes an Jar from the informix JDBC database.  
 *  jarfilesqlname is a parameter that specifies the name by which the jar is
 *  known in the Informix database catalog.
 *
 */
	public void removeJar(String jarfilesqlname, int undeploy)
        throws SQLException
	{
        // Hands the work entirely to UDRManager.removeJarNow with this connection and locale.
        // Neither argument is checked here.
        UDRManager.removeJarNow(jarfilesqlname, undeploy, conn, locale);
	}

/** This method allows the user to set the location of a directory/folder/path
 *  in the database server's operating system, to which a UDT can be
 *  temporarily transported.
 *  path is a String object that specifies the pathname.
 *
 */
    public void setJarTmpPath(String path)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:setJarTmpPath() entered");
        }

        // The value stored is whatever getJarTmpPathNow returns for the given path. The next
        // createUDT copies its jar there.
        this.jarTmpPath = UDRManager.getJarTmpPathNow(this.conn, path, locale);

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:setJarTmpPath() exited");
        }
    }

    /**
     * Loads the class by name and requires it to be a java.sql.SQLData. A class that cannot be
     * found and a class that is not SQLData give different error codes.
     */
    private void checkUDTClass(String classname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:checkUDTClass() entered");
        }

        Class c;
		try {
			// Class.forName with a single argument uses the class loader of UDTManager and
			// initializes the class, so its static initializers run here.
			c = Class.forName(classname);
        	// SQLData declared by the class, by a superclass or through another interface all
        	// count.
            if (!java.sql.SQLData.class.isAssignableFrom(c))
            {
                throw IfxErrMsg.getSQLException(-79854, "", locale);
            }
		} catch (ClassNotFoundException e) {
            throw IfxErrMsg.getSQLException(-79855, "", locale);
		}

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:checkUDTClass() exited");
        }
    }

    /**
     * Returns true if sysxtdtypes holds at least one row in mode 'B' with this name. When the
     * database type is 1, the match also requires the current user as owner.
     */
    private boolean isUDTInSysCatalog(String sqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:isUDTInSysCatalog() entered");
        }

        String sql = null;
        boolean byOwner = (conn.getDatabaseType() == 1);
        if (byOwner) {
            sql = "select name from informix.sysxtdtypes where name = ? " +
                  "and owner = ? " +
                  "and mode = 'B'";
        } else {
            sql = "select name from informix.sysxtdtypes where name = ? " +
                  "and mode = 'B'";
        }
        // The owner parameter is bound only for the two-parameter query. The finally block closes
        // the statement even when the query throws.
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, sqlname);
        if (byOwner)
            stmt.setString(2, conn.getUserName());
        boolean udtExists;
        try {
            ResultSet rs = stmt.executeQuery();
            udtExists = rs.next();
            rs.close();
        } finally {
            stmt.close();
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 3, "sql = " + sql);
            trace.writeTrace(logger, 1, "UDTManager:isUDTInSysCatalog() exited");
        }
        return udtExists;
    }

    /**
     * Returns the extended_id of the first matching mode 'B' row, filtered by owner when the
     * database type is 1. If no row matches, it throws -79856, so the initial value of -1 is never
     * returned.
     */
    private int getUDTXid(String sqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:getUDTXid() entered");
        }

        String sql = null;
        boolean byOwner = (conn.getDatabaseType() == 1);
        if (byOwner) {
            sql = "select extended_id from informix.sysxtdtypes " + 
                  "where owner = ? " + 
                  "and name = ? " +
                  "and mode = 'B'";
        } else {
            sql = "select extended_id from informix.sysxtdtypes " + 
                  "where name = ? " +
                  "and mode = 'B'";
        }
        int xid = -1;
        PreparedStatement stmt = conn.prepareStatement(sql);
        // The parameter order differs between the two queries: in the owner query, the owner comes
        // first and the name second.
        if (byOwner) {
            stmt.setString(1, conn.getUserName());
            stmt.setString(2, sqlname);
        } else {
            stmt.setString(1, sqlname);
        }
        ResultSet rs = stmt.executeQuery();
        boolean udtExists = false;
        // The assignment inside the condition records whether a row was found, and that value is
        // used after the result set is closed.
        if (udtExists = rs.next()) {
            xid = rs.getInt(1);
        }
        rs.close();
        stmt.close();

        if (!udtExists)
        {
            throw IfxErrMsg.getSQLException(-79856, "", locale);
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 3, "sql = " + sql);
            trace.writeTrace(logger, 3, "xid = " + xid);
            trace.writeTrace(logger, 1, "UDTManager:getUDTXid() exited");
        }
        return xid;
    }

    /**
     * Issues CREATE OPAQUE TYPE from the metadata. For example, a type named "point" with length
     * 16 and alignment 8 gives "CREATE OPAQUE TYPE point (internallength = 16, alignment = 8)". A
     * length of -1 becomes "internallength = variable", and an alignment of -1 leaves the
     * alignment clause out.
     */
    private void registerUDT(UDTMetaData mdata)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerUDT() entered");
        }

        String udtSQLName = mdata.sqlname;

        StringBuffer buf = new StringBuffer(30);

        buf.append("CREATE OPAQUE TYPE " + udtSQLName + " (");
        if (mdata.length == -1)
            buf.append("internallength = variable");
        else
            buf.append("internallength = " + mdata.length);
        
        if (mdata.align != -1)
            buf.append(", alignment = " + mdata.align);

        buf.append(")");
        String sql = buf.toString().trim();
        if (TraceFlag.isTraceEnabled()) trace.writeTrace(logger, 3, "sql = " + sql);
        Statement stmt = conn.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerUDT() exited");
        }
    }

    /**
     * Drops the type with RESTRICT, which fails if casts or routines still depend on it. That is
     * why removeUDT calls this method last.
     */
    private void unregisterUDT(String udtsqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unregisterUDT() entered");
        }

        String sql = "DROP TYPE " + udtsqlname + " RESTRICT";
        Statement stmt = conn.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 3, "sql = " + sql);
            trace.writeTrace(logger, 1, "UDTManager:unregisterUDT() exited");
        }
    }

    /**
     * Creates the type's eight input/output support functions. Indexes 0 to 7 of useDefault stand
     * for input, output, send, receive, import, export, binaryimport and binaryexport, as the
     * switch below spells out. Routines supplied in mdata.supportudrs are made from their Java
     * method signatures, and each kind not supplied gets a default function plus a cast.
     */
    private void registerSupportUDRs(UDTMetaData mdata, String classname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerSupportUDRs() entered");
        }

        final int IO_METHODS_NUM = 8;
        boolean[] useDefault = new boolean[IO_METHODS_NUM];
        for (int mType = 0; mType < IO_METHODS_NUM; mType++)
            useDefault[mType] = true;

        Method m = null;
        String mName = null;
        String mSQLName = null;
        String mSQLParams = null;
        String mJavaParams = null;
        String mSQLReturn = null;
        String sql = null;

        Hashtable supportudrs = mdata.supportudrs;
        String udtSQLName = mdata.sqlname;
        String jarFileSQLName = mdata.jarFileSQLName;

        // A single Statement runs every CREATE in this method and is closed at the end.
        Statement stmt = conn.createStatement();
        // The supplied support routines are created first. Each clears its type in useDefault, so
        // the default path below makes routines and casts only for the types not supplied.
        if (supportudrs != null && supportudrs.size() != 0) {
            for (Enumeration e = supportudrs.elements(); e.hasMoreElements();)
            {
                // supportudrinfo.type indexes useDefault, so it must be from 0 to 7. A supplied
                // routine gets only its CREATE FUNCTION here, and the matching cast that the
                // default path would add for that kind is not made.
                UDTMetaData.supportudrinfo supportUDRInfo =
                    (UDTMetaData.supportudrinfo)e.nextElement();
                m = supportUDRInfo.method;
                if (TraceFlag.isTraceEnabled())
                {
                    trace.writeTrace(logger, 3, "m = " + m.toString());
                }
                mName = m.getName();
                mSQLName = supportUDRInfo.sqlname;
                // The parameter and return types become SQL type names for the signature, with the
                // type's class and SQL name passed along for the mapping. The Java parameter names
                // are kept separately for the method reference in EXTERNAL NAME.
                mSQLParams = UDRManager.fromClassesToIfxNames(m.getParameterTypes(), 
                                                      classname, udtSQLName,
                                                      trace, locale);
                mJavaParams = UDRManager.fromClassesToJavaNames(m.getParameterTypes(), 
                                            trace);
                mSQLReturn = UDRManager.fromClassesToIfxNames( 
                                                      new Class[]{m.getReturnType()}, 
                                                      classname, udtSQLName,
                                                      trace, locale);
                // For example, the method toText registered as point_out in jar "pjar" with class
                // "Point" gives "CREATE FUNCTION point_out (...) RETURNS ... EXTERNAL NAME
                // 'pjar:Point.toText(...)' LANGUAGE JAVA NOT VARIANT END FUNCTION". Supplied
                // routines are NOT VARIANT, while the defaults below are VARIANT.
                sql =   "CREATE FUNCTION " + mSQLName + 
                            " (" + mSQLParams + ") " +
                               "RETURNS " + mSQLReturn + " " +
                               "EXTERNAL NAME '" + jarFileSQLName + ":" + 
                                         classname + "." + mName + "(" +
                                         mJavaParams + ")' " +
                               "LANGUAGE JAVA NOT VARIANT END FUNCTION";
                if (TraceFlag.isTraceEnabled())
                {
                    trace.writeTrace(logger, 3, "sql = " + sql);
                }
                stmt.executeUpdate(sql);
                useDefault[supportUDRInfo.type] = false;
            }
        }

        // The input-direction defaults (0, 3, 4, 6) return the type and are bound to
        // IfxDataPointer.IfxDataInput, each with an IMPLICIT cast into the type. The
        // output-direction defaults (1, 2, 5, 7) take the type and are bound to
        // IfxDataPointer.IfxDataOutput, each with an EXPLICIT cast out of it. Names are the SQL
        // type name plus a suffix, such as "point_input".
        for (int mType = 0; mType < IO_METHODS_NUM; mType++)
        {
            if (useDefault[mType]) {
                switch (mType) {
                  case 0:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_input " +
                                  "(lvarchar) " +
                               "RETURNS " + udtSQLName + " " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataInput(java.lang.Object)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE IMPLICIT CAST " +
                             "(lvarchar as " + udtSQLName + 
                             " with " + udtSQLName + "_input)";
                    stmt.executeUpdate(sql);
                  break;
                  case 1:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_output " +
                                  "(" + udtSQLName + ") " +
                               "RETURNS lvarchar " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataOutput(java.sql.SQLData)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE EXPLICIT CAST " +
                             "(" + udtSQLName + " as lvarchar with " + 
                             udtSQLName + "_output)";
                    stmt.executeUpdate(sql);
                  break;
                  case 2:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_send " +
                                  "(" + udtSQLName + ") " +
                               "RETURNS sendrecv " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataOutput(java.sql.SQLData)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE EXPLICIT CAST " +
                             "(" + udtSQLName + " as sendrecv with " + 
                             udtSQLName + "_send)";
                    stmt.executeUpdate(sql);
                  break;
                  case 3:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_receive " +
                                  "(sendrecv) " +
                               "RETURNS " + udtSQLName + " " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataInput(java.lang.Object)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE IMPLICIT CAST " +
                             "(sendrecv as " + udtSQLName +
                             " with " + udtSQLName + "_receive)";
                    stmt.executeUpdate(sql);
                  break;
                  case 4:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_import " +
                                  "(impexp) " +
                               "RETURNS " + udtSQLName + " " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataInput(java.lang.Object)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE IMPLICIT CAST " +
                             "(impexp as " + udtSQLName +
                             " with " + udtSQLName + "_import)";
                    stmt.executeUpdate(sql);
                  break;
                  case 5:
                    sql =   "CREATE FUNCTION " + udtSQLName + "_export " +
                                  "(" + udtSQLName + ") " +
                               "RETURNS impexp " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataOutput(java.sql.SQLData)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE EXPLICIT CAST " +
                             "(" + udtSQLName + " as impexp with " + 
                             udtSQLName + "_export)";
                    stmt.executeUpdate(sql);
                  break;
                  case 6:
                    sql =   "CREATE FUNCTION " + udtSQLName + 
                                 "_binaryimport " +
                                  "(impexpbin) " +
                               "RETURNS " + udtSQLName + " " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataInput(java.lang.Object)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE IMPLICIT CAST " +
                             "(impexpbin as " + udtSQLName +
                             " with " + udtSQLName + "_binaryimport)";
                    stmt.executeUpdate(sql);
                  break;
                  case 7:
                    sql =   "CREATE FUNCTION " + udtSQLName + 
                                 "_binaryexport " +
                                  "(" + udtSQLName + ") " +
                               "RETURNS impexpbin " +
                               "EXTERNAL NAME " +
                               "'com.informix.jdbc.IfxDataPointer." +
                               "IfxDataOutput(java.sql.SQLData)' " +
                               "LANGUAGE JAVA VARIANT END FUNCTION";
                    stmt.executeUpdate(sql);
                    sql = "CREATE EXPLICIT CAST " +
                             "(" + udtSQLName + " as impexpbin with " + 
                             udtSQLName + "_binaryexport)";
                    stmt.executeUpdate(sql);
                  break;
                } // end switch
            }
        }

        stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerSupportUDRs() exited");
        }
    }


    /**
     * For each castinfo, creates an implicit cast from the named built-in type into the UDT, using
     * the routine cast.methodsqlname. A null or empty vector creates no statement at all.
     */
    private void registerImplCasts(Vector castVec, String udtsqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerImplCasts() entered");
        }

        String sql = null;
        String ifxname = null;
        UDTMetaData.castinfo cast = null;
        if (castVec != null && castVec.size() != 0) {
            Statement stmt = conn.createStatement();
            if (TraceFlag.isTraceEnabled())
            {
                trace.writeTrace(logger, 3, "castVec's size = " + castVec.size());
            }
            for (int i = 0; i < castVec.size(); i++) 
            {
                cast = (UDTMetaData.castinfo)castVec.elementAt(i);
                // The numeric type code in castinfo is turned into an SQL type name for the CREATE
                // statement.
                ifxname = IfxTypes.IfxTypeToName(cast.ifxtype);
                sql = "CREATE IMPLICIT CAST " +
                         "(" + ifxname + " as " + udtsqlname + " with " +
                         cast.methodsqlname + ")";
                stmt.executeUpdate(sql);
            }
            stmt.close();
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerImplCasts() exited");
        }
    }

    /**
     * The mirror of registerImplCasts: explicit casts run from the UDT out to each named type.
     */
    private void registerExplCasts(Vector castVec, String udtsqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerExplCasts() entered");
        }

        String sql = null;
        String ifxname = null;
        UDTMetaData.castinfo cast = null;
        if (castVec != null && castVec.size() != 0) {
            Statement stmt = conn.createStatement();
            if (TraceFlag.isTraceEnabled())
            {
                trace.writeTrace(logger, 3, "castVec's size = " + castVec.size());
            }
            for (int i = 0; i < castVec.size(); i++) 
            {
                cast = (UDTMetaData.castinfo)castVec.elementAt(i);
                ifxname = IfxTypes.IfxTypeToName(cast.ifxtype);
                sql = "CREATE EXPLICIT CAST " +
                         "(" + udtsqlname + " as " + ifxname + " with " +
                         cast.methodsqlname + ")";
                stmt.executeUpdate(sql);
            }
            stmt.close();
        }

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:registerExplCasts() exited");
        }
    }

    /**
     * Drops every cast whose argument or result is this type's extended id, filtered by owner when
     * the database type is 1, and then drops the routine behind each cast. A class of "I" is
     * treated as a cast into the type and anything else as a cast out of it. This matches
     * registerSupportUDRs and registerImplCasts, which make implicit casts into the type and
     * explicit casts out of it.
     */
    private void unregisterCastsAndCastUDRs(String udtsqlname, int udtxid)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unregisterCastsAndCastUDRs() entered");
        }

        String sql     = null;
        // A separate statement runs the drops. Executing on type_stmt would close type_rs while it
        // is still being read.
        Statement drop_stmt = conn.createStatement();

        boolean byOwner = (conn.getDatabaseType() == 1);
        if (byOwner) {
            sql = "select argument_type, argument_xid, result_type, result_xid, " +
                        "routine_name, class " +
                    "from informix.syscasts " + 
                    "where (argument_xid = " + udtxid + " " +
                    "or result_xid = " + udtxid + ") " +
                    "and owner = ?";
        } else {
            sql = "select argument_type, argument_xid, result_type, result_xid, " +
                        "routine_name, class " +
                    "from informix.syscasts " + 
                    "where (argument_xid = " + udtxid + " " +
                    "or result_xid = " + udtxid + ")";
        }
        PreparedStatement type_stmt = conn.prepareStatement(sql);
        if (byOwner)
            type_stmt.setString(1, conn.getUserName());
        ResultSet type_rs = type_stmt.executeQuery();

        while (type_rs.next()) {
          int argument_type = type_rs.getInt(1);
          int argument_xid = type_rs.getInt(2);
          int result_type = type_rs.getInt(3);
          int result_xid = type_rs.getInt(4);
          String routine = type_rs.getString(5);
          String castclass = type_rs.getString(6);
          if (TraceFlag.isTraceEnabled())
          {
              trace.writeTrace(logger, 3, "UDTManager: ");
              trace.writeTrace(logger, 3, "\targument_type = " + 
                           argument_type + ", argument_xid = " + argument_xid);
              trace.writeTrace(logger, 3, "\tresult_type = " + 
                           result_type + ", result_xid = " + result_xid);
              trace.writeTrace(logger, 3, "\troutine = " + routine);
              trace.writeTrace(logger, 3, "\tcastclass = " + castclass);
          }

          String ifxname = null;
          if (castclass.equals("I")) {
              // Type codes of 18 or less are named through IfxTypeToName. Larger codes are looked
              // up in sysxtdtypes by the extended id.
              if (argument_type <= 18)
                  ifxname = IfxTypes.IfxTypeToName( argument_type );
              else
                  ifxname = getXTypeName( argument_xid );
              sql = "DROP CAST " + "(" + ifxname + " as " + udtsqlname + ")";
          } else {
              if (result_type <= 18)
                  ifxname = IfxTypes.IfxTypeToName( result_type );
              else
                  ifxname = getXTypeName( result_xid );
              sql = "DROP CAST " + "(" + udtsqlname + " as " + ifxname + ")";
          }
          drop_stmt.executeUpdate(sql);
          // The cast is dropped before its routine, because the routine cannot be dropped while
          // the cast still uses it.
          sql = "DROP ROUTINE " + routine;
          drop_stmt.executeUpdate(sql);
        }
        type_rs.close();
        drop_stmt.close();
        type_stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unregisterCastsAndCastUDRs() exited");
        }
    }

    /**
     * Drops the Java routines whose parameter list contains the type, naming each one by its exact
     * signature so that only that overload is dropped. A separate drop statement keeps proc_rs
     * open while the drops run.
     */
    private void unregisterNonCastUDRs(String udtsqlname, int udtxid)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unregisterNonCastUDRs() entered");
        }

        String sql     = null;
        Statement drop_stmt = conn.createStatement();

        boolean byOwner = (conn.getDatabaseType() == 1);
        if (byOwner) {
            sql = "select procname, isproc, paramtypes::lvarchar " + 
                    "from informix.sysprocedures " +
                    "where paramtypes::lvarchar like ? " +
                    "and langid = (select langid from informix.sysroutinelangs " +
                               "where langname = 'java') " +
                    "and owner = ?";
        } else {
            sql = "select procname, isproc, paramtypes::lvarchar " + 
                    "from informix.sysprocedures " +
                    "where paramtypes::lvarchar like ? " +
                    "and langid = (select langid from informix.sysroutinelangs " +
                               "where langname = 'java')";
        }
        PreparedStatement proc_stmt = conn.prepareStatement(sql);
        // The pattern finds the type name anywhere in the parameter-list text, and the loop below
        // keeps only the routines that take the type itself in some position, not only those
        // createUDT made. Cast routines were already dropped and no longer appear here.
        proc_stmt.setString(1, "%" + udtsqlname + "%");
        if (byOwner)
            proc_stmt.setString(2, conn.getUserName());
        ResultSet proc_rs = proc_stmt.executeQuery();

        while (proc_rs.next()) {
          String procname = proc_rs.getString(1);
          String isproc = proc_rs.getString(2);
          String paramtypes = proc_rs.getString(3);
          // A longer name holding the type's name, or one matched by the "_" wildcard, is
          // another type's: its routines stay.
          boolean takesType = false;
          // For example, paramtypes "integer, point" splits into "integer" and "point". For the
          // type "POINT", the second piece matches because the comparison ignores case.
          for (String paramtype : paramtypes.split(","))
              takesType = takesType || paramtype.trim().equalsIgnoreCase(udtsqlname);
          if (!takesType)
              continue;

          // isproc "f" marks a function. The catalog text of the parameter types is reused as the
          // signature, so routine "area" with "point" gives "DROP FUNCTION area (point)".
          if (isproc.equals("f"))
              sql = "DROP FUNCTION " + procname + " (" + paramtypes + ")";
          else
              sql = "DROP PROCEDURE " + procname + " (" + paramtypes + ")";

          drop_stmt.executeUpdate(sql);
        }
        proc_rs.close();
        drop_stmt.close();
        proc_stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unregisterNonCastUDRs() exited");
        }
    }

    /**
     * Records "jar:class" for the type through the server procedure sqlj.setUDTExtName. For
     * example, jar "pjar" and class "Point" give "pjar:Point", the same form the EXTERNAL NAME
     * clauses use.
     */
    private void setExternalName(String udtsqlname, String jarfilesqlname,
                                    String classname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:setExternalName() entered");
        }

        String sql = "EXECUTE PROCEDURE sqlj.setUDTExtName(?, ?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, udtsqlname);
        stmt.setString(2, jarfilesqlname + ":" + classname);
	    stmt.executeUpdate();
  
	    stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:setExternalName() exited");
        }
    }

    private void unsetExternalName(String udtsqlname)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unsetExternalName() entered");
        }

        // This is the first step of removeUDT, so the type's external name is cleared before its
        // casts and routines are dropped.
        String sql = "EXECUTE PROCEDURE sqlj.unsetUDTExtName(?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, udtsqlname);
	    stmt.executeUpdate();
  
	    stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:unsetExternalName() exited");
        }
    }

    /**
     * Runs javac on the given file and returns the name unchanged. A nonzero exit code or any
     * exception becomes -79847, the same code that createJar uses.
     */
    private String compilesource(String javafilename)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:compilesource() entered");
        }

		// This exec takes a single string, which Runtime.exec splits at whitespace into the
		// program and its arguments.
		String cmd = "javac " + javafilename;
      	if (TraceFlag.isTraceEnabled())
        {
              trace.writeTrace(logger, 3, "cmd is '" + cmd + "'");
        }
      	try {
          	Process child = Runtime.getRuntime().exec(cmd);
          	if (child.waitFor() != 0) 
            	throw IfxErrMsg.getSQLException(-79847, "", locale);
      	} catch (Exception e) {
      		if (TraceFlag.isTraceEnabled())
            {
            	trace.writeTrace(logger, 3, "exception occurs : " + e.toString());
            }
          	throw IfxErrMsg.getSQLException(-79847, "", locale);
      	}

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:compilesource() exited");
        }

		return javafilename;
    }

    /**
     * Returns the name of the extended type with this id, or null if no row exists. The id is an
     * int, so it is placed directly into the SQL text.
     */
    private String getXTypeName(int xid)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:getXTypeName() entered");
        }

        String sql = "select name from informix.sysxtdtypes where extended_id = " + xid;
        String name = null;
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            name = rs.getString(1);
        }
        rs.close();
        stmt.close();

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 3, "sql = " + sql); 
            trace.writeTrace(logger, 3, "name = " + name); 
            trace.writeTrace(logger, 1, "UDTManager:getXTypeName() exited");
        }
        return name;
    }

    /**
     * Deletes a file on the client by running "rm -f" as a separate process. The -f flag makes a
     * missing file exit with success. A nonzero exit code or any exception becomes -79858.
     */
    private void removeClientFile(String filename)
        throws SQLException
    {
        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:removeClientFile() entered");
        }

		String cmd = "rm -f " + filename;
      	if (TraceFlag.isTraceEnabled())
        {
              trace.writeTrace(logger, 3, "cmd is '" + cmd + "'");
        }
      	try {
          	Process child = Runtime.getRuntime().exec(cmd);
          	if (child.waitFor() != 0) 
            	throw IfxErrMsg.getSQLException(-79858, "", locale);
      	} catch (Exception e) {
      		if (TraceFlag.isTraceEnabled())
            {
            	trace.writeTrace(logger, 3, "exception occurs : " + e.toString());
            }
          	throw IfxErrMsg.getSQLException(-79858, "", locale);
      	}

        if (TraceFlag.isTraceEnabled())
        {
            trace.writeTrace(logger, 1, "UDTManager:removeClientFile() exited");
        }
    }

}
