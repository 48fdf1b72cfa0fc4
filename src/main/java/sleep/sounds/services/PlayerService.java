/*
 * Plays the sound mix in the background and keeps a foreground notification with five actions:
 * Previous, Play/Pause, Next, Timer and Cancel. A receiver registered in onCreate handles the four
 * broadcast actions, and the Timer action opens MainActivity instead. A sleep timer counts down
 * whole minutes through timerHandler, and when it reaches zero fadeHandler lowers the volumes step
 * by step and then pauses. State is shared with MainActivity through its static fields
 * (historyPosition, selectedIds, autoPausing, userTapEnabled, playing) and through the "sounds"
 * preferences. A bound activity, obtained through PlayerBinder and passed to setActivity, lets
 * pausing and sound resets go through its buttons; without one, SoundManager is used directly.
 */
package sleep.sounds.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;

import app.adapters.FavoritesAdapter;
import app.core.callbacks.PlaybackCallback;
import app.data.SoundRepository;
import app.models.FavoriteItem;

import java.util.Locale;
import java.util.Random;

import sleep.sounds.R;
import sleep.sounds.activities.FavoritesActivity;
import sleep.sounds.activities.MainActivity;
import sleep.sounds.extra.App;
import sleep.sounds.extra.SoundManager;
import sleep.sounds.extra.WakeLockHelper;

public class PlayerService extends Service implements PlaybackCallback {
    /**
     * The Play/Pause action sets this to false when it pauses. updateNotification then detaches
     * the notification from the foreground while keeping it shown, and releases the wake lock;
     * when true, it acquires the wake lock instead.
     */
    public static boolean keepInForeground = true;

    /**
     * Assigned in onCreate, so methods that read it must not run before the service is created.
     */
    SharedPreferences preferences = null;
    /**
     * The mix that was active before the first Next, built with id -2. Previous reapplies it once
     * the history is back at its start.
     */
    FavoriteItem tempFavorite = null;
    PendingIntent playPausePendingIntent = null;
    PendingIntent nextPendingIntent = null;
    PendingIntent prevPendingIntent = null;
    PendingIntent closePendingIntent = null;
    PendingIntent timerPendingIntent = null;
    Intent prevIntent = null;
    Intent nextIntent = null;

    public Handler timerHandler = null;
    Handler fadeHandler = null; //Handler for sounds fading.
    static NotificationCompat.Builder notificationBuilder;
    BroadcastReceiver controlReceiver = null;
    public SoundManager soundManager = null;
    MainActivity activity;
    /**
     * Returned by onBind for every client.
     */
    private final IBinder binder = new PlayerBinder();

    /**
     * Recomputed on each fade tick: it is reset to false, and any playing sound still above zero
     * sets it back to true.
     */
    boolean soundsAudible = true;
    public boolean isFading = false;


