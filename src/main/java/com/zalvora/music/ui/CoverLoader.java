/*
 * A single shared instance turns cover URLs into bitmaps: it checks a memory cache first, and
 * otherwise a fetch on three worker threads downloads, decodes and caches the image, then posts it
 * to the main thread. loadCover puts the result into an ImageView and records which URL each view
 * last asked for, so a late result for a view that has since been given another URL is dropped.
 * loadBitmap hands the bitmap to a callback instead. A missing URL or failed load gives the
 * default cover in loadCover and null in loadBitmap.
 */
package com.zalvora.music.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalvora.music.R;
import com.zalvora.music.model.Track;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads covers over HTTP on a small thread pool and keeps decoded bitmaps in memory by URL.
 */
public class CoverLoader {
    public interface BitmapCallback { void onBitmapLoaded(Bitmap bitmap); }

    private static final CoverLoader INSTANCE = new CoverLoader();

    /**
     * sizeOf counts bytes, so the cache holds at most one eighth of the heap limit in bytes, for
     * example 32 MB when maxMemory is 256 MB; the least recently used bitmaps are evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL each view asks for now, so a recycled view ignores results for its old row. Main thread only. */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();

    public static CoverLoader getInstance() { return INSTANCE; }

    public void loadCover(Context context, Track track, ImageView view) {
        loadCover(context, track.getCoverUrl(), view);
    }

    public void loadCover(Context context, String url, ImageView view) {
        if (url == null || url.isEmpty()) {
            // Clearing the entry makes any fetch still in flight for this view's old URL fail the
            // check on delivery, so it cannot replace the default cover.
            wanted.remove(view);
            view.setImageResource(R.drawable.default_cover);
            return;
        }
        // Recorded before the cache check, so an older fetch in flight is ignored even when this
        // request is served from the cache.
        wanted.put(view, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        fetch(url, bitmap -> {
            // Compares against the view's latest request at delivery time. For example, if a view
            // asks for A and then B and A arrives first, wanted holds B, so A is dropped.
            if (!url.equals(wanted.get(view))) return;
            if (bitmap != null) view.setImageBitmap(bitmap);
            else view.setImageResource(R.drawable.default_cover);
        });
    }

    /** Gives the track's cover, or null when it has none or the load fails, on the main thread. */
    public void loadBitmap(Context context, Track track, BitmapCallback callback) {
        String url = track.getCoverUrl();
        if (url == null || url.isEmpty()) {
            callback.onBitmapLoaded(null);
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            callback.onBitmapLoaded(cached);
            return;
        }
        // Each miss starts its own download; concurrent requests for one URL are not merged.
        fetch(url, callback);
    }

    private void fetch(String url, BitmapCallback callback) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which is handled like a
                    // failed load.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // Left null: the caller shows the default cover.
            }
            // Only successes are cached, so a URL that failed is tried again on the next request.
            if (bitmap != null) cache.put(url, bitmap);
            Bitmap result = bitmap;
            mainHandler.post(() -> callback.onBitmapLoaded(result));
        });
    }
}
