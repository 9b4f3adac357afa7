/*
 * Checks song downloads under Robolectric: one song through the confirmation dialog, and
 * multi-select batches on the home, search, artist and playlist screens. startedDownloads drains
 * the shadow application's queue of started services and keeps the DownloadService intents, so
 * each call sees only starts since the previous call. download then runs one intent in a fresh
 * DownloadService and polls the notification whose id is the song's remote id until it stops being
 * ongoing, returning its text. Saved files are read from the public Music folder and compared byte
 * for byte with what the stub serves.
 */
package com.zalvora.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvora.music.download.DownloadService;
import com.zalvora.music.utils.PreferenceUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends AppTestBase {

    @Test
    public void oneSongThroughTheDialogWithLyrics() throws Exception {
        // Set before the screen opens; the started intent must carry the lyrics flag checked
        // below.
        PreferenceUtils.setDownloadLyricEnabled(app, true);
        ViewGroup rows = songRows(launch(ArtistDetailActivity.class, detail(ArtistDetailActivity.class, 1)));
        // Row 2 on this artist page is the third song; its download icon opens a dialog, and the
        // positive button starts the service.
        rows.getChildAt(2).findViewById(R.id.iv_item_download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started services are read.
        idle();
        List<Intent> started = startedDownloads();
        assertEquals(1, started.size());
        assertEquals("回声", started.get(0).getStringExtra(DownloadService.EXTRA_TITLE));
        assertTrue(started.get(0).getBooleanExtra(DownloadService.EXTRA_DOWNLOAD_LYRICS, false));

        assertEquals("下载完成", download(started.get(0)));
        // Files are named title - artist with the stub's .wav extension, and 1012 is the id whose
        // bytes this song must match.
        assertArrayEquals(stubAudio(1012), Files.readAllBytes(music("回声 - 林澈.wav").toPath()));
        String lrc = new String(Files.readAllBytes(music("回声 - 林澈.lrc").toPath()), StandardCharsets.UTF_8);
        assertTrue(lrc, lrc.contains("[00:05.00]山谷里传来回声"));
    }

    @Test
    public void batchOnHome() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        ViewGroup rows = activity.findViewById(R.id.layout_new_songs);
        View confirm = activity.findViewById(R.id.btn_batch_download);
        waitUntil("new songs", () -> rows.getChildCount() > 0);

        // A long press enters multi-select with the pressed song selected.
        rows.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Multi-select shows the confirm button; later row clicks toggle selection instead of
        // playing.
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        rows.getChildAt(1).performClick();
        confirm.performClick();
        List<Intent> started = startedDownloads();
        // Two rows were ticked, so two intents start, in row order, and the mode ends.
        assertEquals(2, started.size());
        assertEquals(View.GONE, confirm.getVisibility());

        // The lyrics setting is off: audio only.
        assertEquals("下载完成", download(started.get(0)));
        assertEquals("下载完成", download(started.get(1)));
        assertArrayEquals(stubAudio(1001), Files.readAllBytes(music("晴天的风 - 林澈.wav").toPath()));
        assertArrayEquals(stubAudio(1002), Files.readAllBytes(music("夜航 - 苏晚晴.wav").toPath()));
        assertFalse(music("晴天的风 - 林澈.lrc").exists());

        // Confirming after unselecting the pressed row just leaves the mode.
        rows.getChildAt(0).performLongClick();
        // The click on the pressed row unticks it, leaving nothing selected.
        rows.getChildAt(0).performClick();
        confirm.performClick();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(0, startedDownloads().size());
    }

    @Test
    public void batchOnSearch() {
        SearchActivity activity = launch(SearchActivity.class);
        ((EditText) activity.findViewById(R.id.et_search)).setText("林澈");
        activity.findViewById(R.id.btn_search).performClick();
        AdapterView<?> list = activity.findViewById(R.id.list_result);
        waitUntil("results", () -> list.getCount() == 3);
        View confirm = activity.findViewById(R.id.btn_batch_download);

        // The long-click listener is called directly with a null view; only position 0 matters
        // here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        list.performItemClick(null, 2, 2);
        confirm.performClick();
        List<Intent> started = startedDownloads();
        assertEquals(2, started.size());
        // Intents follow result order: position 0 is 1001 and position 2 is 1012.
        assertEquals(1001, started.get(0).getLongExtra(DownloadService.EXTRA_REMOTE_ID, 0));
        assertEquals(1012, started.get(1).getLongExtra(DownloadService.EXTRA_REMOTE_ID, 0));
        assertEquals(View.GONE, confirm.getVisibility());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.btn_batch_cancel).performClick();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(0, startedDownloads().size());
    }

    @Test
    public void batchOnArtistAndPlaylistPages() throws Exception {
        PreferenceUtils.setDownloadLyricEnabled(app, true);
        ArtistDetailActivity artist = launch(ArtistDetailActivity.class, detail(ArtistDetailActivity.class, 1));
        ViewGroup rows = songRows(artist);
        View confirm = artist.findViewById(R.id.btn_batch_download);
        View cancel = artist.findViewById(R.id.btn_batch_cancel);
        // Here the confirm button itself enters multi-select when the mode is off, as the
        // appearing cancel button shows.
        confirm.performClick();
        assertEquals(View.VISIBLE, cancel.getVisibility());
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        confirm.performClick();
        List<Intent> started = startedDownloads();
        assertEquals(2, started.size());
        assertEquals("城市边缘", started.get(1).getStringExtra(DownloadService.EXTRA_TITLE));
        assertEquals(View.GONE, cancel.getVisibility());
        // Cancel, and confirm with nothing selected, just leave the mode.
        confirm.performClick();
        cancel.performClick();
        assertEquals(View.GONE, cancel.getVisibility());
        confirm.performClick();
        // The first press enters the mode, and the second, with nothing ticked, leaves it.
        confirm.performClick();
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(0, startedDownloads().size());

        // 深夜电台: 1002, 1004 (no lyrics), 1008, 1010 (no URL anywhere), 1007.
        PlaylistDetailActivity playlist = launch(PlaylistDetailActivity.class, detail(PlaylistDetailActivity.class, 5002));
        rows = songRows(playlist);
        confirm = playlist.findViewById(R.id.btn_batch_download);
        confirm.performClick();
        // Rows 1 and 3 are 1004 and 1010 in the list above, so started holds those two in that
        // order.
        rows.getChildAt(1).performClick();
        rows.getChildAt(3).performClick();
        confirm.performClick();
        started = startedDownloads();
        assertEquals(2, started.size());
        assertEquals(View.GONE, playlist.findViewById(R.id.btn_batch_cancel).getVisibility());
        // A long press enters multi-select with the pressed song ticked.
        rows.getChildAt(2).performLongClick();
        assertTrue(((CheckBox) rows.getChildAt(2).findViewById(R.id.checkbox)).isChecked());

        assertEquals("下载完成", download(started.get(0)));
        assertTrue(music("Slow Sunday - Mira Hale.wav").exists());
        // The lyrics setting is on, yet no .lrc is written for the song without lyrics.
        assertFalse(music("Slow Sunday - Mira Hale.lrc").exists());
        assertTrue(download(started.get(1)).startsWith("下载失败"));
        // The failed song leaves no file of any extension whose name starts with its title.
        assertEquals(0, music("").list((dir, name) -> name.startsWith("별빛")).length);
    }

    private Intent detail(Class<?> screen, long id) {
        // Uses literal extra keys, so these intents only reach the screens while they equal the
        // screens' extra key constants.
        return new Intent(app, screen).putExtra("extra_id", id).putExtra("extra_name", "x");
    }

    private static ViewGroup songRows(Activity activity) {
        ViewGroup rows = activity.findViewById(R.id.layout_songs);
        waitUntil("songs", () -> rows.getChildCount() > 0);
        return rows;
    }

    /** The DownloadService intents started since the last call, in order. */
    private List<Intent> startedDownloads() {
        List<Intent> started = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns, so the loop empties the
        // queue; intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DownloadService.class.getName())) started.add(i);
        }
        return started;
    }

    /** Runs the intent as the host would and returns the text of the song's last notification. */
    private String download(Intent intent) {
        // Calls create and then startCommand with flags 0 and start id 1, the calls the system
        // makes for a first start.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // The notification id is the remote id cast to int; ids like 1012 fit unchanged.
        int id = (int) intent.getLongExtra(DownloadService.EXTRA_REMOTE_ID, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] text = new String[1];
        waitUntil("download of " + id, () -> {
            Notification n = shadowOf(nm).getNotification(id);
            // An absent or still ongoing notification means the download has not finished.
            if (n == null || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return false;
            // A missing text becomes the string "null" through String.valueOf; the one-element
            // array carries the result out of the lambda.
            text[0] = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            return true;
        });
        return text[0];
    }

    /** A file in the Music folder ("" for the folder). */
    private static File music(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
    }

    private byte[] stubAudio(long id) throws Exception {
        // Fetches the exact bytes the stub serves for that id, the reference for the saved file.
        try (InputStream in = new URL(stub.baseUrl() + "/media/song/" + id + ".wav").openStream()) {
            return in.readAllBytes();
        }
    }
}
