/*
 * Stand-in for the driver's interval value of day to fraction units. A class that
 * UDTManager.createUDTClass generates only names it as a field type, so it has no members.
 */
package com.informix.lang;

public class IntervalDF {
}
