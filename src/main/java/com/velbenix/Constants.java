/*
 * Names shared across the app: the log tag and the auto-pause preference.
 */
package com.velbenix;

public class Constants {
    public static final String TAG = "velbenix";
    /** Preference file and key of the "Auto pause when screen off" setting. */
    public static final String AUTO_PAUSE_SCREEN_OFF = "AUTO_PAUSE_SCREEN_OFF";
}
