/*
 * Starts a local HttpServer that records each request's path and raw query, and points MusicApi at
 * it. The tests then check that search queries arrive encoded and in order, that answers run on
 * the main looper, that HTTP 500 and a refused connection reach onError, and that cancel stops the
 * callback. Result keeps whichever callback ran, so the tests can poll it with waitUntil.
 */
package com.zalvora.music.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvora.music.AppTestBase;
import com.zalvora.music.api.MusicApi;
import com.zalvora.music.utils.PreferenceUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Requests through MusicApi reach the server as built and answer on the main thread. */
public class CallTest extends AppTestBase {
    /**
     * The server's handler thread adds to this list while the test thread reads it, which is why a
     * CopyOnWriteArrayList is used.
     */
    private final List<String> arrived = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Answers /search/hot with HTTP 500, anything else with {"code":200}. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and useServer reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            arrived.add(path + "?" + ex.getRequestURI().getRawQuery());
            byte[] body = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
            // "/search/hot" is the only path answered with a failure status; every path gets the
            // same body.
            ex.sendResponseHeaders(path.equals("/search/hot") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Overrides the stub address that AppTestBase stored, so MusicApi calls made after this
        // point go to this server.
        useServer(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void queryArrivesEncodedInOrderAndAnswerComesOnMainThread() {
        Result r = new Result();
        // The keyword holds a space, non-ASCII text and "&", so it only arrives intact if each
        // part is percent-encoded.
        MusicApi.search("林 澈&1", 30, 30, r);
        waitUntil("answer", () -> r.response != null);
        assertTrue(r.onMainThread);
        assertEquals(200, r.response.json().optInt("code"));
        // The raw query is split on "?" and "&" before decoding, so an unencoded "&" in the
        // keyword would add an extra part and fail the comparison. The order of the list is the
        // order of the parameters in the request.
        assertEquals(asList("/cloudsearch", "keywords=林 澈&1", "offset=30", "limit=30"), Arrays.stream(
                arrived.get(0).split("[?&]")).map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8)).collect(Collectors.toList()));
    }

    @Test
    public void failuresReachOnError() throws IOException {
        Result status = new Result();
        MusicApi.getHotSearch(status);
        waitUntil("HTTP 500", () -> status.error != null);
        // The status code has to appear in the error message.
        assertTrue(status.error.getMessage().contains("500"));

        // Binding port 0 and closing the socket leaves a port that has no listener, so the next
        // request is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        useServer(closed);
        Result refused = new Result();
        MusicApi.getHotSearch(refused);
        waitUntil("closed port", () -> refused.error != null);
        // A refused connection carries no status, so the test only requires that some message
        // exists.
        assertNotNull(refused.error.getMessage());
    }

    @Test
    public void noCallbackAfterCancel() {
        Result r = new Result();
        // Cancels right after the request starts, while the exchange is still in flight.
        MusicApi.getLyric(1001, r).cancel();
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(Call.class, "EXECUTOR");
        // Waits until the server has seen the request and Call's pool has no running task, so the
        // exchange is over. The idle() after it then runs anything that was posted to the main
        // looper.
        waitUntil("exchange done", () -> arrived.size() == 1 && pool.getActiveCount() == 0);
        idle();
        assertTrue(r.response == null && r.error == null);
    }

    /**
     * Saves the base URL as the settings screen does and runs init again, so later MusicApi calls
     * use the new port.
     */
    private void useServer(int port) {
        PreferenceUtils.setBaseUrl(app, "http://127.0.0.1:" + port);
        MusicApi.init(app);
    }

    private static class Result implements Call.Callback {
        Response response;
        NetworkError error;
        boolean onMainThread;

        @Override
        public void onSuccess(Response response) {
            // Records which looper delivered the answer, so the test can check that success runs
            // on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            this.response = response;
        }

        @Override
        public void onError(NetworkError error) {
            this.error = error;
        }
    }
}
