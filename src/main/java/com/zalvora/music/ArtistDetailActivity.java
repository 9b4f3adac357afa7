/*
 * Shows one artist's page. It reads the artist id, name and cover URL from the launching intent,
 * then fetches the artist's description and top songs over the network and lists the songs as
 * inflated rows. Tapping a row hands the whole song list to the bound playback service and opens
 * the player. A per-row download icon or a multi-select mode sends download requests to the
 * download service. The song list, the selection list and the multi-select flag are shared by the
 * network callbacks, the row listeners and the two mode switches, and every mode change rebuilds
 * all rows.
 */
package com.zalvora.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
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

public class ArtistDetailActivity extends Activity {

    /**
     * Intent extra keys that callers set. The id is read as a long, and a missing or non-positive
     * id makes loadData skip both requests.
     */
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_PIC_URL = "extra_pic_url";

    /**
     * Set only by PlaybackServiceConn. It stays null until the bind completes and again after a
     * disconnect, so the row tap handler checks it before queuing songs.
     */
    private PlaybackService service;
    private PlaybackServiceConn conn;
    private boolean bound;

    private long artistId;
    private String artistName;
    private String artistPicUrl;

    private ImageView ivCover;
    private TextView tvName;
    private TextView tvDesc;
    private LinearLayout layoutSongs;
    private TextView btnBatchDownload;
    private TextView btnBatchCancel;

