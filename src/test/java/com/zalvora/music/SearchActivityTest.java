/*
 * Covers the search screen against the stub: hot words, search history, the song result list, the
 * match block for artists and playlists, and the texts for no result and failure. Every search
 * goes through search(), which types a keyword and presses the search button. Answers arrive
 * asynchronously, so each step waits on the views before asserting. The second test adds a
 * latch-gated /search/multimatch handler to the stub's server to fix the order in which match
 * answers arrive, then passes each request on to the stub's own handler.
 */
package com.zalvora.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SearchActivityTest extends AppTestBase {

    @Test
    public void hotWordsHistoryResultsAndMatches() {
        SearchActivity activity = launch(SearchActivity.class);
        ViewGroup hot = activity.findViewById(R.id.flow_hot);
        ViewGroup history = activity.findViewById(R.id.flow_history);
        ViewGroup matches = activity.findViewById(R.id.layout_multimatch);
        AdapterView<?> results = activity.findViewById(R.id.list_result);
        // Six hot words are expected, and the history header stays hidden while history is empty.
        waitUntil("hot words", () -> hot.getChildCount() == 6);
        assertEquals("林澈", ((TextView) hot.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_history_header).getVisibility());

        // A hot word: its three songs, and the artist of that name, which opens the artist page.
        hot.getChildAt(0).performClick();
        waitUntil("林澈 results", () -> results.getAdapter().getCount() == 3 && matches.getVisibility() == View.VISIBLE);
        ((ViewGroup) ((ViewGroup) matches.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        Intent artist = nextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals(1, artist.getLongExtra("extra_id", 0));

        // Tapping a result plays the list from that song.
        results.performItemClick(null, 1, 1);
        assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(3, service.getQueue().size());
        assertEquals("城市边缘", service.getCurrentTrack().getTitle());
        waitUntil("playing", () -> service.isPlaying());

        // Typed: no song and, as before, one artist: the grid itself drops the last word's rows.
        search(activity, "周以川");
        // The adapter empties while the match block stays visible.
        waitUntil("周以川 match", () -> matches.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 0);
        idle();
        assertEquals(0, results.getCount());
        // Both the adapter count and the laid-out children must be 0, so no rows of the previous
        // word remain.
        assertEquals(0, results.getChildCount());

        // Typed: no song, one playlist, which opens its page.
        search(activity, "深夜");
        // texts() gives empty strings for non-text children, so the label is found only on a
        // TextView child.
        waitUntil("深夜 match", () -> texts(matches).contains("歌单") && results.getCount() == 0);
        // The status text stays hidden when a match is shown without songs.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_status).getVisibility());
        matches.getChildAt(1).performClick();
        Intent playlist = nextStartedActivity();
        assertEquals(PlaylistDetailActivity.class.getName(), playlist.getComponent().getClassName());
        assertEquals(5002, playlist.getLongExtra("extra_id", 0));

        // History: newest first; a history chip searches again and moves to the front, once.
        assertEquals(Arrays.asList("深夜", "周以川", "林澈"), texts(history));
        // Index 2 is the oldest entry; searching it again moves it to the front without adding a
        // duplicate.
        history.getChildAt(2).performClick();
        assertEquals(Arrays.asList("林澈", "深夜", "周以川"), texts(history));
        waitUntil("林澈 again", () -> results.getAdapter().getCount() == 3);

        // Clearing hides both the header and the chips.
        activity.findViewById(R.id.btn_clear_history).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_history_header).getVisibility());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void noResultAndFailureTexts() throws InterruptedException {
        SearchActivity activity = launch(SearchActivity.class);
        TextView status = activity.findViewById(R.id.tv_status);
        ViewGroup matches = activity.findViewById(R.id.layout_multimatch);
        search(activity, "深夜");
        waitUntil("深夜 match", () -> matches.getVisibility() == View.VISIBLE);

        // After a word with matches, the next word's match answer is held back until its song
        // answer has been shown; the match answer of 林澈, searched just before, comes last.
        CountDownLatch matchAnswer = new CountDownLatch(1);
        CountDownLatch staleAnswer = new CountDownLatch(1);
        CountDownLatch staleSent = new CountDownLatch(1);
        // The stub's private HttpServer gets a more specific context; HttpServer picks the longest
        // matching path, so this handler takes match requests.
        HttpServer server = ReflectionHelpers.getField(stub, "server");
        server.createContext("/search/multimatch", exchange -> {
            // Requests for 林澈 wait on staleAnswer; all others, here the zzz request, wait on
            // matchAnswer.
            boolean stale = exchange.getRequestURI().getQuery().contains("林澈");
            try {
                (stale ? staleAnswer : matchAnswer).await();
            } catch (InterruptedException e) {
                // An HttpHandler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            // Once released, the exchange goes to the stub's private handle method, which writes
            // its normal answer.
            ReflectionHelpers.callInstanceMethod(stub, "handle", ClassParameter.from(HttpExchange.class, exchange));
            if (stale) staleSent.countDown();
        });
        search(activity, "林澈");
        search(activity, "zzz");
        // Only match answers are held, so the song answer for zzz arrives first and shows the
        // no-result text.
        waitUntil("no result", () -> status.getText().toString().equals("未找到相关歌曲"));
        assertEquals(View.VISIBLE, status.getVisibility());
        matchAnswer.countDown();
        // Releasing the zzz match answer empties the match block while the status stays visible.
        waitUntil("no match", () -> matches.getChildCount() == 0);
        assertEquals(View.VISIBLE, status.getVisibility());
        staleAnswer.countDown();
        waitUntil("林澈 match answer sent", () -> staleSent.getCount() == 0);
        // Ten rounds of a 50 ms sleep plus idle give the stale answer time to be delivered; the
        // checks after show it was ignored.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(0, matches.getChildCount());
        assertEquals(View.VISIBLE, status.getVisibility());

        // With the stub stopped, the next search fails and the status shows the failure text.
        stub.stop();
        search(activity, "林澈");
        waitUntil("failure", () -> status.getText().toString().startsWith("搜索失败"));
    }

    private static void search(SearchActivity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
    }

    /** The texts of the text views among the group's children. */
    private static List<String> texts(ViewGroup group) {
        String[] texts = new String[group.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            View child = group.getChildAt(i);
            // Non-text children become empty strings, keeping positions aligned with child
            // indexes.
            texts[i] = child instanceof TextView ? ((TextView) child).getText().toString() : "";
        }
        return Arrays.asList(texts);
    }
}
