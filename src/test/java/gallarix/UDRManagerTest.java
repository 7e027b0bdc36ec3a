/*
 * Exercises UDRManager: deployment of two Routines methods under the jar name rjar, removal by
 * name and by signature, jar removal, the jar copy path, argument checks with their error codes,
 * and rollback on failure. setUp gives every test a new connection, manager and metadata, an
 * emptied udt-less temp folder named udr-temp, and a freshly packed routines.jar. Tests read the
 * catalog through TestServer.rows and check that no jar copy is left in the temp folder.
 */
package gallarix;

import com.informix.jdbc.IfxSqliConnect;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static gallarix.TestServer.assertFails;
import static gallarix.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UDRManagerTest {

    /**
     * Ordered by procname so the expected lists do not depend on the Hashtable order of
     * UDRMetaData.udrs.
     */
    static final String PROCS = "select procname, isproc, paramtypes, externalname"
        + " from informix.sysprocedures where langid = 3 order by procname";
    static final String JARS = "select jarname from 'sqlj'.retained_jars";

    IfxSqliConnect conn;
    UDRManager manager;
    UDRMetaData mdata;
    String jar;
    File temp;

    @BeforeEach
    void setUp() throws Exception {
        conn = TestServer.connect(2);
        manager = new UDRManager(conn);
        temp = TestServer.tempFolder("udr-temp");
        manager.setJarTmpPath(temp.getPath());
        jar = TestServer.jarOf("routines.jar", Routines.class);
        mdata = new UDRMetaData();
        mdata.setJarFileSQLName("rjar");
        mdata.setUDR(Routines.class.getMethod("add", int.class, int.class), "gx_add");
        mdata.setUDR(Routines.class.getMethod("note", String.class), "gx_note");
    }

    void deploy() throws Exception {
        manager.createUDRs(mdata, jar, "gallarix.Routines", 0);
    }

    @Test
    void createUDRsInstallsTheJarAndRegistersEachMethod() throws Exception {
        deploy();
        // add returns int and shows isproc f, while note returns void and shows t; the String
        // parameter maps to lvarchar, and externalname is jar name, class, method and Java
        // signature.
        assertEquals(Arrays.asList(
            "gx_add | f | int, int | rjar:gallarix.Routines.add(int, int)",
            "gx_note | t | lvarchar | rjar:gallarix.Routines.note(java.lang.String)"),
            rows(conn, PROCS));
        // The retained jar name is qualified with database and user: mydb.usr1.rjar.
        assertEquals(Collections.singletonList("mydb.usr1.rjar"), rows(conn, JARS));
        // The copy placed in the temp folder is gone once deployment finishes.
        assertEquals(0, temp.list().length);
        // Auto-commit was on before the deploy and is still on after it.
        assertTrue(conn.getAutoCommit());
    }

    @Test
    void removeUDRDropsByNameAndBySignature() throws Exception {
        deploy();
        manager.removeUDR("gx_add");
        manager.removeUDR("gx_note", new Class[] {String.class});
        assertEquals(Collections.emptyList(), rows(conn, PROCS));
        // A null name is refused with -79708, as are the null arguments of removeJar and
        // setJarTmpPath below.
        assertFails(-79708, () -> manager.removeUDR(null));
    }

    @Test
    void removeJarRemovesTheRetainedJar() throws Exception {
        deploy();
        manager.removeJar("rjar", 0);
        assertEquals(Collections.emptyList(), rows(conn, JARS));
        assertFails(-79708, () -> manager.removeJar(null, 0));
    }

    @Test
    void setJarTmpPathPointsTheCopyAtAFolder() throws Exception {
        manager.setJarTmpPath(new File(temp, "missing").getPath());
        // Pointing at a folder that does not exist makes the deploy fail with error code 0.
        assertFails(0, this::deploy);
        // a path longer than 80 characters reaches the server whole
        File deep = TestServer.tempFolder("udr-temp-in-a-folder-whose-name-makes-the-path-of-"
                                          + "the-copy-longer-than-eighty-characters");
        manager.setJarTmpPath(deep.getPath());
        deploy();
        assertEquals(0, deep.list().length);

        IfxSqliConnect nt = new IfxSqliConnect("mydb", "usr1", 2, "9.40.TC1");
        // With this connection the returned path gets a trailing backslash, "D:\\jars" becoming
        // "D:\\jars\\".
        assertEquals("D:\\jars\\", UDRManager.getJarTmpPathNow(nt, "D:\\jars", Locale.getDefault()));
        assertFails(-79708, () -> manager.setJarTmpPath(null));
    }

    @Test
    void createUDRsChecksItsArgumentsBeforeCopying() throws Exception {
        // One refusal per check: null connection, metadata, class name or jar path give -79708, a
        // missing file -79845, database type 0 -79844, no UDRs -79842 and no jar SQL name -79843.
        assertFails(-79708, () -> new UDRManager(null));
        assertFails(-79708, () -> manager.createUDRs(null, jar, "gallarix.Routines", 0));
        assertFails(-79708, () -> manager.createUDRs(mdata, jar, null, 0));
        assertFails(-79708, () -> manager.createUDRs(mdata, null, "gallarix.Routines", 0));
        assertFails(-79845, () -> manager.createUDRs(mdata, "missing.jar", "gallarix.Routines", 0));
        assertFails(-79844, () -> new UDRManager(TestServer.connect(0))
                                      .createUDRs(mdata, jar, "gallarix.Routines", 0));
        assertFails(-79842, () -> manager.createUDRs(new UDRMetaData(), jar, "gallarix.Routines", 0));
        mdata.setJarFileSQLName(null);
        assertFails(-79843, this::deploy);
        // None of these refusals leaves a copy in the temp folder.
        assertEquals(0, temp.list().length);
    }

    @Test
    void aJarAlreadyRetainedIsRefusedBeforeCopying() throws Exception {
        deploy();
        // Deploying the same jar SQL name again gives -79839, and again no copy is left behind.
        assertFails(-79839, this::deploy);
        assertEquals(0, temp.list().length);
    }

    @Test
    void aFileNameWithoutDotJarIsRefused() throws Exception {
        File notJar = new File("routines.zip");
        notJar.createNewFile();
        // The file exists here, so -79846 comes from the name lacking .jar, apart from the -79845
        // given for a missing file.
        assertFails(-79846, () -> manager.createUDRs(mdata, notJar.getPath(), "gallarix.Routines", 0));
    }

    @Test
    void aTypeWithNoSQLNameRollsTheCatalogBack() throws Exception {
        // A java.util.Date parameter has no SQL type name: the deploy fails with -79714, and
        // neither the two good routines nor the jar remain.
        mdata.setUDR(Routines.class.getMethod("when", java.util.Date.class), "gx_when");
        assertFails(-79714, this::deploy);
        assertEquals(Collections.emptyList(), rows(conn, PROCS));
        assertEquals(Collections.emptyList(), rows(conn, JARS));
        // the temp copy is removed before the rethrow
        assertEquals(0, temp.list().length);

        UDRMetaData objects = new UDRMetaData();
        objects.setJarFileSQLName("ojar");
        objects.setUDR(Routines.class.getMethod("any", Object.class), "gx_any");
        // An Object parameter fails with a different code, -79860.
        assertFails(-79860, () -> manager.createUDRs(objects, jar, "gallarix.Routines", 0));

        // auto-commit is back on, so a good deploy right after is committed
        assertTrue(conn.getAutoCommit());
        // udrs is keyed by Method, so the entry is removed with the same Method.
        mdata.udrs.remove(Routines.class.getMethod("when", java.util.Date.class));
        deploy();
        // The rollback changes nothing, because the deploy was already committed under
        // auto-commit.
        conn.rollback();
        assertEquals(2, rows(conn, PROCS).size());
        assertEquals(Collections.singletonList("mydb.usr1.rjar"), rows(conn, JARS));
    }

    @Test
    void aCallersOpenTransactionIsLeftOpen() throws Exception {
        // With auto-commit off, createUDRs leaves its work uncommitted, and the later rollback
        // removes both routines.
        conn.setAutoCommit(false);
        deploy();
        assertFalse(conn.getAutoCommit());
        assertEquals(2, rows(conn, PROCS).size());
        conn.rollback();
        assertEquals(Collections.emptyList(), rows(conn, PROCS));
    }
}
