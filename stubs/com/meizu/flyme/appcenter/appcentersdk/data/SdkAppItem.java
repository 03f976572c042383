/*
 * Stand-in for com.meizu.flyme.appcenter.appcentersdk.data.SdkAppItem of the Meizu app-store SDK
 * (vendor library that no registry serves): an app the store recommends, as JSON carries it.
 */
package com.meizu.flyme.appcenter.appcentersdk.data;

/**
 * Name, download size in bytes and icon address of a recommended app.
 */
public class SdkAppItem {

    public String name;

    public long size;

    public String icon;
}
