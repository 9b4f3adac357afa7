/*
 * Checks that the settings screen stores each switch and the API address through PreferenceUtils.
 * It also checks that the address dialog's neutral button and the about row both start an
 * ACTION_VIEW intent. SWITCHES and STORED are parallel: the switch at each index is read back
 * through the predicate at the same index.
 */
package com.zalvora.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.utils.PreferenceUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class SettingsActivityTest extends AppTestBase {
    private static final int[] SWITCHES = {R.id.switch_meizu_lyric, R.id.switch_bluetooth_lyric,
            R.id.switch_download_lyric, R.id.switch_keep_screen_on, R.id.switch_fluid_bg};
    /**
     * Must stay in the same order as SWITCHES.
     */
    private static final List<Predicate<Context>> STORED = Arrays.asList(PreferenceUtils::isMeizuLyricEnabled,
            PreferenceUtils::isBluetoothLyricEnabled, PreferenceUtils::isDownloadLyricEnabled,
            PreferenceUtils::isKeepScreenOnEnabled, PreferenceUtils::isFluidBgEnabled);

    @Test
    public void switchesPersist() {
        SettingsActivity a = launch(SettingsActivity.class);
        for (int i = 0; i < SWITCHES.length; i++) {
            a.findViewById(SWITCHES[i]).performClick();
            // After tapping switch i, switches 0 to i read true and the rest false, so a tap that
            // changed another key would show as a mismatch.
            for (int j = 0; j < SWITCHES.length; j++) assertEquals("switch " + j, j <= i, STORED.get(j).test(app));
        }
        SettingsActivity again = launch(SettingsActivity.class);
        // A new screen shows all five switches checked, taken from the stored values.
        for (int id : SWITCHES) assertTrue(((Switch) again.findViewById(id)).isChecked());
    }

    @Test
    public void apiAddressAndLinks() {
        // Port 1 on localhost gives a known address for the label to show first.
        PreferenceUtils.setBaseUrl(app, "http://127.0.0.1:1");
        MusicApi.init(app);
        SettingsActivity a = launch(SettingsActivity.class);
        TextView current = a.findViewById(R.id.tv_current_url);
        assertEquals("http://127.0.0.1:1", current.getText().toString());

        String address = stub.baseUrl();
        answerDialog(a, address.substring("http://".length()) + "/", AlertDialog.BUTTON_POSITIVE);
        assertEquals(address, PreferenceUtils.getBaseUrl(app));
        assertEquals(address, MusicApi.getBaseUrl());
        assertEquals(address, current.getText().toString());

        // Blank input is rejected with a toast, and the stored address is kept.
        answerDialog(a, "   ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入有效的 URL", ShadowToast.getTextOfLatestToast());
        assertEquals(address, PreferenceUtils.getBaseUrl(app));

        // The neutral button starts an ACTION_VIEW intent whatever the text.
        answerDialog(a, "", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
        a.findViewById(R.id.layout_about).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }

    private static void answerDialog(SettingsActivity a, String text, int button) {
        // Each call opens a new dialog and works on the latest one, so earlier dialogs play no
        // part.
        a.findViewById(R.id.layout_api_url).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }
}
