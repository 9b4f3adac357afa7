/*
 * Runs the search screen: before any query it shows hot keywords fetched through MusicApi and the
 * stored search history as tappable chips. Each search starts two requests at once, one for
 * artists and playlists and one for songs, and their callbacks fill a shared results area. Tapping
 * a song hands the whole result list to the bound PlaybackService as its queue, while a long press
 * switches to multi-select, where chosen tracks are sent to DownloadService one intent each. The
 * song list and the selection are shared by reference with the adapter, so every change to them is
 * followed by a notifyDataSetChanged. Both search callbacks read the visibility of
 * layoutMultimatch to decide whether the results area or the status text is shown.
 */
package com.zalvora.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.download.DownloadService;
import com.zalvora.music.model.Track;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.ui.FlowLayout;
import com.zalvora.music.ui.ScrollGridView;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity that binds PlaybackService in onCreate and unbinds it in onDestroy, so the service
 * reference is only usable after the asynchronous connection callback has arrived.
 */
public class SearchActivity extends Activity {

    private EditText etSearch;
    private View layoutStart;
    /**
     * The chip container for hot keywords; updateHotGrid rebuilds it from hotWords each time.
     */
    private FlowLayout flowHot;

    private View layoutHistoryHeader;
    private FlowLayout flowHistory;

    /**
     * The results container, which holds both the multimatch block and the song grid; it stays
     * hidden until a search callback has something to show.
     */
    private View scrollResult;
    /**
     * The parent of the artist and playlist views; updateMultimatchUI sets it VISIBLE only when at
     * least one category was added, and the song callback uses that visibility as a signal.
     */
    private LinearLayout layoutMultimatch;
    private ScrollGridView listResult;
    private TextView tvStatus;
    
    // Batch select controls
    private TextView btnBatchDownload;
    private TextView btnBatchCancel;
    
    /**
     * Filled only by loadHotSearch, which clears it before adding, so a repeated load does not
     * duplicate keywords.
     */
    private List<String> hotWords = new ArrayList<>();
    /**
     * The same list instance backs the adapter and is passed to PlaybackService.setQueue, so
     * positions in the grid are positions in the play queue.
     */
    private List<Track> searchResults = new ArrayList<>();
    private com.zalvora.music.ui.TrackAdapter adapter;
    /**
     * Holds the in-flight song search; its callbacks set it back to null, and doSearch and
     * onDestroy cancel it if it is still set.
     */
    private Call currentCall;
    /**
     * Unlike currentCall, this is never set back to null after its callback, so cancel can later
     * be called on a request that has already completed.
     */
    private Call multimatchCall;

    /**
     * Handed to the adapter by reference in enterMultiSelectMode, so toggling entries here changes
     * what the adapter renders after notifyDataSetChanged.
     */
    private List<Track> selectedTracks = new ArrayList<>();
    private boolean isMultiSelectMode = false;

