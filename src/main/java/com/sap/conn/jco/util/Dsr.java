/*
 * Holds two static settings in volatile fields. setState turns the records on only for exactly
 * "1"; any other string, or null, turns them off. setDsrComponentName stores the name.
 */
package com.sap.conn.jco.util;

/** The switch and component name of distributed statistics records for the calls the runtime makes. */
public final class Dsr {

    private static volatile boolean active;
    private static volatile String componentName;

    private Dsr() {
    }

    /** "1" switches the records on, "0" off. */
    public static void setState(String state) {
        active = "1".equals(state);
    }

    public static void setDsrComponentName(String name) {
        componentName = name;
    }
}
