/*
 * Drives the home screen, started through the package's launcher intent, against the stub server
 * and the playback service. It checks that fresh lists replace cached ones, that taps open the
 * expected screens, and that a tapped song makes all twelve new songs the queue. It also checks
 * how a track's play URL is chosen from check, standard and gray answers served by a local
 * HttpServer. recordDataSources logs every source the shadow media player is asked to play, and
 * waitPlaying reads the newest entry. serve moves the app to a fresh server, and stopFake shuts
 * that server down after each test.
 */
package com.zalvora.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvora.music.api.MusicApi;
import com.zalvora.music.model.Playlist;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.utils.PreferenceUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {
    /**
     * Preference keys of the three cached home lists, in the order
     * answerWithOtherCodeKeepsCachedLists snapshots and compares them.
     */
    private static final String[] CACHES = {"CACHE_TOP_PLAYLISTS", "CACHE_TOP_ARTISTS", "CACHE_NEW_SONGS"};

    /**
     * Every data source handed to the shadow media player, in order; waitPlaying compares only the
     * last entry, so a song played later replaces what counts as playing.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Counts responses the fake server has written; the server's handler thread increments it
     * while the test thread reads it, hence atomic.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Set only by serve, so it stays null in tests that use the stub alone, which stopFake checks.
     */
    private HttpServer fake;
    private String fakeUrl;

    @Before
    public void recordDataSources() {
        // Answering every source with a 60000 ms duration and a preparation delay of 0 lets any
        // URL play at once, while the source is logged.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void stopFake() {
        // stop(0) frees the server without waiting for open exchanges to finish.
        if (fake != null) fake.stop(0);
    }

    @Test
    public void homeShowsFreshListsOverCacheAndOpensScreens() {
        // A stale one-song answer is cached first, so the test can see the fresh answer replace
        // both the shown list and the cache.
        PreferenceUtils.saveCache(app, "CACHE_NEW_SONGS", "{\"code\":200,\"result\":[{\"id\":1012,\"name\":\"旧歌\"}]}");
        MainActivity home = home();
        GridView grid = home.findViewById(R.id.grid_playlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) names.add(((Playlist) grid.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("华语流行精选", "深夜电台", "通勤路上"), names);
        View artist = ((ViewGroup) home.findViewById(R.id.layout_artists)).getChildAt(0);
        assertEquals("林澈", text(artist, R.id.tv_artist_name));
        assertEquals("晴天的风", text(row(home, 0), R.id.tv_item_title));
        assertEquals("林澈", text(row(home, 0), R.id.tv_item_artist));
        assertTrue(PreferenceUtils.getCache(app, "CACHE_NEW_SONGS").contains("晴天的风"));

        // Item position 1 with id 1 invokes the grid's item listener as a tap on the second
        // playlist, whose id must be 5002.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent playlist = opened(PlaylistDetailActivity.class);
        assertEquals(5002, playlist.getLongExtra("extra_id", 0));
        assertEquals("深夜电台", playlist.getStringExtra("extra_name"));
        // The first artist view is clickable and opens the artist page with id 1.
        artist.performClick();
        assertEquals(1, opened(ArtistDetailActivity.class).getLongExtra("extra_id", 0));
        home.findViewById(R.id.btn_search).performClick();
        opened(SearchActivity.class);
        home.findViewById(R.id.btn_all_playlists).performClick();
        opened(PlaylistListActivity.class);
        home.findViewById(R.id.btn_all_artists).performClick();
        opened(ArtistListActivity.class);
        home.findViewById(R.id.btn_menu).performClick();
        opened(SettingsActivity.class);
    }

    @Test
    public void answerWithOtherCodeKeepsCachedLists() throws Exception {
        // The first launch fills the three caches from the stub, giving known values to compare
        // after the failing answers.
        home();
        String[] cached = new String[CACHES.length];
        for (int i = 0; i < CACHES.length; i++) cached[i] = PreferenceUtils.getCache(app, CACHES[i]);
        // Every path now answers HTTP 200 with code 500 in the body, so the app receives
        // well-formed answers that it must not store.
        serve(uri -> "{\"code\":500}");
        MainActivity home = home();
        // Call's private static executor is read by reflection, so the wait also covers the
        // requests' work on the executor, not just the server writing answers.
        ThreadPoolExecutor calls = ReflectionHelpers.getStaticField(Call.class, "EXECUTOR");
        // This server is fresh, so served counts only the three home requests; an active count of
        // 0 means no call is still running.
        waitUntil("three answers handled", () -> served.get() == 3 && calls.getActiveCount() == 0);
        idle();
        for (int i = 0; i < CACHES.length; i++) assertEquals(cached[i], PreferenceUtils.getCache(app, CACHES[i]));
        // The lists still show the cached contents, at their full sizes of 3, 30 and 12.
        assertTrue(listsShown(home));
    }

    @Test
    public void tappedSongBecomesQueueAndPlaysThroughLookup() {
        MainActivity home = home();
        // Tapping the third row (index 2) queues all twelve new songs and starts at index 2, whose
        // source must end in song 1003.
        row(home, 2).performClick();
        opened(PlayerActivity.class);
        List<Track> queue = service.getQueue();
        assertEquals(12, queue.size());
        for (int i = 0; i < queue.size(); i++) assertEquals(text(row(home, i), R.id.tv_item_title), queue.get(i).getTitle());
        assertEquals(2, service.getCurrentIndex());
        // Succeeds only when the newest prepared source is exactly this URL and the service
        // reports playing.
        waitPlaying(stub.baseUrl() + "/media/song/1003.wav");

        // The play icon inside a row starts the same queue at that row: index 5 plays song 1006.
        row(home, 5).findViewById(R.id.iv_item_play).performClick();
        opened(PlayerActivity.class);
        assertEquals(5, service.getCurrentIndex());
        waitPlaying(stub.baseUrl() + "/media/song/1006.wav");
    }

    @Test
    public void lookupFollowsCheckStandardAndGrayAnswers() throws Exception {
        // id 1 check ok, 2 check false, 3 check fails, 4 no standard URL, 5 no gray URL either
        serve(uri -> {
            // Extracts the digits after id=; without an id= the replace leaves the whole URI,
            // which matches none of the id checks below.
            String id = uri.replaceAll(".*id=(\\d+).*", "$1");
            if (uri.startsWith("/check/music")) {
                // Id 3 gets null, which serve turns into HTTP 500; ids 2 and 5 get success false,
                // ids 1 and 4 success true.
                return id.equals("3") ? null : "{\"code\":200,\"success\":" + !id.matches("[25]") + "}";
            }
            if (uri.startsWith("/song/url/v1")) {
                // Ids 4 and 5 get a JSON null url; the others get a /std/ URL on this server.
                String url = id.matches("[45]") ? "null" : "\"" + fakeUrl + "/std/" + id + "\"";
                return "{\"code\":200,\"data\":[{\"url\":" + url + "}]}";
            }
            if (uri.startsWith("/song/url/match")) {
                // Only id 5 lacks a gray URL.
                String url = id.equals("5") ? "null" : "\"" + fakeUrl + "/gray/" + id + "\"";
                return "{\"code\":200,\"data\":{\"url\":" + url + "}}";
            }
            return "{}";
        });
        List<Track> tracks = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            // Each track's own URI is /own/<id> on this server, so the final fallback can be seen
            // in the played sources.
            tracks.add(new Track(Uri.parse(fakeUrl + "/own/" + id), "t" + id, "", "", 0, null, id));
        }
        service.setQueue(tracks);
        // Traced through: 1 check ok with a standard URL gives /std/1; 2 check false gives
        // /gray/2; 3 check HTTP 500 still gives /std/3; 4 standard null gives /gray/4; 5 check
        // false and gray null gives /own/5.
        String[] expected = {"/std/1", "/gray/2", "/std/3", "/gray/4", "/own/5"};
        for (int i = 0; i < expected.length; i++) {
            // Each index is played and its source awaited before the next, so the newest recorded
            // source always belongs to this index.
            service.playAt(i);
            waitPlaying(fakeUrl + expected[i]);
        }
    }

    @Test
    public void miniPlayerShowsSongLyricsAndControls() {
        MainActivity home = home();
        row(home, 0).performClick();
        waitPlaying(stub.baseUrl() + "/media/song/1001.wav");
        Track track = service.getCurrentTrack();
        waitUntil("mini lyrics", () -> {
            // Each poll advances the main looper by 600 ms so timed updates run while the lyrics
            // load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return track.getLyricsLines() != null && !track.getLyricsLines().isEmpty();
        });
        assertEquals("晴天的风", ((TextView) home.findViewById(R.id.tv_mini_title)).getText().toString());
        // assertSame proves the mini lyrics view holds the very list on the track, read from its
        // private field lines.
        assertSame(track.getLyricsLines(), ReflectionHelpers.getField(home.findViewById(R.id.mini_lyrics_view), "lines"));

        ImageView playPause = home.findViewById(R.id.btn_mini_play_pause);
        playPause.performClick();
        assertFalse(service.isPlaying());
        // getCreatedFromResId tells which drawable was last set: the play icon while paused, the
        // pause icon while playing.
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        home.findViewById(R.id.mini_player).performClick();
        opened(PlayerActivity.class);
    }

    /** Home as the launcher starts it, once its three lists are shown. */
    private MainActivity home() {
        // Getting the launch intent from the package manager checks that the manifest makes
        // MainActivity the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity home = launch(MainActivity.class, launcher);
        waitUntil("home lists", () -> listsShown(home));
        return home;
    }

    /**
     * Requires exactly 3 playlists, 30 artist views and 12 song rows, so a partial load or
     * duplicated rows fails the check.
     */
    private static boolean listsShown(MainActivity home) {
        return ((GridView) home.findViewById(R.id.grid_playlist)).getCount() == 3
                && ((ViewGroup) home.findViewById(R.id.layout_artists)).getChildCount() == 30
                && ((ViewGroup) home.findViewById(R.id.layout_new_songs)).getChildCount() == 12;
    }

    private static View row(MainActivity home, int index) {
        // ViewGroup.getChildAt returns null rather than throwing for an index past the last row.
        return ((ViewGroup) home.findViewById(R.id.layout_new_songs)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent opened(Class<?> activity) {
        // Checks that the next started activity is of the given class and returns its intent for
        // checking extras.
        Intent intent = nextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void waitPlaying(String url) {
        // DataSource.toDataSource builds the same kind of key the shadow records for a URL string,
        // so equals compares like with like.
        DataSource source = DataSource.toDataSource(url);
        // Both conditions matter: the service must report playing, and the newest prepared source
        // must be this URL rather than an earlier one.
        waitUntil("playing " + url, () -> service.isPlaying()
                && !played.isEmpty() && source.equals(played.get(played.size() - 1)));
    }

    /** Points the app at a server on 127.0.0.1 answering each path and query with answer's body (HTTP 500 for null). */
    private void serve(Function<String, String> answer) throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 uses the system default.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            String body = answer.apply(ex.getRequestURI().toString());
            // A null answer still sends a {} body, but with status 500.
            byte[] bytes = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 text, not its character count.
            ex.sendResponseHeaders(body != null ? 200 : 500, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            // Counted after close, so served reflects only fully written answers.
            served.incrementAndGet();
        });
        fake.start();
        fakeUrl = "http://127.0.0.1:" + fake.getAddress().getPort();
        // The address is saved before MusicApi.init is run again, so the API is initialised with
        // this server's address.
        PreferenceUtils.setBaseUrl(app, fakeUrl);
        MusicApi.init(app);
    }

    @Test
    public void everyScreenReleasesItsBindingWhenClosedBeforeConnecting() {
        for (Class<? extends android.app.Activity> screen : Arrays.asList(MainActivity.class, SearchActivity.class,
                PlaylistDetailActivity.class, ArtistDetailActivity.class, PlayerActivity.class)) {
            // Created and destroyed at once, before any service connection can arrive.
            Robolectric.buildActivity(screen).create().destroy();
            // The screen's simple name labels which screen left a connection bound.
            assertEquals(screen.getSimpleName(), 0, shadowOf(app).getBoundServiceConnections().size());
        }
    }
}
