package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheSoundGridAndBindsThePlayer() {
        MainActivity activity = Launch.start().get();

        assertNotNull(activity.playerService);
        for (int i = 0; i < 51; i++) {
            String name = SoundRepository.getInstance().getSounds().get(i).getResourceName();
            int icon = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            assertEquals(name, icon, shadowOf(activity.soundButtons[i / 3][i % 3].getDrawable()).getCreatedFromResId());
        }
    }
}
