/*
 * Shows the app's settings screen and keeps each control in step with the preference store
 * obtained from the application object. Every control takes its starting value from `prefDb` when
 * the screen is created. User changes are written straight back under the same key. Switches that
 * affect playback then post message 1003 to the player service. The volume and algorithm sliders
 * only save when the user lets go of them.
 */
package com.bravitra.jamssoft.jmusic;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evlavan.android.view.CSeekBarWithTickText;

public class SettingMainActivity extends AppCompatActivity {
    /**
     * Preference store shared through the application object; every listener below reads from or
     * writes to it.
     */
    CJMusicPrefDb prefDb;
    /**
     * Kept so the listeners can reach the application's player-service and handler calls after
     * `onCreate` returns.
     */
    MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (MyApplication)getApplication();
        // The preference store must be fetched before any control is set up, since each one reads
        // its starting value from it.
        prefDb = application.getPrefDb();

        setContentView(R.layout.activity_setting_main);

        SwitchCompat switch_try_hw_decoder = (SwitchCompat) findViewById(R.id.switch_setting_try_hw_decoder);
        // Defaults to off when the key has never been written.
        switch_try_hw_decoder.setChecked(prefDb.getBoolean("try_hw_decoder", false));
        switch_try_hw_decoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the switch state as 1 or 0, then sends message 1003 so the player service
                // is told a playback setting changed.
                prefDb.putInt("try_hw_decoder", isChecked ? 1 : 0);
                application.postMessageToPlayerService(1003, 0, 0);
            }
        });

        SwitchCompat switch_read_ext_image_first = (SwitchCompat) findViewById(R.id.switch_setting_read_ext_image_first);
        // Defaults to on; changing it only writes the preference and sends nothing to the player
        // service.
        switch_read_ext_image_first.setChecked(prefDb.getBoolean("read_external_image_first", true));
        switch_read_ext_image_first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefDb.putInt("read_external_image_first", isChecked ? 1 : 0);
            }
        });

        SwitchCompat switch_use_large_icon = (SwitchCompat)findViewById(R.id.switch_setting_use_large_icon);
        switch_use_large_icon.setChecked(prefDb.getBoolean("use_large_icon", true));
        switch_use_large_icon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefDb.putInt("use_large_icon", isChecked ? 1 : 0);
                // Unlike the playback switches, this one sends empty message 1000 to the
                // application's handler rather than posting to the player service.
                application.getHander().sendEmptyMessage(1000);
            }
        });

        SwitchCompat switch_enable_volume_rescale = (SwitchCompat)findViewById(R.id.enable_volume_rescale);
        // Defaults to off; a change is stored as 1 or 0 and followed by message 1003 to the player
        // service.
        switch_enable_volume_rescale.setChecked(prefDb.getBoolean("enable_volume_rescale", false));
        switch_enable_volume_rescale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefDb.putInt("enable_volume_rescale", isChecked ? 1 : 0);
                application.postMessageToPlayerService(1003, 0, 0);
            }
        });

        // The device's maximum stream volume sets the slider range, so the slider runs from 0 to
        // that maximum in steps of one.
        int MAX_STREAM_VOLUME = CMyVisOverlay.GetMaxStreamVolume(getBaseContext());
        CSeekBarWithTickText mp3_playback_seekbar = (CSeekBarWithTickText)findViewById(R.id.max_volume_limit_on_headset_connected);
        // One label per step including zero: a maximum of 15 gives 16 labels, "0" to "15".
        String[] tick_text = new String[MAX_STREAM_VOLUME + 1];
        for (int i = 0; i <= MAX_STREAM_VOLUME; i++) {
            tick_text[i] = String.format("%d", i);
        }
        mp3_playback_seekbar.setTickText(tick_text);
        mp3_playback_seekbar.setMax(MAX_STREAM_VOLUME);
        // Starts at the saved headset volume limit from the preference store.
        mp3_playback_seekbar.setProgress(prefDb.getMaxVolOnHeadset());
        mp3_playback_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only slider moves made by the user change the live volume; changes made by code,
                // such as the `setProgress` above, are ignored.
                if (fromUser) {
                    int iProgress = seekBar.getProgress();
                    boolean bSetVolume = true;
                    if (CMyVisOverlay.IsAnyTypeHeadsetOn(SettingMainActivity.this)) {
                        int max = CMyVisOverlay.GetMaxStreamVolume(SettingMainActivity.this);
                        CMyVisOverlay.GetCurStreamVolume(SettingMainActivity.this);
                        // With any headset connected, positions at or above two thirds of the
                        // maximum are not applied live. With max 15, 2*15/3 = 10, so positions 10
                        // to 15 leave the current volume alone.
                        if (iProgress >= ((2 * max) / 3)) {
                            bSetVolume = false;
                        }
                    }
                    if (bSetVolume) {
                        // Sets the stream volume to the slider position so the user hears the
                        // level while dragging.
                        CMyVisOverlay.SetStreamVolume(SettingMainActivity.this, iProgress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int iProgress = seekBar.getProgress();
                // The limit is saved only when the drag ends, not on every intermediate position.
                prefDb.putInt("max_vol_on_headset", iProgress);
            }
        });

        SwitchCompat switch_try_32bit_int_player = (SwitchCompat)findViewById(R.id.switch_try_32bit_int_player);
        switch_try_32bit_int_player.setChecked(prefDb.getBoolean("enable_32bit_int_player", false));
        switch_try_32bit_int_player.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefDb.putInt("enable_32bit_int_player", isChecked ? 1 : 0);
                application.postMessageToPlayerService(1003, 0, 0);
            }
        });
        // Below API level 21 the switch is greyed out. It still shows the stored value, but the
        // user cannot change it.
        if (Build.VERSION.SDK_INT < 21) {
            switch_try_32bit_int_player.setEnabled(false);
        }

        SwitchCompat Switch_try_float_player = (SwitchCompat)findViewById(R.id.switch_try_float_player);
        // The float player defaults to on, unlike the 32-bit integer player, which defaults to
        // off.
        Switch_try_float_player.setChecked(prefDb.getBoolean("enable_float_player", true));
        Switch_try_float_player.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefDb.putInt("enable_float_player", isChecked ? 1 : 0);
                application.postMessageToPlayerService(1003, 0, 0);
            }
        });
        if (Build.VERSION.SDK_INT < 21) {
            Switch_try_float_player.setEnabled(false);
        }

        // Tick labels for the sample-rate conversion slider. The stored preference is the index
        // into this array, ordered from lowest to highest CPU use.
        String[] str_array = {
            "Dummy\nLow CPU Util. <--",
            "NearBy",
            "Linear",
            "Spline",
            "Lanczos\n--> High CPU Util."
        };

        CSeekBarWithTickText mp3_playback_algorithm_seekbar = (CSeekBarWithTickText)findViewById(R.id.seekbar_samplerate_conv_alg);
        mp3_playback_algorithm_seekbar.setTickText(str_array);
        // Defaults to index 0, the first label.
        mp3_playback_algorithm_seekbar.setProgress(prefDb.getInt("sample_rate_conv_algorithm", 0));
        mp3_playback_algorithm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String str = String.format("progress = %d", seekBar.getProgress());
                int iProgress = seekBar.getProgress();
                // The chosen index is saved only when the drag ends, followed by message 1003 to
                // the player service.
                prefDb.putInt("sample_rate_conv_algorithm", iProgress);
                application.postMessageToPlayerService(1003, 0, 0);
            }
        });
    }
}
