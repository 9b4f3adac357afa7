/*
 * Resolves a song id to a URL by chaining asynchronous MusicApi calls, where each callback decides
 * the next request instead of returning a value. Nothing is stored between calls apart from the
 * constant source list. If each MusicApi call answers through exactly one of its callbacks, the
 * caller's Callback receives exactly one answer, and only the gray step can end in onError.
 */
package com.zalvora.music.utils;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a song's download URL through the same chain as playback: the availability check, then
 * the standard URL, then the gray URL. A failed check goes to the gray URL, an error from the
 * check tries the standard URL, and an empty or failed standard URL goes to the gray URL.
 */
public class UrlResolver {
    /**
     * Passed unchanged as one comma-separated argument to the gray URL request.
     */
    private static final String GRAY_SOURCES = "kugou,qq,kuwo,bodian";

    public interface Callback {
        void onSuccess(String url);

        void onError(String message);
    }

    public static void resolveForDownload(long id, Callback callback) {
        MusicApi.checkMusic(id, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                JSONObject json = response.json();
                // optBoolean yields false for a missing or non-boolean flag, so an answer without
                // it goes straight to the gray URL.
                if (json != null && json.optBoolean("success")) {
                    fetchStandardUrl(id, callback);
                } else {
                    fetchGrayUrl(id, callback);
                }
            }

            @Override
            public void onError(NetworkError error) {
                fetchStandardUrl(id, callback);
            }
        });
    }

    private static void fetchStandardUrl(long id, Callback callback) {
        MusicApi.getStandardSongUrl(id, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                String url = null;
                JSONObject json = response.json();
                // optInt returns 0 when code is missing, which counts as a failed answer.
                if (json != null && json.optInt("code") == 200) {
                    JSONArray data = json.optJSONArray("data");
                    JSONObject first = data != null ? data.optJSONObject(0) : null;
                    // isNull is checked first because optString on a JSON null returns the text
                    // "null", so {"url":null} would otherwise pass the emptiness test below.
                    if (first != null && !first.isNull("url")) url = first.optString("url");
                }
                if (url != null && !url.isEmpty()) {
                    callback.onSuccess(url);
                } else {
                    fetchGrayUrl(id, callback);
                }
            }

            @Override
            public void onError(NetworkError error) {
                fetchGrayUrl(id, callback);
            }
        });
    }

    private static void fetchGrayUrl(long id, Callback callback) {
        MusicApi.getGraySongUrl(id, GRAY_SOURCES, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                JSONObject json = response.json();
                JSONObject data = json != null && json.optInt("code") == 200 ? json.optJSONObject("data") : null;
                if (data != null && !data.isNull("url") && !data.optString("url").isEmpty()) {
                    callback.onSuccess(data.optString("url"));
                } else {
                    // Reached both when code is not 200 and when the URL is null or empty; the
                    // message is fixed text.
                    callback.onError("未找到可用的下载地址");
                }
            }

            @Override
            public void onError(NetworkError error) {
                callback.onError(error.getMessage());
            }
        });
    }
}
