package com.zalvora.music.utils;

import android.content.Context;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.lyrics.LrcParser;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lyrics by song id, asked for once and kept for the process. Callers poll from the main thread,
 * where the callbacks also run.
 */
public class LyricsUtils {
    private static final Map<Long, LrcParser.ParseResult> results = new HashMap<>();
    private static final Set<Long> pending = new HashSet<>();

    /**
     * Never blocks: returns the lyrics once known, otherwise starts one request for the song and
     * returns null. A song without lyrics, or a failed request, ends with an empty result, so the
     * asking stops.
     */
    public static LrcParser.ParseResult getLyrics(Context context, Track track) {
        final long id = track.getRemoteId();
        LrcParser.ParseResult known = results.get(id);
        if (known != null || !pending.add(id)) return known;

        MusicApi.getLyric(id, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                JSONObject json = response.json();
                JSONObject lrc = json != null ? json.optJSONObject("lrc") : null;
                finish(id, LrcParser.parse(lrc != null ? lrc.optString("lyric") : null));
            }

            @Override
            public void onError(NetworkError error) {
                finish(id, LrcParser.parse(null));
            }
        });
        return null;
    }

    /** Puts the song's lyrics on the track once they are known; until then each call asks again. */
    public static void loadInto(Context context, Track track) {
        if (track.getLyricsLines() != null) return;
        LrcParser.ParseResult res = getLyrics(context, track);
        if (res != null) {
            track.setLyricsLines(res.lines);
            track.setLyricsOffsetMs(res.offsetMs);
        }
    }

    private static void finish(long id, LrcParser.ParseResult result) {
        pending.remove(id);
        results.put(id, result);
    }
}
