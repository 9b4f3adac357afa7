/*
 * Shows the bound PlaybackService's current track and keeps the controls in step with it. onCreate
 * wires the views and clicks and then binds; until the connection callback sets service, each
 * handler checks for null and does nothing. Track and play-state changes arrive through the
 * listener. A ticker posted in onResume and removed in onPause polls position, duration, play
 * state and lyrics every 200 ms. onDestroy removes the listener before unbinding, so the service
 * stops calling into this activity.
 */
package com.zalvora.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvora.music.lyrics.LyricsLine;
import com.zalvora.music.model.Track;
import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.ui.CoverLoader;
import com.zalvora.music.ui.LyricsView;
import com.zalvora.music.utils.LyricsUtils;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.List;
import java.util.Locale;

/**
 * The player screen: now playing, transport controls, seek bar, synced lyrics, playback mode and
 * queue, all driven by the bound PlaybackService.
 */
public class PlayerActivity extends Activity {

    // Indexed by playback mode: 0 = list loop, 1 = random, 2 = repeat one
    private static final int[] MODE_ICONS = {R.drawable.ic_repeat, R.drawable.ic_mode_shuffle, R.drawable.ic_mode_single};

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use checks
     * for that.
     */
    private PlaybackService service;
    private PlaybackServiceConn conn;
    private boolean bound;
    /**
     * Built while the activity is constructed on the main thread, so the ticker runs on the main
     * thread.
     */
    private Handler handler = new Handler();

    private ImageView ivCover;
    private ImageView fluidBg;
    private TextView tvTitle;
    private TextView tvArtist;
    private LyricsView lyricsView;
    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private ImageView btnPlayPause;
    private ImageView btnMode;

    // While the user drags the seek bar the ticker leaves its progress alone.
    private boolean seeking;
    // The track and list last handed to the lyrics view, so it is only reset when they change.
    private Track lyricsTrack;
    private List<LyricsLine> lyricsLines;

    /**
     * Registered in onServiceConnected and removed in onDestroy.
     */
    private final PlaybackService.OnTrackChangedListener trackListener = new PlaybackService.OnTrackChangedListener() {
        @Override
        public void onTrackChanged(Track track) {
            showTrack(track);
        }

        @Override
        public void onPlaybackStateChanged(boolean isPlaying) {
            updatePlayPause(isPlaying);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ivCover = findViewById(R.id.iv_cover);
        fluidBg = findViewById(R.id.fluid_bg);
        tvTitle = findViewById(R.id.tv_title);
        tvArtist = findViewById(R.id.tv_artist);
        lyricsView = findViewById(R.id.lyrics);
        seekBar = findViewById(R.id.seekbar);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnMode = findViewById(R.id.btn_mode);

        lyricsView.setColors(getResources().getColor(R.color.text_normal), getResources().getColor(R.color.text_highlight));
        // The lyrics view's song-switch events go to the same next and prev calls as the buttons.
        lyricsView.setOnSongSwitchListener(new LyricsView.OnSongSwitchListener() {
            @Override
            public void onNext() {
                if (service != null) service.next();
            }

            @Override
            public void onPrev() {
                if (service != null) service.prev();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // After toggling, the icon is set from the service's answer rather than by inverting the
        // old state, so it shows what the service reports.
        btnPlayPause.setOnClickListener(v -> {
            if (service == null) return;
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
            updatePlayPause(service.isPlaying());
        });
        findViewById(R.id.btn_prev).setOnClickListener(v -> {
            if (service != null) service.prev();
        });
        findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (service != null) service.next();
        });
        btnMode.setOnClickListener(v -> {
            if (service == null) return;
            // Cycles through the three modes, for example mode 2 plus 1 is 3, and 3 % 3 wraps back
            // to 0.
            service.setPlaybackMode((service.getPlaybackMode() + 1) % MODE_ICONS.length);
            updateMode();
        });
        findViewById(R.id.btn_list).setOnClickListener(v -> showQueueDialog());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drag updates the time text here; otherwise the ticker sets it.
                if (fromUser) tvCurrentTime.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The service seeks once, on release, not for every step of the drag.
                seeking = false;
                if (service != null) service.seekTo(bar.getProgress());
            }
        });

