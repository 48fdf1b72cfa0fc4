package sleep.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import app.adapters.FavoritesAdapter;
import app.data.SoundRepository;
import sleep.sounds.activities.FavoritesActivity;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.extra.App;
import sleep.sounds.services.PlayerService;

/**
 * Starts the app as Android does: the manifest's App is already created by Robolectric, then the
 * lifecycle provider, PlayerService for MainActivity's bindService, and MainActivity itself. The
 * device's part, media info for ShadowMediaPlayer, is given here too. Robolectric keeps the app's
 * static fields from one test to the next, so they are put back to their first values first.
 */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<MainActivity> start() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "sleep.sounds.lifecycle-process");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void resetStatics() {
        try {
            Field repository = SoundRepository.class.getDeclaredField("instance");
            repository.setAccessible(true);
            repository.set(null, null);
            Field favoritePlaying = FavoritesAdapter.class.getDeclaredField("isPlaying");
            favoritePlaying.setAccessible(true);
            favoritePlaying.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainActivity.userTapEnabled = true;
        MainActivity.restoringSounds = false;
        MainActivity.playing = false;
        MainActivity.selectedIds.clear();
        MainActivity.unusedCounter = 0;
        MainActivity.autoPausing = true;
        MainActivity.purchases = null;
        FavoritesAdapter.playingId = -2;
        FavoritesActivity.favoritePending = false;
        PlayerService.keepInForeground = true;
        App.inBackground = false;
        BillingClient.ownedSkus.clear();
        FirebaseAnalytics.getInstance(null).events.clear();
    }
}
