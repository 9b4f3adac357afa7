package com.zalvora.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void homeLoadsAndPlays() {
        MainActivity activity = launch(MainActivity.class);
        ViewGroup songs = activity.findViewById(R.id.layout_new_songs);
        waitUntil("new songs", () -> songs.getChildCount() > 0);
        songs.getChildAt(0).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        waitUntil("playing", () -> service.isPlaying());
        assertTrue(service.getCurrentTrack() != null);
    }
}
