/*
 * Stand-in for the driver's type codes: the names of the server types gallarix uses.
 */
package com.informix.lang;

/**
 * Looks up type names in a fixed table, giving null for unset or out-of-range codes.
 */
public class IfxTypes {

  private static final String[] NAMES = new String[53];

  static {
    String[] low = {"char", "smallint", "integer", "float", "smallfloat", "decimal", "serial",
                    "date", "money", null, "datetime", "byte", "text", "varchar", "interval",
                    "nchar", "nvarchar", "int8", "serial8"};
    System.arraycopy(low, 0, NAMES, 0, low.length);
    NAMES[40] = "udtvar";
    NAMES[41] = "udtfixed";
    NAMES[43] = "lvarchar";
    NAMES[45] = "boolean";
    NAMES[52] = "bigint";
  }

  public static String IfxTypeToName(int type) {
    return (type >= 0 && type < NAMES.length) ? NAMES[type] : null;
  }

  public static boolean isString(int type) {
    return type == 0 || type == 13 || type == 15 || type == 16 || type == 43;
  }
}