    // 批量下载相关状态
    private boolean isMultiSelectMode = false;
    /**
     * Tracks ticked in multi-select mode. Both mode switches clear it, and the checkbox listener
     * avoids adding the same track twice.
     */
    private List<Track> selectedTracks = new ArrayList<>();
    /**
     * Top songs from the last successful response, in response order. Row positions index into it,
     * and it is passed whole to the playback queue.
     */
    private List<Track> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 状态栏适配
        Window window = getWindow();
        // Together with the layout flags below, this lets content draw under a transparent status
        // bar while keeping stable insets.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // Dark status bar icons are requested only outside night mode, so they stay readable
        // against a light background.
        if ((getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            window.getDecorView().setSystemUiVisibility(
                window.getDecorView().getSystemUiVisibility() | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_artist_detail);

        // A missing id defaults to 0, which loadData treats as no artist. The name and picture URL
        // may be null.
        artistId = getIntent().getLongExtra(EXTRA_ID, 0);
        artistName = getIntent().getStringExtra(EXTRA_NAME);
        artistPicUrl = getIntent().getStringExtra(EXTRA_PIC_URL);

        // Views must be looked up before loadData runs, because its callbacks write into tvDesc
        // and rebuild the song container.
        initViews();
        loadData();
        
        // Binding is asynchronous. The connection object is kept so onDestroy can unbind it.
        bindService(new Intent(this, PlaybackService.class), conn = new PlaybackServiceConn(), BIND_AUTO_CREATE);
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(artistName);

        ivCover = findViewById(R.id.iv_artist_cover);
        tvName = findViewById(R.id.tv_artist_name);
        tvDesc = findViewById(R.id.tv_artist_desc);
        layoutSongs = findViewById(R.id.layout_songs);
        btnBatchDownload = findViewById(R.id.btn_batch_download);
        btnBatchCancel = findViewById(R.id.btn_batch_cancel);

        tvName.setText(artistName);
        // The header cover is loaded only when a URL was passed; otherwise the image view is left
        // untouched.
        if (artistPicUrl != null) {
            CoverLoader.getInstance().loadCover(this, artistPicUrl, ivCover);
        }

        // 批量下载按钮点击逻辑
        btnBatchDownload.setOnClickListener(v -> {
            // The same button has two roles. The first press enters multi-select, and the second
            // starts a download for every ticked track and then leaves the mode.
            if (!isMultiSelectMode) {
                // 进入多选模式
                enterMultiSelectMode();
            } else {
                // 确认下载
                if (!selectedTracks.isEmpty()) {
                    boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(ArtistDetailActivity.this);
                    for (Track track : selectedTracks) {
                        startDownload(track, downloadLyrics);
                    }
                    // The count is read before exitMultiSelectMode clears the selection. Each
                    // startDownload call also shows its own toast.
                    Toast.makeText(ArtistDetailActivity.this, "已开始下载 " + selectedTracks.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
                }
                // Pressing confirm with nothing ticked just leaves multi-select mode without
                // downloading anything.
                exitMultiSelectMode();
            }
        });

        // 取消按钮点击逻辑
        btnBatchCancel.setOnClickListener(v -> exitMultiSelectMode());
    }

    private void loadData() {
        // Without a positive artist id no request is made, so the description and song list stay
        // empty.
        if (artistId <= 0) return;

        // The two requests run independently. All view updates from their callbacks are posted
        // through runOnUiThread.
        MusicApi.getArtistDetail(artistId, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject json = response.json();
                    // Only a response whose code field is 200 is used. Any other response leaves
                    // the description as it was.
                    if (json != null && json.optInt("code") == 200) {
                        JSONObject dataObj = json.optJSONObject("data");
                        if (dataObj != null) {
                            JSONObject artistObj = dataObj.optJSONObject("artist");
                            if (artistObj != null) {
                                // optString yields an empty string when briefDesc is missing,
                                // which blanks the description text.
                                String desc = artistObj.optString("briefDesc");
                                runOnUiThread(() -> tvDesc.setText(desc));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures of the description request are ignored, leaving the text view unchanged.
            @Override
            public void onError(NetworkError e) {
            }
        });

        // 加载歌手热门歌曲
        MusicApi.getArtistTopSongs(artistId, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONArray songsArray = json.optJSONArray("songs");
                        if (songsArray != null) {
                            // The list is replaced rather than appended, so a repeated load does
                            // not duplicate songs.
                            songs.clear();
                            for (int i = 0; i < songsArray.length(); i++) {
                                JSONObject s = songsArray.getJSONObject(i);
                                long remoteId = s.optLong("id");
                                String title = s.optString("name");
                                long duration = s.optLong("dt");
                                JSONObject albumObj = s.optJSONObject("al");
                                // Without an al object, the album becomes empty text and the cover
                                // null. These values reach the row cover loader through the Track.
                                String album = albumObj != null ? albumObj.optString("name") : "";
                                String cover = albumObj != null ? albumObj.optString("picUrl") : null;
                                
                                JSONArray arArray = s.optJSONArray("ar");
                                String trackArtist = "";
                                // Only the first entry of ar is used as the track artist. A
                                // missing or empty array leaves it as empty text.
                                if (arArray != null && arArray.length() > 0) {
                                    trackArtist = arArray.getJSONObject(0).optString("name");
                                }

                                // 构造 outer url
                                String uri = "https://music.163.com/song/media/outer/url?id=" + remoteId + ".mp3";

                                // Each track keeps its remote id. The per-row download icon and
                                // every download request depend on that id.
                                Track track = new Track(Uri.parse(uri), title, trackArtist, album, duration, cover, remoteId);
                                songs.add(track);
                            }

                            // The rebuild uses whatever multi-select state is current when it
                            // runs.
                            runOnUiThread(() -> populateSongsList());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(NetworkError e) {
                // A failed song request keeps any earlier rows in place and only shows a toast.
                runOnUiThread(() -> Toast.makeText(ArtistDetailActivity.this, "Failed to load songs", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Clears any earlier selection, relabels the button as confirm and shows cancel. It then
     * rebuilds the rows so checkboxes appear and download icons hide.
     */
    private void enterMultiSelectMode() {
        isMultiSelectMode = true;
        selectedTracks.clear();
        btnBatchDownload.setText("确认下载");
        btnBatchCancel.setVisibility(View.VISIBLE);
        refreshSongListUI();
    }

    /**
     * Reverses enterMultiSelectMode and downloads nothing itself. Both cancel and confirm end
     * here.
     */
    private void exitMultiSelectMode() {
        isMultiSelectMode = false;
        selectedTracks.clear();
        btnBatchDownload.setText("批量下载");
        btnBatchCancel.setVisibility(View.GONE);
        refreshSongListUI();
    }

    /**
     * Drops and re-inflates one row per song on every call. Each row's listeners therefore capture
     * the current track, the current index and the current mode.
     */
    private void refreshSongListUI() {
        layoutSongs.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < songs.size(); i++) {
            final Track track = songs.get(i);
            // The index is captured so a tap starts playback at this row's position in the queue
            // handed to the service.
            final int position = i;
            View item = inflater.inflate(R.layout.item_track, layoutSongs, false);

            TextView tvTitle = item.findViewById(R.id.tv_item_title);
            TextView tvArtist = item.findViewById(R.id.tv_item_artist);
            ImageView ivCover = item.findViewById(R.id.iv_item_cover);
            ImageView ivDownload = item.findViewById(R.id.iv_item_download);
            CheckBox checkBox = item.findViewById(R.id.checkbox);

            tvTitle.setText(track.getTitle());
            tvArtist.setText(track.getArtist() + " - " + track.getAlbum());
            CoverLoader.getInstance().loadCover(this, track, ivCover);

            // 处理复选框
            if (checkBox != null) {
                checkBox.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
                // The listener is removed before the checked state is restored, so restoring it
                // does not run the add/remove logic.
                checkBox.setOnCheckedChangeListener(null);
                // Restoring ticks after a rebuild relies on Track equality in contains.
                checkBox.setChecked(selectedTracks.contains(track));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        if (!selectedTracks.contains(track)) {
                            selectedTracks.add(track);
                        }
                    } else {
                        selectedTracks.remove(track);
                    }
                });
            }

            // 处理下载按钮
            if (!isMultiSelectMode && track.getRemoteId() > 0) {
                ivDownload.setVisibility(View.VISIBLE);
                ivDownload.setOnClickListener(v -> showDownloadDialog(track));
            } else {
                ivDownload.setVisibility(View.GONE);
            }

            // 点击事件
            item.setOnClickListener(v -> {
                if (isMultiSelectMode) {
                    // 多选模式下，点击复选框切换状态
                    if (checkBox != null) {
                        // Toggling the checkbox fires its listener, which updates selectedTracks.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                } else {
                    // 普通模式下，播放歌曲
                    if (service != null) {
                        // The whole list becomes the queue so playback can continue past the
                        // tapped song. Taps made before the service connects are ignored.
                        service.setQueue(songs);
                        service.playAt(position);
                        startActivity(new Intent(ArtistDetailActivity.this, PlayerActivity.class));
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
                    }
                }
            });

            // 长按开启多选
            item.setOnLongClickListener(v -> {
                // A long press enters the mode and pre-selects this row. The extra rebuild is
                // needed because enterMultiSelectMode already replaced the rows, and the new
                // checkbox must show the tick.
                if (!isMultiSelectMode) {
                    enterMultiSelectMode();
                    if (checkBox != null) {
                        // 列表已重建，选中后再刷新一次使新复选框显示勾选
                        selectedTracks.add(track);
                        refreshSongListUI();
                    }
                    // Returning true consumes the long press, so the tap is not also handled as a
                    // click.
                    return true;
                }
                return false;
            });

            layoutSongs.addView(item);
        }
    }

    /**
     * Called from the song request callback; it only delegates to the full rebuild.
     */
    private void populateSongsList() {
        refreshSongListUI();
    }

    /**
     * Asks for confirmation before a single download. The lyrics preference is read when the user
     * confirms, not when the dialog opens.
     */
    private void showDownloadDialog(Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("下载歌曲");

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are in pixels, not density-independent units.
        dialogLayout.setPadding(50, 30, 50, 30);

        TextView tvTip = new TextView(this);
        tvTip.setText("是否下载: " + track.getTitle());
        tvTip.setTextSize(16f);
        dialogLayout.addView(tvTip);

        builder.setView(dialogLayout);
        builder.setPositiveButton("下载", (dialog, which) -> {
            boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(ArtistDetailActivity.this);
            startDownload(track, downloadLyrics);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * The download service is started once per track. The intent carries only the title, artist,
     * remote id and lyrics flag, not the stream URI.
     */
    private void startDownload(Track track, boolean downloadLyrics) {
        android.content.Intent intent = new android.content.Intent(this, DownloadService.class);
        intent.setAction("com.zalvora.music.action.DOWNLOAD");
        intent.putExtra("extra_title", track.getTitle());
        intent.putExtra("extra_artist", track.getArtist());
        intent.putExtra("extra_remote_id", track.getRemoteId());
        intent.putExtra("extra_download_lyrics", downloadLyrics);
        startService(intent);
        Toast.makeText(this, "开始下载...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not a connection was reported.
        unbindService(conn);
        bound = false;
    }

    private class PlaybackServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast expects the service to return its LocalBinder.
            service = ((PlaybackService.LocalBinder) binder).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, row taps do nothing until a new connection is reported.
            bound = false;
            service = null;
        }
    }
}