    /**
     * Returns the running service itself, so a bound client can call its public methods and fields
     * directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }


    private void fadeOut() {
        // Lower the volume of every playing sound step by step until all are silent, keeping the
        // volumes to put back afterwards
        MainActivity.saveVolumes(preferences);
        // Set before the first tick, so the flag is already true during the 100 ms before any
        // volume changes.
        isFading = true;
        // Each tick subtracts 0.005 from every playing sound. A sound at volume 1.0 needs 200
        // ticks, about 20 s, and one at 0.5 needs about 10 s. Volumes can end at or just below
        // zero, because the loop stops only once no playing sound is above zero.
        fadeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundsAudible = false;
                for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                    if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                        SoundRepository.getInstance().getSounds().get(i).setVolume(SoundRepository.getInstance().getSounds().get(i).getVolume() - 0.005f);
                        soundManager.setSoundVolume(SoundRepository.getInstance().getSounds().get(i).getId(), SoundRepository.getInstance().getSounds().get(i).getVolume());
                        if (SoundRepository.getInstance().getSounds().get(i).getVolume() > 0) {
                            soundsAudible = true;
                        }
                    }
                }
                // Saved volumes are put back after the pause, so the next play starts at the
                // levels from before the fade rather than at zero.
                if (!soundsAudible) {
                    pausePlayback();
                    restoreVolumes();
                    isFading = false;

                    // Return visibility of timer button to initial state
                    if (activity != null) {
                        activity.timerText.setVisibility(View.GONE);
                        activity.timerButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reposts the same runnable, so one chain runs until silence or until
                    // cancelFade clears the handler.
                    fadeHandler.postDelayed(this, 100);
                }
            }
        }, 100);
    }


    // Restore the stored volumes and apply them to the playing sounds
    private void restoreVolumes() {
        // Loads the volumes stored by fadeOut; only sounds marked playing are pushed to
        // SoundManager below.
        MainActivity.restoreVolumes(preferences);

        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                soundManager.setSoundVolume(SoundRepository.getInstance().getSounds().get(i).getId(), SoundRepository.getInstance().getSounds().get(i).getVolume());
            }
        }
    }


    /**
     * Toggles playback rather than only pausing, because both branches act on the current state.
     */
    public void pausePlayback() {
        if (activity != null) {
            // autoPausing is false only for the synthetic click, then set to true again, whatever
            // it was before.
            MainActivity.autoPausing = false;
            // Going through the button keeps the activity's UI and the playback state on the same
            // path as a user tap.
            activity.pausePlayButton.performClick();
            MainActivity.autoPausing = true;    // Return the value of autoPausing to 'true'.
        } else {
            // With no bound activity, the toggle goes to SoundManager directly.
            soundManager.syncPlayback();
        }

    }


