/*
 * Builds each grid cell in code as a vertical LinearLayout with a cover image above a name of at
 * most two lines, and binds it to the playlist at the cell's position. A cell is built only when
 * the grid passes no view to recycle. Its two views are then kept in a ViewHolder set as the
 * cell's tag, and each later bind reuses them: it sets the name and hands the image view to
 * CoverLoader's shared instance along with the cover URL.
 */
package com.zalvora.music.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvora.music.model.Playlist;

import java.util.List;

/**
 * Grid cells of playlist covers with names, used by the home screen and the playlist list.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held as passed, not copied, so count and items follow the caller's list; the grid only
     * redraws for changes after the adapter is notified of them.
     */
    private final List<Playlist> playlistList;

    public PlaylistAdapter(Context context, List<Playlist> playlists) {
        this.context = context;
        this.playlistList = playlists;
    }

    public int getCount() { return playlistList.size(); }
    public Object getItem(int position) { return playlistList.get(position); }
    /**
     * The id is the position, so it does not identify a playlist and shifts if the list is
     * reordered.
     */
    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are built in code once per recycled cell, and the ViewHolder in the tag avoids
        // looking them up again.
        if (convertView == null) {
            LinearLayout item = new LinearLayout(parent.getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            // Padding values here are raw pixels, not density-scaled.
            item.setPadding(0, 0, 0, 24);

            SquareRoundedImageView iv = new SquareRoundedImageView(parent.getContext());
            LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(lpIv);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setRadius(12);

            TextView tv = new TextView(parent.getContext());
            tv.setTextColor(Color.WHITE);
            // Size 12 is in scaled pixels, the TextView default unit.
            tv.setTextSize(12);
            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setPadding(0, 8, 0, 0);
            tv.setGravity(Gravity.CENTER_VERTICAL);

            item.addView(iv);
            item.addView(tv);
            convertView = item;

            holder = new ViewHolder();
            holder.ivCover = iv;
            holder.tvName = tv;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Playlist p = playlistList.get(position);
        holder.tvName.setText(p.getName());

        // Every bind starts a cover load, so a recycled cell gets a request for its new
        // playlist.
        CoverLoader.getInstance().loadCover(context, p.getCoverUrl(), holder.ivCover);

        return convertView;
    }

    class ViewHolder {
        SquareRoundedImageView ivCover;
        TextView tvName;
    }
}
