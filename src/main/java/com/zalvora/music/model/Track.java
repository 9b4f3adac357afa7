/*
 * Holds a song's fixed metadata, set once in the constructor, and two lyrics fields that setters
 * fill in later.
 */
package com.zalvora.music.model;

import android.net.Uri;

import com.zalvora.music.lyrics.LyricsLine;

import java.util.List;

/**
 * A song. Selections and covers compare tracks by identity, so there is no equals of its own. The
 * lyrics stay null until they are loaded.
 */
public class Track {
    private final Uri uri;
    private final String title;
    private final String artist;
    private final String album;
    private final long durationMs;
    private final String coverUrl;
    private final long remoteId;
    /**
     * PlayerActivity notices new lyrics by comparing this reference, so loaded lines must arrive
     * as a new list; editing the stored list in place would go unseen.
     */
    private List<LyricsLine> lyricsLines;
    /**
     * Stays 0 until set, and is passed to the lyrics view together with the lines.
     */
    private int lyricsOffsetMs;

    public Track(Uri uri, String title, String artist, String album, long durationMs, String coverUrl, long remoteId) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.durationMs = durationMs;
        this.coverUrl = coverUrl;
        this.remoteId = remoteId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public List<LyricsLine> getLyricsLines() {
        return lyricsLines;
    }

    public void setLyricsLines(List<LyricsLine> lyricsLines) {
        this.lyricsLines = lyricsLines;
    }

    public int getLyricsOffsetMs() {
        return lyricsOffsetMs;
    }

    public void setLyricsOffsetMs(int lyricsOffsetMs) {
        this.lyricsOffsetMs = lyricsOffsetMs;
    }
}
