/*
 * Puts a recording proxy between MusicApi and the stub server. The test checks which API paths
 * UrlResolver.resolveForDownload requests, in order, and which URL or error it ends with. It runs
 * once with the check step answered normally and once with the check forced to fail. resolve
 * clears the record, waits for the callback and compares the paths before returning the result.
 */
package com.zalvora.music.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zalvora.music.AppTestBase;
import com.zalvora.music.api.MusicApi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UrlResolverTest extends AppTestBase {
    /** Paths the app asked for, in order. */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * The test thread writes this flag and the proxy's handler thread reads it, which is why it is
     * volatile.
     */
    private volatile boolean failCheck;

    @Test
    public void checkThenStandardOrGrayUrl() throws Exception {
        // Between the app and the stub: records the paths, and answers 500 for the check when told.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            byte[] body = new byte[0];
            int code = 500;
            // Only "/check/music" fails, and only while failCheck is set. Every other request is
            // forwarded with its full path and query to the stub, and the stub's status and body
            // are passed back.
            if (!(failCheck && path.equals("/check/music"))) {
                HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + ex.getRequestURI()).openConnection();
                code = c.getResponseCode();
                try (InputStream in = c.getInputStream()) {
                    body = in.readAllBytes();
                }
            }
            // In HttpServer, -1 means no body while 0 would mean chunked, so an empty body is sent
            // as -1.
            ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        try {
            PreferenceUtils.setBaseUrl(app, "http://127.0.0.1:" + proxy.getAddress().getPort());
            MusicApi.init(app);
            String media = stub.baseUrl() + "/media/song/";

            // With the check passing, 1001 is resolved by "/song/url/v1", while 1006 goes from the
            // check straight to "/song/url/match". 1010 ends with the message the resolver passes
            // to onError.
            assertEquals(media + "1001.wav", resolve(1001, "/check/music", "/song/url/v1"));
            assertEquals(media + "1006.wav", resolve(1006, "/check/music", "/song/url/match"));
            assertEquals("error: 未找到可用的下载地址", resolve(1010, "/check/music", "/song/url/match"));

            // A failed check still tries the standard URL, and an empty one goes on to the gray URL.
            failCheck = true;
            // With the check failing, 1001 still gets its URL from "/song/url/v1". For 1006,
            // "/song/url/v1" is tried first and then "/song/url/match".
            assertEquals(media + "1001.wav", resolve(1001, "/check/music", "/song/url/v1"));
            assertEquals(media + "1006.wav", resolve(1006, "/check/music", "/song/url/v1", "/song/url/match"));
        } finally {
            proxy.stop(0);
        }
    }

    /** The URL found for the song (or "error: " and the message), after asserting the paths asked. */
    private String resolve(long id, String... expectedPaths) {
        // Clears the record so the comparison below sees only this call's requests.
        paths.clear();
        // One-slot array so the anonymous callback can store its result; either callback fills it,
        // so waitUntil stops on success or error.
        String[] result = new String[1];
        UrlResolver.resolveForDownload(id, new UrlResolver.Callback() {
            @Override
            public void onSuccess(String url) {
                result[0] = url;
            }

            @Override
            public void onError(String message) {
                result[0] = "error: " + message;
            }
        });
        waitUntil("resolving " + id, () -> result[0] != null);
        // Compares the full ordered list, so an extra or skipped request also fails.
        assertEquals(Arrays.asList(expectedPaths), paths);
        return result[0];
    }
}
