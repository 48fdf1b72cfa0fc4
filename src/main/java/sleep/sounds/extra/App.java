/*
 * Application subclass that watches the whole process start and stop through
 * ProcessLifecycleOwner. Five minutes after the app leaves the foreground, it may drive the
 * pause/play button and post a notification. onCreate registers the observer, opens the "sounds"
 * preferences and creates the Handler that the ON_STOP callback schedules on. ON_START clears
 * every pending task, so coming back within the delay cancels it. The static inBackground flag
 * mirrors these two events for other code.
 */
package sleep.sounds.extra;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.data.SoundRepository;
import sleep.sounds.R;
import sleep.sounds.activities.MainActivity;

public class App extends Application implements LifecycleObserver {

    /**
     * Assigned in onCreate; both lifecycle callbacks read "isPaused" from it.
     */
    SharedPreferences prefs = null;

    /**
     * Set to true on ON_STOP and back to false on ON_START.
     */
    public static boolean inBackground = false;

    Handler handler;

    /**
     * Uses isInteractive on API 20 (KITKAT_WATCH) and later and the older isScreenOn below it;
     * returns false when the chosen check reports off.
     */
    public static boolean isScreenOn(Context context) {

        boolean screenOn = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn())) {
            screenOn = true;
        }

        return screenOn;
    }

    public static void showCustomNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_custom);

        views.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        views.setTextViewText(R.id.title, "Custom notification");
        views.setTextViewText(R.id.text, "This is a custom layout");

        // Tapping the notification opens MainActivity with two string extras.
        Intent intent = new Intent(context, MainActivity.class);

        // REORDER_TO_FRONT and SINGLE_TOP bring an existing MainActivity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("fromNotification", "openAddFeatures");
        intent.putExtra("requires", "ad-free");

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier PendingIntent
        // built the same way.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RELAXING_SOUNDS_NOTIFICATION_CHANNEL")
                .setSmallIcon(R.drawable.star_rune_active)
                .setContentTitle(context.getResources().getString(R.string.background_notification_title))
                .setContentText(context.getResources().getString(R.string.background_notification_content))
                .setSubText(context.getResources().getString(R.string.background_notification_subtext))
                .setOngoing(false)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pIntent);

        Notification notification = builder.build();
        // Auto-cancel removes the notification when it is tapped; the defaults add the system
        // sound and vibration.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Notification id 1 is cleared before this one is posted under id 2.
        notificationManager.cancel(1);
        notificationManager.notify(2, notification);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {

        inBackground = true;

        // Schedules only when the repository is not ready, playback is not paused and the screen
        // is on.
        if (!SoundRepository.getInstance().isReady() && !prefs.getBoolean("isPaused", false) && App.isScreenOn(App.this)) {

            // 300000 ms is five minutes; onAppForegrounded removes this runnable if the app
            // returns first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Conditions are checked again because pause state or screen may have changed
                    // during the delay.
                    if (!prefs.getBoolean("isPaused", false) && App.isScreenOn(App.this)) {
                        showCustomNotification(getApplicationContext());
                        // autoPausing is false during the three clicks and set to true afterwards.
                        MainActivity.autoPausing = false;
                        MainActivity.getInstance().pausePlayButton.performClick();
                        MainActivity.getInstance().pausePlayButton.performClick();
                        MainActivity.getInstance().pausePlayButton.performClick();
                        MainActivity.autoPausing = true;
                    }

                }
            }, 300000);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        inBackground = false;
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(App.this);
        // Application onCreate
        prefs = getSharedPreferences("sounds", MODE_PRIVATE);

        // The no-argument Handler binds to the looper of the thread running onCreate, so the
        // delayed task runs on that same thread.
        handler = new Handler();

    }
}
