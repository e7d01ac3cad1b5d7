/*
 * Static helpers for Main and its scraper: typed reads and writes of SharedPreferences, a network
 * check, sorting URLs into listing or detail pages by their path, HTML-to-text and the locale's
 * country. Each preference call opens the named file in private mode, and the callers shown here
 * pass the same string as both file and key.
 */
package com.velbenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

public class AppUtil {

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return prefs(context, file).getString(key, defaultValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        // commit() writes to disk before returning, so the next get reads the new value; its
        // success flag is ignored.
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return prefs(context, file).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return prefs(context, file).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    /** Whether the active network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network; a network that exists but is not
        // connected, as in SettingsTest, also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /** A search-results page: its path contains "/search". */
    public static boolean isListingUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.contains("/search");
    }

    /** A company page: its path contains "/company/". */
    public static boolean isDetailUrl(String url) {
        // One URL can be both kinds, as with the path "/search/company/a"; opaque URIs such as
        // mailto: have a null path and are neither.
        String path = Uri.parse(url).getPath();
        return path != null && path.contains("/company/");
    }

    /** The page's visible text. */
    public static String htmlToText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** The country of the device's locale. */
    public static String getDefaultCountry(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
