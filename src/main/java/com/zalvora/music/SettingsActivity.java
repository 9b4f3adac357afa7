/*
 * Shows the settings screen and keeps it in step with stored preferences. Each switch is loaded
 * from PreferenceUtils and writes its new state back on every toggle, so they need no save step.
 * Saving in the API address dialog tidies the text, stores it, calls MusicApi.init so later
 * requests use it, and updates the row's label in place.
 */
package com.zalvora.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.music.api.MusicApi;
import com.zalvora.music.utils.PreferenceUtils;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView btnBack = findViewById(R.id.btn_back);
        // Switch changes are already stored when made, so closing here loses nothing.
        btnBack.setOnClickListener(v -> finish());

        Switch switchMeizu = findViewById(R.id.switch_meizu_lyric);
        // The stored state is applied before the listener is attached, so loading the screen
        // writes nothing back.
        switchMeizu.setChecked(PreferenceUtils.isMeizuLyricEnabled(this));
        switchMeizu.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.setMeizuLyricEnabled(SettingsActivity.this, isChecked);
        });

        Switch switchBt = findViewById(R.id.switch_bluetooth_lyric);
        switchBt.setChecked(PreferenceUtils.isBluetoothLyricEnabled(this));
        switchBt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.setBluetoothLyricEnabled(SettingsActivity.this, isChecked);
        });

        Switch switchDownload = findViewById(R.id.switch_download_lyric);
        switchDownload.setChecked(PreferenceUtils.isDownloadLyricEnabled(this));
        switchDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.setDownloadLyricEnabled(SettingsActivity.this, isChecked);
        });

        Switch switchKeepScreenOn = findViewById(R.id.switch_keep_screen_on);
        switchKeepScreenOn.setChecked(PreferenceUtils.isKeepScreenOnEnabled(this));
        switchKeepScreenOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.setKeepScreenOnEnabled(SettingsActivity.this, isChecked);
        });

        Switch switchFluidBg = findViewById(R.id.switch_fluid_bg);
        switchFluidBg.setChecked(PreferenceUtils.isFluidBgEnabled(this));
        switchFluidBg.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.setFluidBgEnabled(SettingsActivity.this, isChecked);
        });

        View layoutApiUrl = findViewById(R.id.layout_api_url);
        // This label is handed to the dialog so a saved address shows here at once.
        TextView tvCurrentUrl = findViewById(R.id.tv_current_url);

        tvCurrentUrl.setText(PreferenceUtils.getBaseUrl(this));

        layoutApiUrl.setOnClickListener(v -> {
            showApiUrlDialog(tvCurrentUrl);
        });

        findViewById(R.id.layout_about).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://profile.example/u/1000"));
            startActivity(intent);
        });
    }

    private void showApiUrlDialog(TextView tvCurrentUrl) {
        EditText input = new EditText(this);
        input.setText(PreferenceUtils.getBaseUrl(this));
        input.setHint("http://203.0.113.10:3000");
        
        // Converts 16 dp to pixels for this screen, e.g. a density of 2.0 gives 32 px on every
        // side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);

        new AlertDialog.Builder(this)
                .setTitle("设置 API 地址")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Spaces are trimmed first, so input of only spaces counts as empty and is
                    // rejected with a toast, leaving the stored address as it was.
                    String newUrl = input.getText().toString().trim();
                    if (!newUrl.isEmpty()) {
                        if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
                            newUrl = "http://" + newUrl;
                        }
                        // Every MusicApi path begins with "/", so a trailing slash would give
                        // "//"; only one is removed, so "host//" keeps one.
                        if (newUrl.endsWith("/")) {
                            newUrl = newUrl.substring(0, newUrl.length() - 1);
                        }
                        // Must come before init, which reads the value back from preferences into
                        // MusicApi's cached field.
                        PreferenceUtils.setBaseUrl(this, newUrl);
                        MusicApi.init(this);
                        tvCurrentUrl.setText(newUrl);
                        Toast.makeText(this, "API 地址已保存", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "请输入有效的 URL", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("获取 API 地址", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://status.example/status/ncm"));
                    startActivity(intent);
                })
                .show();
    }
}
