/*
 * Runs the sleep timer end to end under Robolectric: each test starts MainActivity with one sound
 * playing, picks a timer in TimerActivity and lets time pass through Launch.pass. Results are read
 * from four places: the main screen's countdown text, the player service's foreground
 * notification, the "sounds" preferences and SoundRepository.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.activities.TimerActivity;
import sleep.sounds.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    SharedPreferences prefs;

    @Before
    public void playASound() {
        controller = Launch.start();
        main = controller.get();
        prefs = main.getSharedPreferences("sounds", 0);
        main.soundButtons[0][1].performClick();
    }

    /**
     * Goes through the whole dialog each time, so a second call replaces the running timer.
     */
    void chooseTimer(int radio) {
        main.timerButton.performClick();
        TimerActivity timer = Launch.open(main, TimerActivity.class).get();
        timer.findViewById(radio).performClick();
        timer.findViewById(R.id.btOk).performClick();
        Launch.back(main, timer);
    }

    String timerLine() {
        Notification shown = shadowOf(main.playerService).getLastForegroundNotification();
        // getCharSequence gives null when no sub text is set, and toString then throws instead of
        // failing an assertion.
        return shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
    }

    float volume(int id) {
        return SoundRepository.getInstance().getSounds().get(id).getVolume();
    }

    @Test
    public void timerCountsDownThenFadesOutAndPauses() {
        chooseTimer(R.id.rb5Minutes);
        assertEquals("5", main.timerText.getText().toString());
        assertEquals(View.VISIBLE, main.timerText.getVisibility());
        assertEquals("Timer 5 minutes", timerLine());

        // One minute into a 5-minute timer the text shows 4; after 3 more minutes (4 in all) the
        // notification line turns singular.
        Launch.pass(60000);
        assertEquals("4", main.timerText.getText().toString());
        assertEquals("Timer 4 minutes", timerLine());
        Launch.pass(3 * 60000);
        assertEquals("Timer 1 minute", timerLine());

        // At 5 min 5 s the timer has run out: the sound is fading below 0.5 but is not yet paused.
        Launch.pass(60000 + 5000);
        assertTrue("fading", volume(1) < 0.5f);
        assertFalse(prefs.getBoolean("isPaused", false));

        // By 5 min 35 s the fade is over: the sound is paused, its volume is back at 0.5, and
        // timerButton has replaced the countdown text.
        Launch.pass(30000);
        assertTrue(prefs.getBoolean("isPaused", false));
        assertEquals(0.5f, volume(1), 0.001f);
        assertEquals(View.GONE, main.timerText.getVisibility());
        assertEquals(View.VISIBLE, main.timerButton.getVisibility());
    }

    @Test
    public void aTapDuringTheFadeCancelsIt() {
        chooseTimer(R.id.rb5Minutes);
        Launch.pass(5 * 60000 + 5000);
        // This tap, 5 s into the fade, restores the volume at once and keeps the pause from coming
        // 30 s later.
        main.soundButtons[1][1].performClick();
        assertEquals(0.5f, volume(1), 0.001f);

        Launch.pass(30000);
        assertFalse(prefs.getBoolean("isPaused", false));
        assertEquals(0.5f, volume(1), 0.001f);
    }

    @Test
    public void aDestroyedServiceCountsNoFurther() {
        chooseTimer(R.id.rb5Minutes);
        PlayerService service = main.playerService;
        controller.destroy();
        // Android destroys the service once its last client has unbound
        service.onDestroy();
        Launch.pass(6 * 60000);
        // One tick after onDestroy would have left 4, so a stored 5 shows the countdown stopped
        // with the service.
        assertEquals(5, SoundRepository.getInstance().getTimerMinutes());
    }

    @Test
    public void zeroMinutesTurnsTheTimerOff() {
        chooseTimer(R.id.rb5Minutes);
        Launch.pass(60000);
        // Choosing 0 with 4 minutes left clears the countdown, and 5 more minutes then run past
        // the old end without a pause.
        chooseTimer(R.id.rb0Minutes);
        assertEquals(View.GONE, main.timerText.getVisibility());
        assertEquals("Timer off", timerLine());

        Launch.pass(5 * 60000);
        assertFalse(prefs.getBoolean("isPaused", false));
    }

    @Test
    public void aTapOutsidePutsBackTheChoiceItOpenedWith() {
        chooseTimer(R.id.rb5Minutes);
        main.timerText.performClick();
        TimerActivity timer = Launch.open(main, TimerActivity.class).get();
        timer.findViewById(R.id.rb30Minutes).performClick();
        // The choice is stored on the radio tap, before OK; tapping the llMain background finishes
        // the activity and writes back the 5 it opened with.
        assertEquals(30, prefs.getInt("timer", 0));
        timer.findViewById(R.id.llMain).performClick();
        assertTrue(timer.isFinishing());
        assertEquals(5, prefs.getInt("timer", 0));
    }
}
