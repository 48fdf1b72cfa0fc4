/*
 * Checks what the app does when it sits in the background with a sound playing. The setup plays
 * the sound in grid cell [0][1], pauses and stops MainActivity, then lets one second pass. One
 * test lets the rest of five minutes run and expects the "sounds" preferences to record a pause,
 * plus a notification with id 2 whose tap goes through MainActivity to FeaturesActivity. The other
 * test returns to the screen after a minute and expects neither.
 */
package sleep.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sleep.sounds.activities.FeaturesActivity;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    ActivityController<MainActivity> controller;
    SharedPreferences prefs;
    NotificationManager notifications;

    @Before
    public void playASoundThenLeaveTheApp() {
        controller = Launch.start();
        prefs = controller.get().getSharedPreferences("sounds", 0);
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Cell [0][1] is sound id 1 under the id / 3, id % 3 layout that the other tests use.
        controller.get().soundButtons[0][1].performClick();
        controller.pause().stop();
        Launch.pass(1000);
    }

    @Test
    public void fiveMinutesInTheBackgroundPauseAndOfferTheUpgrade() throws Exception {
        // With the setup's extra second this makes 4 min 1 s, still under five minutes, so nothing
        // is paused yet; the next minute brings the total to 5 min 1 s.
        Launch.pass(4 * 60000);
        assertFalse(prefs.getBoolean("isPaused", false));
        Launch.pass(60000);
        assertTrue(prefs.getBoolean("isPaused", false));
        Notification offer = shadowOf(notifications).getNotification(2);
        assertNotNull(offer);

        // Sending the content intent starts an activity from the application. That intent is
        // delivered to the existing MainActivity as a new intent, and MainActivity must then ask
        // for FeaturesActivity, or Launch.open throws.
        offer.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(opened).start().resume().postResume();
        Launch.open(controller.get(), FeaturesActivity.class);
    }

    @Test
    public void comingBackEarlierCancelsThePause() {
        Launch.pass(60000);
        // The screen comes back after 1 min 1 s in the background, so the five minutes that follow
        // must end with no pause and no notification with id 2.
        controller.start().resume();
        Launch.pass(5 * 60000);
        assertFalse(prefs.getBoolean("isPaused", false));
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
