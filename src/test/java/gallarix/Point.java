/*
 * Backs the tests' point type: an SQLData class that reads and writes x and then y as two ints,
 * filling its fixed length of 8. Its static methods are deployed by UDTManagerTest as UDRs, casts
 * and a supplied input routine.
 */
package gallarix;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/** A class backing the opaque type that the tests deploy, with its routines. */
public class Point implements SQLData {

    int x;
    int y;

    public String getSQLTypeName() {
        return "point";
    }

    public void readSQL(SQLInput stream, String type) throws SQLException {
        x = stream.readInt();
        y = stream.readInt();
    }

    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeInt(x);
        stream.writeInt(y);
    }

    /**
     * Changes the Point it is given and returns that same object.
     */
    public static Point shift(Point p, int d) {
        p.x += d;
        return p;
    }

    public static Point fromInt(int x) {
        Point p = new Point();
        p.x = x;
        return p;
    }

    public static int toInt(Point p) {
        return p.x;
    }

    /**
     * The text is not parsed; every call returns a point at (0, 0).
     */
    public static Point input(String text) {
        return new Point();
    }
}
