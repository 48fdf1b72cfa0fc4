package sleep.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import app.data.SoundRepository;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.services.PlayerService;

/**
 * Starts the app as Android does once the process and its App (TestApp) are up: PlayerService for
 * MainActivity's bindService, then MainActivity itself. The device's part, media info for
 * ShadowMediaPlayer and frames that come with the clock, is set here too.
 */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Frames come with the clock, as on a device, so the endless sound animations let idle() end
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pass(100);
        return controller;
    }

    /**
     * Lets time pass on the main looper a tenth of a second at a time, as it does on a device.
     * Messages wait behind a pending frame, so a test lets time pass rather than only idling.
     */
    public static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the screen that the last tap on {@code from} asked for, as Android starts it. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pass(100);
        return controller;
    }

    /** Hands the result of a screen that finished itself back to the one that started it. */
    public static void back(Activity to, Activity screen) {
        if (!screen.isFinishing()) {
            throw new AssertionError(screen.getLocalClassName() + " did not finish");
        }
        ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        pass(100);
    }

    public static boolean playing(int soundId) {
        return SoundRepository.getInstance().getSounds().get(soundId).isPlaying();
    }
}
