/*
 * Plays a queue of tracks in a bound and started Android service, keeping a media session, a
 * foreground notification and registered listeners in step with the player. Opening a track bumps
 * openCount, resets the player and, for tracks with a remote id, chains network lookups
 * (availability check, standard URL, second URL source, then the track's own uri) before
 * prepareMediaPlayer resolves redirects on a worker thread and prepares the player on the main
 * thread. Player state, the queue and the cover are touched from main-thread callbacks, while URL
 * resolution runs on the single-thread executor. A 200 ms main-thread loop pushes the current
 * lyric line into the notification ticker or the session title while music plays.
 */
package com.zalvora.music.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zalvora.music.PlayerActivity;
import com.zalvora.music.R;
import com.zalvora.music.api.MusicApi;
import com.zalvora.music.lyrics.LyricsLine;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.ui.CoverLoader;
import com.zalvora.music.utils.LyricsUtils;
import com.zalvora.music.utils.PreferenceUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends Service {
    /**
     * Intent actions sent by the notification buttons back to this same service through
     * onStartCommand.
     */
    public static final String ACTION_PLAY = "com.zalvora.music.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.zalvora.music.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.zalvora.music.ACTION_NEXT";
    public static final String ACTION_PREV = "com.zalvora.music.ACTION_PREV";

    /**
     * Callbacks fired on the thread that changes the track or play state; onTrackChanged fires
     * before the new track has any audio prepared.
     */
    public interface OnTrackChangedListener {
        void onTrackChanged(Track track);
        void onPlaybackStateChanged(boolean isPlaying);
    }

    private final List<OnTrackChangedListener> listeners = new ArrayList<>();

    /**
     * A listener already registered is not added again, so each one is notified at most once per
     * event.
     */
    public void addOnTrackChangedListener(OnTrackChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnTrackChangedListener(OnTrackChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyTrackChanged(Track track) {
        for (OnTrackChangedListener listener : listeners) {
            listener.onTrackChanged(track);
        }
    }

    private void notifyPlaybackStateChanged(boolean isPlaying) {
        for (OnTrackChangedListener listener : listeners) {
            listener.onPlaybackStateChanged(isPlaying);
        }
    }

    /**
     * Handed out by onBind so in-process clients can call the public methods directly.
     */
    private final IBinder binder = new LocalBinder();

    private final List<Track> queue = new ArrayList<>();
    /**
     * -1 means no track is selected; getCurrentTrack bounds-checks this index, so it yields null
     * for -1 or an index past the queue's end.
     */
    private int currentIndex = -1;
    private MediaPlayer player;
    /**
     * True only from the prepared callback until the next reset or player error; getPosition,
     * getDuration, isPlaying, pause and seekTo all check it before touching the player.
     */
    private boolean isPrepared = false;
    
    /**
     * Cover of the current track, cleared on every openTrack and set only by a cover callback
     * whose track is still the current one.
     */
    private Bitmap currentCover;
    private Call currentCall; // Network request call
    private int openCount; // Counts openTrack calls, so a lookup for an earlier track is dropped
    private MediaSession mediaSession;
    /**
     * Main-looper handler; lyric ticks and every player call made after URL resolution are posted
     * through it.
     */
    private Handler mainHandler;

    private Runnable lyricUpdater;
    /**
     * Last line found by the lyric loop, so the notification and session are rebuilt only when the
     * line changes.
     */
    private String lastLyric = "";
    // 0 = list loop, 1 = random, 2 = repeat single
    private int playbackMode = 0;

    /**
     * One worker thread, so queued URL resolves run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Mode is read before initMediaPlayer so the new player's looping flag matches the saved
        // mode.
        playbackMode = PreferenceUtils.getPlaybackMode(this);
        mainHandler = new Handler(Looper.getMainLooper());
        initMediaSession();
        initMediaPlayer();
        
        // Start foreground immediately
        updateNotification(); 
        
        startLyricUpdater();
    }
    
    /**
     * Mode 2 turns looping on at once, so the current track repeats instead of reaching the
     * completion listener; the mode is also persisted for the next onCreate.
     */
    public void setPlaybackMode(int mode) {
        this.playbackMode = mode;
        if (player != null) {
            player.setLooping(mode == 2);
        }
        PreferenceUtils.setPlaybackMode(this, mode);
    }
    
    public int getPlaybackMode() {
        return playbackMode;
    }

    private void initMediaPlayer() {
        // Guarded so resetPlayer can call this without replacing a live player.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            
            // Set looping for single repeat mode
            player.setLooping(playbackMode == 2);

            // End of a track advances through next(), which honours random and list-loop modes.
            player.setOnCompletionListener(mp -> next());
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e("PlaybackService", "MediaPlayer error: what=" + what + ", extra=" + extra);
                isPrepared = false;
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener and skip ahead; reset puts the player back to idle for
                // the next setDataSource.
                mp.reset();
                return true;
            });
            // No global prepared listener here, we use local logic in prepareMediaPlayer
        }
    }

    private void startLyricUpdater() {
        // Runs forever on the main thread until onDestroy removes it; the two preferences are
        // re-read on each tick, so toggling them takes effect without restarting the service.
        lyricUpdater = new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    boolean lyricEnabled = PreferenceUtils.isMeizuLyricEnabled(PlaybackService.this); // Flyme Status Bar Lyric
                    boolean btLyricEnabled = PreferenceUtils.isBluetoothLyricEnabled(PlaybackService.this); // Bluetooth Lyric
                    
                    if (lyricEnabled || btLyricEnabled) {
                        updateStatusBarLyric(lyricEnabled, btLyricEnabled);
                    }
                }
                // Reposted whether or not music is playing, so lyrics resume within 200 ms of
                // playback starting.
                mainHandler.postDelayed(this, 200); // Check every 200ms
            }
        };
        mainHandler.post(lyricUpdater);
    }

    /**
     * The two flags choose the targets: the notification ticker and the session title.
     */
    private void updateStatusBarLyric(boolean updateNotification, boolean updateMediaSession) {
        Track track = getCurrentTrack();
        // Loads the lyrics as the screens do, so a song started with no screen open gets its line.
        if (track != null) LyricsUtils.loadInto(this, track);
        if (track == null || track.getLyricsLines() == null || track.getLyricsLines().isEmpty()) {
            return;
        }

        // The offset shifts the lookup time; with an offset of 500 and the player at 4600 ms, the
        // lookup uses 5100 and matches a line stamped at 5000.
        int position = getPosition() + track.getLyricsOffsetMs();
        List<LyricsLine> lines = track.getLyricsLines();
        
        // Binary search to find current line
        int left = 0, right = lines.size() - 1;
        String currentText = "";
        
        // Finds the last line whose timestamp is at or before position, which needs the lines
        // sorted by time. For stamps 0, 5000, 12000 and position 7000: mid 1 matches and left
        // becomes 2, mid 2 is too late and right becomes 1, so the loop ends on the 5000 line.
        while (left <= right) {
            int mid = left + (right - left) / 2;
            if (lines.get(mid).timestampMs <= position) {
                currentText = lines.get(mid).text;
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        
        if (!currentText.equals(lastLyric)) {
            lastLyric = currentText;
            // Before the first timestamp the text is empty; lastLyric still changes, but nothing
            // is pushed to either target.
            if (!lastLyric.isEmpty()) {
                if (updateNotification) {
                    updateNotification(lastLyric);
                }
                if (updateMediaSession) {
                    updateBluetoothLyric(lastLyric);
                }
            }
        }
    }
    
    private void updateBluetoothLyric(String lyric) {
        // Skipped while the session is inactive or released, which also covers the time after
        // onDestroy.
        if (mediaSession == null || !mediaSession.isActive()) return;
        
        Track track = getCurrentTrack();
        if (track == null) return;
        
        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        
        // The lyric line goes into TITLE so it shows as the now-playing text
        metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, lyric); 
        // Artist, album, duration and art are kept so the lyric-only title still comes with the
        // track's other details; the next updateMediaSessionState puts the real title back.
        metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtist());
        metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, track.getAlbum());
        metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration());
        
        if (currentCover != null) {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentCover);
        } else {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));
        }
        
        mediaSession.setMetadata(metaBuilder.build());
    }

    /**
     * Pushes to the notification only, not to the session.
     */
    private void updateStatusBarLyric() {
        updateStatusBarLyric(true, false);
    }

    private void updateNotification() {
        // A null lyric leaves the ticker unset.
        updateNotification(null);
    }

    private void initMediaSession() {
        mediaSession = new MediaSession(this, "PlaybackService");
        // Transport controls from the system, lock screen or headset are routed to the same public
        // methods the UI uses.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                PlaybackService.this.play();
            }

            @Override
            public void onPause() {
                PlaybackService.this.pause();
            }

            @Override
            public void onSkipToNext() {
                PlaybackService.this.next();
            }

            @Override
            public void onSkipToPrevious() {
                PlaybackService.this.prev();
            }

            @Override
            public void onSeekTo(long pos) {
                // Positions above Integer.MAX_VALUE milliseconds would wrap in this cast.
                PlaybackService.this.seekTo((int) pos);
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Activated at creation so media buttons reach this session before anything is played.
        mediaSession.setActive(true);
    }

    private void updateMediaSessionState() {
        if (mediaSession == null) return;

        // NONE while nothing is prepared, PAUSED once prepared but stopped, PLAYING while the
        // player runs; the speed is 1 only while playing.
        int state = PlaybackState.STATE_NONE;
        if (isPlaying()) {
            state = PlaybackState.STATE_PLAYING;
        } else if (isPrepared) {
            state = PlaybackState.STATE_PAUSED;
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(state, getPosition(), isPlaying() ? 1.0f : 0.0f);
        mediaSession.setPlaybackState(stateBuilder.build());

        Track track = getCurrentTrack();
        // The playback state is published even with no current track; only the metadata needs one.
        if (track == null) return;

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
        metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.getTitle());
        metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtist());
        metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, track.getAlbum());
        metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration());

        if (currentCover != null) {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentCover);
        } else {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));
        }

        mediaSession.setMetadata(metaBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service is restarted with a null intent, so both the intent and its action are
        // checked.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    // Checked against the current state so a repeated button press does nothing.
                    if (player != null && !isPlaying()) play();
                    break;
                case ACTION_PAUSE:
                    if (player != null && isPlaying()) pause();
                    break;
                case ACTION_NEXT:
                    next();
                    break;
                case ACTION_PREV:
                    prev();
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    private void updateNotification(String lyric) {
        Track track = getCurrentTrack();
        // With no current track both lines show the app name.
        String title = (track != null) ? track.getTitle() : getString(R.string.app_name);
        String artist = (track != null) ? track.getArtist() : getString(R.string.app_name);

        String channelId = "music_playback";
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once on Android O and newer; later calls find it and
            // reuse it.
            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Media Playback Controls");
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }

        Intent playIntent = new Intent(this, PlaybackService.class).setAction(ACTION_PLAY);
        // Each button gets its own request code so the system keeps four separate PendingIntents
        // for the one service.
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, PlaybackService.class).setAction(ACTION_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(this, PlaybackService.class).setAction(ACTION_NEXT);
        PendingIntent pendingNextIntent = PendingIntent.getService(this, 2, nextIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent prevIntent = new Intent(this, PlaybackService.class).setAction(ACTION_PREV);
        PendingIntent pendingPrevIntent = PendingIntent.getService(this, 3, prevIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent resultIntent = new Intent(this, PlayerActivity.class);
        // SINGLE_TOP brings back a player screen already on top instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 4, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(title)
                .setContentText(artist)
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(resultPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying());

        // The ticker carries the current lyric line for status bar lyric display
        if (lyric != null && !lyric.isEmpty()) {
            builder.setTicker(lyric); 
        }

        if (currentCover != null) {
            builder.setLargeIcon(currentCover);
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));
        }

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_prev), "Previous", pendingPrevIntent).build());

        // One toggle slot shows Pause while playing and Play otherwise, keeping three actions in
        // total.
        if (isPlaying()) {
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_pause), "Pause", pendingPauseIntent).build());
        } else {
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_play), "Play", pendingPlayIntent).build());
        }

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_next), "Next", pendingNextIntent).build());

        Notification.MediaStyle style = new Notification.MediaStyle();
        // Indices 0, 1 and 2 are Previous, Play or Pause, and Next in the order they were added.
        style.setShowActionsInCompactView(0, 1, 2);
        if (mediaSession != null) {
            style.setMediaSession(mediaSession.getSessionToken());
        }
        builder.setStyle(style);

        // Called on every update; reusing id 1 replaces the same notification and keeps the
        // service in the foreground.
        startForeground(1, builder.build());
    }

    /**
     * A null or empty list empties the queue but leaves currentIndex untouched; getCurrentTrack
     * then returns null. A non-empty list always selects its first track without starting it.
     */
    public void setQueue(List<Track> tracks) {
        queue.clear();
        if (tracks != null) queue.addAll(tracks);
        if (!queue.isEmpty()) currentIndex = 0;
    }

    public List<Track> getQueue() {
        // Returns a copy, so callers cannot change the queue behind the service.
        return new ArrayList<>(queue);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Track getCurrentTrack() {
        if (currentIndex < 0 || currentIndex >= queue.size()) return null;
        return queue.get(currentIndex);
    }

    /**
     * Puts the player back to idle so a new data source can be set; if no player exists one is
     * created instead.
     */
    private void resetPlayer() {
        isPrepared = false;
        if (player != null) {
            try {
                player.reset();
            } catch (Exception ignored) {}
        } else {
            initMediaPlayer();
        }
        // Restore looping state
        if (player != null) {
            // reset clears looping, so it is set again from the current mode.
            player.setLooping(playbackMode == 2);
        }
    }

    private void openTrack(final Track track) {
        if (track == null) return;
        // Bumped before any async work; a resolve queued for an earlier track compares its copy
        // with this count and drops its player calls.
        openCount++;
        
        // Notify UI that track is changing (clears lyrics, etc.)
        notifyTrackChanged(track);

        // Cancel previous network request
        if (currentCall != null) {
            // Stops the previous track's lookup so its reply does not prepare the wrong audio.
            currentCall.cancel();
            currentCall = null;
        }

        resetPlayer();
        currentCover = null; // Clear cover for new song
        
        // Update Notification immediately (clears old cover/text)
        updateNotification();
        // Player is reset here, so the session reports STATE_NONE and no duration until the new
        // track is prepared.
        updateMediaSessionState();

        CoverLoader.getInstance().loadBitmap(this, track, (bitmap) -> {
            if (bitmap != null) {
                Track current = getCurrentTrack();
                // Reference comparison: a cover arriving after the user has moved on is dropped
                // instead of showing on the new track.
                if (current != null && current == track) {
                    currentCover = bitmap;
                    updateNotification();
                    updateMediaSessionState();
                }
            }
        });

        // Positive remote ids go through the network lookups; other tracks play straight from
        // their own uri.
        if (track.getRemoteId() > 0) {
            Log.d("PlaybackService", "Checking music availability for: " + track.getTitle());
            currentCall = MusicApi.checkMusic(track.getRemoteId(), new Call.Callback() {
                @Override
                public void onSuccess(Response response) {
                    boolean success = false;
                    try {
                        JSONObject json = response.json();
                        if (json != null) {
                            success = json.optBoolean("success");
                        }
                    } catch (Exception e) {}

                    // A true success flag tries the standard URL first; a false or unreadable
                    // reply goes straight to the second source.
                    if (success) {
                        fetchStandardUrl(track);
                    } else {
                        fetchGrayUrl(track);
                    }
                }

                @Override
                public void onError(NetworkError error) {
                    // A failed check still tries the standard URL.
                    fetchStandardUrl(track);
                }
            });
        } else {
            prepareMediaPlayer(track.getUri().toString());
        }
    }

    private void fetchStandardUrl(Track track) {
        currentCall = MusicApi.getStandardSongUrl(track.getRemoteId(), new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                String url = null;
                try {
                    JSONObject json = response.json();
                    // Only code 200 with a non-empty data array counts; the first entry's url is
                    // used.
                    if (json != null && json.optInt("code") == 200) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            // optString turns a JSON null into the text "null".
                            JSONObject first = data.getJSONObject(0);
                            url = first.isNull("url") ? null : first.optString("url");
                        }
                    }
                } catch (Exception e) {}

                // An empty or null url falls through to the second source, as does any parse
                // error.
                if (url != null && !url.isEmpty()) {
                    prepareMediaPlayer(url);
                } else {
                    // Try gray update if standard fails
                    fetchGrayUrl(track);
                }
            }

            @Override
            public void onError(NetworkError error) {
                // Try gray update if standard error
                fetchGrayUrl(track);
            }
        });
    }

    private void fetchGrayUrl(Track track) {
        // Last network step: any failure here ends on the track's own uri, so every remote track
        // reaches prepareMediaPlayer once its chain completes.
        currentCall = MusicApi.getGraySongUrl(track.getRemoteId(), "kugou,qq,kuwo,bodian", new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                currentCall = null;
                String url = null;
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONObject data = json.optJSONObject("data");
                        // isNull is checked first because optString would turn a JSON null into
                        // the text "null".
                        if (data != null && !data.isNull("url")) {
                            url = data.optString("url");
                        }
                    }
                } catch (Exception e) {}

                if (url != null && !url.isEmpty()) {
                    prepareMediaPlayer(url);
                } else {
                    // Fallback to the track's own uri if everything fails
                    prepareMediaPlayer(track.getUri().toString());
                }
            }

            @Override
            public void onError(NetworkError error) {
                currentCall = null;
                // Fallback to the track's own uri
                prepareMediaPlayer(track.getUri().toString());
            }
        });
    }

    private void prepareMediaPlayer(String url) {
        // URL resolution does network I/O, which Android forbids on the main thread, so it runs on
        // the single-thread executor. Resolves therefore run one at a time in submission order.
        // Player calls are posted back to the main thread, and dropped if another track has been
        // opened since.
        final int opened = openCount;
        executor.submit(() -> {
            try {
                String resolvedUrl = url;
                // Only http or https addresses are resolved; content and file uris are passed
                // through untouched.
                if (resolvedUrl.startsWith("http") || resolvedUrl.startsWith("https")) {
                    resolvedUrl = resolveUrl(resolvedUrl);
                }
                
                // Log the URL for debugging
                Log.d("PlaybackService", "Setting DataSource: " + resolvedUrl);
                
                final String finalUrl = resolvedUrl;
                mainHandler.post(() -> {
                    // Skipped after onDestroy clears the player, or when the count has moved on
                    // since this resolve was queued.
                    if (player == null || opened != openCount) return;
                    try {
                        // Needs the idle state left by resetPlayer in openTrack.
                        player.setDataSource(finalUrl);
                        // Set listener here to guarantee it catches this specific prepare
                        player.setOnPreparedListener(mp -> {
                            Log.d("PlaybackService", "MediaPlayer prepared");
                            isPrepared = true;
                            mp.start();
                            notifyPlaybackStateChanged(true);
                            updateNotification();
                            updateMediaSessionState();
                        });
                        player.prepareAsync();
                    } catch (Exception ioe) {
                        // A bad source is only logged; the player stays unprepared until the next
                        // openTrack.
                        Log.e("PlaybackService", "Error setting data source", ioe);
                    }
                });
            } catch (Exception e) {
                Log.e("PlaybackService", "Error resolving url", e);
            }
        });
    }

    /**
     * Follows redirects by hand and returns the last address that did not redirect. If A redirects
     * to B and B answers 200, B is returned; a failure at any step returns the address that level
     * was given.
     */
    private String resolveUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false); // Handle redirects manually to capture final URL
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
            // Each hop may wait up to 5 s to connect and 5 s to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            // 301, 302, 303 and 307 count as redirects; a redirect with no Location header returns
            // the current address.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307) {
                
                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();
                if (newUrl != null) {
                    Log.d("PlaybackService", "Redirecting to: " + newUrl);
                    // Recursive resolve for nested redirects
                    return resolveUrl(newUrl);
                }
            }
            conn.disconnect();
            return urlString;
        } catch (Exception e) {
            Log.e("PlaybackService", "Url resolution failed: " + e.getMessage());
            return urlString; // Return original if failed
        }
    }

    /**
     * An unprepared player, for example after an error or before the first open, reloads the
     * current track from the start instead of resuming.
     */
    public void play() {
        Track track = getCurrentTrack();
        if (track == null) return;

        if (player == null) {
            openTrack(track);
        } else if (isPrepared) {
            try {
                player.start();
                notifyPlaybackStateChanged(true);
                updateNotification();
                updateMediaSessionState();
            } catch (Exception ignored) {}
        } else {
            // Player created but not prepared; prepare first
            openTrack(track);
        }
    }

    public void pause() {
        // Does nothing unless prepared and actually playing, so a repeated pause sends no second
        // update.
        if (player == null || !isPrepared || !player.isPlaying()) return;
        try {
            player.pause();
            notifyPlaybackStateChanged(false);
            updateNotification();
            updateMediaSessionState();
        } catch (Exception ignored) {}
    }

    public void seekTo(int positionMs) {
        // Ignored until the player is prepared, since seeking an idle player is not allowed.
        if (player == null || !isPrepared) return;
        try {
            player.seekTo(positionMs);
            updateMediaSessionState();
        } catch (Exception ignored) {}
    }

    public void next() {
        if (queue.isEmpty()) return;
        // Random mode may pick the current index again.
        if (playbackMode == 1) {
            Random rand = new Random();
            currentIndex = rand.nextInt(queue.size());
        } else {
            // List loop or single repeat: move on to the next song in the list
            currentIndex = (currentIndex + 1) % queue.size();
        }
        openTrack(getCurrentTrack());
    }

    public void prev() {
        if (queue.isEmpty()) return;
        // Adding the size keeps the value non-negative: with 3 tracks index 0 goes to 2.
        currentIndex = (currentIndex - 1 + queue.size()) % queue.size();
        openTrack(getCurrentTrack());
    }

    /**
     * Returns 0 when nothing is prepared or the player throws, which the lyric lookup and session
     * state use as-is.
     */
    public int getPosition() {
        if (player == null || !isPrepared) return 0;
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getDuration() {
        if (player == null || !isPrepared) return 0;
        try {
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isPlaying() {
        if (player == null || !isPrepared) return false;
        try {
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Out-of-range indexes are ignored and leave the current track alone.
     */
    public void playAt(int index) {
        if (queue.isEmpty()) return;
        if (index >= 0 && index < queue.size()) {
            currentIndex = index;
            openTrack(getCurrentTrack());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any lookup in flight so its callback does not act on a destroyed service.
        if (currentCall != null) {
            currentCall.cancel();
        }
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
                player.reset();
                player.release();
            } catch (Exception ignored) {}
            // Nulled so later posted player calls and play() see no player.
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (executor != null) {
            // shutdown lets queued resolves finish, but their posted player calls return early
            // because the player is gone.
            executor.shutdown();
        }
        if (lyricUpdater != null) {
            // Ends the self-reposting lyric loop, which would otherwise keep running on the main
            // looper.
            mainHandler.removeCallbacks(lyricUpdater);
        }
    }
}
