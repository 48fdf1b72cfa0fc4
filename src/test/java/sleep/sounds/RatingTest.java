/*
 * Checks when the app asks the user to rate it. launch() starts the app through Launch.start,
 * takes whatever activity MainActivity started, and destroys the screen, so repeated calls count
 * as separate launches. launchesWithTheDialog records the launches on which DialogActivity was
 * requested. It answers No each time except at launch 6, where it answers Yes, and the test
 * expects the dialog at launches 2 and 6 only.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import sleep.sounds.activities.DialogActivity;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /** Launches the app once and returns the rating dialog's intent if it asked for one. */
    Intent launch() {
        ActivityController<MainActivity> controller = Launch.start();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // Destroying the screen ends this launch, so the next call starts a new one.
        controller.pause().stop().destroy();
        return started;
    }

    List<Integer> launchesWithTheDialog(int from, int to) {
        List<Integer> shown = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            Intent started = launch();
            if (started != null) {
                assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
                shown.add(i);
                // Rating Yes at launch 6 is what must keep launches 7 to 14 free of the dialog.
                if (i == 6) {
                    rateYes(started);
                } else {
                    DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
                    dialog.findViewById(R.id.cbRateNo).performClick();
                }
            }
        }
        return shown;
    }

    void rateYes(Intent intent) {
        ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        dialog.get().findViewById(R.id.cbRateYes).performClick();
        // Yes opens the store page. The pause and resume below stand for the user coming back from
        // the store, after which the text turns into a thank-you.
        Intent store = shadowOf(dialog.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=sleep.sounds", store.getDataString());
        dialog.pause().resume();
        assertEquals("Thank you!", ((TextView) dialog.get().findViewById(R.id.tvText)).getText().toString());
        // The thank-you stays up only briefly: by 1.5 s the dialog has finished itself.
        Launch.pass(1500);
        assertTrue(dialog.get().isFinishing());
    }

    @Test
    public void theDialogShowsAtLaunchesTwoAndSixUntilRated() {
        List<Integer> shown = launchesWithTheDialog(1, 14);
        assertEquals(List.of(2, 6), shown);
    }

    @Test
    public void noClosesTheDialog() {
        // Built without an intent, the dialog still shows its title and text.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        assertEquals("Do you like\nthis app?", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tvText)).getText().toString().contains("Sleep Sounds"));
        // No finishes the dialog and starts no other activity.
        dialog.findViewById(R.id.cbRateNo).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }
}
