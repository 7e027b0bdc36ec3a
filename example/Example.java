/*
 * Deploys an opaque type and two Java routines through UDTManager and UDRManager, then removes
 * them again, printing the catalog rows owned by demo and the temp folder's contents after every
 * step. main runs the steps in a fixed order: it sets the jar copy path, describes, generates,
 * packs and creates the point type, then packs this class and registers its two methods, and
 * finally drops the routines, the type and both jars. show and print share the static conn and
 * temp fields, so conn must be assigned before the first show.
 */
import com.informix.jdbc.IfxSqliConnect;

import gallarix.UDRManager;
import gallarix.UDTManager;
import gallarix.UDTMetaData;
import gallarix.UDRMetaData;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Runs every job of the library against the stand-in server from stubs/, and prints what the
 * server holds after each step. Run it in an empty working directory.
 */
public class Example {

    /**
     * Assigned at the start of main and read by print for every catalog query.
     */
    static IfxSqliConnect conn;
    /**
     * A relative path, so the folder is made inside the working directory.
     */
    static File temp = new File("server-tmp");

    /** Deployed as the UDR twice(int). */
    public static int twice(int x) {
        return 2 * x;
    }

    /** Deployed as the UDR greet(lvarchar). */
    public static void greet(String name) {
        System.out.println("hello " + name);
    }

    public static void main(String[] args) throws Exception {
        conn = new IfxSqliConnect("demo", "demo", 2, "11.70.UC1");
        UDTManager udts = new UDTManager(conn);
        UDRManager udrs = new UDRManager(conn);

        // The folder is created before its absolute path is handed to each manager, and each
        // manager is given the path separately.
        temp.mkdirs();
        udts.setJarTmpPath(temp.getAbsolutePath());
        udrs.setJarTmpPath(temp.getAbsolutePath());
        show("setJarTmpPath: jars are copied to " + temp);

        UDTMetaData point = new UDTMetaData();
        point.setSQLName("point");
        point.setClassName("Point");
        // Both fields have type 2, which CodeGenUtil.toStringType maps to int, and the fixed
        // length of 8 is what the two of them fill.
        point.setLength(8);
        // setFieldCount reallocates the field arrays, so it has to come before setFieldName and
        // setFieldType, whose positions run from 1 to the count.
        point.setFieldCount(2);
        point.setFieldName(1, "x");
        point.setFieldType(1, 2);
        point.setFieldName(2, "y");
        point.setFieldType(2, 2);
        // The returned class name is reused both as the class file to pack and as the class
        // createUDT looks up in the jar.
        String className = udts.createUDTClass(point);
        show("createUDTClass: " + className + ".class");
        String jar = udts.createJar(point, new String[] {className + ".class"});
        show("createJar: " + jar);
        // The jar SQL name is set only now, after createJar and before createUDT, which is the
        // call that reads it.
        point.setJarFileSQLName("point_jar");
        udts.createUDT(point, jar, className, 0);
        show("createUDT point from " + jar);

        UDRMetaData routines = new UDRMetaData();
        routines.setJarFileSQLName("example_jar");
        // getMethod needs the parameter types to pick the method; the second argument is the SQL
        // name the routine gets.
        routines.setUDR(Example.class.getMethod("twice", int.class), "twice");
        routines.setUDR(Example.class.getMethod("greet", String.class), "greet");
        // createJar packs this class too; the jar is named after the SQL name it is given
        UDTMetaData packing = new UDTMetaData();
        packing.setSQLName("example");
        // Example.class is looked up by that file name when the jar is packed.
        String routinesJar = udts.createJar(packing, new String[] {"Example.class"});
        // "Example" names the class inside the jar whose methods were registered in routines.
        udrs.createUDRs(routines, routinesJar, "Example", 0);
        show("createUDRs twice and greet from " + routinesJar);

        // With a Class array only the routine with that signature is dropped; the call without one
        // drops by name alone.
        udrs.removeUDR("twice", new Class[] {int.class});
        show("removeUDR twice(int)");
        udrs.removeUDR("greet");
        show("removeUDR greet");
        udts.removeUDT("point");
        show("removeUDT point");
        // The jars are removed last, after the routines and the type deployed from them are gone.
        udrs.removeJar("example_jar", 0);
        udts.removeJar("point_jar", 0);
        show("removeJar example_jar and point_jar");
    }

    /**
     * Prints a header line, then four catalog queries, then the temp folder listing; temp.list()
     * gives null when the folder is missing, which Arrays.toString prints as "null".
     */
    static void show(String step) throws Exception {
        System.out.println("== " + step);
        print("sysxtdtypes", "select extended_id, name, length, externalname"
              + " from informix.sysxtdtypes where owner = 'demo'");
        print("syscasts", "select argument_type, result_type, routine_name, class"
              + " from informix.syscasts where owner = 'demo'");
        print("sysprocedures", "select procname, isproc, paramtypes, externalname"
              + " from informix.sysprocedures where owner = 'demo'");
        print("retained_jars", "select jarname from sqlj.retained_jars");
        System.out.println("  temp folder: " + Arrays.toString(temp.list()));
    }

    /**
     * A new Statement is made per query, and each row is printed with its columns joined by " | ".
     */
    static void print(String table, String sql) throws Exception {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        System.out.println("  " + table + ":");
        while (rs.next()) {
            StringBuilder row = new StringBuilder("    ");
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                row.append(c == 1 ? "" : " | ").append(rs.getString(c));
            System.out.println(row);
        }
        stmt.close();
    }
}
