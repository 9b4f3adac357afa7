/*
 * Shows one playlist's tracks, fetched by the id, name and cover passed in the launching intent,
 * and lets the user play them, download one, or select several for download. loadData requests
 * pages of LIMIT tracks through a MusicApi callback, parses each JSON song into a Track, appends
 * it to songs, advances offset, and posts a full rebuild of the rows via runOnUiThread. isLoading
 * and hasMore are shared between the load-more button and the callbacks so only one request runs
 * at a time and paging stops after the last page. Play taps hand the whole songs list and the row
 * index to PlaybackService, which is bound in onCreate and unbound in onDestroy. Multi-select mode
 * is entered from the batch button or a long press; checkbox listeners fill selectedTracks, and
 * the batch button then sends each one to DownloadService through startDownload.
 */
package com.zalvora.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.download.DownloadService;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.ui.CoverLoader;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistDetailActivity extends Activity {

    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_COVER_URL = "extra_cover_url";

    private long playlistId;
    private String playlistName;
    private String playlistCoverUrl;

    private ImageView ivCover;
    private TextView tvName;
    private LinearLayout layoutSongs;
    private TextView btnLoadMore;
    private TextView btnBatchDownload;
    private TextView btnBatchCancel;

    private List<Track> songs = new ArrayList<Track>();
    private int offset = 0;
    private final int LIMIT = 50;
    private boolean isLoading = false;
    private boolean hasMore = true;

    private PlaybackService service;
    private boolean bound;
    private boolean isMultiSelectMode = false;
    private List<Track> selectedTracks = new ArrayList<Track>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置沉浸式状态栏
        Window window = getWindow();
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // 非夜间模式下使用深色状态栏图标
        int nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_playlist_detail);

        // A missing id reads as 0, which loadData rejects, so no request is ever sent and the list
        // stays empty.
        playlistId = getIntent().getLongExtra(EXTRA_ID, 0);
        playlistName = getIntent().getStringExtra(EXTRA_NAME);
        playlistCoverUrl = getIntent().getStringExtra(EXTRA_COVER_URL);

        initViews();
        loadData();

        Intent svc = new Intent(this, PlaybackService.class);
        // service stays null until onServiceConnected runs, so play taps made before then do
        // nothing.
        bindService(svc, conn, BIND_AUTO_CREATE);
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("歌单详情");

        ivCover = findViewById(R.id.iv_playlist_cover);
        tvName = findViewById(R.id.tv_playlist_name);
        layoutSongs = findViewById(R.id.layout_songs);
        btnLoadMore = findViewById(R.id.btn_load_more);
        btnBatchDownload = findViewById(R.id.btn_batch_download);
        btnBatchCancel = findViewById(R.id.btn_batch_cancel);

        tvName.setText(playlistName);
        if (playlistCoverUrl != null) {
            CoverLoader.getInstance().loadCover(this, playlistCoverUrl, ivCover);
        }

        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps during a request, or after the last page, are ignored; after a
                // failure the button becomes a retry for the same offset.
                if (!isLoading && hasMore) loadData();
            }
        });

        // 批量下载按钮 - 切换多选模式
        btnBatchDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button works in two phases: the first tap enters selection mode, the second
                // submits whatever is ticked and leaves it.
                if (isMultiSelectMode) {
                    // 当前是多选模式，提交下载
                    if (!selectedTracks.isEmpty()) {
                        // The lyric preference is read once and applied to every selected track.
                        boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(PlaylistDetailActivity.this);
                        for (Track t : selectedTracks) {
                            startDownload(t, downloadLyrics);
                        }
                        // The count is read before exitMultiSelectMode clears selectedTracks;
                        // reversing these steps would always report 0.
                        Toast.makeText(PlaylistDetailActivity.this,
                            "已开始下载 " + selectedTracks.size() + " 首歌曲",
                            Toast.LENGTH_SHORT).show();
                    }
                    // Also reached with nothing ticked, so a confirm tap with an empty selection
                    // simply leaves the mode.
                    exitMultiSelectMode();
                } else {
                    // 进入多选模式
                    enterMultiSelectMode();
                }
            }
        });

        btnBatchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitMultiSelectMode();
            }
        });
    }

    private void loadData() {
        // Both guards sit here rather than only in the button handler because onCreate calls this
        // directly.
        if (playlistId <= 0 || isLoading) return;
        isLoading = true;
        btnLoadMore.setText("加载中...");

        MusicApi.getPlaylistTracks(playlistId, LIMIT, offset, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject result = response.json();
                    // A missing body or any code other than 200 keeps offset and hasMore
                    // unchanged, so a retry asks for the same page again.
                    if (result == null || result.optInt("code") != 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                btnLoadMore.setText("加载失败，点击重试");
                            }
                        });
                        return;
                    }

                    JSONArray tracks = result.optJSONArray("songs");
                    // An empty page ends paging and hides the button; the empty-list toast appears
                    // only when no earlier page added anything.
                    if (tracks == null || tracks.length() == 0) {
                        hasMore = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                btnLoadMore.setVisibility(View.GONE);
                                if (songs.isEmpty()) {
                                    Toast.makeText(PlaylistDetailActivity.this,
                                        "暂无歌曲", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    }

                    final List<Track> newTracks = new ArrayList<Track>();
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject song = tracks.getJSONObject(i);
                        long id = song.optLong("id");
                        String name = song.optString("name");
                        long duration = song.optLong("dt");
                        JSONObject album = song.optJSONObject("al");
                        // A song without an album object gets an empty album name and a null cover
                        // URL.
                        String albumName = album != null ? album.optString("name") : "";
                        String coverUrl = album != null ? album.optString("picUrl") : null;
                        JSONArray arArr = song.optJSONArray("ar");
                        // Only the first artist in the array is kept; an empty or missing array
                        // yields an empty artist.
                        String artist = arArr != null && arArr.length() > 0
                                ? arArr.getJSONObject(0).optString("name") : "";
                        // The playback URI is built from the song id alone, and the same id is
                        // stored as the track's remote id for downloads.
                        String mp3 = "https://music.163.com/song/media/outer/url?id=" + id + ".mp3";
                        newTracks.add(new Track(Uri.parse(mp3), name, artist, albumName, duration, coverUrl, id));
                    }

                    // A short page marks the end: 37 tracks against a LIMIT of 50 clears hasMore,
                    // while exactly 50 keeps it true and the next request lands in the empty-page
                    // branch.
                    if (newTracks.size() < LIMIT) hasMore = false;

                    // offset counts tracks received so far, for example 0, then 50, then 100, and
                    // is only advanced after the whole page parsed.
                    offset += newTracks.size();
                    songs.addAll(newTracks);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appendSongs(newTracks);
                            isLoading = false;
                            btnLoadMore.setText("加载更多");
                            // The button is hidden once hasMore is false, so the short-page case
                            // needs no extra request.
                            btnLoadMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            btnLoadMore.setText("加载失败，点击重试");
                        }
                    });
                }
            }

            @Override
            public void onError(NetworkError e) {
                // Network failures show the error message and switch the button to retry without
                // touching hasMore or offset.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        Toast.makeText(PlaylistDetailActivity.this,
                                "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        btnLoadMore.setText("加载失败，点击重试");
                    }
                });
            }
        });
    }

    /**
     * The selection is cleared on entry and the rows are rebuilt so checkboxes appear and the play
     * and download icons disappear.
     */
    private void enterMultiSelectMode() {
        isMultiSelectMode = true;
        selectedTracks.clear();
        btnBatchDownload.setText("确认下载");
        btnBatchCancel.setVisibility(View.VISIBLE);
        refreshSongListUI();
    }

    /**
     * Leaving the mode discards any selection, whether or not it was downloaded.
     */
    private void exitMultiSelectMode() {
        isMultiSelectMode = false;
        selectedTracks.clear();
        btnBatchDownload.setText("批量下载");
        btnBatchCancel.setVisibility(View.GONE);
        refreshSongListUI();
    }

    /**
     * Every call removes and re-inflates one row per entry in songs, reading the current mode and
     * selectedTracks, so any state change is shown by calling this.
     */
    private void refreshSongListUI() {
        layoutSongs.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < songs.size(); i++) {
            final Track track = songs.get(i);
            // index is the track's position in songs, which is the list given to the service as
            // its queue, so playAt plays this row.
            final int index = i;
            View row = inflater.inflate(R.layout.item_track, layoutSongs, false);

            TextView titleTv = row.findViewById(R.id.tv_item_title);
            TextView subtitleTv = row.findViewById(R.id.tv_item_artist);
            ImageView coverView = row.findViewById(R.id.iv_item_cover);
            ImageView downloadBtn = row.findViewById(R.id.iv_item_download);
            ImageView playBtn = row.findViewById(R.id.iv_item_play);
            CheckBox checkbox = row.findViewById(R.id.checkbox);

            titleTv.setText(track.getTitle());
            subtitleTv.setText(track.getArtist() + " - " + track.getAlbum());
            CoverLoader.getInstance().loadCover(this, track, coverView);

            // 设置复选框
            if (checkbox != null) {
                checkbox.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
                // Detaching the listener first means restoring the ticked state cannot run
                // selection logic for this row.
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(selectedTracks.contains(track));
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The contains check keeps a track from being added twice when the box
                            // is set ticked more than once.
                            if (!selectedTracks.contains(track)) {
                                selectedTracks.add(track);
                            }
                        } else {
                            selectedTracks.remove(track);
                        }
                    }
                });
            }

            // 设置下载按钮
            if (!isMultiSelectMode && track.getRemoteId() > 0) {
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDownloadDialog(track);
                    }
                });
            } else {
                downloadBtn.setVisibility(View.GONE);
            }

            // 设置播放按钮
            if (!isMultiSelectMode) {
                playBtn.setVisibility(View.VISIBLE);
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (service != null) {
                            // The whole loaded list becomes the queue, so playback can continue
                            // into the tracks after the tapped one.
                            service.setQueue(songs);
                            service.playAt(index);
                            startActivity(new Intent(PlaylistDetailActivity.this, PlayerActivity.class));
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                        }
                    }
                });
            } else {
                playBtn.setVisibility(View.GONE);
            }

            // 设置点击列表项
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a row tap flips the checkbox, which runs its listener and
                    // updates selectedTracks.
                    if (isMultiSelectMode) {
                        if (checkbox != null) {
                            checkbox.setChecked(!checkbox.isChecked());
                        }
                    } else {
                        if (service != null) {
                            service.setQueue(songs);
                            service.playAt(index);
                            startActivity(new Intent(PlaylistDetailActivity.this, PlayerActivity.class));
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                        }
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!isMultiSelectMode) {
                        // Setting the checkbox fires its listener, which adds the pressed track to
                        // selectedTracks. The rows were rebuilt meanwhile, so they are rebuilt
                        // again to show it ticked.
                        enterMultiSelectMode();
                        if (checkbox != null) checkbox.setChecked(true);
                        refreshSongListUI();
                        // Returning true consumes the long press; in selection mode false is
                        // returned so it is not consumed.
                        return true;
                    }
                    return false;
                }
            });

            layoutSongs.addView(row);
        }
    }

    /**
     * newTracks are already in songs when this runs, so rebuilding every row from songs also shows
     * the new page.
     */
    private void appendSongs(List<Track> newTracks) {
        // 重新刷新整个列表
        refreshSongListUI();
    }

    /**
     * The confirm button reads the lyric preference at the moment of the tap, not when the dialog
     * opens.
     */
    private void showDownloadDialog(final Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("下载歌曲");

        // 创建自定义布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 30);

        TextView messageText = new TextView(this);
        messageText.setText("是否下载: " + track.getTitle());
        messageText.setTextSize(16);
        layout.addView(messageText);

        builder.setView(layout);

        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(PlaylistDetailActivity.this);
                startDownload(track, downloadLyrics);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Each call sends one intent to DownloadService and shows its own toast, so a batch shows one
     * toast per track plus the summary.
     */
    private void startDownload(Track track, boolean downloadLyrics) {
        Intent dl = new Intent(this, DownloadService.class);
        dl.setAction("com.zalvora.music.action.DOWNLOAD");
        dl.putExtra("extra_title", track.getTitle());
        dl.putExtra("extra_artist", track.getArtist());
        dl.putExtra("extra_remote_id", track.getRemoteId());
        dl.putExtra("extra_download_lyrics", downloadLyrics);
        startService(dl);
        Toast.makeText(this, "开始下载...", Toast.LENGTH_SHORT).show();
    }

    /**
     * service is set from the local binder on connect and cleared on disconnect; the play handlers
     * check it for null before use.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).getService();
            bound = true;
        }
        public void onServiceDisconnected(ComponentName cn) {
            bound = false;
            service = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not a connection was reported.
        unbindService(conn);
    }
}
