/*
 * Shows a paged grid of artists, filterable by area and by type, and opens the artist detail page
 * for a tapped cell. Filter chips are text views built in code, and each chip's tag holds its
 * filter id. A chip tap changes the current id, recolours its row, resets paging and reloads.
 * loadData requests 30 artists from the current offset, appends them on the UI thread and advances
 * the offset. The scroll listener asks for the next page when the last visible cell is within five
 * of the end, and isLoading and hasMore gate every request.
 */
package com.zalvora.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.model.Artist;
import com.zalvora.music.net.Call;
import com.zalvora.music.net.NetworkError;
import com.zalvora.music.net.Response;
import com.zalvora.music.ui.CoverLoader;
import com.zalvora.music.ui.SquareRoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistListActivity extends Activity {

    private GridView gridView;
    private LinearLayout llAreaFilter;
    private LinearLayout llTypeFilter;
    
    private List<Artist> artistList = new ArrayList<>();
    private ArtistAdapter adapter;

    /**
     * -1 matches the first chip in each row, so the first load uses that setting for both type and
     * area.
     */
    private int currentType = -1;
    private int currentArea = -1;
    private String currentInitial = "-1"; // 首字母分类

    /**
     * The number of artists loaded so far under the current filters. It becomes the next request's
     * offset and resets to 0 on a filter change.
     */
    private int offset = 0;
    /**
     * isLoading blocks overlapping requests and filter taps. hasMore stops paging after an empty
     * page, a non-200 code or a response that reports no more.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_list);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 初始化视图
        llAreaFilter = findViewById(R.id.ll_area_filter);
        llTypeFilter = findViewById(R.id.ll_type_filter);
        gridView = findViewById(R.id.grid_view);

        // 初始化地区和分类过滤项
        initFilters();

        // 设置适配器
        adapter = new ArtistAdapter();
        gridView.setAdapter(adapter);

        // 给 GridView 设置滚动监听，实现无缝翻页
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 60 items loaded and cells 50 to 57 visible, 50 + 8 = 58 ≥ 60 − 5 =
                // 55, so the next page is requested. The totalItemCount > 0 check keeps an empty
                // grid from triggering a load here.
                if (!isLoading && hasMore && totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 5)) {
                    loadData();
                }
            }
        });

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes artistList directly because the adapter serves that list in order.
            Artist artist = artistList.get(position);
            Intent intent = new Intent(this, ArtistDetailActivity.class);
            // The id, name and picture URL become the detail page's extras. The detail page loads
            // nothing for a non-positive id.
            intent.putExtra(ArtistDetailActivity.EXTRA_ID, artist.getId());
            intent.putExtra(ArtistDetailActivity.EXTRA_NAME, artist.getName());
            intent.putExtra(ArtistDetailActivity.EXTRA_PIC_URL, artist.getPicUrl());
            startActivity(intent);
        });

        // 加载第一批数据
        loadData();
    }

    private void initFilters() {
        // 地区：全部(-1), 华语(7), 欧美(96), 日本(8), 韩国(16), 其他(0)
        addFilterItem(llAreaFilter, "全部", -1, true);
        addFilterItem(llAreaFilter, "华语", 7, true);
        addFilterItem(llAreaFilter, "欧美", 96, true);
        addFilterItem(llAreaFilter, "日本", 8, true);
        addFilterItem(llAreaFilter, "韩国", 16, true);
        addFilterItem(llAreaFilter, "其他", 0, true);

        // 分类：全部(-1), 男歌手(1), 女歌手(2), 乐队(3)
        addFilterItem(llTypeFilter, "全部", -1, false);
        addFilterItem(llTypeFilter, "男歌手", 1, false);
        addFilterItem(llTypeFilter, "女歌手", 2, false);
        addFilterItem(llTypeFilter, "乐队", 3, false);

        // Highlights the chips that match the starting values.
        updateFilterUI(llAreaFilter, currentArea);
        updateFilterUI(llTypeFilter, currentType);
    }

    /**
     * isArea selects which current value and which row the chip updates. The id is stored as the
     * tag so updateFilterUI can compare against it.
     */
    private void addFilterItem(LinearLayout container, String text, int id, boolean isArea) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(14);
        tv.setPadding(24, 8, 24, 8);
        tv.setTag(id);
        tv.setOnClickListener(v -> {
            // Taps are ignored while a page is loading, and tapping the already-selected chip does
            // nothing.
            if (isLoading) return; // 加载中不切换
            if (isArea) {
                if (currentArea == id) return;
                currentArea = id;
                updateFilterUI(llAreaFilter, currentArea);
            } else {
                if (currentType == id) return;
                currentType = id;
                updateFilterUI(llTypeFilter, currentType);
            }

            // 切换后必须清空列表重新加载
            offset = 0;
            hasMore = true;
            artistList.clear();
            adapter.notifyDataSetChanged();
            loadData();
        });
        container.addView(tv);
    }

    private void updateFilterUI(LinearLayout container, int currentId) {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = (TextView) container.getChildAt(i);
            // The cast holds because addFilterItem is the only place children are added, and each
            // child is a TextView tagged with an Integer.
            int id = (Integer) tv.getTag();
            if (id == currentId) {
                tv.setTextColor(Color.RED); // 选中状态：红色
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                tv.setTextColor(Color.GRAY); // 未选中：灰色
                tv.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
        }
    }

    private void loadData() {
        // A call made while a request is pending returns at once, so repeated scroll events cannot
        // stack requests.
        if (isLoading) return;
        isLoading = true;

        // Each page asks for 30 artists from the current offset, using the current type, area and
        // initial.
        MusicApi.getArtistList(currentType, currentArea, currentInitial, 30, offset, new Call.Callback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject json = response.json();
                    if (json != null && json.optInt("code") == 200) {
                        JSONArray artistsArray = json.optJSONArray("artists");
                        // A missing or empty artists array ends paging without touching the grid.
                        if (artistsArray == null || artistsArray.length() == 0) {
                            hasMore = false;
                            return;
                        }

                        List<Artist> newlyLoaded = new ArrayList<>();
                        for (int i = 0; i < artistsArray.length(); i++) {
                            JSONObject obj = artistsArray.getJSONObject(i);
                            long id = obj.optLong("id");
                            String name = obj.optString("name");
                            String picUrl = obj.optString("picUrl");
                            newlyLoaded.add(new Artist(id, name, picUrl));
                        }

                        runOnUiThread(() -> {
                            artistList.addAll(newlyLoaded);
                            adapter.notifyDataSetChanged();

                            // The offset grows by the number of artists actually returned; for
                            // example, after two full pages it is 60. A response without a more
                            // field keeps paging on.
                            offset += newlyLoaded.size();
                            
                            // 根据返回的 "more" 字段判断是否还有下一页
                            hasMore = json.optBoolean("more", true);
                        });
                    } else {
                        // A non-200 code also stops paging until a filter change resets hasMore.
                        hasMore = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                }
            }

            @Override
            public void onError(NetworkError e) {
                // An error clears isLoading but leaves hasMore set, so the next scroll near the
                // end retries the same offset.
                isLoading = false;
                runOnUiThread(() -> Toast.makeText(ArtistListActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private class ArtistAdapter extends BaseAdapter {
        @Override
        public int getCount() { return artistList.size(); }

        @Override
        public Object getItem(int position) { return artistList.get(position); }

        /**
         * The position doubles as the id.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are built in code once and then reused through convertView. The holder stored
            // in the tag avoids looking the child views up again.
            if (convertView == null) {
                LinearLayout itemLayout = new LinearLayout(parent.getContext());
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setGravity(Gravity.CENTER);
                itemLayout.setPadding(0, 0, 0, 16);

                SquareRoundedImageView cover = new SquareRoundedImageView(parent.getContext());
                LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cover.setLayoutParams(coverParams);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setRadius(12); // 圆角半径

                TextView tvName = new TextView(parent.getContext());
                tvName.setTextColor(Color.WHITE);
                tvName.setTextSize(14);
                tvName.setGravity(Gravity.CENTER);
                tvName.setSingleLine(true);
                tvName.setEllipsize(TextUtils.TruncateAt.END);
                tvName.setPadding(0, 8, 0, 0);

                itemLayout.addView(cover);
                itemLayout.addView(tvName);

                convertView = itemLayout;
                holder = new ViewHolder();
                holder.ivCover = cover;
                holder.tvName = tvName;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Artist artist = artistList.get(position);
            holder.tvName.setText(artist.getName());
            
            // A missing or empty URL falls back to the default cover, so a recycled cell does not
            // keep the previous artist's picture in that case.
            String pic = artist.getPicUrl();
            if (pic != null && !pic.isEmpty()) {
                // 适当修改图片质量参数
                if (!pic.contains("?")) {
                    // The size parameter is appended only when the URL has no query yet. A URL
                    // that already has a query is used as it is.
                    pic = pic + "?param=200y200";
                }
                CoverLoader.getInstance().loadCover(parent.getContext(), pic, holder.ivCover);
            } else {
                holder.ivCover.setImageResource(R.drawable.default_cover);
            }
            return convertView;
        }

        class ViewHolder {
            SquareRoundedImageView ivCover;
            TextView tvName;
        }
    }
}
