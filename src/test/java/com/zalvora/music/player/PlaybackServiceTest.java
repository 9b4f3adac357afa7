/*
 * Drives the real PlaybackService that AppTestBase binds, through its queue calls, the saved
 * intents of its notification actions, the media session's remote callback binder and the lyric
 * preferences. Main-looper time is moved with idle or idleFor, and waitUntil covers the sources
 * served over the network by the stub. ShadowMediaPlayer plays each source for 60 s unless a test
 * installs another media-info provider, as the completion test does. The checks cover playback
 * state, notification titles and buttons, the lyric ticker, the session metadata title, and which
 * track follows a completion in each playback mode.
 */
package com.zalvora.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;

import com.zalvora.music.AppTestBase;
import com.zalvora.music.lyrics.LyricsLine;
import com.zalvora.music.model.Track;
import com.zalvora.music.utils.PreferenceUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackServiceTest extends AppTestBase {
    /**
     * Index i in this array is the song whose URI and last Track argument are 1001 + i, and the
     * tests check these titles against the notification.
     */
    private static final String[] TITLES = {"晴天的风", "夜航", "Paper Boats"};

    /** Queues songs 1001-1003 (their own URIs point at the stub) and waits until the one at index plays. */
    private void play(int index) {
        // Each track's URI points at the stub's media path for its number, so preparing the track
        // goes over the network. That is why play waits with waitUntil instead of idle.
        List<Track> queue = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            queue.add(new Track(Uri.parse(stub.baseUrl() + "/media/song/" + (1001 + i) + ".wav"),
                    TITLES[i], "artist", "album", 200000, null, 1001 + i));
        }
        service.setQueue(queue);
        service.playAt(index);
        waitUntil("playing", service::isPlaying);
    }

    private Notification notification() {
        // The shadow keeps the notification last passed to startForeground, which is the one the
        // service rebuilt most recently.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** What the system does when a notification button is tapped. */
    private void tap(int action) {
        // Index 0 is Previous, 1 is Pause or Play and 2 is Next, as the first test asserts. The
        // shadow returns the Intent stored in the action's PendingIntent, and the test hands it to
        // onStartCommand.
        service.onStartCommand(shadowOf(notification().actions[action].actionIntent).getSavedIntent(), 0, 1);
    }

    private static void idleFor(long ms) {
        // Unlike idle, this moves the looper clock forward, so posts delayed up to that many
        // milliseconds run too. The completion and lyric timings rely on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsControlPlayback() {
        List<Boolean> states = new ArrayList<>();
        // Only the state changes are recorded; track changes are ignored in this test.
        service.addOnTrackChangedListener(new PlaybackService.OnTrackChangedListener() {
            @Override
            public void onTrackChanged(Track track) {
            }

            @Override
            public void onPlaybackStateChanged(boolean isPlaying) {
                states.add(isPlaying);
            }
        });
        play(0);
        // Exactly one "true" means the service reported playing once and no stop came before the
        // start.
        assertEquals("a started song is reported playing", Arrays.asList(true), states);
        Notification n = notification();
        assertEquals("晴天的风", title(n));
        assertEquals(3, n.actions.length);
        assertEquals("Previous Pause Next", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        // The middle button toggles playback, and its title flips between "Pause" and "Play".
        tap(1);
        assertFalse(service.isPlaying());
        assertEquals("Play", notification().actions[1].title.toString());
        tap(1);
        assertTrue(service.isPlaying());
        tap(2);
        assertEquals(1, service.getCurrentIndex());
        assertEquals("夜航", title(notification()));
        tap(0);
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void nextPressedBeforeTheSongLoadsPlaysTheNextSong() {
        // These file URIs need no server, and the tracks pass 0 as their last argument.
        service.setQueue(Arrays.asList(
                new Track(Uri.parse("file:///sdcard/Music/a.wav"), TITLES[0], "artist", "album", 200000, null, 0),
                new Track(Uri.parse("file:///sdcard/Music/b.wav"), TITLES[1], "artist", "album", 200000, null, 0)));
        // With EMULATE, calling the shadow player in a state that is not allowed throws as it
        // would on a device. The test then passes only if next(), called while the first song is
        // still preparing, leaves the player able to take the second source.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // As on a phone, a data source set on a player that is not idle throws.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.playAt(0);
        service.next();
        waitUntil("playing", service::isPlaying);
        // toDataSource builds the same key that the shadow stored for the URI string, so the two
        // can be compared with equals.
        assertEquals("the player holds the second song", DataSource.toDataSource("file:///sdcard/Music/b.wav"),
                shadowOf(player).getDataSource());
    }

    @Test
    public void mediaSessionControlsActOnTheService() throws Exception {
        play(0);
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        // The entry the system calls for a Bluetooth or other remote controller.
        ISessionCallback remote = ReflectionHelpers.getField(session, "mCbStub");
        // idle() after each remote call lets the call reach the service through the main looper
        // before the check runs.
        remote.onPause("bt", 0, 0);
        idle();
        assertFalse(service.isPlaying());
        // This is the state the service last passed to the session, and it shows that the service
        // also reported the pause to the session.
        PlaybackState state = ReflectionHelpers.getField(session, "mPlaybackState");
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        remote.onPlay("bt", 0, 0);
        idle();
        assertTrue(service.isPlaying());
        remote.onNext("bt", 0, 0);
        idle();
        assertEquals(1, service.getCurrentIndex());
        remote.onPrevious("bt", 0, 0);
        idle();
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void lyricLineGoesToStatusBarAndBluetoothWhenEnabled() {
        // Robolectric's session drops metadata, so record what the service hands it.
        List<MediaMetadata> metadata = new ArrayList<>();
        // Swaps the session's binder for a dynamic proxy over ISession. The proxy copies each
        // setMetadata argument into the list and forwards every call to the original binder, so
        // the session still behaves as before.
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        ISession binder = ReflectionHelpers.getField(session, "mBinder");
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[]{ISession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setMetadata")) metadata.add((MediaMetadata) args[0]);
                    return method.invoke(binder, args);
                }));
        play(0);
        // The lines are set straight on the current track: "first" at 0 ms and "second" at 2000
        // ms.
        service.getCurrentTrack().setLyricsLines(Arrays.asList(new LyricsLine(0, "first"), new LyricsLine(2000, "second")));

        // With both lyric preferences still at their defaults, 500 ms of playback leave no ticker
        // and keep the metadata title as the song title.
        idleFor(500);
        assertNull(notification().tickerText);
        assertEquals("晴天的风", metadata.get(metadata.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));

        // After the status-bar switch is turned on, 700 ms have passed, which is before 2000, so
        // the ticker shows "first". Bluetooth is still off, so the metadata keeps the song title.
        PreferenceUtils.setMeizuLyricEnabled(app, true);
        idleFor(200);
        assertEquals("first", notification().tickerText.toString());
        assertEquals("晴天的风", metadata.get(metadata.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));

        PreferenceUtils.setBluetoothLyricEnabled(app, true);
        // By now 500 + 200 + 1600 = 2300 ms have passed, which is past the 2000 ms line. The
        // ticker shows "second", and with Bluetooth on, the metadata title shows it too.
        idleFor(1600);
        assertEquals("second", notification().tickerText.toString());
        assertEquals("second", metadata.get(metadata.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));
    }

    @Test
    public void songStartedWithNoScreenOpenGetsItsLyricLine() {
        // The switch is on before the song starts, and no activity is launched.
        PreferenceUtils.setMeizuLyricEnabled(app, true);
        play(0);
        // Each pass moves the clock 100 ms, because the line is applied on a timer on the main
        // looper while the network answer arrives on another thread.
        waitUntil("lyric line", () -> {
            idleFor(100);
            return notification().tickerText != null;
        });
        // The expected text does not match the Track's own "artist" field, so it depends on what
        // the stub serves for song 1001.
        assertEquals("晴天的风 - 林澈", notification().tickerText.toString());
    }

    @Test
    public void completionMovesOnByPlaybackMode() {
        // Each source now lasts 1 s, so 1100 ms of idling run past its completion.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Without setPlaybackMode, completing the last of the three songs goes back to index 0.
        play(2);
        idleFor(1100);
        assertEquals("list loop wraps", 0, service.getCurrentIndex());
        waitUntil("playing", service::isPlaying);

        service.setPlaybackMode(2);
        // Mode 2 turns on looping in MediaPlayer, so after 2500 ms, more than two song lengths,
        // the index has not moved and playback continues.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "player")).isLooping());
        idleFor(2500);
        assertEquals("repeat one stays", 0, service.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setPlaybackMode(1);
        idleFor(1100);
        // Random mode may pick any index, including the current one, so the test checks only the
        // range and that the notification title matches the chosen song.
        int index = service.getCurrentIndex();
        assertTrue("random within the queue", index >= 0 && index < TITLES.length);
        assertEquals(TITLES[index], title(notification()));
    }
}
