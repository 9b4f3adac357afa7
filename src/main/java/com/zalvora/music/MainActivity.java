/*
 * Builds the home screen: a playlist grid, an artist row and a new-songs list. Each section is
 * drawn first from cached JSON and then again from a network reply. A mini player at the bottom
 * mirrors the playback service. Each load method hands a JSON string to a matching process method,
 * which parses it and applies the result through runOnUiThread. The activity starts and binds the
 * playback service, and the connection fills the service field, which the mini player, the song
 * rows and a 500 ms ticker all check for null. A multi-select mode over the new songs shares
 * isMultiSelectMode and selectedTracks with populateNewSongs, which must be rerun after each mode
 * change.
 */
package com.zalvora.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.download.DownloadService;
import com.zalvora.music.model.Artist;
import com.zalvora.music.model.Playlist;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.ui.CoverLoader;
import com.zalvora.music.ui.LyricsView;
import com.zalvora.music.ui.PlaylistAdapter;
import com.zalvora.music.ui.TrackAdapter;
import com.zalvora.music.utils.LyricsUtils;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private ListView listView;
    private GridView gridPlaylist;
    private PlaylistAdapter playlistAdapter;
    private TrackAdapter adapter;
    private List<Track> tracks = new ArrayList<>();
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use below is
     * guarded by a null check.
     */
    private PlaybackService service;
    private PlaybackServiceConn conn;
    /**
     * Set and cleared together with service by the connection; the ticker requires both.
     */
    private boolean bound;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument constructor
     * ties it to the main looper and the ticker runs there.
     */
    private Handler handler = new Handler();

    // UI components for Mini Player
    private View miniPlayer;
    private ImageView ivMiniCover;
    private TextView tvMiniTitle;
    private LyricsView miniLyricsView;
    private ImageView btnMiniPlayPause;

    private List<Playlist> playlists = new ArrayList<>();

    /**
     * When true, rows toggle selection instead of playing, and the download and play icons are
     * hidden; populateNewSongs reads it each time it rebuilds the rows.
     */
    private boolean isMultiSelectMode = false;
    /**
     * Tracks ticked in multi-select mode; membership is tested with contains, and entering or
     * leaving the mode clears it.
     */
    private List<Track> selectedTracks = new ArrayList<>();
    /**
     * Latest parsed new-songs list, kept so that mode changes can rebuild the rows without
     * reloading.
     */
    private List<Track> currentNewSongs = new ArrayList<>();
    private TextView btnBatchDownload;
    private TextView btnBatchCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicApi.init(this);
        
        // Transparent status bar drawn behind the content
        Window window = getWindow();
        // These lines let the layout extend under a transparent status bar. The translucent flag
        // is cleared so the window paints the bar colour itself, and LAYOUT_FULLSCREEN with
        // LAYOUT_STABLE places content beneath the bar.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        
        // Outside night mode, the light-status-bar flag turns the status bar icons dark so they
        // stay visible on a light background. It is ORed into the current flags so the layout
        // flags set above are kept.
        if ((getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) 
                != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        
        // Must come before the findViewById calls below, which return null until a content view is
        // set.
        setContentView(R.layout.activity_main);

        btnBatchDownload = findViewById(R.id.btn_batch_download);
        btnBatchCancel = findViewById(R.id.btn_batch_cancel);

        ImageView searchIcon = findViewById(R.id.btn_search);
        if (searchIcon != null) searchIcon.setOnClickListener(v -> {
            startActivity(new Intent(this, SearchActivity.class));
        });

        // Each shortcut is wired only when its view exists in the inflated layout.
        if (findViewById(R.id.btn_all_playlists) != null) {
            findViewById(R.id.btn_all_playlists).setOnClickListener(v -> {
                startActivity(new Intent(this, PlaylistListActivity.class));
            });
        }
        
        if (findViewById(R.id.btn_all_artists) != null) {
            findViewById(R.id.btn_all_artists).setOnClickListener(v -> {
                startActivity(new Intent(this, ArtistListActivity.class));
            });
        }

        ImageView settingsIcon = findViewById(R.id.btn_menu);
        if (settingsIcon != null) settingsIcon.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
        });

        if (btnBatchDownload != null) {
            btnBatchDownload.setOnClickListener(v -> {
                // Acts only in multi-select mode, the only mode in which the button is shown.
                if (isMultiSelectMode) {
                    if (selectedTracks.isEmpty()) {
                        // do nothing
                    } else {
                        // The lyrics preference is read once and applied to every selected track.
                        boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(this);
                        for (Track t : selectedTracks) {
                            // Each call sends its own intent and shows its own toast. Selecting 3
                            // tracks therefore gives 3 download requests, then the summary toast
                            // with count 3.
                            startDownload(t, downloadLyrics);
                        }
                        Toast.makeText(this, "已开始下载 " + selectedTracks.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after the loop and the summary because it clears selectedTracks. With
                    // nothing selected, the button just leaves the mode.
                    exitMultiSelectMode();
                }
            });
        }

        if (btnBatchCancel != null) {
            btnBatchCancel.setOnClickListener(v -> exitMultiSelectMode());
        }

        setupListAndService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Wires the playlist grid, starts the three section loads, configures the mini player and
     * finally starts and binds the playback service.
     */
    private void setupListAndService() {
        gridPlaylist = findViewById(R.id.grid_playlist);
        playlistAdapter = new PlaylistAdapter(this, playlists);
        gridPlaylist.setAdapter(playlistAdapter);
        
        gridPlaylist.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes playlists directly; the adapter was built over this same list
            // object, and processPlaylists refills it in place rather than replacing it.
            Playlist p = playlists.get(position);
            Intent intent = new Intent(MainActivity.this, PlaylistDetailActivity.class);
            intent.putExtra("extra_id", p.getId());
            intent.putExtra("extra_name", p.getName());
            intent.putExtra("extra_cover_url", p.getCoverUrl());
            startActivity(intent);
        });

        // Each load paints cached data synchronously here, then requests fresh data
        // asynchronously.
        loadTopPlaylists();
        loadTopArtists();
        loadNewSongs();

        miniPlayer = findViewById(R.id.mini_player);
        ivMiniCover = findViewById(R.id.iv_mini_cover);
        tvMiniTitle = findViewById(R.id.tv_mini_title);
        miniLyricsView = findViewById(R.id.mini_lyrics_view);
        
        // Mini lyrics: vertically centered, left aligned, small font, single line
        miniLyricsView.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
        int normalColor = getResources().getColor(R.color.text_normal);
        int highlightColor = getResources().getColor(R.color.text_highlight);
        miniLyricsView.setColors(normalColor, highlightColor);
        miniLyricsView.setTextSize(12f);
        miniLyricsView.setMaxLines(1);
        btnMiniPlayPause = findViewById(R.id.btn_mini_play_pause);

        btnMiniPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) {
                    if (service.isPlaying()) {
                        service.pause();
                    } else {
                        service.play();
                    }
                    // Refreshes the icon at once instead of waiting up to 500 ms for the ticker.
                    updateMiniPlayer();
                }
            }
        });

        miniPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PlayerActivity.class));
                // Replaces the default transition with a slide from the bottom; it has to follow
                // startActivity to apply.
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
            }
        });

        Intent svc = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        startService(svc);
        conn = new PlaybackServiceConn();
        // service stays null until onServiceConnected runs, so early taps on the mini player or
        // song rows do nothing.
        bindService(svc, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cached JSON is rendered immediately, and then a code 200 network result overwrites the cache
     * and re-renders. A network error or another code leaves the cached view in place.
     */
    private void loadTopPlaylists() {
        final String cacheKey = "CACHE_TOP_PLAYLISTS";
        String cachedData = PreferenceUtils.getCache(this, cacheKey);
        if (cachedData != null) {
            processPlaylists(cachedData);
        }

        // Whatever thread this callback arrives on, processPlaylists posts its view changes
        // through runOnUiThread. Errors are ignored, so the cached grid stays.
        MusicApi.getTopPlaylist(12, "hot", "流行", 0, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                String jsonResult = response.string();
                // Only a code 200 body replaces the cache, so an error answer keeps the cached
                // lists for the next start.
                if (jsonResult != null && isCode200(response)) {
                    PreferenceUtils.saveCache(MainActivity.this, cacheKey, jsonResult);
                    processPlaylists(jsonResult);
                }
            }

            @Override
            public void onError(NetworkError error) {
            }
        });
    }

    /**
     * Checks the parsed body's code field. A body with code 200 passes and code 404 fails. A body
     * without a code gets optInt's default 0 and fails, as does a null json.
     */
    private static boolean isCode200(Response response) {
        JSONObject json = response.json();
        return json != null && json.optInt("code") == 200;
    }

    /**
     * Parses a playlists reply into a fresh list and swaps it into the shared list on the UI
     * thread. A non-200 code, a missing playlists array or an exception leaves the grid unchanged,
     * and the exception is only printed.
     */
    private void processPlaylists(String jsonResult) {
        try {
            JSONObject root = new JSONObject(jsonResult);
            if (root.optInt("code") == 200) {
                JSONArray playlistsArr = root.optJSONArray("playlists");
                if (playlistsArr != null) {
                    List<Playlist> newPlaylists = new ArrayList<>();
                    // Missing fields fall back to 0 or an empty string rather than dropping the
                    // entry. A non-object element makes getJSONObject throw and aborts the whole
                    // reply.
                    for (int i = 0; i < playlistsArr.length(); i++) {
                        JSONObject pObj = playlistsArr.getJSONObject(i);
                        long id = pObj.optLong("id");
                        String name = pObj.optString("name");
                        String coverUrl = pObj.optString("coverImgUrl");
                        long playCount = pObj.optLong("playCount");
                        newPlaylists.add(new Playlist(id, name, coverUrl, playCount));
                    }
                    // The shared list and adapter are touched only on the UI thread. runOnUiThread
                    // runs at once when already there, as on the cached path during onCreate.
                    runOnUiThread(() -> {
                        playlists.clear();
                        playlists.addAll(newPlaylists);
                        playlistAdapter.notifyDataSetChanged();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTopArtists() {
        // Same cache-then-network flow as loadTopPlaylists, with its own cache key.
        final String cacheKey = "CACHE_TOP_ARTISTS";
        String cachedData = PreferenceUtils.getCache(this, cacheKey);
        if (cachedData != null) {
            processArtists(cachedData);
        }

        // Error replies are ignored, so the cached artist row stays in place.
        MusicApi.getTopArtists(0, 30, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                String jsonResult = response.string();
                if (jsonResult != null && isCode200(response)) {
                    PreferenceUtils.saveCache(MainActivity.this, cacheKey, jsonResult);
                    processArtists(jsonResult);
                }
            }

            @Override
            public void onError(NetworkError error) {
            }
        });
    }

    /**
     * Parses artists and rebuilds their row of item views from scratch on each call, so the
     * network render replaces the cached one wholesale.
     */
    private void processArtists(String jsonResult) {
        try {
            JSONObject root = new JSONObject(jsonResult);
            if (root.optInt("code") == 200) {
                JSONArray artistsArr = root.optJSONArray("artists");
                if (artistsArr != null) {
                    List<Artist> artists = new ArrayList<>();
                    for (int i = 0; i < artistsArr.length(); i++) {
                        JSONObject aObj = artistsArr.getJSONObject(i);
                        long id = aObj.optLong("id");
                        String name = aObj.optString("name");
                        String picUrl = aObj.optString("picUrl");
                        artists.add(new Artist(id, name, picUrl));
                    }
                    runOnUiThread(() -> {
                        LinearLayout layout = findViewById(R.id.layout_artists);
                        // Clearing first keeps the cached and network renders from stacking two
                        // sets of rows.
                        layout.removeAllViews();
                        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
                        
                        for (Artist artist : artists) {
                            View itemView = layoutInflater.inflate(R.layout.item_artist, layout, false);
                            ImageView ivAvatar = itemView.findViewById(R.id.iv_artist_avatar);
                            TextView tvName = itemView.findViewById(R.id.tv_artist_name);
                            
                            tvName.setText(artist.getName());
                            CoverLoader.getInstance().loadCover(MainActivity.this, artist.getPicUrl(), ivAvatar);
                            
                            // artist is the per-iteration loop variable, so each row opens its own
                            // artist.
                            itemView.setOnClickListener(v -> {
                                Intent intent = new Intent(MainActivity.this, ArtistDetailActivity.class);
                                intent.putExtra("extra_id", artist.getId());
                                intent.putExtra("extra_name", artist.getName());
                                intent.putExtra("extra_pic_url", artist.getPicUrl());
                                startActivity(intent);
                            });
                            
                            layout.addView(itemView);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cache-then-network flow as the other sections; unlike them, a failure is logged.
     */
    private void loadNewSongs() {
        final String cacheKey = "CACHE_NEW_SONGS";
        String cachedData = PreferenceUtils.getCache(this, cacheKey);
        if (cachedData != null) {
            processNewSongs(cachedData);
        }

        MusicApi.getPersonalizedNewSong(50, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                String jsonResult = response.string();
                if (jsonResult != null && isCode200(response)) {
                    PreferenceUtils.saveCache(MainActivity.this, cacheKey, jsonResult);
                    processNewSongs(jsonResult);
                }
            }

            @Override
            public void onError(NetworkError error) {
                Log.e("MainActivity", "Load New Songs Error: " + error.getMessage());
            }
        });
    }

    /**
     * Builds Track objects from the reply and stores them in currentNewSongs before rendering on
     * the UI thread; a non-200 code or missing result array changes nothing.
     */
    private void processNewSongs(String jsonResult) {
        try {
            JSONObject root = new JSONObject(jsonResult);
            if (root.optInt("code") == 200) {
                JSONArray result = root.optJSONArray("result");
                if (result != null) {
                    List<Track> newSongs = new ArrayList<>();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject songObj = result.getJSONObject(i);
                        long id = songObj.optLong("id");
                        String name = songObj.optString("name");
                        String picUrl = songObj.optString("picUrl");
                        
                        // A missing song object leaves artist and album empty and duration 0. When
                        // several artists are listed, only the first name is kept.
                        JSONObject songDetail = songObj.optJSONObject("song");
                        String artist = "";
                        String album = "";
                        long duration = 0;
                        if (songDetail != null) {
                            JSONArray ar = songDetail.optJSONArray("artists");
                            if (ar != null && ar.length() > 0) {
                                artist = ar.getJSONObject(0).optString("name");
                            }
                            JSONObject al = songDetail.optJSONObject("album");
                            if (al != null) {
                                album = al.optString("name");
                            }
                            duration = songDetail.optLong("duration");
                        }
                        
                        // The playable URI is derived from the song id alone.
                        Uri uri = Uri.parse("https://music.163.com/song/media/outer/url?id=" + id + ".mp3");
                        newSongs.add(new Track(uri, name, artist, album, duration, picUrl, id));
                    }
                    // Stored before posting the render so that later mode changes rebuild from the
                    // newest list.
                    currentNewSongs = newSongs;
                    runOnUiThread(() -> {
                        populateNewSongs(newSongs);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates every row from newSongs to match the current mode. Views do not refresh
     * themselves, so this runs again after each selection-mode change.
     */
    private void populateNewSongs(List<Track> newSongs) {
        LinearLayout layout = findViewById(R.id.layout_new_songs);
        layout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        
        for (int i = 0; i < newSongs.size(); i++) {
            final Track track = newSongs.get(i);
            // index and newSongs are captured so that tapping row i queues the whole list and
            // starts at i; tapping the third row, for example, calls playAt(2).
            final int index = i;
            View itemView = layoutInflater.inflate(R.layout.item_track, layout, false);
            TextView tvTitle = itemView.findViewById(R.id.tv_item_title);
            TextView tvArtist = itemView.findViewById(R.id.tv_item_artist);
            ImageView ivCover = itemView.findViewById(R.id.iv_item_cover);
            ImageView ivDownload = itemView.findViewById(R.id.iv_item_download);
            ImageView ivPlayIcon = itemView.findViewById(R.id.iv_item_play);
            CheckBox checkBox = itemView.findViewById(R.id.checkbox);
            
            tvTitle.setText(track.getTitle());
            tvArtist.setText(track.getArtist());
            CoverLoader.getInstance().loadCover(this, track, ivCover);
            
            if (checkBox != null) {
                checkBox.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
                // The old listener is removed before setChecked, so restoring the state triggers
                // nothing. The box is neither clickable nor focusable, so taps reach the row
                // listener, which owns toggling.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(selectedTracks.contains(track));
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
            }

            // The download icon appears only outside multi-select mode and only for a track whose
            // getRemoteId is above 0.
            if (!isMultiSelectMode && track.getRemoteId() > 0) {
                ivDownload.setVisibility(View.VISIBLE);
                ivDownload.setOnClickListener(v -> showDownloadDialog(track));
            } else {
                ivDownload.setVisibility(View.GONE);
            }
            
            if (!isMultiSelectMode) {
                ivPlayIcon.setVisibility(View.VISIBLE);
                ivPlayIcon.setOnClickListener(v -> {
                    if (service != null) {
                        service.setQueue(newSongs);
                        service.playAt(index);
                        startActivity(new Intent(MainActivity.this, PlayerActivity.class));
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                    }
                });
            } else {
                ivPlayIcon.setVisibility(View.GONE);
            }
            
            itemView.setOnClickListener(v -> {
                if (isMultiSelectMode) {
                    // Toggles membership and updates only this row's box in place, without a
                    // rebuild.
                    if (selectedTracks.contains(track)) {
                        selectedTracks.remove(track);
                    } else {
                        selectedTracks.add(track);
                    }
                    if (checkBox != null) {
                        checkBox.setChecked(selectedTracks.contains(track));
                    }
                } else {
                    // Same action as the play icon; nothing happens until the service is bound.
                    if (service != null) {
                        service.setQueue(newSongs);
                        service.playAt(index);
                        startActivity(new Intent(MainActivity.this, PlayerActivity.class));
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                    }
                }
            });
            
            itemView.setOnLongClickListener(v -> {
                if (!isMultiSelectMode) {
                    // enterMultiSelectMode rebuilds the rows, so the pressed track is selected
                    // directly and the rows are rebuilt again to show it ticked.
                    enterMultiSelectMode();
                    selectedTracks.add(track);
                    populateNewSongs(currentNewSongs);
                    return true;
                }
                // In multi-select mode the long press is left unconsumed.
                return false;
            });
            
            layout.addView(itemView);
        }
    }

    /**
     * Clears any earlier selection, shows the batch buttons and rebuilds the rows with check boxes
     * in place of the play and download icons.
     */
    private void enterMultiSelectMode() {
        isMultiSelectMode = true;
        selectedTracks.clear();
        btnBatchDownload.setText("确认下载");
        btnBatchDownload.setVisibility(View.VISIBLE);
        btnBatchCancel.setVisibility(View.VISIBLE);
        populateNewSongs(currentNewSongs);
    }

    /**
     * Resets the mode and selection, hides both batch buttons and rebuilds the rows with their
     * normal icons.
     */
    private void exitMultiSelectMode() {
        isMultiSelectMode = false;
        selectedTracks.clear();
        btnBatchDownload.setText("批量下载");
        btnBatchDownload.setVisibility(View.GONE);
        btnBatchCancel.setVisibility(View.GONE);
        populateNewSongs(currentNewSongs);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select mode; only a second Back closes the activity.
        if (isMultiSelectMode) {
            exitMultiSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks to confirm a single download. Confirming reads the lyrics preference at that moment and
     * starts the download; cancel does nothing.
     */
    private void showDownloadDialog(Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("下载歌曲");
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 30);

        TextView msgText = new TextView(this);
        msgText.setText("是否下载: " + track.getTitle());
        msgText.setTextSize(16);
        layout.addView(msgText);

        builder.setView(layout);
        builder.setPositiveButton("下载", (dialog, which) -> {
            boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(MainActivity.this);
            startDownload(track, downloadLyrics);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Sends the request to DownloadService with the title, artist, remote id and lyrics flag as
     * extras; each call shows its own toast.
     */
    private void startDownload(Track track, boolean downloadLyrics) {
        Intent dlIntent = new Intent(MainActivity.this, DownloadService.class);
        dlIntent.setAction("com.zalvora.music.action.DOWNLOAD");
        dlIntent.putExtra("extra_title", track.getTitle());
        dlIntent.putExtra("extra_artist", track.getArtist());
        dlIntent.putExtra("extra_remote_id", track.getRemoteId());
        dlIntent.putExtra("extra_download_lyrics", downloadLyrics);
        startService(dlIntent);
        Toast.makeText(MainActivity.this, "开始下载...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the current track's title, cover, lyrics and play state into the mini player. With no
     * service or no current track, the views are left as they were.
     */
    private void updateMiniPlayer() {
        if (service == null) return;
        Track track = service.getCurrentTrack();
        if (track != null) {
            if (adapter != null) {
                adapter.setCurrentTrackUri(track.getUri().toString());
            }
            tvMiniTitle.setText(track.getTitle());
            CoverLoader.getInstance().loadCover(this, track, ivMiniCover);
            
            // Load lyrics if not loaded
            LyricsUtils.loadInto(this, track);
            
            // Lyric lines and offset are handed over on each refresh; the highlight position is
            // advanced separately by the ticker.
            miniLyricsView.setLyrics(track.getLyricsLines(), track.getLyricsOffsetMs());

            if (service.isPlaying()) {
                btnMiniPlayPause.setImageResource(R.drawable.ic_pause);
            } else {
                btnMiniPlayPause.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * Refreshes the mini player every 500 ms and, while playing, moves the lyric highlight to the
     * playback position. It reposts itself, so only onPause stops it.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (service != null && bound) {
                updateMiniPlayer();
                if (service.isPlaying()) {
                    miniLyricsView.setCurrentTimeMs(service.getPosition());
                }
            }
            // Reposts even while unbound, so polling continues until the service connects.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the ticker at once on each resume; onPause removes it, so only one chain runs at
        // a time.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in setupListAndService; the started service can keep running
        // after this.
        unbindService(conn);
    }

    /**
     * Receives the local binder and exposes the service instance. ServiceConnection callbacks run
     * on the main thread, so these fields change only there.
     */
    private class PlaybackServiceConn implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.service = ((PlaybackService.LocalBinder) service).getService();
            bound = true;
        }
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost; clearing service makes every guarded
            // caller stop using it.
            bound = false;
            MainActivity.this.service = null;
        }
    }
}
