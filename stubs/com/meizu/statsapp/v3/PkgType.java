/*
 * Stand-in for com.meizu.statsapp.v3.PkgType of the Meizu usage-stats SDK (vendor library that no
 * registry serves).
 */
package com.meizu.statsapp.v3;

/**
 * Kind of package that reports usage.
 */
public enum PkgType {
    APP
}
