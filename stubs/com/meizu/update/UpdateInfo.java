/*
 * Stand-in for com.meizu.update.UpdateInfo of the Meizu update SDK (vendor library that no
 * registry serves): what an update check found.
 */
package com.meizu.update;

/**
 * Result of an update check: whether a newer version exists, its name, description and size
 * (as display text).
 */
public class UpdateInfo {

    public boolean mExistsUpdate;

    public String mVersionName;

    public String mVersionDesc;

    public String mSize;
}
