/*
 * Top-level analytics grouping; every Action constant names one of these three values.
 */
package app.brisaria.android.analytics;

public enum Category {
    CAMERA, SYNC, LOCATION
}
