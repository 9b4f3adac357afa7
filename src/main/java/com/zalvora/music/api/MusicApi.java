/*
 * Wraps the music server's endpoints as static methods that each send one GET request. Each method
 * joins the cached base URL with a fixed path and adds its arguments as query parameters. It then
 * wraps the Request in a Call, enqueues it with the caller's callback and returns that Call. The
 * base URL is one static field shared by all callers: init copies it from preferences, and before
 * init runs a built-in default is used. A changed preference therefore has no effect until init is
 * called again.
 */
package com.zalvora.music.api;

import android.content.Context;

import com.zalvora.music.net.Call;
import com.zalvora.music.net.HttpMethod;
import com.zalvora.music.net.Request;
import com.zalvora.music.utils.PreferenceUtils;

public class MusicApi {
    /**
     * Null until init runs; every request method reads it through getBaseUrl, so a request uses
     * the value current when it is built.
     */
    private static String baseUrl;

    public static void init(Context context) {
        // The preference value is stored as it is; if it is null, getBaseUrl falls back to the
        // default.
        baseUrl = PreferenceUtils.getBaseUrl(context);
    }

    public static String getBaseUrl() {
        // Covers both the case where init has not run yet and a null preference value.
        return baseUrl != null ? baseUrl : "http://203.0.113.10:3000";
    }

    /**
     * Takes no parameters; the callback receives whatever the server returns for this path.
     */
    public static Call getHotSearch(Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/search/hot")
                .method(HttpMethod.GET)
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Numbers go out as decimal text from String.valueOf, e.g. an offset of 30 is sent as "30";
     * keywords pass through unchanged.
     */
    public static Call search(String keywords, int offset, int limit, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/cloudsearch")
                .method(HttpMethod.GET)
                .queryParam("keywords", keywords)
                .queryParam("offset", String.valueOf(offset))
                .queryParam("limit", String.valueOf(limit))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Sends only the keywords, with no paging values.
     */
    public static Call searchMultimatch(String keywords, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/search/multimatch")
                .method(HttpMethod.GET)
                .queryParam("keywords", keywords)
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * The long id is written out in full as decimal text, so ids beyond the int range are kept
     * whole.
     */
    public static Call checkMusic(long id, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/check/music")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * The level is fixed to "standard"; callers cannot ask for another level through this method.
     */
    public static Call getStandardSongUrl(long id, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/song/url/v1")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .queryParam("level", "standard")
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * The source text is sent unchanged beside the song id, on a different path from the standard
     * URL lookup.
     */
    public static Call getGraySongUrl(long id, String source, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/song/url/match")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .queryParam("source", source)
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * DownloadService calls this from a pool thread and blocks that thread until the callback
     * answers or ten seconds pass.
     */
    public static Call getLyric(long id, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/lyric")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    public static Call getPlaylistCatlist(Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/playlist/catlist")
                .method(HttpMethod.GET)
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Full form, sending category and offset as well as limit and order.
     */
    public static Call getTopPlaylist(int limit, String order, String cat, int offset, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/top/playlist")
                .method(HttpMethod.GET)
                .queryParam("limit", String.valueOf(limit))
                .queryParam("order", order)
                .queryParam("cat", cat)
                .queryParam("offset", String.valueOf(offset))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Same path as the overload above, but it sends no cat or offset parameter at all rather than
     * empty ones.
     */
    public static Call getTopPlaylist(int limit, String order, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/top/playlist")
                .method(HttpMethod.GET)
                .queryParam("limit", String.valueOf(limit))
                .queryParam("order", order)
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Offset and limit are both sent as decimal text for paging through the list.
     */
    public static Call getTopArtists(int offset, int limit, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/top/artists")
                .method(HttpMethod.GET)
                .queryParam("offset", String.valueOf(offset))
                .queryParam("limit", String.valueOf(limit))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    public static Call getArtistTopSongs(long id, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/artist/top/song")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    public static Call getArtistDetail(long id, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/artist/detail")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Type and area go out as decimal text; initial is passed unchanged, beside the limit and
     * offset paging values.
     */
    public static Call getArtistList(int type, int area, String initial, int limit, int offset, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/artist/list")
                .method(HttpMethod.GET)
                .queryParam("type", String.valueOf(type))
                .queryParam("area", String.valueOf(area))
                .queryParam("initial", initial)
                .queryParam("limit", String.valueOf(limit))
                .queryParam("offset", String.valueOf(offset))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Only the count is sent; no offset parameter is included.
     */
    public static Call getPersonalizedNewSong(int limit, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/personalized/newsong")
                .method(HttpMethod.GET)
                .queryParam("limit", String.valueOf(limit))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Pages through one playlist's tracks, with limit and offset sent next to the id.
     */
    public static Call getPlaylistTracks(long id, int limit, int offset, Call.Callback callback) {
        Request request = Request.newBuilder()
                .url(getBaseUrl() + "/playlist/track/all")
                .method(HttpMethod.GET)
                .queryParam("id", String.valueOf(id))
                .queryParam("limit", String.valueOf(limit))
                .queryParam("offset", String.valueOf(offset))
                .build();
        Call call = new Call(request);
        call.enqueue(callback);
        return call;
    }

}
