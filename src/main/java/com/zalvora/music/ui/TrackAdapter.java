/*
 * Binds Track items to recycled item_track rows and colors the row whose URI string matches the
 * current track. In multi-select mode each row shows a checkbox that reflects membership in a
 * caller-supplied list, and the play and download buttons are hidden. Otherwise the play button
 * replays the list's own item click for that row. For remote tracks, the download button opens a
 * confirmation dialog and then starts DownloadService with the track's details.
 */
package com.zalvora.music.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.R;
import com.zalvora.music.download.DownloadService;
import com.zalvora.music.model.Track;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.List;

/**
 * Adapter for Tracks with multi-select support using CheckBox.
 */
public class TrackAdapter extends ArrayAdapter<Track> {
    /**
     * Controls both the checkbox visibility and the hiding of the play and download buttons.
     */
    private boolean isMultiSelectMode = false;
    /**
     * The caller's list is kept by reference, so changes made elsewhere show on the next rebind.
     * Membership is tested with contains, which relies on Track.equals.
     */
    private List<Track> selectedTracks;
    /**
     * Compared against each track's URI string to choose highlight colors.
     */
    private String currentTrackUri;

    public void setCurrentTrackUri(String uri) {
        this.currentTrackUri = uri;
        // Rebinds the rows so that the old and new playing rows change color.
        notifyDataSetChanged();
    }

    public TrackAdapter(Context context, List<Track> objects) {
        // A resource of 0 is passed because getView inflates item_track itself.
        super(context, 0, objects);
    }

    public void setMultiSelectMode(boolean enabled) {
        this.isMultiSelectMode = enabled;
        notifyDataSetChanged();
    }

    public void setSelectedTracks(List<Track> selected) {
        // Unlike the other setters, this does not rebind rows; the caller must call
        // notifyDataSetChanged.
        this.selectedTracks = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every branch below resets the visibility, color and
        // listeners it sets.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track, parent, false);
        }

        Track track = getItem(position);
        if (track == null) return convertView;

        TextView title = convertView.findViewById(R.id.tv_item_title);
        TextView artist = convertView.findViewById(R.id.tv_item_artist);
        ImageView cover = convertView.findViewById(R.id.iv_item_cover);
        ImageView downloadBtn = convertView.findViewById(R.id.iv_item_download);
        ImageView playBtn = convertView.findViewById(R.id.iv_item_play);
        CheckBox ck = convertView.findViewById(R.id.checkbox);

        title.setText(track.getTitle());

        // Matching uses the string form of the URI, so it must equal the format passed to
        // setCurrentTrackUri.
        boolean isPlaying = currentTrackUri != null && currentTrackUri.equals(track.getUri().toString());
        if (isPlaying) {
            title.setTextColor(getContext().getResources().getColor(R.color.playing_highlight));
            artist.setTextColor(getContext().getResources().getColor(R.color.playing_highlight));
        } else {
            title.setTextColor(getContext().getColor(R.color.text_highlight));
            artist.setTextColor(getContext().getColor(R.color.text_normal));
        }

        String a = track.getArtist();
        // Example: artist "<unknown>" with an empty album shows "Unknown Artist - Unknown Album".
        if (a == null || a.isEmpty() || "<unknown>".equals(a)) a = "Unknown Artist";
        String al = track.getAlbum();
        if (al == null || al.isEmpty()) al = "Unknown Album";
        artist.setText(a + " - " + al);

        // Cover loading using the URI string as tag
        cover.setTag(track.getUri().toString());
        // The placeholder replaces any cover left over from a recycled row before CoverLoader is
        // asked for this track's cover.
        cover.setImageResource(R.drawable.default_cover);
        CoverLoader.getInstance().loadCover(getContext(), track, cover);

        if (ck != null) {
            ck.setVisibility(isMultiSelectMode ? View.VISIBLE : View.GONE);
            // A clickable or focusable child in a list row would take the touch, so the row click
            // handles it instead.
            ck.setClickable(false);
            ck.setFocusable(false);
            if (selectedTracks != null) {
                ck.setChecked(selectedTracks.contains(track));
            }
        }

        // Show download button for remote tracks
        if (!isMultiSelectMode && track.getRemoteId() > 0) {
            downloadBtn.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so it always refers to the track now shown
            // in this row.
            downloadBtn.setOnClickListener(v -> showDownloadDialog(track));
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        // Play button when not in multi-select mode
        if (!isMultiSelectMode) {
            playBtn.setVisibility(View.VISIBLE);
            // Captured so that the lambda can pass the row view to performItemClick.
            View itemView = convertView;
            playBtn.setOnClickListener(v -> {
                // Forwarding to performItemClick makes the play button behave exactly like a tap
                // on the row, with the same position and id.
                if (parent instanceof AdapterView) {
                    ((AdapterView<?>) parent).performItemClick(itemView, position, getItemId(position));
                }
            });
        } else {
            playBtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void showDownloadDialog(Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("下载歌曲");
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 30);
        
        TextView message = new TextView(getContext());
        message.setText("是否下载: " + track.getTitle());
        message.setTextSize(16);
        layout.addView(message);
        
        builder.setView(layout);
        
        builder.setPositiveButton("下载", (dialog, which) -> {
            // The lyrics preference is read when the user confirms, not when the dialog opens.
            boolean downloadLyrics = PreferenceUtils.isDownloadLyricEnabled(getContext());
            startDownload(track, downloadLyrics);
        });
        
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * DownloadService receives only the title, artist, remote id and lyrics flag through these
     * extras.
     */
    private void startDownload(Track track, boolean downloadLyrics) {
        Intent serviceIntent = new Intent(getContext(), DownloadService.class);
        serviceIntent.setAction("com.zalvora.music.action.DOWNLOAD");
        serviceIntent.putExtra("extra_title", track.getTitle());
        serviceIntent.putExtra("extra_artist", track.getArtist());
        serviceIntent.putExtra("extra_remote_id", track.getRemoteId());
        serviceIntent.putExtra("extra_download_lyrics", downloadLyrics);
        
        // The toast appears as soon as the service is asked to start, not when the download
        // completes.
        getContext().startService(serviceIntent);
        Toast.makeText(getContext(), "开始下载...", Toast.LENGTH_SHORT).show();
    }
}
