/*
 * Tests two UI helpers. It checks how FlowLayout measures and places children that have margins.
 * It also checks that CoverLoader leaves a reused ImageView showing the cover it asked for last,
 * even when an older download finishes later, and shows the default cover when a download fails.
 * CoverLoader's private cache and executor are read by reflection to know when background work has
 * finished.
 */
package com.zalvora.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvora.music.AppTestBase;
import com.zalvora.music.R;
import com.zalvora.music.model.Track;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** FlowLayout and CoverLoader. */
public class UiHelpersTest extends AppTestBase {
    @Test
    public void flowLayoutWrapsWithMargins() {
        // Each child is 40 x 20 with margins of 5 on the left and right and 3 on the top and
        // bottom, so each takes 50 x 26.
        FlowLayout flow = new FlowLayout(app);
        for (int i = 0; i < 3; i++) {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(40, 20);
            lp.setMargins(5, 3, 5, 3);
            flow.addView(new View(app), lp);
        }
        // Each child takes 50 x 26 with its margins: in 120 the third wraps (it would fit without margins).
        flow.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 120, flow.getMeasuredHeight());
        // Two rows of 26 give 52.
        assertEquals(52, flow.getMeasuredHeight());
        // Child 1 starts at 50 for child 0 plus its own left margin of 5, which gives 55, and its
        // top margin gives top 3.
        assertEquals(55, flow.getChildAt(1).getLeft());
        assertEquals(3, flow.getChildAt(1).getTop());
        // The third child would need 150 of the 120 available, so it starts a second row: left 5,
        // top 26 + 3 = 29.
        assertEquals(5, flow.getChildAt(2).getLeft());
        assertEquals(29, flow.getChildAt(2).getTop());
    }

    @Test
    public void coverLoaderShowsOnlyTheLatestCoverOrTheDefault() throws IOException {
        CoverLoader loader = CoverLoader.getInstance();
        String first = stub.baseUrl() + "/media/cover/first.png", second = stub.baseUrl() + "/media/cover/second.png";
        Bitmap[] secondBitmap = new Bitmap[1];
        // Loads the second cover on its own first, so its bitmap is in the memory cache before the
        // ImageView test starts.
        loader.loadBitmap(app, new Track(null, "t", "a", "b", 0, second, 1), b -> secondBitmap[0] = b);
        waitUntil("second cover", () -> secondBitmap[0] != null);

        // A recycled view: its old cover answers after the new one is shown (from memory).
        ImageView view = new ImageView(app);
        // The first URL is not cached, so it starts a download, while the second is set from
        // memory at once. The first download then answers last.
        loader.loadCover(app, first, view);
        loader.loadCover(app, second, view);
        LruCache<String, Bitmap> cache = ReflectionHelpers.getField(loader, "cache");
        ThreadPoolExecutor pool = ReflectionHelpers.getField(loader, "executor");
        // Waiting until the first cover is cached and the pool is idle means the late download has
        // finished. idle() then runs any view update it posted.
        waitUntil("first cover answered", () -> cache.get(first) != null && pool.getActiveCount() == 0);
        idle();
        // assertSame shows the view kept the cached object for the second cover, so the late
        // answer for the first did not replace it.
        assertSame(secondBitmap[0], ((BitmapDrawable) view.getDrawable()).getBitmap());

        // A port freed right after binding has no listener, so the download fails.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ImageView failed = new ImageView(app);
        loader.loadCover(app, "http://127.0.0.1:" + closed + "/c.png", failed);
        waitUntil("default cover", () -> failed.getDrawable() != null);
        // The shadow reports which resource the drawable came from, and this identifies the
        // default cover.
        assertEquals(R.drawable.default_cover, shadowOf(failed.getDrawable()).getCreatedFromResId());
    }
}
