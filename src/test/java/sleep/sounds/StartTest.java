/*
 * Checks a launch with sounds 1 and 4 saved as active: the player service is bound, both sounds
 * resume, and the splash image stays visible until four seconds pass. It also compares the grid
 * icon of each of the first 51 sounds with the drawable named by that sound's resource name.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheSoundGridBindsThePlayerAndRestoresTheMix() {
        // Written before Launch.start so the saved mix is there to restore.
        RuntimeEnvironment.getApplication().getSharedPreferences("sounds", 0).edit().putString("soundsActive", "1,4,").commit();
        MainActivity activity = Launch.start().get();

        assertNotNull(activity.playerService);
        assertTrue(SoundRepository.getInstance().getSounds().get(1).isPlaying());
        assertTrue(SoundRepository.getInstance().getSounds().get(4).isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
        Launch.pass(4000);
        assertEquals(View.GONE, activity.findViewById(R.id.ivSplash).getVisibility());
        // Sound i sits at row i / 3, column i % 3, so 51 sounds fill 17 rows; the name is the
        // assertion message, to show which sound failed.
        for (int i = 0; i < 51; i++) {
            String name = SoundRepository.getInstance().getSounds().get(i).getResourceName();
            int icon = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            assertEquals(name, icon, shadowOf(activity.soundButtons[i / 3][i % 3].getDrawable()).getCreatedFromResId());
        }
    }
}