    /**
     * Null until onServiceConnected runs and again after a disconnect; playTrack calls into it
     * without a check.
     */
    private PlaybackService service;
    private boolean bound;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to PlaybackService.LocalBinder, so this connection only works for
            // the in-process binding made in onCreate.
            service = ((PlaybackService.LocalBinder) binder).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    };

    /**
     * Sets up the edge-to-edge window before inflating the layout, then binds the service and
     * fills the start panel with hot words and history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup Transparent Status Bar
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the status bar,
        // and the transparent colour set below makes that bar see-through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
        // Outside night mode, the light-status-bar flag is ORed into the existing flags rather
        // than replacing them, so the layout flags set just above are kept and the bar icons
        // become dark on a light background.
        if ((getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_search);

        Intent intent = new Intent(this, PlaybackService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection result arrives later
        // through conn, not before initViews.
        bindService(intent, conn, BIND_AUTO_CREATE);

        initViews();
        loadHotSearch();
        updateHistoryUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not a connection was reported.
        unbindService(conn);
        if (currentCall != null)
            currentCall.cancel();
        if (multimatchCall != null)
            multimatchCall.cancel();
    }

    /**
     * Looks up every view and attaches all listeners; the fields it assigns are used by later
     * callbacks, so it must run after setContentView.
     */
    private void initViews() {
        View back = findViewById(R.id.btn_back);
        back.setOnClickListener(v -> finish());

        etSearch = findViewById(R.id.et_search);
        layoutStart = findViewById(R.id.scroll_start);
        flowHot = findViewById(R.id.flow_hot);
        
        layoutHistoryHeader = findViewById(R.id.layout_history_header);
        flowHistory = findViewById(R.id.flow_history);
        // Clearing history deletes the stored entries and then rebuilds the chips, which hides the
        // header and flow once the list comes back empty.
        findViewById(R.id.btn_clear_history).setOnClickListener(v -> {
            PreferenceUtils.clearSearchHistory(this);
            updateHistoryUI();
        });

        scrollResult = findViewById(R.id.scroll_result);
        layoutMultimatch = findViewById(R.id.layout_multimatch);
        listResult = findViewById(R.id.list_result);
        tvStatus = findViewById(R.id.tv_status);
        
        btnBatchDownload = findViewById(R.id.btn_batch_download);
        btnBatchCancel = findViewById(R.id.btn_batch_cancel);

        // Search button
        View btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(v -> {
            String keyword = etSearch.getText().toString();
            doSearch(keyword);
        });

        // Search action
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = etSearch.getText().toString();
                doSearch(keyword);
                return true;
            }
            return false;
        });

        // Typing never starts a search; only when the box becomes empty does the screen return to
        // the start panel with a refreshed history.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    layoutStart.setVisibility(View.VISIBLE);
                    scrollResult.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.GONE);
                    updateHistoryUI();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        adapter = new com.zalvora.music.ui.TrackAdapter(this, searchResults);
        listResult.setAdapter(adapter);
        // The position indexes searchResults directly, which matches the grid because the adapter
        // was built on that same list.
        listResult.setOnItemClickListener((parent, view, position, id) -> {
            Track track = searchResults.get(position);
            if (isMultiSelectMode) {
                // A tap in multi-select toggles membership, relying on Track's equals for contains
                // and remove.
                if (selectedTracks.contains(track)) {
                    selectedTracks.remove(track);
                } else {
                    selectedTracks.add(track);
                }
                adapter.notifyDataSetChanged();
            } else {
                // Passing null as the URL keeps the track's own URI, so playTrack does not replace
                // the list entry.
                playTrack(position, track, null);
            }
        });

        // A long press only acts outside multi-select; enterMultiSelectMode clears the selection
        // first, so the new selection starts with exactly the pressed track. Returning false in
        // multi-select leaves the event unconsumed.
        listResult.setOnItemLongClickListener((parent, view, position, id) -> {
            if (!isMultiSelectMode) {
                enterMultiSelectMode();
                Track track = searchResults.get(position);
                if (!selectedTracks.contains(track)) {
                    selectedTracks.add(track);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        });

        // The lyric preference is read once and applied to every selected track. The toast takes
        // the selection size before exitMultiSelectMode clears the list, so the count is correct.
        // An empty selection just leaves the mode.
        btnBatchDownload.setOnClickListener(v -> {
            if (isMultiSelectMode) {
                if (!selectedTracks.isEmpty()) {
                    boolean downloadLyrics = com.zalvora.music.utils.PreferenceUtils.isDownloadLyricEnabled(this);
                    for (Track t : selectedTracks) {
                        startDownload(t, downloadLyrics);
                    }
                    android.widget.Toast.makeText(this, "已开始下载 " + selectedTracks.size() + " 首歌曲", android.widget.Toast.LENGTH_SHORT).show();
                }
                exitMultiSelectMode();
            }
        });
        
        btnBatchCancel.setOnClickListener(v -> {
            exitMultiSelectMode();
        });
    }

    /**
     * Back first leaves multi-select, and only a second press closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (isMultiSelectMode) {
            exitMultiSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns on selection in both the activity and the adapter and hands the adapter the shared
     * selection list, so the adapter can mark the selected rows.
     */
    private void enterMultiSelectMode() {
        isMultiSelectMode = true;
        selectedTracks.clear();
        btnBatchDownload.setText("确认下载");
        btnBatchDownload.setVisibility(View.VISIBLE);
        btnBatchCancel.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.setMultiSelectMode(true);
            adapter.setSelectedTracks(selectedTracks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the same state as enterMultiSelectMode in reverse; the adapter keeps its reference to
     * the now-empty selection list.
     */
    private void exitMultiSelectMode() {
        isMultiSelectMode = false;
        selectedTracks.clear();
        btnBatchDownload.setText("批量下载");
        btnBatchDownload.setVisibility(View.GONE);
        btnBatchCancel.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setMultiSelectMode(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call starts the service with one DOWNLOAD intent carrying the title, artist and remote
     * id, so a batch of five tracks sends five separate intents.
     */
    private void startDownload(Track track, boolean downloadLyrics) {
        Intent serviceIntent = new Intent(this, DownloadService.class);
        serviceIntent.setAction("com.zalvora.music.action.DOWNLOAD");
        serviceIntent.putExtra("extra_title", track.getTitle());
        serviceIntent.putExtra("extra_artist", track.getArtist());
        serviceIntent.putExtra("extra_remote_id", track.getRemoteId());
        serviceIntent.putExtra("extra_download_lyrics", downloadLyrics);
        startService(serviceIntent);
    }

    /**
     * A non-empty URL replaces the list entry at position with a copy of the track that has the
     * new URI, before the list becomes the queue, so the service plays the replacement. The whole
     * result list is queued and playback starts at the tapped index; for example, tapping the
     * third song calls playAt(2).
     */
    private void playTrack(int position, Track track, String url) {
        Uri uri = track.getUri();
        boolean replaceTrack = false;
        if (url != null && !url.isEmpty()) {
            uri = Uri.parse(url);
            replaceTrack = true;
        }

        if (replaceTrack) {
            Track updated = new Track(uri, track.getTitle(), track.getArtist(), track.getAlbum(), track.getDurationMs(),
                    track.getCoverUrl(), track.getRemoteId());
            searchResults.set(position, updated);
        }

        service.setQueue(searchResults);
        service.playAt(position);
        startActivity(new Intent(this, PlayerActivity.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
    }

    /**
     * Only a response with code 200 and a result.hots array replaces the keywords, using each
     * item's "first" field. A network error or a missing field leaves the grid as it was, which is
     * empty on first load.
     */
    private void loadHotSearch() {
        MusicApi.getHotSearch(new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONObject result = json.optJSONObject("result");
                        if (result != null) {
                            JSONArray hots = result.optJSONArray("hots");
                            if (hots != null) {
                                hotWords.clear();
                                for (int i = 0; i < hots.length(); i++) {
                                    JSONObject item = hots.getJSONObject(i);
                                    hotWords.add(item.optString("first"));
                                }
                                updateHotGrid();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(NetworkError error) {
            }
        });
    }

    /**
     * Rebuilds the history chips from preferences; a null or empty history hides both the header
     * and the flow and skips inflation.
     */
    private void updateHistoryUI() {
        List<String> history = PreferenceUtils.getSearchHistory(this);
        if (history == null || history.isEmpty()) {
            layoutHistoryHeader.setVisibility(View.GONE);
            flowHistory.setVisibility(View.GONE);
            return;
        }
        layoutHistoryHeader.setVisibility(View.VISIBLE);
        flowHistory.setVisibility(View.VISIBLE);
        flowHistory.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (String word : history) {
            TextView tv = (TextView) inflater.inflate(R.layout.item_hot_search, flowHistory, false);
            tv.setText(word);
            
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 16 gives a different visual gap on screens with
            // different densities.
            lp.setMargins(16, 16, 16, 16);
            tv.setLayoutParams(lp);

            // Tapping a chip puts the word in the box, moves the cursor to its end and searches,
            // which also stores the word in history again.
            tv.setOnClickListener(v -> {
                etSearch.setText(word);
                etSearch.setSelection(word.length());
                doSearch(word);
            });

            flowHistory.addView(tv);
        }
    }

    /**
     * Same chip building as the history list but fed from hotWords; removeAllViews first keeps
     * repeated loads from stacking chips.
     */
    private void updateHotGrid() {
        flowHot.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        
        for (String word : hotWords) {
            TextView tv = (TextView) inflater.inflate(R.layout.item_hot_search, flowHot, false);
            tv.setText(word);
            
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(16, 16, 16, 16);
            tv.setLayoutParams(lp);

            tv.setOnClickListener(v -> {
                etSearch.setText(word);
                etSearch.setSelection(word.length());
                doSearch(word);
            });

            flowHot.addView(tv);
        }
    }

    /**
     * TextUtils.isEmpty rejects only null and zero length, so a keyword made of spaces still goes
     * through, is saved to history and is searched.
     */
    private void doSearch(String keyword) {
        if (TextUtils.isEmpty(keyword))
            return;

        // Save to history
        PreferenceUtils.addSearchHistory(this, keyword);
        // History is saved and redrawn before the requests go out, even though the start panel
        // that shows it is hidden a few lines below.
        updateHistoryUI();

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        layoutStart.setVisibility(View.GONE);
        scrollResult.setVisibility(View.GONE); // Hide until loaded
        // The previous word's matches are hidden too: both callbacks read their visibility.
        layoutMultimatch.setVisibility(View.GONE);
        tvStatus.setVisibility(View.VISIBLE);
        // This status text stays visible until one of the two callbacks below reveals results or
        // replaces it with an empty-result or error message.
        tvStatus.setText("正在搜索...");

        // The previous word's song and multimatch requests are cancelled here and in onDestroy,
        // so their callbacks cannot arrive after a newer search has started.
        if (currentCall != null)
            currentCall.cancel();
        if (multimatchCall != null)
            multimatchCall.cancel();

        // 1. Search Multimatch (Artists/Playlists)
        multimatchCall = MusicApi.searchMultimatch(keyword, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONObject result = json.optJSONObject("result");
                        if (result != null) {
                            runOnUiThread(() -> {
                                updateMultimatchUI(result);
                                // Show the result area once multimatch content was added
                                if (layoutMultimatch.getVisibility() == View.VISIBLE) {
                                    scrollResult.setVisibility(View.VISIBLE);
                                    tvStatus.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Ignore multimatch error
                }
            }

            @Override
            public void onError(NetworkError error) {
            }
        });

        // 2. Search Songs
        currentCall = MusicApi.search(keyword, 0, 30, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                // Clearing the field marks the request finished, so a later doSearch or onDestroy
                // has nothing to cancel.
                currentCall = null;
                // The list is cleared before parsing, so the adapter never mixes songs from two
                // keywords.
                searchResults.clear();
                try {
                    JSONObject json = response.json();
                    if (json != null) {
                        JSONObject result = json.optJSONObject("result");
                        if (result != null) {
                            JSONArray songs = result.optJSONArray("songs");
                            if (songs != null) {
                                for (int i = 0; i < songs.length(); i++) {
                                    JSONObject song = songs.getJSONObject(i);
                                    long id = song.optLong("id");
                                    String name = song.optString("name");

                                    // Artist names are joined with " / "; for example, artists "A"
                                    // and "B" become "A / B", and a missing "ar" array gives an
                                    // empty string.
                                    JSONArray arArray = song.optJSONArray("ar");
                                    StringBuilder artistName = new StringBuilder();
                                    if (arArray != null) {
                                        for (int j = 0; j < arArray.length(); j++) {
                                            JSONObject ar = arArray.getJSONObject(j);
                                            if (j > 0)
                                                artistName.append(" / ");
                                            artistName.append(ar.optString("name"));
                                        }
                                    }

                                    JSONObject al = song.optJSONObject("al");
                                    // Without an "al" object the album is an empty string and the
                                    // cover is null, and later cover loading treats both null and
                                    // empty as no cover.
                                    String album = al != null ? al.optString("name") : "";
                                    String cover = al != null ? al.optString("picUrl") : null;

                                    long duration = song.optLong("dt");

                                    // Default standard URL
                                    Uri uri = Uri.parse("https://music.163.com/song/media/outer/url?id=" + id + ".mp3");

                                    Track track = new Track(uri, name, artistName.toString(), album, duration, cover, id);
                                    searchResults.add(track);
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // Visibility is decided in two steps. This step reflects only the songs; the
                    // next one overrides it when multimatch content is already showing. For
                    // example, zero songs with artists found ends with the results area visible
                    // and the status hidden.
                    if (searchResults.isEmpty()) {
                        tvStatus.setText("未找到相关歌曲");
                        tvStatus.setVisibility(View.VISIBLE);
                    } else {
                        tvStatus.setVisibility(View.GONE);
                        scrollResult.setVisibility(View.VISIBLE);
                    }
                    
                    // If multimatch was found, we must ensure scrollResult is visible
                    if (layoutMultimatch.getVisibility() == View.VISIBLE) {
                         scrollResult.setVisibility(View.VISIBLE);
                         if (searchResults.isEmpty()) {
                             // If no songs found but we have artists, hide the "No song found" text
                             tvStatus.setVisibility(View.GONE);
                         }
                    }

                } catch (Exception e) {
                    // Parse failures are routed to onError, so they show the same failure status
                    // as network errors.
                    onError(new NetworkError(NetworkError.Type.PARSE_ERROR, e.getMessage()));
                }
            }

            @Override
            public void onError(NetworkError error) {
                currentCall = null;
                // The error text is shown, but the results area is left as it is, so multimatch
                // content that already arrived stays visible under the message.
                tvStatus.setText("搜索失败: " + error.getMessage());
                tvStatus.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears the block and hides it, then adds an artist row and a playlist list as the data
     * allows; each category that is added sets the block visible. An exception partway through is
     * logged and leaves whatever was added so far.
     */
    private void updateMultimatchUI(JSONObject result) {
        android.util.Log.e("SearchActivity", "updateMultimatchUI called with: " + result);
        layoutMultimatch.removeAllViews();
        layoutMultimatch.setVisibility(View.GONE); // Default hidden, show when content added

        try {
            // 1. Artists
            JSONArray artists = result.optJSONArray("artist");
            // Artists go into a single horizontally scrolling row under one header, rather than
            // one row per artist.
            if (artists != null && artists.length() > 0) {
                android.util.Log.e("SearchActivity", "Found " + artists.length() + " artists");
                addCategoryHeader("歌手");
                
                // Horizontal Scroll View for Artists
                HorizontalScrollView hsv = new HorizontalScrollView(this);
                hsv.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                hsv.setHorizontalScrollBarEnabled(false);
                
                LinearLayout artistContainer = new LinearLayout(this);
                artistContainer.setOrientation(LinearLayout.HORIZONTAL);
                artistContainer.setPadding(8, 0, 8, 0);
                hsv.addView(artistContainer);
                
                for (int i = 0; i < artists.length(); i++) {
                    JSONObject artist = artists.getJSONObject(i);
                    // The click handler keeps a reference to the artist JSON object and reads the
                    // id, name and picture only when tapped; a missing id becomes 0 through
                    // optLong.
                    addHorizontalItem(
                            artistContainer,
                            artist.optString("name"), 
                            artist.optString("picUrl"), 
                            () -> {
                                long artistId = artist.optLong("id");
                                String artistName = artist.optString("name");
                                String picUrl = artist.optString("picUrl");
                                Intent intent = new Intent(SearchActivity.this, ArtistDetailActivity.class);
                                intent.putExtra("extra_id", artistId);
                                intent.putExtra("extra_name", artistName);
                                intent.putExtra("extra_pic_url", picUrl);
                                startActivity(intent);
                            });
                }
                
                layoutMultimatch.addView(hsv);
                layoutMultimatch.setVisibility(View.VISIBLE);
            } else {
                android.util.Log.e("SearchActivity", "No artists found in result");
            }

            // 2. Playlists
            JSONArray playlists = result.optJSONArray("playlist");
            // Each playlist becomes a full-width row under its own header, with the description as
            // a subtitle when it is non-empty.
            if (playlists != null && playlists.length() > 0) {
                android.util.Log.e("SearchActivity", "Found " + playlists.length() + " playlists");
                addCategoryHeader("歌单");
                for (int i = 0; i < playlists.length(); i++) {
                    JSONObject playlist = playlists.getJSONObject(i);
                    String name = playlist.optString("name");
                    android.util.Log.e("SearchActivity", "Adding playlist: " + name);
                    
                    addMultimatchItem(
                            name,
                            playlist.optString("description"),
                            playlist.optString("coverImgUrl"),
                            () -> {
                                long playlistId = playlist.optLong("id");
                                String playlistName = playlist.optString("name");
                                String coverImgUrl = playlist.optString("coverImgUrl");
                                Intent intent = new Intent(SearchActivity.this, PlaylistDetailActivity.class);
                                intent.putExtra("extra_id", playlistId);
                                intent.putExtra("extra_name", playlistName);
                                intent.putExtra("extra_cover_url", coverImgUrl);
                                startActivity(intent);
                            }
                    );
                }
                layoutMultimatch.setVisibility(View.VISIBLE);
            } else {
                android.util.Log.e("SearchActivity", "No playlists found in result");
            }

        } catch (Exception e) {
            android.util.Log.e("SearchActivity", "Error in updateMultimatchUI", e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one artist tile of an image above a name. Sizes are converted from dp, so at a
     * density of 2.0 the padding is 16px, the image is 160px square and the radius is 80px, which
     * is half the side.
     */
    private void addHorizontalItem(LinearLayout parent, String name, String cover, Runnable onClick) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        
        // Selectable background
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so the tile shows the platform press
        // feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        item.setBackgroundResource(outValue.resourceId);
        
        item.setOnClickListener(v -> onClick.run());
        item.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Image
        int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        int imgRad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        com.zalvora.music.ui.SquareRoundedImageView img = new com.zalvora.music.ui.SquareRoundedImageView(this);
        img.setLayoutParams(new LinearLayout.LayoutParams(imgSize, imgSize));
        img.setRadius(imgRad);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // An empty or null cover falls back to the bundled default image instead of starting a
        // load.
        if (cover != null && !cover.isEmpty()) {
            com.zalvora.music.ui.CoverLoader.getInstance().loadCover(this, cover, img);
        } else {
            img.setImageResource(R.drawable.default_cover);
        }
        item.addView(img);

        // Name
        TextView tvName = new TextView(this);
        tvName.setText(name);
        tvName.setTextSize(12);
        tvName.setSingleLine(true);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        // The name width is tied to the image size, so a long name is cut with an ellipsis instead
        // of widening the tile.
        tvName.setWidth(imgSize); // Constrain width to image size
        tvName.setGravity(Gravity.CENTER);
        tvName.setTextColor(getResources().getColor(R.color.text_normal));
        
        LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpName.topMargin = padding;
        tvName.setLayoutParams(lpName);
        
        item.addView(tvName);

        parent.addView(item);
    }

    /**
     * Headers are added straight to layoutMultimatch, so calls must come in display order: the
     * header first, then its content.
     */
    private void addCategoryHeader(String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(14);
        tv.setTextColor(Color.GRAY);
        tv.setPadding(16, 24, 16, 8);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutMultimatch.addView(tv);
    }

    /**
     * Builds one horizontal playlist row of a fixed 120px image and a title, plus a subtitle only
     * when sub is non-empty. Unlike addHorizontalItem, these sizes are in raw pixels, so they are
     * not scaled by density.
     */
    private void addMultimatchItem(String title, String sub, String img, Runnable onClick) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(16, 16, 16, 16);
        // Background selectable
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        item.setBackgroundResource(outValue.resourceId);

        item.setOnClickListener(v -> onClick.run());

        item.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Image
        com.zalvora.music.ui.SquareRoundedImageView iv = new com.zalvora.music.ui.SquareRoundedImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(120, 120)); // fixed size
        iv.setRadius(8);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (img != null && !img.isEmpty()) {
            com.zalvora.music.ui.CoverLoader.getInstance().loadCover(this, img, iv);
        } else {
            iv.setImageResource(R.drawable.default_cover);
        }
        item.addView(iv);

        // Info
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(32, 0, 0, 0);
        info.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextSize(16);
        tvTitle.setTextColor(getResources().getColor(R.color.text_highlight));
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(tvTitle);

        // optString returns an empty string for a missing description, so in that case this check
        // drops the second line and the title alone is centred against the image.
        if (sub != null && !sub.isEmpty()) {
            TextView tvSub = new TextView(this);
            tvSub.setText(sub);
            tvSub.setTextSize(12);
            tvSub.setTextColor(getResources().getColor(R.color.text_normal));
            tvSub.setSingleLine(true);
            tvSub.setEllipsize(TextUtils.TruncateAt.END);
            tvSub.setPadding(0, 4, 0, 0);
            info.addView(tvSub);
        }

        item.addView(info);
        layoutMultimatch.addView(item);
    }
}
