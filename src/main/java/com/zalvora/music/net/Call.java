/*
 * Sends one HTTP request through HttpURLConnection on a shared worker pool and hands the outcome
 * to the main thread. enqueue runs execute on a worker and turns a non-2xx status into an
 * HTTP_ERROR and any other IOException into a NETWORK_ERROR that names the URL. It then posts
 * either a Response or the error. cancel only sets a flag that is checked just before delivery, so
 * a canceled request still runs to the end but reports nothing.
 */
package com.zalvora.music.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request sent once. The exchange runs on a worker thread and the callback runs on the main
 * thread; after cancel no callback runs.
 */
public class Call {
    /**
     * A cached pool shared by every Call; it adds threads when requests overlap and reuses idle
     * ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Request request;
    private volatile boolean canceled;

    public interface Callback {
        void onSuccess(Response response);

        void onError(NetworkError error);
    }

    public Call(Request request) {
        this.request = request;
    }

    public void enqueue(Callback callback) {
        // Tied to the main looper whatever thread calls enqueue, so callbacks always land on the
        // main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Response response = null;
            NetworkError error;
            try {
                response = execute();
                error = null;
            } catch (HttpStatusException e) {
                error = new NetworkError(NetworkError.Type.HTTP_ERROR, e.getMessage());
            } catch (IOException e) {
                error = new NetworkError(NetworkError.Type.NETWORK_ERROR,
                        "Request to " + request.getFullUrl() + " failed: " + e);
            }
            // error is assigned in several branches, so it is not effectively final; copies are
            // needed for the posted lambda.
            final Response result = response;
            final NetworkError failure = error;
            mainHandler.post(() -> {
                // Checked on the main thread at delivery time, so a cancel made before then
                // suppresses both callbacks.
                if (canceled) return;
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onSuccess(result);
                }
            });
        });
    }

    public void cancel() {
        canceled = true;
    }

    private Response execute() throws IOException {
        String url = request.getFullUrl();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(request.getMethod().name());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 is a failure, for example 304 or 404, and the body is
            // not read.
            if (code < 200 || code > 299) {
                throw new HttpStatusException("HTTP " + code + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The body is read in 8 KB chunks and decoded as UTF-8 only at the end, so a
                // multi-byte character split across two chunks stays whole.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new Response(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            conn.disconnect();
        }
    }

    /**
     * A private subtype lets enqueue tell status failures apart from transport failures.
     */
    private static class HttpStatusException extends IOException {
        HttpStatusException(String message) {
            super(message);
        }
    }
}
