/*
 * Drives the player's foreground notification through its action buttons. The setup writes three
 * favorites, Mix 0 to Mix 2, holding sounds 1, 4 and 6 with timestamps 100, 99 and 98, then starts
 * the app and plays sound 7 from cell [2][1]. press(n) sends action n of the last foreground
 * notification and lets a tenth of a second pass. The tests treat action 0 as previous, 1 as
 * play/pause, 2 as next, 3 as timer and 4 as cancel, and check the results in the "sounds"
 * preferences, the notification and the wake lock.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashSet;
import java.util.Set;

import sleep.sounds.activities.MainActivity;
import sleep.sounds.activities.TimerActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    SharedPreferences prefs;

    @Before
    public void startWithThreeFavoritesAndASound() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sounds", 0);
        String[] sounds = {"1,", "4,", "6,"};
        // Written before Launch.start so the favorites are already stored when the app starts.
        for (int i = 0; i < 3; i++) {
            prefs.edit().putString("favorites" + i + "Name", "Mix " + i).putString("favorites" + i + "Sounds", sounds[i])
                    .putInt("favorites" + i + "Id", i).putLong("favorites" + i + "Timestamp", 100 - i).commit();
        }
        prefs.edit().putInt("numberOfFavorites", 3).commit();
        controller = Launch.start();
        main = controller.get();
        main.soundButtons[2][1].performClick();
        Launch.pass(100);
    }

    Notification shown() {
        // Read fresh on each call, so after a press it returns whatever notification the service
        // posted last.
        return shadowOf(main.playerService).getLastForegroundNotification();
    }

    String text() {
        return shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    void press(int action) throws PendingIntent.CanceledException {
        shown().actions[action].actionIntent.send();
        Launch.pass(100);
    }

    @Test
    public void playPauseTogglesPlaybackAndLeavesTheForegroundWhenPaused() throws Exception {
        press(1);
        assertTrue(prefs.getBoolean("isPaused", false));
        assertEquals("Play", shown().actions[1].title.toString());
        assertTrue(shadowOf(main.playerService).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        press(1);
        assertFalse(prefs.getBoolean("isPaused", false));
        assertEquals("Pause", shown().actions[1].title.toString());
    }

    @Test
    public void nextPlaysFavoritesAndPreviousWalksBackToTheInitialMix() throws Exception {
        press(2);
        int first = prefs.getInt("playingFavoriteId", -1);
        assertNotEquals(-1, first);
        // Next replaces the current mix: sound 7 stops, and the text names the favorite by its
        // stored name.
        assertFalse(Launch.playing(7));
        assertEquals("Favorites: Mix " + first, text());
        press(2);
        int second = prefs.getInt("playingFavoriteId", -1);
        assertNotEquals(first, second);

        // Previous steps back one entry in the play history, to the first favorite.
        press(0);
        assertEquals(first, prefs.getInt("playingFavoriteId", -1));
        press(2);
        assertEquals("next walks forward through the history", second, prefs.getInt("playingFavoriteId", -1));
        // Two steps back from the second favorite pass the first and reach the mix from before any
        // next: sound 7 alone, with no favorite id.
        press(0);
        press(0);
        assertEquals(-1, prefs.getInt("playingFavoriteId", 0));
        assertTrue(Launch.playing(7));
        assertEquals("7,", prefs.getString("soundsActive", ""));
        assertEquals("1 sound", text());
    }

    @Test
    public void nextRepeatsNoFavoriteUntilEachHasPlayed() throws Exception {
        Set<Integer> played = new HashSet<>();
        // Three presses over three favorites; a set of size 3 shows that no id came up twice.
        for (int i = 0; i < 3; i++) {
            press(2);
            played.add(prefs.getInt("playingFavoriteId", -1));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void cancelStopsPlaybackAndRemovesTheNotification() throws Exception {
        // Cancel pauses playback, has the service stop itself, and leaves the foreground with its
        // notification removed.
        press(4);
        assertTrue(prefs.getBoolean("isPaused", false));
        assertTrue(shadowOf(main.playerService).isStoppedBySelf());
        assertTrue(shadowOf(main.playerService).isForegroundStopped());
        assertTrue(shadowOf(main.playerService).getNotificationShouldRemoved());
    }

    @Test
    public void timerOpensTheTimerScreen() throws Exception {
        press(3);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The timer action's intent reaches the existing MainActivity as a new intent, and
        // MainActivity must then ask for TimerActivity.
        controller.pause().newIntent(opened).resume().postResume();
        Launch.open(main, TimerActivity.class);
    }
}
