package com.zalvora.music.lyrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LRC text. Time tags are [mm:ss.xx], [mm:ss.xxx] or [mm:ss], and one line may start with
 * several of them. [offset:N] sets offsetMs; other tags and lines without a time tag are skipped.
 */
public class LrcParser {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

    public static class ParseResult {
        /** Sorted by timestampMs, ascending. */
        public final List<LyricsLine> lines;
        public final int offsetMs;

        public ParseResult(List<LyricsLine> lines, int offsetMs) {
            this.lines = lines;
            this.offsetMs = offsetMs;
        }
    }

    public static ParseResult parse(String lrc) {
        List<LyricsLine> lines = new ArrayList<>();
        int offsetMs = 0;
        if (lrc == null) return new ParseResult(lines, offsetMs);

        for (String raw : lrc.split("\\r?\\n|\\r")) {
            String line = raw.trim();
            Matcher offset = OFFSET_TAG.matcher(line);
            if (offset.matches()) {
                offsetMs = Integer.parseInt(offset.group(1));
                continue;
            }
            // Every time tag at the start of the line stamps the same text, e.g.
            // "[00:05.00][00:20.00]chorus" gives two lines.
            Matcher tag = TIME_TAG.matcher(line);
            List<Long> stamps = new ArrayList<>();
            int end = 0;
            while (tag.region(end, line.length()).lookingAt()) {
                stamps.add(toMillis(tag.group(1), tag.group(2), tag.group(3)));
                end = tag.end();
            }
            String text = line.substring(end).trim();
            for (long stamp : stamps) {
                lines.add(new LyricsLine(stamp, text));
            }
        }
        // A stable sort: lines with the same stamp keep the order of the text.
        Collections.sort(lines, (a, b) -> Long.compare(a.timestampMs, b.timestampMs));
        return new ParseResult(lines, offsetMs);
    }

    private static long toMillis(String minutes, String seconds, String fraction) {
        long ms = Long.parseLong(minutes) * 60000 + Long.parseLong(seconds) * 1000;
        if (fraction != null) {
            // ".5" is 500 ms, ".50" is 500 ms, ".500" is 500 ms.
            int value = Integer.parseInt(fraction);
            for (int i = fraction.length(); i < 3; i++) value *= 10;
            ms += value;
        }
        return ms;
    }
}
