/*
 * Static methods the tests deploy as UDRs; when and any take java.util.Date and Object, which make
 * deployment fail.
 */
package gallarix;

/** Static methods that the tests deploy as UDRs. */
public class Routines {

    public static int add(int a, int b) {
        return a + b;
    }

    public static void note(String text) {
    }

    public static java.util.Date when(java.util.Date d) {
        return d;
    }

    public static void any(Object o) {
    }
}
