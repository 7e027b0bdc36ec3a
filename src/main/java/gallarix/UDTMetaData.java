/*
 * Extends UDRMetaData so a type carries its own UDRs and jar name, and adds its SQL name, length,
 * alignment, the fields of the class createUDTClass generates, its support routines keyed by kind,
 * and implicit and explicit casts. The fields are package-private for UDTManager to read directly.
 * Field attributes live in parallel arrays indexed by position from 1, and setFieldCount must come
 * before the field setters because it replaces the arrays.
 */
package gallarix;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/** Describes an opaque type for UDTManager: its SQL name, length and alignment, the fields of
 *  the class that createUDTClass generates, and the support routines and casts that createUDT
 *  registers besides the UDRs described through UDRMetaData.
 *
 */
public class UDTMetaData extends UDRMetaData
{
    String sqlname = null;
    /** -1 is a variable-length type. */
    int length = -1;
    /** -1 leaves the alignment clause out. */
    int align = -1;
    /**
     * The tests show the generated .java file kept when this is true and deleted after compiling
     * otherwise.
     */
    boolean keepJavaFile = false;
    String className = null;
    /** Keys are the support types, values supportudrinfo. */
    Hashtable supportudrs = new Hashtable();
    /**
     * Casts are kept in the order they are added, and a Vector accepts duplicates.
     */
    Vector implCasts = new Vector();
    Vector explCasts = new Vector();

    // Fields by position 1 to count; index 0 is unused.
    private String[] fieldNames = new String[1];
    /**
     * The default arrays have length 1, so getFieldCount returns 0 until setFieldCount is called.
     */
    private int[] fieldTypes = new int[1];
    private int[] fieldLengths = new int[1];

    /** type is 0 to 7: input, output, send, receive, import, export, binaryimport and
     *  binaryexport.
     */
    static class supportudrinfo
    {
        Method method;
        String sqlname;
        int type;

        supportudrinfo(Method method, String sqlname, int type)
        {
            this.method = method;
            this.sqlname = sqlname;
            this.type = type;
        }
    }

    static class castinfo
    {
        int ifxtype;
        String methodsqlname;

        castinfo(int ifxtype, String methodsqlname)
        {
            this.ifxtype = ifxtype;
            this.methodsqlname = methodsqlname;
        }
    }

    public UDTMetaData()
    {
    }

    public void setSQLName(String name)
    {
        sqlname = name;
    }

    public String getSQLName()
    {
        return sqlname;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }

    public void setAlignment(int align)
    {
        this.align = align;
    }

    public void setFieldCount(int count)
    {
        // One slot more than count because position 0 is unused: count 2 gives arrays of length 3.
        // Earlier names are dropped, and -1 marks a type or length as unset.
        fieldNames = new String[count + 1];
        fieldTypes = new int[count + 1];
        fieldLengths = new int[count + 1];
        for (int i = 0; i <= count; i++)
        {
            fieldTypes[i] = -1;
            fieldLengths[i] = -1;
        }
    }

    public int getFieldCount()
    {
        // For example, after setFieldCount(4) the arrays have length 5 and this returns 4.
        return fieldNames.length - 1;
    }

    public void setFieldName(int position, String name)
    {
        // A position above the count throws ArrayIndexOutOfBoundsException.
        fieldNames[position] = name;
    }

    public String getFieldName(int position)
    {
        return fieldNames[position];
    }

    public void setFieldType(int position, int ifxtype)
    {
        fieldTypes[position] = ifxtype;
    }

    public int getFieldType(int position)
    {
        return fieldTypes[position];
    }

    /**
     * For datetime and interval fields the length carries the qualifier, (digits << 8) | (first <<
     * 4) | last, which toStringType decodes; the tests show string and datetime fields refused
     * with -79863 when it is missing.
     */
    public void setFieldLength(int position, int length)
    {
        fieldLengths[position] = length;
    }

    public int getFieldLength(int position)
    {
        return fieldLengths[position];
    }

    public void setClassName(String name)
    {
        className = name;
    }

    public String getClassName()
    {
        return className;
    }

    public void keepJavaFile(boolean keep)
    {
        keepJavaFile = keep;
    }

    public void setSupportUDR(Method method, String sqlname, int type)
    {
        // Keyed by kind, so a second routine of the same kind replaces the first; the tests show
        // that kinds left unset get defaults named <sqlname>_<kind>.
        supportudrs.put(Integer.valueOf(type), new supportudrinfo(method, sqlname, type));
    }

    public void setImplicitCast(int ifxtype, String methodsqlname)
    {
        // methodsqlname is the SQL name given through setUDR; in the tests setImplicitCast(2, ...)
        // yields a cast row from 2 to the type, and setExplicitCast(2, ...) one from the type to
        // 2.
        implCasts.addElement(new castinfo(ifxtype, methodsqlname));
    }

    public void setExplicitCast(int ifxtype, String methodsqlname)
    {
        explCasts.addElement(new castinfo(ifxtype, methodsqlname));
    }
}
