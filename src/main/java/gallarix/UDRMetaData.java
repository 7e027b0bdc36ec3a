/*
 * Holds the Java methods to deploy as UDRs, keyed by Method with their SQL names, and the SQL name
 * of the jar that holds them. Both fields are package-private and read directly by the managers,
 * and UDTMetaData extends this class to carry a type's own routines.
 */
package gallarix;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Describes the UDRs that UDRManager.createUDRs deploys: each Java method with its SQL name, and
 * the SQL name under which the jar holding them is installed.
 */
public class UDRMetaData {

    /** Keys are Methods, values udrinfo. */
    Hashtable udrs = new Hashtable();
    /**
     * Stays null until set; the tests show createUDRs and createUDT refusing a null name with
     * -79843.
     */
    String    jarFileSQLName = null;

    static class udrinfo {
        String sqlname;

        udrinfo(String sqlname) {
            this.sqlname = sqlname;
        }
    }

  /**
   * UDRMetaData class constructor
   */
  public
  UDRMetaData() {
  }

  /**
   * Register a method as a UDR under a SQL name.
   *
   * @param method   static method of the class given to createUDRs
   * @param sqlname  SQL name of the routine
   */
  public void
  setUDR(Method method, String sqlname) {
    // The Method is the key, so registering the same method again keeps only the last SQL name;
    // Hashtable iteration order is unrelated to the order of these calls.
    udrs.put(method, new udrinfo(sqlname));
  }

  /**
   * Set the SQL name under which the jar file is installed.
   *
   * @param name   jar file SQL name
   */
  public void
  setJarFileSQLName(String name) {
    jarFileSQLName = name;
  }
}
