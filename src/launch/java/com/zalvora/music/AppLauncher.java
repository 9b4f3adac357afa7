/*
 * Starts the stub API server and stores its address as the app's base URL. It then binds a real
 * PlaybackService through Robolectric and launches whichever activity the package's launch intent
 * names. The test pumps the main looper until the home lists have content, re-measures the content
 * view, prints its visible texts, and draws it over the window background into a bitmap. The stub
 * is stopped in the finally block, so it is shut down even when a step throws.
 */
package com.zalvora.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvora.music.player.PlaybackService;
import com.zalvora.music.stub.MusicApiStub;
import com.zalvora.music.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what the phone does when the app's icon is tapped, with Robolectric as the host
 * and the stub API server (stubs/) on 127.0.0.1. Prints the home screen's texts and saves a PNG
 * of it as target/home.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MusicApiStub stub = MusicApiStub.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The address is stored the way the settings screen stores it.
            PreferenceUtils.setBaseUrl(app, stub.baseUrl());

            // Robolectric does not connect bindService on its own, so this tells the shadow
            // application to hand this service's binder to any bindService for PlaybackService,
            // which is what the player and home screens bind.
            PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlaybackService.class), service.onBind(null));

            // The activity class comes from the manifest's launch entry, so this follows whatever
            // the launcher would open rather than a fixed class.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume, leaving it in the state
            // a real tap would.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

            // At most 150 rounds of 100 ms, about 15 seconds; idle runs the callbacks that network
            // workers posted to the main thread, and the sleep gives those workers time to finish.
            // If the lists are still empty after that, the run goes on without failing.
            for (int i = 0; i < 150 && !homeLoaded(activity); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // Covers load after the lists.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            View content = activity.findViewById(android.R.id.content);
            // The callbacks may have added children since the last layout, so the tree is measured
            // at its current exact size and laid out in place; otherwise new rows could print or
            // draw with stale or zero sizes.
            content.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
            content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
            System.out.println("== " + launcher.getSimpleName() + " (API " + stub.baseUrl() + ")");
            printTexts(content);

            // The bitmap matches the content view's size, with 4 bytes per pixel in ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The window's background, which the phone shows behind the content.
            Drawable background = activity.getWindow().getDecorView().getBackground();
            // A drawable's bounds start empty, so without setBounds the background would draw
            // nothing.
            background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            background.draw(canvas);
            content.draw(canvas);
            File png = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screen saved as " + png.getAbsolutePath());
        } finally {
            stub.stop();
        }
    }

    /**
     * True only when all three home sections have content: the playlist grid's adapter has items,
     * and both the artists and new-songs layouts have child views.
     */
    private static boolean homeLoaded(Activity activity) {
        GridView playlists = activity.findViewById(R.id.grid_playlist);
        return playlists.getAdapter().getCount() > 0
                && ((ViewGroup) activity.findViewById(R.id.layout_artists)).getChildCount() > 0
                && ((ViewGroup) activity.findViewById(R.id.layout_new_songs)).getChildCount() > 0;
    }

    /**
     * Walks the tree depth-first in child order and skips any subtree that is invisible or gone.
     * It prints the non-empty text of each TextView except EditText, which would otherwise print
     * typed input.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
