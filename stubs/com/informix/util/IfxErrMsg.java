/*
 * Stand-in for the driver's error messages: an SQLException carrying the code, in our own words.
 */
package com.informix.util;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Builds an SQLException from a fixed English text per code, or "error" if the code is unlisted,
 * plus the code and any non-empty detail; the locale is ignored, and the code becomes the vendor
 * code.
 */
public class IfxErrMsg {

  private static final Hashtable TEXTS = new Hashtable();

  static {
    TEXTS.put(-79708, "a required argument is null");
    TEXTS.put(-79714, "a Java type has no SQL type");
    TEXTS.put(-79735, "can't reach the server's protocol");
    TEXTS.put(-79838, "can't change the file's permissions");
    TEXTS.put(-79839, "the jar's SQL name is already installed");
    TEXTS.put(-79842, "no routines are described");
    TEXTS.put(-79843, "no jar SQL name is given");
    TEXTS.put(-79844, "no database is open");
    TEXTS.put(-79845, "the jar file can't be read");
    TEXTS.put(-79846, "the file name doesn't end in .jar");
    TEXTS.put(-79847, "the command failed");
    TEXTS.put(-79848, "the type is already in the catalog");
    TEXTS.put(-79849, "no SQL name is given for the type");
    TEXTS.put(-79850, "no fields are described");
    TEXTS.put(-79851, "the type has no fixed length");
    TEXTS.put(-79852, "a field has no name or type");
    TEXTS.put(-79853, "no class file, or a missing one");
    TEXTS.put(-79854, "the class doesn't implement java.sql.SQLData");
    TEXTS.put(-79855, "the class can't be loaded");
    TEXTS.put(-79856, "the type isn't in the catalog");
    TEXTS.put(-79858, "can't remove the file");
    TEXTS.put(-79860, "Object and SQLData can't be routine types");
    TEXTS.put(-79863, "the field needs a length");
  }

  public static SQLException getSQLException(int code, String detail, Locale locale) {
    Object text = TEXTS.get(code);
    return new SQLException((text == null ? "error" : text) + " (" + code + ")"
                            + (detail == null || detail.isEmpty() ? "" : ": " + detail),
                            null, code);
  }
}
