package obvatia.util;

/**
 * Versions of outside libraries this server version requires; the server checks the versions
 * found on the class path against them at start-up.
 */
public final class ABSVersions {

    /** Required version of the Jbcl layout library (package com.borland.jbcl.layout). */
    public static final String JBCL_VERSION = "1.0";

    /**
     * This class only holds constants, and the private constructor keeps it from being
     * instantiated.
     */
    private ABSVersions() {
    }

    public static String getJbclVersion() {
        return JBCL_VERSION;
    }
}
