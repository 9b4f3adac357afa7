/*
 * Drives the playlist and artist browse screens under Robolectric against the stub server, and
 * checks what they show, which requests they send, and what a tap opens or plays. Tests that
 * assert on requests first call logRequests, which puts a local HTTP proxy between the app and the
 * stub and records each request's decoded path and query in asked. Paging and filtering go through
 * the screens' own listeners, and the helpers then poll the activity's private isLoading field
 * until the load finishes. Playing a row goes through the real PlaybackService bound by the base
 * class.
 */
package com.zalvora.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvora.music.api.MusicApi;
import com.zalvora.music.model.Artist;
import com.zalvora.music.model.Playlist;
import com.zalvora.music.model.Track;
import com.zalvora.music.utils.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** All playlists, playlist page, all artists, artist page. */
public class BrowseTest extends AppTestBase {
    /**
     * Written from the proxy server's thread and read from the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer proxy;

    @After
    public void stopProxy() {
        // Null in tests that never call logRequests; stop(0) closes at once without waiting for
        // open exchanges.
        if (proxy != null) proxy.stop(0);
    }

    @Test
    public void allPlaylists() throws IOException {
        logRequests();
        PlaylistListActivity a = launch(PlaylistListActivity.class);
        LinearLayout cats = a.findViewById(R.id.ll_categories);
        GridView grid = a.findViewById(R.id.grid_view);
        // Both counts must hold: seven category buttons and six playlists on the first page.
        waitUntil("categories and first page", () -> cats.getChildCount() == 7 && grid.getCount() == 6);
        assertEquals(asList("全部", "华语", "流行", "摇滚", "民谣", "电子", "轻音乐"),
                list(7, i -> ((TextView) cats.getChildAt(i)).getText().toString()));
        assertEquals(5001, ((Playlist) grid.getItemAtPosition(0)).getId());
        // With six items, fewer than the limit of 50, scrolling to the end asks for nothing more;
        // the request list below holds one request per category.
        scrollToEnd(a, grid);

        click(a, cats.getChildAt(4)); // 民谣 has none
        assertEquals(0, grid.getCount());
        click(a, cats.getChildAt(2)); // 流行
        assertEquals(3, grid.getCount());
        scrollToEnd(a, grid);
        String q = "/top/playlist?limit=50&order=hot&cat=";
        // Choosing a category restarts at offset 0, and the category text is compared in decoded
        // form.
        assertEquals(asList(q + "全部&offset=0", q + "民谣&offset=0", q + "流行&offset=0"), requests("/top/playlist"));

        // Position 1 is the second playlist, id 5002; the view argument may be null.
        grid.performItemClick(null, 1, 1);
        Intent opened = nextStartedActivity();
        assertEquals(PlaylistDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5002, opened.getLongExtra(PlaylistDetailActivity.EXTRA_ID, 0));
    }

    @Test
    public void playlistPage() {
        PlaylistDetailActivity a = launch(PlaylistDetailActivity.class,
                new Intent(app, PlaylistDetailActivity.class).putExtra(PlaylistDetailActivity.EXTRA_ID, 5001L));
        LinearLayout rows = a.findViewById(R.id.layout_songs);
        TextView more = a.findViewById(R.id.btn_load_more);
        waitUntil("first page", () -> rows.getChildCount() == 50);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page adds six rows to the first page's 50, and the button hides afterwards.
        waitUntil("second page", () -> rows.getChildCount() == 56);
        assertEquals(View.GONE, more.getVisibility());

        // Row 52 is on the second page, so the queue spans both pages and the current index equals
        // the row index.
        playRow(rows, 52);
        assertEquals(52, service.getCurrentIndex());

        PlaylistDetailActivity unknown = launch(PlaylistDetailActivity.class,
                new Intent(app, PlaylistDetailActivity.class).putExtra(PlaylistDetailActivity.EXTRA_ID, 1L));
        TextView retry = unknown.findViewById(R.id.btn_load_more);
        // An id the stub has no playlist for ends with the retry text on the same load-more
        // button.
        waitUntil("failure text", () -> retry.getText().toString().equals("加载失败，点击重试"));
    }

    @Test
    public void allArtists() throws IOException {
        logRequests();
        ArtistListActivity a = launch(ArtistListActivity.class);
        GridView grid = a.findViewById(R.id.grid_view);
        waitUntil("first page", () -> grid.getCount() == 30);
        scrollToEnd(a, grid);
        // The first scroll fetches offset 30, which returns four more: 30 + 4 = 34. The second
        // scroll sends no further request, as the two logged requests below show.
        assertEquals(34, grid.getCount());
        scrollToEnd(a, grid);
        String q = "/artist/list?type=-1&area=-1&initial=-1&limit=30&offset=";
        assertEquals(asList(q + "0", q + "30"), requests("/artist/list"));

        grid.performItemClick(null, 31, 31);
        Intent opened = nextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(32, opened.getLongExtra(ArtistDetailActivity.EXTRA_ID, 0));

        // Filter buttons are found by their integer tags; each click reloads and waits.
        LinearLayout area = a.findViewById(R.id.ll_area_filter), type = a.findViewById(R.id.ll_type_filter);
        click(a, area.findViewWithTag(7)); // 华语
        click(a, type.findViewWithTag(1)); // 男歌手
        assertEquals(asList("林澈", "周以川", "陈默", "江北"),
                list(grid.getCount(), i -> ((Artist) grid.getItemAtPosition(i)).getName()));
        click(a, type.findViewWithTag(3)); // 乐队
        click(a, area.findViewWithTag(0)); // 其他: no bands
        assertEquals(0, grid.getCount());
        List<String> all = requests("/artist/list");
        // Changing a filter restarts paging: the last request carries both filters and offset 0.
        assertEquals("/artist/list?type=3&area=0&initial=-1&limit=30&offset=0", all.get(all.size() - 1));
    }

    @Test
    public void artistPage() {
        ArtistDetailActivity a = launch(ArtistDetailActivity.class, new Intent(app, ArtistDetailActivity.class)
                .putExtra(ArtistDetailActivity.EXTRA_ID, 1L)
                .putExtra(ArtistDetailActivity.EXTRA_NAME, "林澈")
                .putExtra(ArtistDetailActivity.EXTRA_PIC_URL, stub.baseUrl() + "/media/cover/a1.png"));
        TextView desc = a.findViewById(R.id.tv_artist_desc);
        LinearLayout rows = a.findViewById(R.id.layout_songs);
        waitUntil("artist page", () -> rows.getChildCount() == 3 && desc.getText().length() > 0);
        assertEquals("华语男歌手，以温暖的嗓音和城市民谣风格的创作为人熟知。", desc.getText().toString());
        assertEquals(asList("晴天的风", "城市边缘", "回声"), rowTitles(rows));
        playRow(rows, 1);
        assertEquals(1, service.getCurrentIndex());
    }

    /** Clicks a song row: the shown list becomes the queue and PlayerActivity opens. */
    private void playRow(LinearLayout rows, int index) {
        rows.getChildAt(index).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The queue must hold exactly the shown rows' titles, in order.
        assertEquals(rowTitles(rows), service.getQueue().stream().map(Track::getTitle).collect(Collectors.toList()));
        // The URL lookup ends on the stub, so the player never falls back to the track's own URI.
        waitUntil("playing", service::isPlaying);
    }

