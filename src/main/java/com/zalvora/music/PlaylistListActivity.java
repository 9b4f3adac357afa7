/*
 * Shows a grid of playlists filtered by a row of category chips and opens PlaylistDetailActivity
 * for a tapped item. The chip row starts with a fixed "全部" entry and appends names fetched from
 * MusicApi; tapping a chip resets offset, hasMore and the list, then reloads. loadPlaylists
 * fetches pages of LIMIT items, and the grid's scroll listener calls it again when the user nears
 * the end. isLoading is shared by the scroll listener, the chip handler and the callbacks so that
 * only one page request is in flight and category changes wait for it to finish.
 */
package com.zalvora.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.model.Playlist;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.ui.PlaylistAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistListActivity extends Activity {

    /**
     * Page size for each request, also the amount offset can grow by per page.
     */
    private static final int LIMIT = 50;

    private LinearLayout llCategories;
    private GridView gridView;
    private PlaylistAdapter adapter;
    private List<Playlist> playlistList = new ArrayList<Playlist>();

    /**
     * Starts equal to the first chip's label so that chip is drawn as selected when added.
     */
    private String currentCategory = "全部";
    private int offset = 0;
    private boolean isLoading = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_list);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        llCategories = findViewById(R.id.ll_categories);
        gridView = findViewById(R.id.grid_view);

        adapter = new PlaylistAdapter(this, playlistList);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires within 10 items of the end: with 50 loaded, first 36 and 4 visible give 40
                // >= 40 and load the next page; total > 0 leaves the empty grid to the load
                // started in onCreate.
                if (!isLoading && hasMore && total > 0 && first + visible >= total - 10) {
                    loadPlaylists();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes playlistList, the same list object the adapter was built on.
                Playlist playlist = playlistList.get(position);
                Intent intent = new Intent(PlaylistListActivity.this, PlaylistDetailActivity.class);
                intent.putExtra(PlaylistDetailActivity.EXTRA_ID, playlist.getId());
                intent.putExtra(PlaylistDetailActivity.EXTRA_NAME, playlist.getName());
                intent.putExtra(PlaylistDetailActivity.EXTRA_COVER_URL, playlist.getCoverUrl());
                startActivity(intent);
            }
        });

        loadCategories();
        loadPlaylists();
    }

    private void loadCategories() {
        // The default chip is added before the request, so it stays first and remains the only
        // chip if the request fails.
        addCategoryItem("全部");

        MusicApi.getPlaylistCatlist(new Call.Callback() {
            public void onSuccess(final Response response) {
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONArray subArray = json.optJSONArray("sub");
                        if (subArray != null) {
                            final List<String> categories = new ArrayList<String>();
                            for (int i = 0; i < subArray.length(); i++) {
                                JSONObject item = subArray.getJSONObject(i);
                                String catName = item.optString("name");
                                categories.add(catName);
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    for (String cat : categories) {
                                        addCategoryItem(cat);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Category errors are ignored; the grid still works with the default chip.
            public void onError(NetworkError error) {}
        });
    }

    private void addCategoryItem(final String name) {
        TextView tv = new TextView(this);
        tv.setText(name);
        tv.setTextSize(14);
        tv.setPadding(24, 12, 24, 12);
        // The tag stores the label so updateCategoryUI can find the selected chip without reading
        // its text.
        tv.setTag(name);

        if (name.equals(currentCategory)) {
            tv.setTextColor(Color.RED);
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTextColor(Color.GRAY);
            tv.setTypeface(null, Typeface.NORMAL);
        }

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored during a request, so a reset cannot mix with a page from the
                // old category, and re-tapping the selected chip does nothing.
                if (isLoading || name.equals(currentCategory)) return;
                updateCategoryUI(name);
                currentCategory = name;
                offset = 0;
                hasMore = true;
                // The list is cleared and the adapter notified before loading, so the old
                // category's items vanish at once.
                playlistList.clear();
                adapter.notifyDataSetChanged();
                loadPlaylists();
            }
        });

        llCategories.addView(tv);
    }

    /**
     * Recolors every chip, highlighting the one whose tag equals the given name and graying the
     * rest.
     */
    private void updateCategoryUI(String selectedCategory) {
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            TextView tv = (TextView) llCategories.getChildAt(i);
            String tag = (String) tv.getTag();
            if (tag.equals(selectedCategory)) {
                tv.setTextColor(Color.RED);
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(Color.GRAY);
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    private void loadPlaylists() {
        if (isLoading) return;
        isLoading = true;

        // Each request carries the current category and offset, so a category change only needs
        // both reset before calling this.
        MusicApi.getTopPlaylist(LIMIT, "hot", currentCategory, offset, new Call.Callback() {
            public void onSuccess(final Response response) {
                try {
                    final JSONObject json = response.json();
                    // A bad response clears hasMore, stopping scroll-triggered loads until a chip
                    // tap resets it; no message is shown.
                    if (json == null || json.optInt("code") != 200) {
                        hasMore = false;
                        return;
                    }

                    JSONArray playlists = json.optJSONArray("playlists");
                    if (playlists == null || playlists.length() == 0) {
                        hasMore = false;
                        return;
                    }

                    final List<Playlist> newItems = new ArrayList<Playlist>();
                    for (int i = 0; i < playlists.length(); i++) {
                        JSONObject item = playlists.getJSONObject(i);
                        long id = item.optLong("id");
                        String name = item.optString("name");
                        String coverUrl = item.optString("coverImgUrl");
                        long playCount = item.optLong("playCount");
                        newItems.add(new Playlist(id, name, coverUrl, playCount));
                    }

                    // The list, offset and hasMore are updated together on the UI thread; a
                    // response without a "more" field keeps paging enabled.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playlistList.addAll(newItems);
                            adapter.notifyDataSetChanged();
                            offset += newItems.size();
                            hasMore = json.optBoolean("more", true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally clears isLoading on every path, including the early returns and
                    // parse failures.
                    isLoading = false;
                }
            }

            public void onError(NetworkError error) {
                // Clearing the flag without touching hasMore lets the next scroll event retry the
                // same offset.
                isLoading = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PlaylistListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
