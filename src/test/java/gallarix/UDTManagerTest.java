/*
 * Exercises UDTManager: generating and compiling an SQLData class and then driving the loaded
 * class through proxy streams, the qualifier rules of CodeGenUtil, createJar, and createUDT with
 * its support routines and casts, refusals, rollback and removeUDT. setUp describes the point type
 * with length 8, alignment 4 and jar name pjar, three Point methods as UDRs, an implicit cast from
 * type 2 and an explicit cast to it. circle builds a four-field description used for class
 * generation. Generated sources, classes and jars are written to the working directory.
 */
package gallarix;

import com.informix.jdbc.IfxSqliConnect;
import com.informix.lang.IntervalYM;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLData;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import static gallarix.TestServer.assertFails;
import static gallarix.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UDTManagerTest {

    static final String TYPES = "select name, owner, type, length, align, externalname"
        + " from informix.sysxtdtypes where owner = 'usr1'";
    static final String PROCS = "select procname, paramtypes from informix.sysprocedures"
        + " where langid = 3 order by procname";
    static final String CASTS = "select argument_type, result_type, routine_name, class"
        + " from informix.syscasts order by routine_name";
    /**
     * Binary name of the class that createUDT looks up inside the jar.
     */
    static final String POINT = "gallarix.Point";
    // datetime year to second: 14 digits, first unit year (0), last unit second (10)
    static final int YEAR_TO_SECOND = (14 << 8) | (0 << 4) | 10;
    // interval year to month: 4 digits, first unit year (0), last unit month (2)
    static final int YEAR_TO_MONTH = (4 << 8) | (0 << 4) | 2;

    IfxSqliConnect conn;
    UDTManager manager;
    UDTMetaData mdata;
    String jar;
    File temp;

    @BeforeEach
    void setUp() throws Exception {
        conn = TestServer.connect(2);
        manager = new UDTManager(conn);
        temp = TestServer.tempFolder("udt-temp");
        manager.setJarTmpPath(temp.getPath());
        jar = TestServer.jarOf("point.jar", Point.class);
        mdata = new UDTMetaData();
        mdata.setSQLName("point");
        mdata.setLength(8);
        mdata.setAlignment(4);
        mdata.setJarFileSQLName("pjar");
        mdata.setUDR(Point.class.getMethod("shift", Point.class, int.class), "point_shift");
        mdata.setUDR(Point.class.getMethod("fromInt", int.class), "int_to_point");
        mdata.setUDR(Point.class.getMethod("toInt", Point.class), "point_to_int");
        mdata.setImplicitCast(2, "int_to_point");
        mdata.setExplicitCast(2, "point_to_int");
    }

    /** A fixed-length type with a string, an integer, a datetime and an interval field. */
    static UDTMetaData circle(String className) {
        // Field 1 is a string needing a length (20), field 2 an int, field 3 a year-to-second
        // datetime giving Timestamp, and field 4 a year-to-month interval giving IntervalYM
        // through readObject and writeObject.
        UDTMetaData circle = new UDTMetaData();
        circle.setSQLName("circle");
        circle.setClassName(className);
        circle.setLength(40);
        circle.setFieldCount(4);
        circle.setFieldName(1, "label");
        circle.setFieldType(1, 0);
        circle.setFieldLength(1, 20);
        circle.setFieldName(2, "radius");
        circle.setFieldType(2, 2);
        circle.setFieldName(3, "made");
        circle.setFieldType(3, 10);
        circle.setFieldLength(3, YEAR_TO_SECOND);
        circle.setFieldName(4, "span");
        circle.setFieldType(4, 14);
        circle.setFieldLength(4, YEAR_TO_MONTH);
        return circle;
    }

    @Test
    void createUDTClassGeneratesAndCompilesTheClass() throws Exception {
        // The returned name is the class name; Circle.class is left in the working directory and
        // Circle.java is deleted, since keepJavaFile was not set.
        assertEquals("Circle", manager.createUDTClass(circle("Circle")));
        assertTrue(new File("Circle.class").exists());
        assertFalse(new File("Circle.java").exists());

        // A URLClassLoader over the working directory loads the generated class, which is not on
        // the test class path.
        ClassLoader loader = new URLClassLoader(new URL[] {new File(".").toURI().toURL()});
        SQLData circle = (SQLData)loader.loadClass("Circle").newInstance();
        assertEquals(IntervalYM.class, circle.getClass().getField("span").getType());
        assertEquals("circle", circle.getSQLTypeName());
        final List<String> calls = new ArrayList<String>();
        final Timestamp made = new Timestamp(0);
        final IntervalYM span = new IntervalYM();
        // The proxy answers by method name: readString gives "c1", readInt 7, readTimestamp made,
        // and anything else, here readObject, gives span.
        SQLInput in = (SQLInput)Proxy.newProxyInstance(loader, new Class[] {SQLInput.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return method.getName().equals("readString") ? "c1"
                    : method.getName().equals("readInt") ? (Object)7
                    : method.getName().equals("readTimestamp") ? made : span;
            });
        // Records each write with its arguments; JDBCType.OTHER prints as OTHER.
        SQLOutput out = (SQLOutput)Proxy.newProxyInstance(loader, new Class[] {SQLOutput.class},
            (proxy, method, args) -> calls.add(method.getName() + " " + Arrays.asList(args)));
        circle.readSQL(in, "circle");
        circle.writeSQL(out);
        // The recorded calls show reads and writes in field order, with the interval going through
        // readObject and writeObject.
        assertEquals(Arrays.asList("readString", "readInt", "readTimestamp", "readObject",
                                   "writeString [c1]", "writeInt [7]",
                                   "writeTimestamp [" + made + "]",
                                   "writeObject [" + span + ", OTHER]"),
                     calls);

        UDTMetaData kept = circle("KeptCircle");
        kept.keepJavaFile(true);
        manager.createUDTClass(kept);
        // With keepJavaFile(true) the generated source stays beside the class file.
        assertTrue(new File("KeptCircle.java").exists());
    }

    @Test
    void createUDTClassRefusesAnIncompleteDescription() throws Exception {
        UDTMetaData bad = circle("Bad");
        bad.setSQLName(null);
        // Refusals: no SQL name gives -79849, a description with only an SQL name -79850, a
        // variable length -79851, a field without name or type -79852, and a field named "class"
        // -79847.
        assertFails(-79849, () -> manager.createUDTClass(bad));
        assertFails(-79850, () -> manager.createUDTClass(new UDTMetaData() {{ setSQLName("x"); }}));
        UDTMetaData variable = circle("Bad");
        variable.setLength(-1);
        assertFails(-79851, () -> manager.createUDTClass(variable));
        UDTMetaData unnamed = circle("Bad");
        unnamed.setFieldName(2, null);
        assertFails(-79852, () -> manager.createUDTClass(unnamed));
        UDTMetaData untyped = circle("Bad");
        untyped.setFieldType(2, -1);
        assertFails(-79852, () -> manager.createUDTClass(untyped));
        // Fields 1 and 3, the string and the datetime, each need a length; a fresh description per
        // pass keeps the other field valid.
        for (int field : new int[] {1, 3}) {
            UDTMetaData unsized = circle("Bad");
            unsized.setFieldLength(field, -1);
            assertFails(-79863, () -> manager.createUDTClass(unsized));
        }
        UDTMetaData keyword = circle("Bad");
        keyword.setFieldName(2, "class");
        assertFails(-79847, () -> manager.createUDTClass(keyword));
    }

    @Test
    void theQualifierPicksTheDatetimeAndIntervalClass() {
        CodeGenUtil cg = new CodeGenUtil();
        // Hour to second (first 6, last 10) gives Time; (6 << 8) | 2 has first 0 and last 2, so
        // year to month; first 4 gives IntervalDF.
        assertEquals("java.sql.Time", cg.toStringType(10, (short)((6 << 8) | (6 << 4) | 10)));
        assertEquals("java.sql.Timestamp", cg.toStringType(10, (short)YEAR_TO_SECOND));
        assertEquals("com.informix.lang.IntervalYM", cg.toStringType(14, (short)((6 << 8) | 2)));
        assertEquals("com.informix.lang.IntervalDF",
                     cg.toStringType(14, (short)((9 << 8) | (4 << 4) | 10)));
    }

    @Test
    void createJarPacksTheClassFiles() throws Exception {
        // createJar reads class files by name from the working directory, so Point.class is copied
        // there first.
        Files.copy(Point.class.getResourceAsStream("Point.class"), Paths.get("Point.class"),
                   StandardCopyOption.REPLACE_EXISTING);
        // The jar is named after the SQL name, point giving point.jar.
        assertEquals("point.jar", manager.createJar(mdata, new String[] {"Point.class"}));
        JarFile packed = new JarFile("point.jar");
        assertNotNull(packed.getEntry("Point.class"));
        packed.close();
        // A missing class file and an empty list both give -79853.
        assertFails(-79853, () -> manager.createJar(mdata, new String[] {"Missing.class"}));
        assertFails(-79853, () -> manager.createJar(mdata, new String[0]));
    }

    @Test
    void createUDTRegistersTheTypeItsRoutinesAndCasts() throws Exception {
        manager.createUDT(mdata, jar, POINT, 0);
        // One row for the type, holding length 8, alignment 4 and an externalname of jar name and
        // class.
        assertEquals(Collections.singletonList("point | usr1 | 41 | 8 | 4 | pjar:gallarix.Point"),
                     rows(conn, TYPES));
        // Eight support routines named point_<kind> plus the three UDRs; input takes lvarchar,
        // receive sendrecv, import impexp and binaryimport impexpbin.
        assertEquals(Arrays.asList("int_to_point | int", "point_binaryexport | point",
            "point_binaryimport | impexpbin", "point_export | point", "point_import | impexp",
            "point_input | lvarchar", "point_output | point", "point_receive | sendrecv",
            "point_send | point", "point_shift | point, int", "point_to_int | point"),
            rows(conn, PROCS));
        // Every default support routine also becomes a cast: input, receive, import and
        // binaryimport are implicit into the type, and the other four explicit out of it, giving
        // ten rows with the two user casts.
        assertEquals(Arrays.asList("2 | 41 | int_to_point | I", "41 | 40 | point_binaryexport | E",
            "40 | 41 | point_binaryimport | I", "41 | 40 | point_export | E",
            "40 | 41 | point_import | I", "43 | 41 | point_input | I",
            "41 | 43 | point_output | E", "40 | 41 | point_receive | I",
            "41 | 40 | point_send | E", "41 | 2 | point_to_int | E"), rows(conn, CASTS));
        assertEquals(Collections.singletonList("mydb.usr1.pjar"),
                     rows(conn, "select jarname from sqlj.retained_jars"));
        assertEquals(0, temp.list().length);
    }

    @Test
    void createUDTMakesDefaultsForTheSupportRoutinesNotSupplied() throws Exception {
        // The supplied input routine is registered as point_in in place of point_input.
        mdata.setSupportUDR(Point.class.getMethod("input", String.class), "point_in", 0);
        manager.createUDT(mdata, jar, POINT, 0);
        assertEquals(Arrays.asList("int_to_point | int", "point_binaryexport | point",
            "point_binaryimport | impexpbin", "point_export | point", "point_import | impexp",
            "point_in | lvarchar", "point_output | point", "point_receive | sendrecv",
            "point_send | point", "point_shift | point, int", "point_to_int | point"),
            rows(conn, PROCS));
        // Nine casts rather than ten: the supplied input routine adds no cast row.
        assertEquals(9, rows(conn, CASTS).size());
    }

    @Test
    void createUDTRefusesWhatItCannotDeploy() throws Exception {
        // gallarix.Routines is refused with -79854 and an unknown class with -79855; a missing jar
        // SQL name gives -79843, and deploying the type a second time -79848.
        assertFails(-79854, () -> manager.createUDT(mdata, jar, "gallarix.Routines", 0));
        assertFails(-79855, () -> manager.createUDT(mdata, jar, "gallarix.Missing", 0));
        mdata.setJarFileSQLName(null);
        assertFails(-79843, () -> manager.createUDT(mdata, jar, POINT, 0));
        mdata.setJarFileSQLName("pjar");
        manager.createUDT(mdata, jar, POINT, 0);
        assertFails(-79848, () -> manager.createUDT(mdata, jar, POINT, 0));
    }

    @Test
    void aFailureAfterTheTypeIsMadeRollsTheCatalogBack() throws Exception {
        mdata.setUDR(Routines.class.getMethod("when", java.util.Date.class), "gx_when");
        // when is not in point.jar and takes java.util.Date, so the deploy fails with -79714 after
        // the type was made, and the type, its routines and its casts are all rolled back.
        assertFails(-79714, () -> manager.createUDT(mdata, jar, POINT, 0));
        assertEquals(Collections.emptyList(), rows(conn, TYPES));
        assertEquals(Collections.emptyList(), rows(conn, PROCS));
        assertEquals(Collections.emptyList(), rows(conn, CASTS));

        // auto-commit is back on, so a good deploy right after is committed
        assertTrue(conn.getAutoCommit());
        mdata.udrs.remove(Routines.class.getMethod("when", java.util.Date.class));
        manager.createUDT(mdata, jar, POINT, 0);
        // The rollback changes nothing, because the deploy was already committed.
        conn.rollback();
        assertEquals(1, rows(conn, TYPES).size());
        assertEquals(10, rows(conn, CASTS).size());
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void removeUDTLeavesNothingOfTheType(int databaseType) throws Exception {
        conn = TestServer.connect(databaseType);
        manager = new UDTManager(conn);
        manager.setJarTmpPath(temp.getPath());
        manager.createUDT(mdata, jar, POINT, 0);
        // An unknown type name gives -79856 and leaves point in place.
        assertFails(-79856, () -> manager.removeUDT("nopoint"));
        assertEquals(1, rows(conn, TYPES).size());
        // a type whose name holds "point" keeps its routines
        UDTMetaData midpoint = new UDTMetaData();
        midpoint.setSQLName("midpoint");
        midpoint.setLength(8);
        midpoint.setJarFileSQLName("mjar");
        manager.createUDT(midpoint, jar, POINT, 0);

        manager.removeUDT("point");
        // The eight left are midpoint's default support routines; point's eight and its three UDRs
        // are gone, so removal matches the whole type name.
        assertEquals(8, rows(conn, PROCS).size());
        manager.removeUDT("midpoint");
        assertEquals(Collections.emptyList(), rows(conn, TYPES));
        assertEquals(Collections.emptyList(), rows(conn, PROCS));
        assertEquals(Collections.emptyList(), rows(conn, CASTS));

        // a failed drop rolls the removal back and turns auto-commit back on
        mdata.setJarFileSQLName("pjar2");
        manager.createUDT(mdata, jar, POINT, 0);
        // Dropping point_to_int outside the manager makes removeUDT fail with code 0.
        new UDRManager(conn).removeUDR("point_to_int");
        assertFails(0, () -> manager.removeUDT("point"));
        assertTrue(conn.getAutoCommit());
        // All ten casts are still there, so the drops made before the failure were rolled back.
        assertEquals(10, rows(conn, CASTS).size());
    }
}