    // Update Notification Builder when the user pauses / play or resets sounds
    public void updateNotification() {
        if (preferences != null) {
            // With no active sounds and playback paused there is nothing to show, so the
            // notification is left as it is.
            if (preferences.getInt("soundsActiveNumber", 0) == 0 && preferences.getBoolean("isPaused", false)) {
                return;
            }
        }

        // Replace PlayPause button inside notification
        NotificationCompat.Action action = new NotificationCompat.Action(preferences.getBoolean("isPaused", false) ? R.drawable.play : R.drawable.pause, preferences.getBoolean("isPaused", false) ? "Play" : "Pause", playPausePendingIntent);
        // Index 1 is the Play/Pause slot, because onCreate adds the actions in the order Previous,
        // Play/Pause, Next, Timer, Cancel. The icon and the title both follow isPaused here.
        notificationBuilder.mActions.set(1, action);

        // Find the position of the playing favorite
        int pos = -1;
        // pos stays -1 when no favorite is playing. The content text below reads favorites[pos]
        // only when playingFavoriteId is not -1.
        if (preferences.getInt("playingFavoriteId", -1) != -1) {
            for (int i = 0; i < SoundRepository.getInstance().getFavorites().size(); i++) {
                if (preferences.getInt("playingFavoriteId", -1) == SoundRepository.getInstance().getFavorites().get(i).getId()) {
                    pos = i;
                    break;
                }
            }
        }

        // Update notification's text and subtext
        notificationBuilder.setContentText(String.format(Locale.getDefault(), "%s",
                preferences.getInt("playingFavoriteId", -1) == -1 ?
                        String.format(Locale.getDefault(), "%d %s", preferences.getInt("soundsActiveNumber", 0), preferences.getInt("soundsActiveNumber", 0) == 1 ? getResources().getString(R.string.sound) : getResources().getString(R.string.sounds)) :
                        String.format(Locale.getDefault(), "%s: %s", getResources().getString(R.string.feature_favorites_title), SoundRepository.getInstance().getFavorites().get(pos).getName())));
        // Remaining timer minutes: 0 shows the "off" string, 1 uses the singular unit, and 5 shows
        // "5" with the plural unit.
        notificationBuilder.setSubText(String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.timer), (SoundRepository.getInstance().getTimerMinutes() == 0 ? getResources().getString(R.string.off) : String.format("%s %s", String.valueOf(SoundRepository.getInstance().getTimerMinutes()), SoundRepository.getInstance().getTimerMinutes() == 1 ? getResources().getString(R.string.minute) : getResources().getString(R.string.minutes)))));
        notificationBuilder.setOngoing(!preferences.getBoolean("isPaused", false)); // If playback is paused - set false!
        notificationBuilder.build();
        // Show notification and override it with new playback state
        MainActivity.playing = true;

        // The same id 1 is used every time, so each call replaces the notification in place
        // instead of adding a new one.
        startForeground(1, notificationBuilder.build());

        // keepInForeground false: the notification stays, but it leaves the foreground and the
        // wake lock is dropped. True: the wake lock is acquired.
        if (!keepInForeground) {
            stopForeground(false);
            WakeLockHelper.releaseWakeLock();
        } else {
            WakeLockHelper.acquireWakeLock(this);

        }
    }


    // Remove the notification
    public void hideNotification() {
        // true removes the notification together with the foreground state; the service itself
        // keeps running.
        stopForeground(true);
        WakeLockHelper.releaseWakeLock();
        MainActivity.playing = false;
    }

    // Timer Thread to pause playback after the set amount of time
    public void startTimer() {
        // The first tick fires after 60 s, and each tick takes one minute off timerMinutes.
        // Starting at 3, ticks at minutes 1, 2 and 3 leave 2, 1 and 0, and the fade starts on the
        // third.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears any other tick queued on this handler. If startTimer was called twice,
                // the first chain to fire removes the other, so only one countdown continues.
                timerHandler.removeCallbacksAndMessages(null);

                SoundRepository.getInstance().setTimerMinutes(SoundRepository.getInstance().getTimerMinutes() - 1);
                if (activity != null) {
                    activity.timerText.setText(String.valueOf(SoundRepository.getInstance().getTimerMinutes()));
                }
                updateNotification();

                // At zero with playback paused, nothing fades, and the countdown stops without
                // reposting.
                if (SoundRepository.getInstance().getTimerMinutes() >= 1) {
                    timerHandler.postDelayed(this, 60000);
                } else if (!preferences.getBoolean("isPaused", false)) {
                    fadeOut();
                    // The stored timer is reset only on this path, and the repository is set to 0
                    // after the fade has started.
                    preferences.edit().putInt("timer", 0).apply();
                    SoundRepository.getInstance().setTimerMinutes(0);
                }
            }
        }, 60000);

        // Refreshes at once, so the starting minutes appear before the first 60 s tick.
        updateNotification();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        soundManager = new SoundManager(this);
        timerHandler = new Handler();
        fadeHandler = new Handler();
        // The same preferences hold isPaused, soundsActiveNumber, playingFavoriteId,
        // numberOfFavorites and the saved volumes read throughout this service.
        preferences = getSharedPreferences("sounds", Context.MODE_PRIVATE);
        // The channel has to exist before a notification is posted on it.
        MainActivity.createNotificationChannel(this);

        // Request codes 0 to 4 keep the PendingIntents apart. FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent with the same code, so a recreated service gets fresh ones.
        playPausePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("sleep.sounds.action_pauseplay"), PendingIntent.FLAG_CANCEL_CURRENT);
        prevPendingIntent = PendingIntent.getBroadcast(this, 1, prevIntent = new Intent("sleep.sounds.action_prev"), PendingIntent.FLAG_CANCEL_CURRENT);
        nextPendingIntent = PendingIntent.getBroadcast(this, 2, nextIntent = new Intent("sleep.sounds.action_next"), PendingIntent.FLAG_CANCEL_CURRENT);

        // The extra "openTimer" tells MainActivity that it was opened from the Timer action.
        // REORDER_TO_FRONT with SINGLE_TOP brings an existing instance forward.
        Intent timerIntent = new Intent(this, MainActivity.class);
        timerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        timerIntent.putExtra("fromNotification", "openTimer");
        timerPendingIntent = PendingIntent.getActivity(this, 3, timerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.removeExtra("fromNotification");

        closePendingIntent = PendingIntent.getBroadcast(this, 4, new Intent("sleep.sounds.action_close"), 0);


        NotificationCompat.Builder notificationBuilderInternal = new NotificationCompat.Builder(getBaseContext(), "RELAXING_SOUNDS_NOTIFICATION_CHANNEL");
        notificationBuilderInternal.setSmallIcon(R.drawable.star_rune_active);
        notificationBuilderInternal.setContentTitle(getResources().getString(R.string.playback));
        // When historyPosition is 0 the count of active sounds is shown. Otherwise the favorite that
        // Next or Previous last played, at the index that selectedIds keeps for it.
        notificationBuilderInternal.setContentText((MainActivity.historyPosition == 0 ?
                String.format(Locale.getDefault(), "%d %s", preferences.getInt("soundsActiveNumber", 0), preferences.getInt("soundsActiveNumber", 0) == 1 ? getResources().getString(R.string.sound) : getResources().getString(R.string.sounds)) :
                String.format(Locale.getDefault(), "%s: %s", getResources().getString(R.string.feature_favorites_title), SoundRepository.getInstance().getFavorites().get(MainActivity.selectedIds.get(MainActivity.historyPosition - 1)).getName())));

        notificationBuilderInternal.setSubText(String.format("%s %s", getResources().getString(R.string.timer), (SoundRepository.getInstance().getTimerMinutes() == 0 ? getResources().getString(R.string.off) : String.format("%s %s", String.valueOf(SoundRepository.getInstance().getTimerMinutes()), SoundRepository.getInstance().getTimerMinutes() == 1 ? getResources().getString(R.string.minute) : getResources().getString(R.string.minutes)))));

        // Starts as non-dismissable; updateNotification later ties this to isPaused.
        notificationBuilderInternal.setOngoing(true);

        // Tapping the notification body brings MainActivity forward without the timer extra.
        notificationBuilderInternal.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, 0));

        notificationBuilderInternal.addAction(R.drawable.previous, "Previous", prevPendingIntent); // Prev
        // The icon is always pause here even when the title says Play; updateNotification replaces
        // this slot with matching icon and title.
        notificationBuilderInternal.addAction(R.drawable.pause, preferences.getBoolean("isPaused", false) ? "Play" : "Pause", playPausePendingIntent); // PlayPause
        notificationBuilderInternal.addAction(R.drawable.next, "Next", nextPendingIntent); // Next
        notificationBuilderInternal.addAction(R.drawable.timer, "Timer", timerPendingIntent); // Timer
        notificationBuilderInternal.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", closePendingIntent); // Close

        // Stored in the static field that updateNotification edits and rebuilds.
        notificationBuilder = notificationBuilderInternal;

        notificationBuilder.build();

        // Only the four broadcast actions are listed; Timer is an activity PendingIntent and never
        // reaches the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sleep.sounds.action_pauseplay");
        intentFilter.addAction("sleep.sounds.action_close");
        intentFilter.addAction("sleep.sounds.action_next");
        intentFilter.addAction("sleep.sounds.action_prev");

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts with no action are ignored.
                if (intent.getAction() != null)
                    switch (intent.getAction()) {

                        case "sleep.sounds.action_pauseplay":

                            // restoringSounds stays true while the toggle below runs, then is
                            // cleared.
                            MainActivity.restoringSounds = true;

                            // While playing, this press will pause, so the notification is
                            // released from the foreground. When paused with sounds loaded, it
                            // stays in the foreground.
                            if (!preferences.getBoolean("isPaused", false)) {
                                keepInForeground = false;
                            } else {
                                if (!SoundRepository.getInstance().isReady()) {
                                    // Sounds are not created yet.
                                    if (App.inBackground) {
                                        App.showCustomNotification(context);
                                        MainActivity.restoringSounds = false;
                                        pausePlayback();
                                    }
                                } else {
                                    // Sounds are created.
                                    keepInForeground = true;
                                }
                            }

                            // Every branch reaches this toggle, and the notification is then
                            // rebuilt from the new isPaused value.
                            pausePlayback();
                            MainActivity.restoringSounds = false;

                            updateNotification();
                            break;

                        case "sleep.sounds.action_close":
                            // While playing: cancel the timer, pause and stop the service. When
                            // already paused, only the notification is removed.
                            if (!preferences.getBoolean("isPaused", false)) {
                                timerHandler.removeCallbacksAndMessages(null);
                                pausePlayback();
                                stopSelf();
                            }
                            hideNotification();
                            break;

                        case "sleep.sounds.action_next":

                            // Select a new favorite randomly, if the list is not empty
                            if (preferences.getInt("numberOfFavorites", 0) > 0) {

                                // Keep the current mix as a temporary favorite before the first switch
                                if (MainActivity.selectedIds.size() == 0) {
                                    // Stores the current active sounds and volumes strings, so
                                    // Previous can bring back the mix from before any favorite was
                                    // chosen.
                                    tempFavorite = new FavoriteItem(getResources().getString(R.string.initial_mix), System.currentTimeMillis(), "", -2, preferences.getString("soundsActive", ""), preferences.getString("volumes", ""));
                                }

                                // Pick a new random favorite
                                if (MainActivity.historyPosition == MainActivity.selectedIds.size()) {
                                    // A position in the favorites list, in [0, numberOfFavorites).
                                    int randomInt = new Random().nextInt(preferences.getInt("numberOfFavorites", 0));

                                    // Avoid getting the same favorite twice in a row
                                    if (MainActivity.selectedIds.size() > 0 && preferences.getInt("numberOfFavorites", 0) >= 2 && randomInt == MainActivity.selectedIds.get(MainActivity.selectedIds.size() - 1)) {
                                        // With 4 favorites and a last pick of 2, a draw of 2
                                        // becomes 3; a draw of 3 would wrap to 0.
                                        randomInt++;
                                        randomInt %= preferences.getInt("numberOfFavorites", 0);
                                    }

                                    boolean randomExists = true;

                                    while (randomExists) {
                                        randomExists = false;

                                        // Only the last (size % n) picks are checked. With n = 3
                                        // and selectedIds [0, 1], both 0 and 1 are avoided, so 2
                                        // is chosen. When size is a multiple of n the count is 0
                                        // and any favorite is allowed again. Fewer than n values
                                        // are checked, so some value is always free and the while
                                        // loop ends.
                                        for (int i = 0; i < MainActivity.selectedIds.size() % preferences.getInt("numberOfFavorites", 0); i++) {
                                            if (MainActivity.selectedIds.get(MainActivity.selectedIds.size() - 1 - i) == randomInt) {
                                                randomInt++;
                                                randomInt %= preferences.getInt("numberOfFavorites", 0);
                                                randomExists = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Stops the current sounds through their buttons before the
                                    // favorite starts.
                                    resetSoundButtons();
                                    MainActivity.selectedIds.add(randomInt);
                                    // The 1-based position equals the list size, so it points at
                                    // the entry just added.
                                    MainActivity.historyPosition = MainActivity.selectedIds.size();
                                    // selectedIds holds list positions; the favorite's id is what
                                    // playFavorite receives.
                                    FavoritesAdapter.playFavorite(PlayerService.this, SoundRepository.getInstance().getFavorites().get(randomInt).getId());
                                } else {
                                    // Play an already selected favorite
                                    resetSoundButtons();
                                    // Because the position is 1-based, index historyPosition is the
                                    // entry after the current one. A position of 2 plays
                                    // selectedIds[2].
                                    FavoritesAdapter.playFavorite(PlayerService.this, SoundRepository.getInstance().getFavorites().get(MainActivity.selectedIds.get(MainActivity.historyPosition - 1 + 1)).getId());
                                    // The position moves only after the favorite has started.
                                    MainActivity.historyPosition++;
                                }
                            }

                            if (activity != null) {
                                // When the activity is waiting on the favorites screen and the app
                                // is in the foreground, FavoritesActivity is reopened with request
                                // code 3 so it shows the new choice.
                                if (activity.awaitingFavoritesResult && !App.inBackground) {
                                    Intent favoritesIntent = new Intent(activity, FavoritesActivity.class);
                                    favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // Set before the activity is started, so MainActivity can tell
                                    // the coming result apart from a user visit.
                                    activity.returningFromFavorites = true;
                                    activity.startActivityForResult(favoritesIntent, 3);
                                }
                            }

                            updateNotification();
                            break;

                        case "sleep.sounds.action_prev":
                            // Positions 2 and higher step back inside the history; 0 or 1 fall
                            // back to the initial mix.
                            if (MainActivity.historyPosition > 1) {
                                resetSoundButtons();
                                // Index historyPosition - 2 is the entry before the current one. A
                                // position of 3 plays selectedIds[1].
                                FavoritesAdapter.playFavorite(PlayerService.this, SoundRepository.getInstance().getFavorites().get(MainActivity.selectedIds.get(MainActivity.historyPosition - 1 - 1)).getId());
                                MainActivity.historyPosition--;
                            } else {
                                // At the start of the history, playback returns to the saved
                                // initial mix and the position is reset to 0.
                                FavoritesActivity.applyFavorite(PlayerService.this, tempFavorite);
                                MainActivity.historyPosition = 0;
                                // Also clear the favorite playback
                                preferences.edit().putInt("playingFavoriteId", -1).apply();
                            }
                            if (activity != null) {
                                if (activity.awaitingFavoritesResult && !App.inBackground) {
                                    Intent favoritesIntent = new Intent(activity, FavoritesActivity.class);
                                    // CLEAR_TOP here, where Next uses REORDER_TO_FRONT with
                                    // SINGLE_TOP.
                                    favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.returningFromFavorites = true;
                                    activity.startActivityForResult(favoritesIntent, 3);
                                }
                            }
                            updateNotification();
                            break;
                    } // switch((intent.getAction())
            } // onReceive()
        };
        registerReceiver(controlReceiver, intentFilter);
    } // onCreate()


    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // The system does not restart the service after killing it; a client has to start or bind
        // it again.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timer and fade ticks are removed first, so none runs against the SoundManager
        // released below.
        timerHandler.removeCallbacksAndMessages(null);
        fadeHandler.removeCallbacksAndMessages(null);
        // Active sounds are stopped before the manager is released.
        soundManager.stopActiveSounds(this);
        soundManager.release();

        stopForeground(true);

        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(controlReceiver);
        hideNotification();
        stopSelf();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the task away removes the notification and wake lock, while the service can
        // still be bound.
        hideNotification();
    }


    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }


    public void resetSoundButtons() {
        // Taps are disabled while the synthetic clicks run, then enabled again whatever the
        // earlier value was.
        MainActivity.userTapEnabled = false;

        for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
            // Only playing sounds get a click, which turns each one off. With no bound activity
            // the loop does nothing.
            if (SoundRepository.getInstance().getSounds().get(i).isPlaying()) {
                if (activity != null) {
                    // Group and position are 1-based, while the button and animator arrays are
                    // 0-based.
                    activity.soundButtons[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].performClick();
                    // The animator is ended and its listeners dropped, so no animation from the
                    // stopped sound runs on later.
                    activity.soundAnimators[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].end();
                    activity.soundAnimators[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].removeAllListeners();
                }
            }
        }

        MainActivity.userTapEnabled = true;
    }

    /**
     * Stops an ongoing fade and restores the saved volumes, leaving playback running; the timer
     * views return to their idle state.
     */
    public void cancelFade() {
        // Stop the fading loop
        fadeHandler.removeCallbacksAndMessages(null);

        // Restore volumes
        restoreVolumes();

        isFading = false;

        if (activity != null) {
            activity.timerText.setVisibility(View.GONE);
            activity.timerButton.setVisibility(View.VISIBLE);
        }
    }

}
