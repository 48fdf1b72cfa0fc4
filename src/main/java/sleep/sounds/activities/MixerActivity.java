/*
 * Shows a mixer with only the sounds that are currently playing. It has per-sound volume through
 * MixerAdapter, a button that resets all volumes to half, a clear-all button, and a seek bar for
 * the system music stream. On open it records a comma-joined string of every sound's volume and
 * the music stream volume, so cancel can write back the "volumes" preference and the stream level.
 * OK and cancel both return the adapter's removed ids under "deleted". Clear removes each playing
 * sound through the player service's soundManager and then goes through OK. onKeyDown mirrors the
 * hardware volume keys onto the seek bar.
 */
package sleep.sounds.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MixerAdapter;
import app.data.SoundRepository;
import app.models.SoundItem;

import java.util.ArrayList;

import sleep.sounds.R;

public class MixerActivity extends Activity {
    /**
     * Built once in onCreate and keeps its trailing comma, unlike the string the reset button
     * writes.
     */
    String volumesString = "";
    MixerAdapter mixerAdapter = null;
    RecyclerView soundsList = null;
    Button okButton = null;
    Button cancelButton = null;
    Button clearButton = null;
    LinearLayout mainLayout = null;
    SharedPreferences prefs = null;
    ImageButton volumeButton = null;
    SeekBar volumeSeekBar = null;
    AudioManager audioManager = null;
    /**
     * Both stay 0 if the audio calls throw; the seek bar setup then divides 0 by 0 in float, which
     * gives NaN, and that casts to a progress of 0.
     */
    int originalVolume = 0;
    int maxVolume = 0;
    /**
     * Key presses set this true and seek bar drags set it false; cancel restores originalVolume
     * only while it is false.
     */
    boolean volumeChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        setContentView(R.layout.activity_mixer);

        mainLayout = findViewById(R.id.llMain);
        volumeButton = findViewById(R.id.ibVolume);
        okButton = findViewById(R.id.btOk);
        cancelButton = findViewById(R.id.btCancel);
        clearButton = findViewById(R.id.btClear);
        soundsList = findViewById(R.id.rvMixer);
        volumeSeekBar = findViewById(R.id.sbVolume);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = getSharedPreferences("sounds", MODE_PRIVATE);

        // save the sound volumes in case user cancels
        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            // Covers every sound, playing or not; for example, volumes 0.5 and 0.8 give
            // "0.5,0.8,".
            volumesString = volumesString + String.valueOf(SoundRepository.getInstance().getSounds().get(i).getVolume()) + ",";
        }

        mixerAdapter = new MixerAdapter();
        ArrayList<SoundItem> activeSounds = new ArrayList<>();

        // only show active sounds to user
        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            // The list holds the repository's own SoundItem objects rather than copies.
            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                activeSounds.add(SoundRepository.getInstance().getSounds().get(i));
            }
        }

        mixerAdapter.setItems(activeSounds);
        soundsList.setLayoutManager(new LinearLayoutManager(this));
        soundsList.setAdapter(mixerAdapter);

        okButton.setOnClickListener(new View.OnClickListener() { // just close the dialog
            public void onClick(View v) {
                // get deleted items if any
                ArrayList<Integer>deletedIds = ((MixerAdapter)soundsList.getAdapter()).getRemovedIds();
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra("deleted", deletedIds); // so volumes can be reset
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() { // revert volumes, then close
            // Cancel writes back only the saved string and the stream level; it still returns the
            // removed ids, because those sounds are gone either way.
            public void onClick(View v) {
                // get deleted items if any
                ArrayList<Integer>deletedIds = ((MixerAdapter)soundsList.getAdapter()).getRemovedIds();
                // reset system volume if user didn't change it
                if (!volumeChanged) { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  originalVolume, 0); }
                // revert to original sound volumes
                prefs.edit().putString("volumes", volumesString).apply();
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra("deleted", deletedIds); // so volumes can be reset
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() { // reset all active sounds volume to the mid-level default
            public void onClick(View v) {
                // This local shadows the field, so the snapshot that cancel writes back is left
                // unchanged.
                String volumesString = "";

                for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                    // Every sound gets 0.5, but only the playing ones are pushed to the sound
                    // manager at once.
                    SoundRepository.getInstance().getSounds().get(i).setVolume(.5f);

                    volumesString = volumesString + String.valueOf(SoundRepository.getInstance().getSounds().get(i).getVolume()) + ",";

                    if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                        MainActivity.getInstance().playerService.soundManager.setSoundVolume(SoundRepository.getInstance().getSounds().get(i).getId(), SoundRepository.getInstance().getSounds().get(i).getVolume());
                    }
                }

                if (!volumesString.equals("")) {
                    // Drops the trailing comma, so "0.5,0.5," becomes "0.5,0.5"; with no sounds
                    // the string stays empty.
                    volumesString = volumesString.substring(0, volumesString.length() - 1);
                }

                prefs.edit().putString("volumes", volumesString).apply();
                mixerAdapter.notifyDataSetChanged();
            }
        });

        // setOnClickListener makes the view clickable again, so the empty listener is what keeps
        // these taps from reaching mainLayout.
        findViewById(R.id.llContent).setClickable(false); // don't close if user touches here
        findViewById(R.id.llContent).setFocusable(false);
        findViewById(R.id.llContent).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // do nothing, catch touches
            }
        });

        findViewById(R.id.llVolume).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            } // do nothing, catch touches
        });

        mainLayout.setOnClickListener(new View.OnClickListener() { // treat as the OK button
            public void onClick(View v) {
                okButton.performClick();
            }
        });

        // Collects the id of every playing sound while removing it, empties the list, and hands
        // the ids to the adapter so OK returns them.
        clearButton.setOnClickListener(new View.OnClickListener() { // clear the active sounds
            public void onClick(View v) {
                ArrayList<Integer> deletedIds = new ArrayList<>();

                for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                    if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                        MainActivity.getInstance().playerService.soundManager.removeSound(getBaseContext(), SoundRepository.getInstance().getSounds().get(i).getId());
                        deletedIds.add(SoundRepository.getInstance().getSounds().get(i).getId());
                    }
                }

                mixerAdapter.setItems(new ArrayList<SoundItem>());
                mixerAdapter.notifyDataSetChanged();
                mixerAdapter.setRemovedIds(deletedIds);
                okButton.performClick();
            }
        });

        // just an extra convenience since users can choose volume when adjusting the volume keys on their device
        volumeSeekBar.setProgress((int) (((float) originalVolume / (float) maxVolume) * 100));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags count; setProgress from onKeyDown reports fromUser false, so it never
                // feeds back into the stream volume. For example, with a maximum of 15, progress
                // 60 sets (int)(15 * 0.6) = 9.
                if (fromUser) {
                    volumeChanged = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * (progress / 100f)), 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // update the volume seekbar if user touched device volume keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                e.printStackTrace();
            }

            volumeChanged = true;

            // The volume is read before super handles the key, so one step is added or taken away
            // to predict the new level. For example, 7 of 15 with up gives 8 / 15 * 100 = 53.
            volumeSeekBar.setProgress((int) (((originalVolume + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1)) / (float) maxVolume) * 100));
        }

        // Passes the key on so the system still changes the volume.
        return super.onKeyDown(keyCode, event);
    }
}
