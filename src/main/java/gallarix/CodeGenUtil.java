/*
 * Maps server type codes to Java types and to SQLInput and SQLOutput calls, and writes the Java
 * source of an SQLData class whose fields are declared, read and written in one order. A caller
 * builds Field objects from the type names of toStringType and the call texts of getReadProcName
 * and getWriteProcName, collects them in a Vector and passes that to generateFile. Fields are
 * positional in the generated class, so the Vector order fixes the stream order. Any I/O failure
 * while writing the source is reported as an SQLException with code -79847.
 */
package gallarix;

import com.informix.util.IfxErrMsg;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

/** Generates the Java source of a class implementing java.sql.SQLData for an opaque type,
 *  one field per Field, for UDTManager.createUDTClass.
 *
 */
public class CodeGenUtil
{
    // Units of a datetime or interval qualifier, (digits << 8) | (first << 4) | last.
    private static final int YEAR = 0;
    private static final int MONTH = 2;
    /**
     * Compared with the first and last unit nibbles of a qualifier: first HOUR and last SECOND
     * selects java.sql.Time.
     */
    private static final int HOUR = 6;
    private static final int SECOND = 10;

    /**
     * Field is an inner class, so making one needs a CodeGenUtil instance (cg.new Field(...)); the
     * proc names hold only the call text, and generateFile puts "stream." in front of it.
     */
    public class Field
    {
        String name;
        String typeName;
        String readProcName;
        String writeProcName;

        public Field(String name, String typeName, String readProcName,
                     String writeProcName)
        {
            this.name = name;
            this.typeName = typeName;
            this.readProcName = readProcName;
            this.writeProcName = writeProcName;
        }
    }

    public CodeGenUtil()
    {
    }

/** Returns the Java type of a field of the given server type, the reverse of
 *  UDRManager.JavaToIfxNameTable. For datetime and interval, len carries the qualifier.
 *
 */
    public String toStringType(int ifxtype, short len)
    {
        // Bits 4 to 7 give the first unit and bits 0 to 3 the last; the digit count above bit 8
        // plays no part. For (6 << 8) | (6 << 4) | 10, first is 6 and last is 10.
        int first = (len >> 4) & 0xf;
        int last = len & 0xf;
        // Codes not listed fall through to the null return.
        switch (ifxtype)
        {
          case 0: case 13: case 15: case 16: case 43:
            return "java.lang.String";
          case 1:
            return "short";
          case 2: case 6:
            return "int";
          case 17: case 18: case 52:
            return "long";
          case 3:
            return "double";
          case 4:
            return "float";
          case 5: case 8:
            return "java.math.BigDecimal";
          case 7:
            return "java.sql.Date";
          case 45:
            return "boolean";
          case 10:
            // Only an hour-to-second qualifier gives Time; year to second (first 0, last 10) and
            // every other qualifier give Timestamp.
            if (first == HOUR && last == SECOND)
                return "java.sql.Time";
            return "java.sql.Timestamp";
          case 14:
            // Only year to month exactly gives IntervalYM: (6 << 8) | 2 has first 0 and last 2,
            // while (9 << 8) | (4 << 4) | 10 has first 4 and gives IntervalDF.
            if (first == YEAR && last == MONTH)
                return "com.informix.lang.IntervalYM";
            return "com.informix.lang.IntervalDF";
        }
        return null;
    }

    /**
     * Any type not named here, such as com.informix.lang.IntervalYM, maps to "Object", which sends
     * the field through readObject and writeObject.
     */
    private static String procSuffix(String typeName)
    {
        if (typeName.equals("java.lang.String")) return "String";
        if (typeName.equals("short")) return "Short";
        if (typeName.equals("int")) return "Int";
        if (typeName.equals("long")) return "Long";
        if (typeName.equals("double")) return "Double";
        if (typeName.equals("float")) return "Float";
        if (typeName.equals("boolean")) return "Boolean";
        if (typeName.equals("java.math.BigDecimal")) return "BigDecimal";
        if (typeName.equals("java.sql.Date")) return "Date";
        if (typeName.equals("java.sql.Time")) return "Time";
        if (typeName.equals("java.sql.Timestamp")) return "Timestamp";
        return "Object";
    }

/** Returns the java.sql.SQLInput call that reads a field of the given Java type.
 *
 */
    public static String getReadProcName(String typeName, int len)
    {
        // For example "int" gives "readInt()", while an interval type gives "readObject()", which
        // generateFile casts back to the field type.
        return "read" + procSuffix(typeName) + "()";
    }

/** Returns the java.sql.SQLOutput call that writes the named field of the given Java type.
 *  A field that java.sql has no typed call for is written with writeObject(Object, SQLType)
 *  as java.sql.JDBCType.OTHER.
 *
 */
    public static String getWriteProcName(String typeName, String name, int len)
    {
        // For example ("int", "radius") gives "writeInt(radius)", and an interval field named span
        // gives "writeObject(span, java.sql.JDBCType.OTHER)".
        if (procSuffix(typeName).equals("Object"))
            return "writeObject(" + name + ", java.sql.JDBCType.OTHER)";
        return "write" + procSuffix(typeName) + "(" + name + ")";
    }

/** Writes <className>.java into the working directory and returns that file name.
 *
 */
    public String generateFile(String sqlname, String className, Vector fields)
        throws SQLException
    {
        String filename = className + ".java";
        try {
            // PrintWriter does not throw on write errors, so the checkError call after close is
            // what detects a failed write; the IOException it raises lands in the same catch as a
            // failed open.
            PrintWriter out = new PrintWriter(new FileWriter(filename));
            out.println("public class " + className + " implements java.sql.SQLData");
            out.println("{");
            for (int i = 0; i < fields.size(); i++)
            {
                Field f = (Field)fields.elementAt(i);
                out.println("    public " + f.typeName + " " + f.name + ";");
            }
            out.println();
            out.println("    public String getSQLTypeName()");
            out.println("    {");
            out.println("        return \"" + sqlname + "\";");
            out.println("    }");
            out.println();
            out.println("    public void readSQL(java.sql.SQLInput stream, String type)");
            out.println("        throws java.sql.SQLException");
            out.println("    {");
            for (int i = 0; i < fields.size(); i++)
            {
                Field f = (Field)fields.elementAt(i);
                // readObject returns Object and needs a cast to the field type, whereas the typed
                // calls already return it, for example "span =
                // (com.informix.lang.IntervalYM)stream.readObject();".
                String cast = f.readProcName.startsWith("readObject")
                              ? "(" + f.typeName + ")" : "";
                out.println("        " + f.name + " = " + cast + "stream." +
                            f.readProcName + ";");
            }
            out.println("    }");
            out.println();
            out.println("    public void writeSQL(java.sql.SQLOutput stream)");
            out.println("        throws java.sql.SQLException");
            out.println("    {");
            // Writes follow the same Vector order as the reads above, because an SQLData stream is
            // read and written by position.
            for (int i = 0; i < fields.size(); i++)
            {
                Field f = (Field)fields.elementAt(i);
                out.println("        stream." + f.writeProcName + ";");
            }
            out.println("    }");
            out.println("}");
            out.close();
            if (out.checkError())
                throw new IOException(filename);
        } catch (IOException e) {
            // Opening and writing failures both end here as -79847, without the file name.
            throw IfxErrMsg.getSQLException(-79847, "", Locale.getDefault());
        }
        return filename;
    }
}
