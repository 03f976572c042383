/*
 * Stand-in for an environment helper of the Meizu usage-stats SDK (vendor library that no registry
 * serves), under the name the tree calls it by: d_2.
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

/**
 * Tells whether the stats SDK runs against its test servers.
 */
public class d_2 {

    private d_2() {
    }

    /** isTestEnvironment: set by the Java system property statsapp.test=true */
    public static boolean y() {
        return Boolean.getBoolean("statsapp.test");
    }
}
