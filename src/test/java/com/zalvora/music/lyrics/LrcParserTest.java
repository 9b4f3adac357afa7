/*
 * Runs LrcParser.parse on small LRC texts and compares each result as a list of "stamp text"
 * strings. One comparison then shows the time values, the sort order and which lines were skipped.
 */
package com.zalvora.music.lyrics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LrcParserTest {
    /**
     * Joins each parsed line's timestampMs and text with one space, in list order, so toString
     * gives strings like "[1000 one]".
     */
    private static List<String> lines(LrcParser.ParseResult result) {
        List<String> out = new ArrayList<>();
        for (LyricsLine line : result.lines) out.add(line.timestampMs + " " + line.text);
        return out;
    }

    @Test
    public void timeTagsGiveSortedLinesAndOtherLinesAreSkipped() {
        LrcParser.ParseResult result = LrcParser.parse("[ti:Paper Boats]\n[ar:Northbound Lights]\nno tag here\n"
                + "[00:20.00][00:05.50]chorus\r\n[01:02]a minute in\n[00:10.123]verse");
        // "[00:05.50]" gives 5000 + 50 * 10 = 5500, "[01:02]" gives 62000 and "[00:10.123]" gives
        // 10123. The two tags without a time and "no tag here" start with no time tag, so they add
        // no line. The "\r\n" ending is split like "\n".
        assertEquals("[5500 chorus, 10123 verse, 20000 chorus, 62000 a minute in]", lines(result).toString());
        assertEquals(0, result.offsetMs);
    }

    @Test
    public void offsetTagSetsOffsetAndIsNoLine() {
        LrcParser.ParseResult result = LrcParser.parse("[offset:-250]\n[00:01.00]one");
        assertEquals(-250, result.offsetMs);
        assertEquals("[1000 one]", lines(result).toString());
        // A leading "+" is accepted, and a text with only an offset tag still gives offsetMs.
        assertEquals(500, LrcParser.parse("[offset:+500]").offsetMs);
    }
}
