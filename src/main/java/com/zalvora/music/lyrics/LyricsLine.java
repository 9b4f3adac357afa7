/*
 * A timestamp in milliseconds and its text, both fixed at construction.
 */
package com.zalvora.music.lyrics;

/**
 * One timed line of lyrics.
 */
public class LyricsLine {
    public final long timestampMs;
    public final String text;

    public LyricsLine(long timestampMs, String text) {
        this.timestampMs = timestampMs;
        this.text = text;
    }
}
