/*
 * Stands in for the manifest's App so that each Robolectric test starts as a new process would.
 * onCreate first puts back the static state kept by the app and by the billing and analytics
 * classes, using reflection for private fields and plain assignment for the rest. That includes
 * the AndroidX lifecycle dispatcher flag and the ProcessLifecycleOwner counters. It then attaches
 * the lifecycle-process provider, and only after that runs App.onCreate.
 */
package sleep.sounds;

import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import app.adapters.FavoritesAdapter;
import app.data.SoundRepository;
import sleep.sounds.activities.FavoritesActivity;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.extra.App;
import sleep.sounds.services.PlayerService;

/**
 * The manifest's App as a new process starts it: Robolectric keeps static fields from one test to
 * the next, so they are put back to their first values, then the manifest's lifecycle-process
 * provider is installed before App.onCreate, as Android installs providers.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Every private field goes through set; a missing field or a failed write becomes an
        // AssertionError that fails the test at startup.
        try {
            set(SoundRepository.class, null, "instance", null);
            set(FavoritesAdapter.class, null, "isPlaying", false);
            // Clearing sInitialized lets the provider attached below initialize the dispatcher
            // again.
            Field dispatcher = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            dispatcher.setAccessible(true);
            ((AtomicBoolean) dispatcher.get(null)).set(false);
            // The same owner instance carries over from test to test, so its counters go back to
            // zero, both sent flags to true, and it gets a new LifecycleRegistry.
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            set(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
            set(ProcessLifecycleOwner.class, owner, "mStopSent", true);
            set(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // These static fields keep their values between tests; resetting them gives every test the
        // same starting state.
        MainActivity.userTapEnabled = true;
        MainActivity.restoringSounds = false;
        MainActivity.playing = false;
        MainActivity.selectedIds.clear();
        MainActivity.historyPosition = 0;
        MainActivity.autoPausing = true;
        MainActivity.purchases = null;
        FavoritesAdapter.playingId = -2;
        FavoritesActivity.favoritePending = false;
        PlayerService.keepInForeground = true;
        App.inBackground = false;
        // Drops the SKUs and analytics events recorded by earlier tests, so a test that inspects
        // them sees only its own.
        BillingClient.ownedSkus.clear();
        FirebaseAnalytics.getInstance(this).events.clear();

        // Attached before super.onCreate, matching the order in which Android installs providers
        // before Application.onCreate.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "sleep.sounds.lifecycle-process";
        new ProcessLifecycleOwnerInitializer().attachInfo(this, provider);
        super.onCreate();
    }

    /**
     * owner is null for static fields; setAccessible lets private fields be written.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