        // The connection is kept in a field so onDestroy unbinds the same object.
        bindService(new Intent(this, PlaybackService.class), conn = new PlaybackServiceConn(), BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both settings are read here, so a change made in Settings applies on return.
        if (PreferenceUtils.isKeepScreenOnEnabled(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        fluidBg.setVisibility(PreferenceUtils.isFluidBgEnabled(this) ? View.VISIBLE : View.GONE);
        // Runs the ticker at once; it then re-posts itself.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the ticker would keep re-posting itself while the screen is not shown.
        handler.removeCallbacks(ticker);
    }

    @Override
    public void finish() {
        // btn_back and the system back both end here.
        super.finish();
        // Only the exit side animates: this screen slides out downward and the screen below
        // appears without animation.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) service.removeOnTrackChangedListener(trackListener);
        // Unbinds with the same connection that onCreate passed to bindService.
        unbindService(conn);
        bound = false;
    }

    /**
     * Runs every 200 ms while resumed. The service starts a prepared track without telling its
     * listeners, so the play/pause icon is also refreshed here.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                Track track = service.getCurrentTrack();
                if (track != null) loadLyrics(track);
                int position = service.getPosition();
                int duration = service.getDuration();
                // The max is set before the progress because SeekBar clamps progress to the
                // current max, so a new, longer duration must be in place first.
                seekBar.setMax(duration);
                if (!seeking) {
                    seekBar.setProgress(position);
                    tvCurrentTime.setText(formatTime(position));
                }
                tvTotalTime.setText(formatTime(duration));
                boolean playing = service.isPlaying();
                // Lyrics advance only while playing, so a paused track keeps its highlighted line.
                if (playing) lyricsView.setCurrentTimeMs(position);
                updatePlayPause(playing);
            }
            // Re-posted on every run, including while service is still null, so the loop survives
            // until onPause removes it.
            handler.postDelayed(this, 200);
        }
    };

    private void showTrack(Track track) {
        // onServiceConnected passes the service's current track, which can be null.
        if (track == null) return;
        tvTitle.setText(track.getTitle());
        tvArtist.setText(track.getArtist());
        // The same cover goes to both image views; CoverLoader tracks the wanted URL for each view
        // separately.
        CoverLoader.getInstance().loadCover(this, track, ivCover);
        CoverLoader.getInstance().loadCover(this, track, fluidBg);
        loadLyrics(track);
    }

    /**
     * LyricsUtils answers null until its request is done, so this is called again on every tick
     * while the track has no lines.
     */
    private void loadLyrics(Track track) {
        LyricsUtils.loadInto(this, track);
        // The check compares references. For example, track A is first shown with null lines; once
        // loading stores a new list L, L differs from null and the view is reset once, and later
        // ticks with the same A and L leave the view untouched.
        if (track != lyricsTrack || track.getLyricsLines() != lyricsLines) {
            lyricsTrack = track;
            lyricsLines = track.getLyricsLines();
            lyricsView.setLyrics(lyricsLines, track.getLyricsOffsetMs());
        }
    }

    private void updatePlayPause(boolean isPlaying) {
        btnPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updateMode() {
        // The mode is used as an index into MODE_ICONS, so it must be 0, 1 or 2.
        btnMode.setImageResource(MODE_ICONS[service.getPlaybackMode()]);
    }

    private void showQueueDialog() {
        if (service == null) return;
        // The items are built in queue order, so the chosen index is also the queue position
        // passed to playAt.
        List<Track> queue = service.getQueue();
        String[] items = new String[queue.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = queue.get(i).getTitle() + " - " + queue.get(i).getArtist();
        }
        // The current track starts out checked; tapping a row plays that position and closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("播放列表")
                .setSingleChoiceItems(items, service.getCurrentIndex(), (dialog, which) -> {
                    service.playAt(which);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Integer division drops the milliseconds, and minutes are not capped at 59. For example,
     * 125999 ms becomes 125 s, shown as "02:05", and 3600000 ms shows as "60:00".
     */
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private class PlaybackServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder, which only works when the service runs in this
            // process.
            service = ((PlaybackService.LocalBinder) binder).getService();
            bound = true;
            service.addOnTrackChangedListener(trackListener);
            // Fills the screen at once, since the listener only reports changes made after
            // registration.
            showTrack(service.getCurrentTrack());
            updatePlayPause(service.isPlaying());
            updateMode();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    }
}
