/*
 * Tests MixerActivity, opened from MainActivity after sounds 1 and 4 are turned on, and checks how
 * its edits reach the sound repository and the "sounds" preferences. Removing a row, moving a
 * volume bar and pressing reset take effect at once. OK keeps the edit, Cancel puts back the state
 * from before the mixer opened, and Clear stops every sound. tapInMixer presses a button that
 * finishes the screen and hands the result back to MainActivity, so assertions about the final mix
 * come after that tap.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.activities.MixerActivity;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    MainActivity main;
    MixerActivity mixer;
    SharedPreferences prefs;

    @Before
    public void openTheMixerWithTwoSounds() {
        main = Launch.start().get();
        prefs = main.getSharedPreferences("sounds", 0);
        // Cells [0][1] and [1][1] are sound ids 1 and 4, which become mixer rows 0 and 1 in that
        // order.
        main.soundButtons[0][1].performClick();
        main.soundButtons[1][1].performClick();
        main.mixerButton.performClick();
        mixer = Launch.open(main, MixerActivity.class).get();
    }

    RecyclerView.ViewHolder row(int position) {
        RecyclerView rows = mixer.findViewById(R.id.rvMixer);
        return rows.findViewHolderForAdapterPosition(position);
    }

    void tapInMixer(int id) {
        mixer.findViewById(id).performClick();
        Launch.back(main, mixer);
    }

    @Test
    public void removingASoundAndOkStopsIt() {
        // Removing sound 1 silences it before OK is pressed: playingPlayers keeps only slot 1, the
        // slot sound 4 holds.
        row(0).itemView.findViewById(R.id.ibClose).performClick();
        Launch.pass(100);
        assertEquals("silenced at once", "1,", prefs.getString("playingPlayers", ""));

        tapInMixer(R.id.btOk);
        assertFalse(Launch.playing(1));
        assertTrue(Launch.playing(4));
        // OK makes the removal permanent in soundsActive too, not only in the running players.
        assertEquals("4,", prefs.getString("soundsActive", ""));
        assertEquals("1,", prefs.getString("playingPlayers", ""));
    }

    @Test
    public void removingASoundAndCancelBringsItBack() {
        row(0).itemView.findViewById(R.id.ibClose).performClick();
        // Cancel undoes the removal, so both sounds play again and soundsActive lists them as
        // before.
        tapInMixer(R.id.btCancel);
        assertTrue(Launch.playing(1));
        assertTrue(Launch.playing(4));
        assertEquals("1,4,", prefs.getString("soundsActive", ""));
    }

    @Test
    public void clearStopsEverySound() {
        tapInMixer(R.id.btClear);
        assertFalse(Launch.playing(1));
        assertFalse(Launch.playing(4));
        assertEquals("", prefs.getString("playingPlayers", ""));
        // mixer0 is the icon the main screen shows when no sound plays, as SoundsTest also checks.
        assertEquals(R.drawable.mixer0, shadowOf(main.mixerButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeBarsSetVolumesThatOkKeepsAndCancelReverts() {
        SeekBar bar = row(1).itemView.findViewById(R.id.sbVolume);
        // Calls the listener directly, as a user drag would, with fromUser set to true; progress
        // 80 reads back as volume 0.8.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true);
        assertEquals(0.8f, SoundRepository.getInstance().getSounds().get(4).getVolume(), 0.001f);
        // Changing a volume unlinks the mix from any favorite, so playingFavoriteId reads -1
        // rather than the default 0.
        assertEquals(-1, prefs.getInt("playingFavoriteId", 0));

        tapInMixer(R.id.btCancel);
        // Cancel returns sound 4 to 0.5, the volume it started with.
        assertEquals(0.5f, SoundRepository.getInstance().getSounds().get(4).getVolume(), 0.001f);

        main.mixerButton.performClick();
        mixer = Launch.open(main, MixerActivity.class).get();
        bar = row(1).itemView.findViewById(R.id.sbVolume);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true);
        tapInMixer(R.id.btOk);
        // OK saves the volume: volumes is a comma-separated list indexed by sound id, so entry 4
        // holds "0.8".
        assertEquals("0.8", prefs.getString("volumes", "").split(",")[4]);
    }

    @Test
    public void resetPutsEveryVolumeBackToTheMiddle() {
        // Set directly on the repository so that the reset has a value away from the middle to
        // undo. The reset is saved at once, with no OK needed.
        SoundRepository.getInstance().getSounds().get(1).setVolume(0.9f);
        mixer.findViewById(R.id.ibVolume).performClick();
        assertEquals(0.5f, SoundRepository.getInstance().getSounds().get(1).getVolume(), 0.001f);
        assertEquals("0.5", prefs.getString("volumes", "").split(",")[1]);
    }

    @Test
    public void systemVolumeBarSetsTheMusicStream() {
        AudioManager audio = (AudioManager) mixer.getSystemService(AudioManager.class);
        SeekBar bar = mixer.findViewById(R.id.llVolume).findViewById(R.id.sbVolume);
        // Progress 50 is half the bar. The expected value uses integer division of the music
        // stream's maximum, so a maximum of 15 would give 7.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
