/*
 * Toggles one sound cell on click. Starting marks the sound playing, sets the active background,
 * and plays and pulses it unless paused; stopping undoes each step. MainActivity's static
 * userTapEnabled separates user taps from programmatic clicks: only user taps reset the playing
 * favorite, log analytics and resume playback. While the repository's paused flag is clear,
 * premium sounds get a 60-second CountdownRunnable preview.
 */
package sleep.sounds.activities;

import android.os.Bundle;
import android.view.View;

import app.data.SoundRepository;

import sleep.sounds.R;
import sleep.sounds.extra.SoundManager;

class SoundClickListener implements View.OnClickListener {
    final MainActivity mainActivity;
    /**
     * soundIndex is the list position; row and column are 1-based and index the activity grids
     * after subtracting one.
     */
    final int soundIndex;
    final int row;
    final int column;

    SoundClickListener(MainActivity mainActivity, int soundIndex, int row, int column) {
        this.mainActivity = mainActivity;
        this.soundIndex = soundIndex;
        this.row = row;
        this.column = column;
    }

    @Override
    public void onClick(View buttonView) {
        if (mainActivity.playerService != null && mainActivity.playerService.isFading)
            mainActivity.playerService.cancelFade();
        // A manual change means the selection no longer matches a saved favorite.
        if (MainActivity.userTapEnabled) {
            mainActivity.prefs.edit().putInt("playingFavoriteId", -1).apply();
            mainActivity.favoritesButton.setImageResource(R.drawable.favorites);
        }

        if (!SoundRepository.getInstance().getSounds().get(soundIndex).isPlaying()) {
            // A user tap while paused first resumes playback, so the pause/play handler restarts
            // the other playing sounds.
            if (MainActivity.userTapEnabled && mainActivity.prefs.getBoolean("isPaused", false))
                mainActivity.pausePlayButton.performClick();
            if (MainActivity.userTapEnabled) {
                Bundle bundle = new Bundle();
                mainActivity.firebaseAnalytics.logEvent("tap_sound_" + SoundRepository.getInstance().getSounds().get(soundIndex).getTitle(), bundle);
            }
            // Only one music sound plays at a time: any other playing music sound is clicked off,
            // with userTapEnabled false for that nested click. The tapped sound is not yet marked
            // playing, so it is not stopped itself.
            if (SoundRepository.getInstance().getSounds().get(soundIndex).isMusicFlag()) {
                for (int i = 0; i < SoundRepository.getInstance().getSounds().size(); i++) {
                    if (SoundRepository.getInstance().getSounds().get(i).isPlaying() && SoundRepository.getInstance().getSounds().get(i).isMusicFlag()) {
                        MainActivity.userTapEnabled = false;
                        mainActivity.soundButtons[SoundRepository.getInstance().getSounds().get(i).getGroup() - 1][SoundRepository.getInstance().getSounds().get(i).getPosition() - 1].performClick();
                        MainActivity.userTapEnabled = true;
                    }
                }
            }
            // The label starts at "60", and CountdownRunnable ticks it every 1000 ms and stops the
            // sound at zero.
            if (SoundRepository.getInstance().getSounds().get(soundIndex).isPremiumFlag() && !SoundRepository.getInstance().isPaused()) {
                mainActivity.soundButtons[row - 1][column - 1].setBackgroundResource(R.drawable.star_rune_active_pro);
                mainActivity.soundTimerViews[row - 1][column - 1].setVisibility(View.VISIBLE);
                mainActivity.soundTimerViews[row - 1][column - 1].setText("60");
                mainActivity.soundHandlers[row - 1][column - 1].postDelayed(new CountdownRunnable(this), 1000);
            } else
                mainActivity.soundButtons[row - 1][column - 1].setBackgroundResource(R.drawable.star_rune_active);
            SoundRepository.getInstance().getSounds().get(soundIndex).setPlaying(true);
            SoundManager.saveState(mainActivity.prefs);

            // Runs after the flag is set, so the count includes this sound.
            mainActivity.updateMixerIcon();
            // While paused, only the state is recorded, and the pause/play handler later starts
            // the pulse and the sound. playerService is used directly here, so the service must be
            // bound.
            if (!mainActivity.prefs.getBoolean("isPaused", false)) {
                mainActivity.soundAnimators[row - 1][column - 1].addListener(new RepeatAnimatorListener(this));
                mainActivity.soundAnimators[row - 1][column - 1].start();
                mainActivity.playerService.soundManager.playSound(mainActivity, SoundRepository.getInstance().getSounds().get(soundIndex).getId());
            }
        } else {

            if (mainActivity.playerService != null)
                mainActivity.playerService.soundManager.stopSound(mainActivity, SoundRepository.getInstance().getSounds().get(soundIndex).getId());
            // Listeners go first so ending the animator does not restart it; start() then end()
            // leaves the cell at scale 1.
            mainActivity.soundAnimators[row - 1][column - 1].removeAllListeners();
            mainActivity.soundAnimators[row - 1][column - 1].end();
            mainActivity.soundAnimators[row - 1][column - 1].start();
            mainActivity.soundAnimators[row - 1][column - 1].end();
            // Clearing this cell's handler stops its countdown, and the label is reset for the
            // next preview.
            if (SoundRepository.getInstance().getSounds().get(soundIndex).isPremiumFlag() && !SoundRepository.getInstance().isPaused()) {
                mainActivity.soundButtons[row - 1][column - 1].setBackgroundResource(R.drawable.star_rune_pro);
                mainActivity.soundTimerViews[row - 1][column - 1].setVisibility(View.GONE);
                mainActivity.soundTimerViews[row - 1][column - 1].setText("60");
                mainActivity.soundHandlers[row - 1][column - 1].removeCallbacksAndMessages(null);
            } else
                mainActivity.soundButtons[row - 1][column - 1].setBackgroundResource(R.drawable.star_rune);
            SoundRepository.getInstance().getSounds().get(soundIndex).setPlaying(false);
            SoundManager.saveState(mainActivity.prefs);
            mainActivity.updateMixerIcon();
        }
    }
}
