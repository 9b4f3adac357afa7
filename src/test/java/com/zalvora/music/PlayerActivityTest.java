/*
 * Exercises the player screen against the playback service. Its controls drive play and pause,
 * next and previous, three playback modes and a queue dialog, with title and icons kept in step. A
 * second test covers the keep-screen-on and background settings, the seek bar ticker, timed lyrics
 * with an offset, the status bar line and an upward fling that skips a song. Each test first fills
 * the service's queue through startQueue and waits for playing, so the screen opens on playback
 * already running.
 */
package com.zalvora.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvora.music.model.Track;
import com.zalvora.music.ui.LyricsView;
import com.zalvora.music.utils.LyricsUtils;
import com.zalvora.music.utils.PreferenceUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PlayerActivityTest extends AppTestBase {
    private Track track(long id, String title, String artist) {
        // Points at the stub's media path for the id, with a duration of 200000 ms and the id also
        // passed last.
        return new Track(Uri.parse(stub.baseUrl() + "/media/song/" + id + ".wav"), title, artist, "album", 200000, null, id);
    }

    /** Songs 1001-1003 in the service's queue, the one at index playing. */
    private void startQueue(int index) {
        service.setQueue(Arrays.asList(track(1001, "晴天的风", "林澈"), track(1002, "夜航", "苏晚晴"),
                track(1003, "Paper Boats", "Northbound Lights")));
        service.playAt(index);
        waitUntil("playing", service::isPlaying);
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsNowPlayingAndDrivesTheService() {
        startQueue(0);
        PlayerActivity activity = launch(PlayerActivity.class);
        assertEquals("晴天的风", text(activity, R.id.tv_title));
        assertEquals("林澈", text(activity, R.id.tv_artist));

        activity.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(service.isPlaying());

        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(1, service.getCurrentIndex());
        assertEquals("夜航", text(activity, R.id.tv_title));
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals(0, service.getCurrentIndex());
        assertEquals("晴天的风", text(activity, R.id.tv_title));

        ImageView mode = activity.findViewById(R.id.btn_mode);
        int[] icons = {R.drawable.ic_repeat, R.drawable.ic_mode_shuffle, R.drawable.ic_mode_single};
        // Each tap advances the mode by one and wraps: from 0 it goes 1, 2, 0, each stored in
        // preferences and shown by the icon at that index.
        for (int expected : new int[]{1, 2, 0}) {
            mode.performClick();
            assertEquals(expected, service.getPlaybackMode());
            assertEquals(expected, PreferenceUtils.getPlaybackMode(app));
            assertEquals(icons[expected], shadowOf(mode.getDrawable()).getCreatedFromResId());
        }

        activity.findViewById(R.id.btn_list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount());
        assertEquals("夜航 - 苏晚晴", list.getItemAtPosition(1));
        // After prev the current song is index 0, which the dialog marks as checked.
        assertEquals(0, list.getCheckedItemPosition());
        // Choosing item 2 plays that song, updates the title and dismisses the dialog.
        shadowOf(list).performItemClick(2);
        assertEquals(2, service.getCurrentIndex());
        assertEquals("Paper Boats", text(activity, R.id.tv_title));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsProgressLyricsAndFling() {
        PreferenceUtils.setKeepScreenOnEnabled(app, true);
        PreferenceUtils.setFluidBgEnabled(app, true);
        PreferenceUtils.setMeizuLyricEnabled(app, true);
        startQueue(1); // 夜航: lyrics with [offset:500]
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().visible();
        PlayerActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fluid_bg).getVisibility());

        // The seek bar and times follow the service; a drag seeks it.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Three seconds of looper time let playback and the ticker reach about 3000 ms.
        idleFor(3000);
        // The max is 60000, not the 200000 ms given to the Track, so the bar follows the duration
        // reported during playback.
        assertEquals(60000, bar.getMax());
        // The ticker runs every 200 ms, so the bar lags the service by less than that.
        assertTrue(service.getPosition() - bar.getProgress() < 200);
        // 3000 ms shows as 00:03 and 60000 ms as 01:00: minutes and seconds, two digits each.
        assertEquals("00:03", text(activity, R.id.tv_current_time));
        assertEquals("01:00", text(activity, R.id.tv_total_time));

        // The ticker loads the song's lines through LyricsUtils and hands them to the lyrics view.
        Track track = service.getCurrentTrack();
        // Polls until LyricsUtils can return this track's lyrics.
        waitUntil("lyrics", () -> LyricsUtils.getLyrics(app, track) != null);
        // One more 200 ms ticker period lets the view receive the loaded lines.
        idleFor(200);
        LyricsView lyrics = activity.findViewById(R.id.lyrics);
        assertEquals(5, track.getLyricsLines().size());
        assertSame(track.getLyricsLines(), ReflectionHelpers.getField(lyrics, "lines"));

        // 300 ms before the 5500 ms line, the 500 ms offset already reaches it on the screen and in
        // the service's status bar line alike.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking wrap the progress change as a real drag would, so the seek is
        // applied on release.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(5200);
        drag.onStopTrackingTouch(bar);
        idle();
        assertEquals(5200, service.getPosition());
        idleFor(200);
        // The private currentIndex gives the highlighted line: 5200 + 500 = 5700 ms is past that
        // line's 5500 ms start.
        int index = ReflectionHelpers.callInstanceMethod(lyrics, "currentIndex");
        assertEquals("灯塔在远处闪烁", track.getLyricsLines().get(index).text);
        // The lyric reaches the foreground notification's tickerText, the status bar line enabled
        // at the start of this test.
        assertEquals("灯塔在远处闪烁", shadowOf(service).getLastForegroundNotification().tickerText.toString());
        // The default centre gravity centres the line's text within its layout.
        StaticLayout line = ReflectionHelpers.getField(
                ((List<?>) ReflectionHelpers.getField(lyrics, "displayLines")).get(index), "staticLayoutHighlight");
        // A left edge above zero means the text is narrower than the layout; equal margins on both
        // sides, within 1 px, confirm it is centred.
        assertTrue(line.getLineLeft(0) > 0);
        assertEquals(line.getWidth() - line.getLineRight(0), line.getLineLeft(0), 1f);

        // A quick upward fling on the lyrics goes to the next song.
        long t = SystemClock.uptimeMillis();
        // Four events 10 ms apart with y falling 150 px each, from 600 to 150: 450 px upward in 30
        // ms.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            lyrics.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, 600 - i * 150, 0));
        }
        // The fling moves playback from index 1 to index 2.
        assertEquals(2, service.getCurrentIndex());

        PreferenceUtils.setKeepScreenOnEnabled(app, false);
        PreferenceUtils.setFluidBgEnabled(app, false);
        // Pausing and resuming re-applies the changed settings, clearing the flag and hiding the
        // background.
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.GONE, activity.findViewById(R.id.fluid_bg).getVisibility());
    }
}