    private static List<String> rowTitles(LinearLayout rows) {
        return list(rows.getChildCount(), i -> ((TextView) rows.getChildAt(i).findViewById(R.id.tv_item_title)).getText().toString());
    }

    private static List<String> list(int n, IntFunction<String> item) {
        return IntStream.range(0, n).mapToObj(item).collect(Collectors.toList());
    }

    /** Reports the grid scrolled to its last item, then lets any page that starts arrive. */
    private static void scrollToEnd(Activity a, GridView grid) {
        // The grid's private AbsListView listener field is read directly and called with first
        // visible = count - 1, one visible, and total = count; for 30 items that is onScroll(grid,
        // 29, 1, 30), with the last item in view.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        listener.onScroll(grid, grid.getCount() - 1, 1, grid.getCount());
        waitLoaded(a);
    }

    private static void click(Activity a, View v) {
        v.performClick();
        waitLoaded(a);
    }

    private static void waitLoaded(Activity a) {
        // Each activity passed here must declare a boolean isLoading field, or reflection fails.
        waitUntil("page loaded", () -> !(Boolean) ReflectionHelpers.getField(a, "isLoading"));
    }

    private List<String> requests(String path) {
        // Matching path + "?" keeps only requests to exactly that path that carry a query.
        return asked.stream().filter(r -> r.startsWith(path + "?")).collect(Collectors.toList());
    }

    /** Points the app at a proxy to the stub that logs each request as decoded "path?query". */
    private void logRequests() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the base URL.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            asked.add(URLDecoder.decode(ex.getRequestURI().toString(), StandardCharsets.UTF_8));
            byte[] body;
            // Only the stub's body is forwarded, with status 200 and no copied headers.
            try (InputStream in = new URL(stub.baseUrl() + ex.getRequestURI()).openStream()) {
                body = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        PreferenceUtils.setBaseUrl(app, "http://127.0.0.1:" + proxy.getAddress().getPort());
        // init runs again after the new address is stored, the same order startHost uses.
        MusicApi.init(app);
    }
}
