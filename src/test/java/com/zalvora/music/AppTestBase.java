package com.zalvora.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.stub.MusicApiStub;
import com.zalvora.music.utils.LyricsUtils;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the phone does for every test: the stub API server on 127.0.0.1, its address stored the way
 * the settings screen stores it, and the real PlaybackService bound when an activity asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MusicApiStub stub;
    protected Application app;
    protected PlaybackService service;

    @Before
    public void startHost() throws Exception {
        // Lyrics are kept per song id for the process; an answer a finished test left on its main
        // looper never arrives, so every test starts without any.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(LyricsUtils.class, "results")).clear();
        ((Set<?>) ReflectionHelpers.getStaticField(LyricsUtils.class, "pending")).clear();
        stub = MusicApiStub.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceUtils.setBaseUrl(app, stub.baseUrl());
        MusicApi.init(app);
        // Every data source plays for 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        stub.stop();
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().visible().get();
    }

    protected <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as network answers arrive; fails after 10 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The next activity started, or fails if none was. */
    protected Intent nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) fail("No activity was started");
        return intent;
    }
}
