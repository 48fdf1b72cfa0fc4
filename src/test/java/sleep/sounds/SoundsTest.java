/*
 * Tests the main screen's sound grid and the player behind it. tap(id) presses the cell at row id
 * / 3, column id % 3 and lets a tenth of a second pass. The tests then check the sound's playing
 * state, the button and mixer icons, and the soundsActive and playingPlayers strings in the
 * "sounds" preferences. Other tests follow playback into the notification, the wake lock, the
 * premium preview countdown, the background animation and the service's looping players.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import sleep.sounds.activities.MainActivity;
import sleep.sounds.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void start() {
        controller = Launch.start();
        activity = controller.get();
        prefs = activity.getSharedPreferences("sounds", 0);
    }

    void tap(int id) {
        activity.soundButtons[id / 3][id % 3].performClick();
        Launch.pass(100);
    }

    int drawn(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void tapPlaysASoundAndTappingAgainStopsIt() {
        tap(1);
        assertTrue(Launch.playing(1));
        assertEquals(R.drawable.star_rune_active, drawn(activity.soundButtons[0][1].getBackground()));
        assertEquals(R.drawable.mixer1, drawn(activity.mixerButton.getDrawable()));
        // soundsActive holds sound ids and playingPlayers holds player slots, each as a list with
        // a comma after every entry; sound 1 took slot 0.
        assertEquals("1,", prefs.getString("soundsActive", ""));
        assertEquals("0,", prefs.getString("playingPlayers", ""));

        tap(1);
        assertFalse(Launch.playing(1));
        assertEquals(R.drawable.star_rune, drawn(activity.soundButtons[0][1].getBackground()));
        assertEquals(R.drawable.mixer0, drawn(activity.mixerButton.getDrawable()));
        assertEquals("", prefs.getString("soundsActive", ""));
        assertEquals("", prefs.getString("playingPlayers", ""));
    }

    @Test
    public void startingAMusicSoundStopsTheOtherMusicSound() {
        // Sounds 2 and 5 are treated as music sounds, so starting 5 stops 2 and only 5 is listed.
        tap(2);
        tap(5);
        assertFalse(Launch.playing(2));
        assertTrue(Launch.playing(5));
        assertEquals("5,", prefs.getString("soundsActive", ""));
    }

    @Test
    public void premiumSoundPlaysASixtySecondPreviewInTheFreeVersion() {
        // Sound 45 is row 15, column 0, so its countdown is soundTimerViews[15][0].
        tap(45);
        View countdown = activity.soundTimerViews[15][0];
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // After 59 s one second is left, shown as "1", and the sound still plays; the last second
        // stops it and hides the countdown.
        Launch.pass(59000);
        assertEquals("1", activity.soundTimerViews[15][0].getText().toString());
        assertTrue(Launch.playing(45));
        Launch.pass(1000);
        assertFalse(Launch.playing(45));
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void pauseAndResumeFollowTheNotificationAndTheWakeLock() {
        // Sound 0 alone gives the text "1 sound", and while it plays the wake lock is held.
        tap(0);
        PlayerService service = activity.playerService;
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("1 sound", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Pause leaves the foreground and releases the wake lock; play takes both back.
        activity.pausePlayButton.performClick();
        assertTrue(prefs.getBoolean("isPaused", false));
        assertEquals(R.drawable.play, drawn(activity.pausePlayButton.getDrawable()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        activity.pausePlayButton.performClick();
        assertFalse(prefs.getBoolean("isPaused", false));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Launch.playing(0));
    }

    @Test
    public void theBackgroundStopsPulsingWhenTheScreenIsDestroyed() {
        tap(0);
        // Pauses and resumes before destroying the screen. The alpha read right after destroy must
        // stay the same over two seconds of frames, so nothing keeps changing it.
        activity.pausePlayButton.performClick();
        activity.pausePlayButton.performClick();
        controller.destroy();
        View background = activity.findViewById(R.id.ivBackground);
        float alpha = background.getAlpha();
        Launch.pass(2000);
        assertEquals(alpha, background.getAlpha(), 0);
    }

    @Test
    public void aLoopKeepsItsVolumeWhenTheNextPlayerTakesOver() {
        tap(1);
        // Reads the private players array of the service's soundManager; slot 0 is the loop that
        // sound 1 took.
        Object loop = ((Object[]) ReflectionHelpers.getField(activity.playerService.soundManager, "players"))[0];
        // Launch.start gives every media file a length of one second, so at 1.5 s the loop has
        // moved on to its next player.
        Launch.pass(1500);
        MediaPlayer now = ReflectionHelpers.getField(loop, "player");
        assertEquals(0.5f, shadowOf(now).getLeftVolume(), 0.001f);
        MediaPlayer next = ReflectionHelpers.getField(loop, "nextPlayer");
        assertEquals(0.5f, shadowOf(next).getLeftVolume(), 0.001f);
    }

    @Test
    public void stoppingTheFirstOrAMiddleSlotKeepsTheOthersListed() {
        tap(1);
        tap(4);
        tap(6);
        // Sounds 1, 4 and 6 take slots 0, 1 and 2 in tap order.
        assertEquals("0,1,2,", prefs.getString("playingPlayers", ""));
        tap(4);
        // Stopping a middle slot and then the first keeps the rest listed. The next sound takes
        // slot 0, the first free one, and is added at the end of the list.
        assertEquals("0,2,", prefs.getString("playingPlayers", ""));
        tap(1);
        assertEquals("2,", prefs.getString("playingPlayers", ""));
        tap(7);
        assertEquals("the freed first slot is taken again", "2,0,", prefs.getString("playingPlayers", ""));
    }
}
