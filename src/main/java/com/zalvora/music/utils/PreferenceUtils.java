/*
 * Reads and writes every setting through one private SharedPreferences file, opened by name on
 * each call so that any Context of the app reaches the same data. Each setter commits with
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * read right after a write sees the new value. Cache entries use caller-chosen keys in the same
 * file as the fixed setting keys, and the search history is stored as one JSON array string.
 */
package com.zalvora.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, cached answers and search history, kept in one SharedPreferences file.
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "music_prefs";
    /** The same address MusicApi uses before init. */
    private static final String DEFAULT_BASE_URL = "http://203.0.113.10:3000";

    /**
     * These names are the stored keys: renaming one leaves earlier saved values unreachable, and a
     * cache key equal to one of them would overwrite that setting.
     */
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_PLAYBACK_MODE = "playback_mode";
    private static final String KEY_MEIZU_LYRIC = "meizu_lyric";
    private static final String KEY_BLUETOOTH_LYRIC = "bluetooth_lyric";
    private static final String KEY_DOWNLOAD_LYRIC = "download_lyric";
    private static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    private static final String KEY_FLUID_BG = "fluid_bg";

    /**
     * The same name yields the same shared instance within the process, so repeated lookups share
     * edits.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl(Context context) {
        return prefs(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public static void setBaseUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_BASE_URL, url).apply();
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public static String getCache(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveCache(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Newest first, without duplicates.
     */
    public static List<String> getSearchHistory(Context context) {
        List<String> history = new ArrayList<>();
        try {
            // A missing entry parses as the empty array, so a fresh install gets an empty list.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_SEARCH_HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return history;
    }

    /**
     * A word searched again moves to the front.
     */
    public static void addSearchHistory(Context context, String word) {
        List<String> history = getSearchHistory(context);
        // Removing the first equal entry is enough because writes made here never leave two
        // copies. With [rain, sun, wind], adding sun gives [rain, wind] and then [sun, rain,
        // wind]. The list has no length limit.
        history.remove(word);
        history.add(0, word);
        prefs(context).edit().putString(KEY_SEARCH_HISTORY, new JSONArray(history).toString()).apply();
    }

    public static void clearSearchHistory(Context context) {
        prefs(context).edit().remove(KEY_SEARCH_HISTORY).apply();
    }

    /**
     * 0 = list loop, 1 = random, 2 = repeat one.
     */
    public static int getPlaybackMode(Context context) {
        // Returns 0 when nothing was stored; setPlaybackMode stores any int as given.
        return prefs(context).getInt(KEY_PLAYBACK_MODE, 0);
    }

    public static void setPlaybackMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_PLAYBACK_MODE, mode).apply();
    }

    public static boolean isMeizuLyricEnabled(Context context) {
        // Every feature flag below defaults to false until its setter is called.
        return prefs(context).getBoolean(KEY_MEIZU_LYRIC, false);
    }

    public static void setMeizuLyricEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MEIZU_LYRIC, enabled).apply();
    }

    public static boolean isBluetoothLyricEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BLUETOOTH_LYRIC, false);
    }

    public static void setBluetoothLyricEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BLUETOOTH_LYRIC, enabled).apply();
    }

    public static boolean isDownloadLyricEnabled(Context context) {
        return prefs(context).getBoolean(KEY_DOWNLOAD_LYRIC, false);
    }

    public static void setDownloadLyricEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DOWNLOAD_LYRIC, enabled).apply();
    }

    public static boolean isKeepScreenOnEnabled(Context context) {
        return prefs(context).getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    public static void setKeepScreenOnEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply();
    }

    public static boolean isFluidBgEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FLUID_BG, false);
    }

    public static void setFluidBgEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_FLUID_BG, enabled).apply();
    }
}
