/*
 * Starts, stops, pauses and sets the volume of sounds, and persists which sounds are on to the
 * "sounds" preferences. Sounds whose isDefaultFlag is true play as looping streams from one
 * SoundPool preloaded with fifteen asset files. The others each get a SoundPlayer in one of ten
 * slots, and the slot numbers are kept in playingIds and in the comma-separated "playingPlayers"
 * preference. playSound and stopSound update the sound's playing flag in SoundRepository and call
 * saveState before touching audio. syncPlayback pauses or resumes both paths together. Although it
 * extends Activity, it is built with a plain constructor and uses only the Context it is passed.
 */
package sleep.sounds.extra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;

public class SoundManager extends Activity {

    /**
     * Ten SoundPlayer slots; a slot stays null until a sound is first started in it.
     */
    private SoundPlayer[] players;
    /**
     * Slot index to sound id for players; entries start at 0 and are only overwritten when a
     * player is created.
     */
    private int[] playingIds;

    private SoundPool soundPool;

    /**
     * Each entry is {sound id, SoundPool sample id, stream id from the last play}.
     */
    private ArrayList<int[]> streams = new ArrayList<>();

    private SharedPreferences prefs = null;

    public SoundManager(Context context) {
        loadSounds(context);
    }

    /**
     * Passes each playing sound's getId() to stopSound, which uses it as an index into the
     * repository list.
     */
    public void stopActiveSounds(Context context) {
        for (int i = 0; i <SoundRepository.getInstance().getSounds().size(); i++) {
            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                stopSound(context, SoundRepository.getInstance().getSounds().get(i).getId());
            }
        }
    }

    /**
     * Creates the pool, slots and stream table only on first use, but loads all fifteen samples
     * again on every call.
     */
    public void loadSounds(final Context context) {

        prefs = context.getSharedPreferences("sounds", MODE_PRIVATE);

        if (soundPool == null) {

            // API 21 and later use the builder with legacy STREAM_MUSIC attributes; older versions
            // use the constructor. Both allow ten simultaneous streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();

                soundPool = new SoundPool.Builder()
                        .setMaxStreams(10)
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                    // Maps a sample id to table entry sampleId - 1, which assumes sample ids count
                    // from 1 in load order; for example, sample 3 maps to entry 2, sound 41.
                    int id = -1;

                    for(int i = 0; i < streams.size(); i++) {
                        if (i == sampleId - 1) {
                            id = streams.get(i)[0];
                            break;
                        }
                    }

                    // A sample with no table entry is ignored.
                    if (id == -1) {
                        return;
                    }

                    // A loaded sample starts playing only when its sound is marked muted in the
                    // repository.
                    for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                        if (SoundRepository.getInstance().getSounds().get(i).getId() == id) {
                            if (SoundRepository.getInstance().getSounds().get(i).isMuted()) {
                                playSound(context, id);
                                break;
                            }
                        }
                    }

                }
            });
        }

        if (players == null) {
            players = new SoundPlayer[10];
        }

        // Filled once; entry n is paired with the n-th openFd below, so entry 0 (sound 46)
        // receives civilization_train.mp3.
        if (streams.size() == 0) {
            streams.add(new int[] {46, 0, 0});
            streams.add(new int[] {39, 0, 0});
            streams.add(new int[] {41, 0, 0});
            streams.add(new int[] {27, 0, 0});
            streams.add(new int[] {30, 0, 0});
            streams.add(new int[] {33, 0, 0});
            streams.add(new int[] {13, 0, 0});
            streams.add(new int[] {21, 0, 0});
            streams.add(new int[] {9, 0, 0});
            streams.add(new int[] {0, 0, 0});
            streams.add(new int[] {3, 0, 0});
            streams.add(new int[] {16, 0, 0});
            streams.add(new int[] {42, 0, 0});
            streams.add(new int[] {12, 0, 0});
            streams.add(new int[] {36, 0, 0});
            playingIds = new int[20];
        }

        // All fifteen descriptors are opened before any load, so one failed open skips every load
        // and leaves every sample id at 0.
        try {
            AssetFileDescriptor descriptor1 = context.getAssets().openFd("civilization_train.mp3");
            AssetFileDescriptor descriptor2 = context.getAssets().openFd("civilization_air_conditioner.mp3");
            AssetFileDescriptor descriptor3 = context.getAssets().openFd("music_beat.mp3");
            AssetFileDescriptor descriptor4 = context.getAssets().openFd("zen_pink_noise.mp3");
            AssetFileDescriptor descriptor5 = context.getAssets().openFd("zen_brown_noise.mp3");
            AssetFileDescriptor descriptor6 = context.getAssets().openFd("zen_white_noise.mp3");
            AssetFileDescriptor descriptor7 = context.getAssets().openFd("nature_fire.mp3");
            AssetFileDescriptor descriptor8 = context.getAssets().openFd("nature_fountain.mp3");
            AssetFileDescriptor descriptor9 = context.getAssets().openFd("nature_creek.mp3");
            AssetFileDescriptor descriptor10 = context.getAssets().openFd("nature_rain.mp3");
            AssetFileDescriptor descriptor11 = context.getAssets().openFd("nature_rain_roof.mp3");
            AssetFileDescriptor descriptor12 = context.getAssets().openFd("nature_crickets.mp3");
            AssetFileDescriptor descriptor13 = context.getAssets().openFd("civilization_refrigerator.mp3");
            AssetFileDescriptor descriptor14 = context.getAssets().openFd("nature_river.mp3");
            AssetFileDescriptor descriptor15 = context.getAssets().openFd("civilization_ceiling_fan.wav");
            streams.get(0)[1] = soundPool.load(descriptor1, 1);
            streams.get(1)[1] = soundPool.load(descriptor2, 1);
            streams.get(2)[1] = soundPool.load(descriptor3, 1);
            streams.get(3)[1] = soundPool.load(descriptor4, 1);
            streams.get(4)[1] = soundPool.load(descriptor5, 1);
            streams.get(5)[1] = soundPool.load(descriptor6, 1);
            streams.get(6)[1] = soundPool.load(descriptor7, 1);
            streams.get(7)[1] = soundPool.load(descriptor8, 1);
            streams.get(8)[1] = soundPool.load(descriptor9, 1);
            streams.get(9)[1] = soundPool.load(descriptor10, 1);
            streams.get(10)[1] = soundPool.load(descriptor11, 1);
            streams.get(11)[1] = soundPool.load(descriptor12, 1);
            streams.get(12)[1] = soundPool.load(descriptor13, 1);
            streams.get(13)[1] = soundPool.load(descriptor14, 1);
            streams.get(14)[1] = soundPool.load(descriptor15, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is cleared and saved before the audio is stopped.
     */
    public void stopSound(Context context, int id) {
        SoundRepository.getInstance().getSounds().get(id).setPlaying(false);
        SoundManager.saveState(prefs);
        removeSound(context, id);
    }

    /**
     * Silences the sound and frees its slot but leaves its playing flag as it is.
     */
    public void removeSound(Context context, int id) {
        // Player path: finds the slot holding this sound id.
        if (!SoundRepository.getInstance().getSounds().get(id).isDefaultFlag()) {

            int index = -1;

            for (int i = 0; i < playingIds.length; i++) {
                if (playingIds[i] == id) {
                    index = i;
                    break;
                }
            }

            if (index == -1) { return; }

            // stop() also releases the player, so the slot keeps an inactive object that cannot be
            // resumed.
            players[index].stop();

            // "playingPlayers" looks like "3,5,". Removing 5 turns ",5," into ",", giving "3,".
            // apply() updates the in-memory values at once, so the length read right after already
            // reflects the edit.
            int before = prefs.getString("playingPlayers", "").length();
            prefs.edit().putString("playingPlayers", prefs.getString("playingPlayers", "").replace("," + String.valueOf(index) + ",", ",")).apply();
            int after = prefs.getString("playingPlayers", "").length();

            // Removing 3 from "3,5," finds no ",3,", so the length is unchanged and the leading
            // "3," is dropped, giving "5,". Slots are single digits, so "3," cannot match inside
            // another entry.
            if (after == before) { // first in the list
                prefs.edit().putString("playingPlayers", prefs.getString("playingPlayers", "").replace(String.valueOf(index) + ",", "")).apply();
            }

        } else {

            // Pool path stops the stream id recorded by the last play of this sound.
            if (soundPool != null) {

                for (int i = 0; i < streams.size(); i++) {
                    if (streams.get(i)[0] == id) {
                        soundPool.stop(streams.get(i)[2]);
                    }
                }

            }
        }

    }

    /**
     * Acts on the stored flag as it is now: when not paused, it pauses every active player and
     * every pool stream. When paused, it resumes the slots listed in "playingPlayers".
     */
    public void syncPlayback() {
        if (!prefs.getBoolean("isPaused", false)) {

            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    if (players[i].isActive()) {
                        players[i].pause();
                    }
                }
            }

            soundPool.autoPause();

        } else {

            // Splitting "3,5," gives ["3","5"]; an empty preference gives [""], which the empty
            // check skips.
            String[] split = prefs.getString("playingPlayers", "").split(",");

            for (int i = 0; i < split.length; i++) {
                if (!split[i].equals("")) {
                    if (players[Integer.parseInt(split[i])] != null) {
                        players[Integer.parseInt(split[i])].resume();
                    }
                }
            }
            soundPool.autoResume();
        }
    }

    /**
     * Writes comma-separated ids of playing sounds to "soundsActive", ids of muted sounds to
     * "soundsPlaying", and the playing count. It then refreshes the player UI through the static
     * MainActivity instance, which must exist.
     */
    public static void saveState(SharedPreferences prefs) {

        String checkedIdsPlaying = "";
        String checkedIds = "";
        int size = 0;

        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {

            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                size++;
                checkedIds += SoundRepository.getInstance().getSounds().get(i).getId() + ",";
            }

            if (SoundRepository.getInstance().getSounds().get(i).isMuted()) {
                checkedIdsPlaying += SoundRepository.getInstance().getSounds().get(i).getId() + ",";
            }

        }

        prefs.edit().putString("soundsActive", checkedIds).apply();

        prefs.edit().putString("soundsPlaying", checkedIdsPlaying).apply();

        prefs.edit().putInt("soundsActiveNumber", size).apply();

        MainActivity.getInstance().refreshPlayer();

    }

    /**
     * The playing flag is set and saved even if no slot is free below.
     */
    public void playSound(Context context, int id) {

        SoundRepository.getInstance().getSounds().get(id).setPlaying(true);
        SoundManager.saveState(prefs);

        if (!SoundRepository.getInstance().getSounds().get(id).isDefaultFlag()) {

            int index = -1;

            // Takes the first slot that is null, inactive, or whose sound is no longer playing;
            // with slots 0 and 1 busy and slot 2 null, index is 2.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    if (players[i].isActive()) {
                        if (SoundRepository.getInstance().getSounds().get(players[i].getSoundId()).isPlaying()) {
                            continue;
                        }
                    }
                }
                index = i;
                break;
            }

            if (index == -1) { return; }

            try {
                // Asset name is the sound's resource name plus ".mp3".
                AssetFileDescriptor descriptor = context.getAssets().openFd(String.format(Locale.getDefault(), "%s.mp3", SoundRepository.getInstance().getSounds().get(id).getResourceName()));
                players[index] = new SoundPlayer(context, descriptor, id);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only records the slot in "playingPlayers" and playingIds when the slot holds a
            // player.
            if (players[index] != null) {
                players[index].setVolume(SoundRepository.getInstance().getSounds().get(id)
                                .getVolume(),
                        SoundRepository.getInstance().getSounds().get(id)
                                .getVolume());
                prefs.edit().putString("playingPlayers", prefs.getString("playingPlayers", "") + String.valueOf(index) + ",").apply();
                playingIds[index] = id;
            }

        } else {
            for (int i = 0; i < streams.size(); i++) {
                if (streams.get(i)[0] == id) {
                    // Loop -1 repeats forever, at priority 1 and normal rate; the returned stream
                    // id is kept for stop and volume changes.
                    streams.get(i)[2] = soundPool.play(streams.get(i)[1], SoundRepository.getInstance().getSounds().get(id)
                            .getVolume(), SoundRepository.getInstance().getSounds().get(id)
                            .getVolume(), 1, -1, 1);
                }
            }

        }

    }

    /**
     * Sets the field to null so later volume and stop calls skip the pool; the SoundPlayer slots
     * are not touched.
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Same lookup as removeSound: a slot via playingIds for players, or the stream id in the table
     * for the pool.
     */
    public void setSoundVolume(int id, float volume) {

        if (!SoundRepository.getInstance().getSounds().get(id).isDefaultFlag()) {

            int index = -1;

            for (int i = 0; i < playingIds.length; i++) {
                if (playingIds[i] == id) {
                    index = i;
                    break;
                }
            }

            if (index == -1) { return; }

            if (players[index] != null) {
                players[index].setVolume(volume, volume);
            }

        } else {

            for (int i = 0; i < streams.size(); i++) {
                if (streams.get(i)[0] == id) {

                    int index = -1;

                    for (int j = 0; j < streams.size(); j++) {
                        if (streams.get(j)[0] == id) {
                            index = j;
                            break;
                        }
                    }

                    // Guards against calls after release() has cleared the pool.
                    if (soundPool != null) {
                        soundPool.setVolume(streams.get(index)[2], volume, volume);
                    }

                }
            }

        }
    }

}
