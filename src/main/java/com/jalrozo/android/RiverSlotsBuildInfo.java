package com.jalrozo.android;

/**
 * Fixed build description logged when the activity starts.
 */
public class RiverSlotsBuildInfo {

    /** Build description logged at startup: brand, brand id and package name */
    public static final String BUILD_INFO = "SlotoKing // brand is King brandId is 22100 appId is com.kingplay.android";
}
