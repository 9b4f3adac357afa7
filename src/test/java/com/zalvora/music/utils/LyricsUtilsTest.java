/*
 * Asks LyricsUtils.getLyrics for three songs against a local "/lyric" server that counts requests.
 * Id 7005 gets two LRC lines, 7009 gets an empty lyric and 7011 gets HTTP 500. The test checks
 * that calls return null while a request is pending, that every song ends with a parsed result
 * (empty for 7009 and 7011), and that each id is requested once.
 */
package com.zalvora.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvora.music.AppTestBase;
import com.zalvora.music.api.MusicApi;
import com.zalvora.music.lyrics.LrcParser;
import com.zalvora.music.model.Track;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Lyrics are asked for once, without blocking, and kept. */
public class LyricsUtilsTest extends AppTestBase {
    @Test
    public void asksOnceThenGivesParsedOrEmptyLyrics() throws IOException {
        // Ids outside the catalog, so no other test has cached them. 7005 has lyrics, 7009 none, 7011 fails.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lyric", ex -> {
            asked.incrementAndGet();
            String id = ex.getRequestURI().getQuery();
            // The Java "\\n" becomes the JSON escape "\n", which the JSON parser turns into a
            // newline, so LrcParser sees two lines. The lines are listed in reverse time order on
            // purpose.
            byte[] body = ("{\"code\":200,\"lrc\":{\"lyric\":\"" + (id.equals("id=7005") ? "[00:06.00]青石板\\n[00:01.00]老街" : "")
                    + "\"}}").getBytes(StandardCharsets.UTF_8);
            // 7011 gets the same empty-lyric body with status 500, so its empty result comes from
            // onError.
            ex.sendResponseHeaders(id.equals("id=7011") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            PreferenceUtils.setBaseUrl(app, "http://127.0.0.1:" + server.getAddress().getPort());
            MusicApi.init(app);
            Track[] songs = {track(7005), track(7009), track(7011)};
            // The first call for 7005 starts its request. The loop below calls again for 7005
            // while that request is pending and gets null without a second request, because the id
            // is already in pending.
            assertNull(LyricsUtils.getLyrics(app, songs[0]));
            for (Track t : songs) assertNull(LyricsUtils.getLyrics(app, t));
            // Polling inside waitUntil also starts no requests, since each id is either pending or
            // known.
            waitUntil("lyrics", () -> Arrays.stream(songs).allMatch(t -> LyricsUtils.getLyrics(app, t) != null));
            LrcParser.ParseResult lyrics = LyricsUtils.getLyrics(app, songs[0]);
            assertEquals(2, lyrics.lines.size());
            // Sorting puts 00:01.00 (1000 ms) before 00:06.00 even though it comes second in the
            // text.
            assertEquals("老街", lyrics.lines.get(0).text);
            assertEquals(1000, lyrics.lines.get(0).timestampMs);
            assertTrue(LyricsUtils.getLyrics(app, songs[1]).lines.isEmpty());
            assertTrue(LyricsUtils.getLyrics(app, songs[2]).lines.isEmpty());
            // Four calls before the wait, plus every poll, still made only three requests, one per
            // id.
            assertEquals(3, asked.get());
        } finally {
            server.stop(0);
        }
    }

    private static Track track(long id) {
        // The last argument is the id that getLyrics reads through getRemoteId.
        return new Track(null, "t", "a", "b", 0, null, id);
    }
}
