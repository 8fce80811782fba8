/*
 * Supplies constant application name and version strings; neither reads runtime state.
 */
package com.brisaria.sdk.internal;

public class MAPUtilsInternal {
    public static String getAppName() {
        return "com.brisaria.sdk";
    }

    public static String getAppVersion() {
        return  "";
    }
}
