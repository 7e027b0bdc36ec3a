/*
 * Gathers what both manager tests share. connect opens a connection as usr1 to database mydb, rows
 * runs a query and flattens each row into one string, jarOf packs classes from the test class path
 * into a jar, tempFolder empties or creates a folder for the jar copies, and assertFails checks
 * the error code of the SQLException a call throws. Every file name is relative to the working
 * directory.
 */
package gallarix;

import com.informix.jdbc.IfxSqliConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Helpers shared by the tests: the stand-in server, catalog reads and jars of test classes. */
final class TestServer {

    static final String USER = "usr1";

    static IfxSqliConnect connect(int databaseType) throws SQLException {
        // The database type is passed through unchanged; the tests use 2 by default, 0 to provoke
        // -79844, and 1 and 2 for type removal.
        return new IfxSqliConnect("mydb", USER, databaseType, "11.70.UC1");
    }

    /** Each row of the query, its columns joined with " | ". */
    static List<String> rows(IfxSqliConnect conn, String sql, Object... args) throws SQLException {
        List<String> rows = new ArrayList<String>();
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                row.append(c == 1 ? "" : " | ").append(rs.getString(c));
            rows.add(row.toString());
        }
        ps.close();
        return rows;
    }

    /** A jar in the working directory holding the classes' class files. */
    static String jarOf(String name, Class... classes) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(name));
        for (Class c : classes) {
            // gallarix.Routines becomes gallarix/Routines.class, used both as the jar entry and as
            // the resource read from the class loader, so the jar layout follows the package.
            String entry = c.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            InputStream in = c.getClassLoader().getResourceAsStream(entry);
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
        }
        out.close();
        return name;
    }

    /** A new empty folder in the working directory, standing for the server's temp path. */
    static File tempFolder(String name) throws IOException {
        File dir = new File(name);
        // Only plain files are expected inside; Files.delete throws on a subfolder that is not
        // empty.
        if (dir.exists())
            for (File f : dir.listFiles())
                Files.delete(f.toPath());
        dir.mkdirs();
        return dir;
    }

    /**
     * Lets a lambda that throws checked exceptions be passed to assertThrows through call::run.
     */
    interface Call {
        void run() throws Exception;
    }

    static void assertFails(int code, Call call) {
        SQLException e = assertThrows(SQLException.class, call::run);
        // The exception message is the failure text, so a wrong code shows what the server
        // reported.
        assertEquals(code, e.getErrorCode(), e.getMessage());
    }

    private TestServer() {
    }
}
