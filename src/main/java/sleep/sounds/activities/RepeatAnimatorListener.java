/*
 * Restarts a sound cell's animator each time it ends, so the cell pulses without stopping;
 * removing the animator's listeners is what ends the loop.
 */
package sleep.sounds.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RepeatAnimatorListener extends AnimatorListenerAdapter {
    final SoundClickListener listener;

    RepeatAnimatorListener(SoundClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        listener.mainActivity.soundAnimators[listener.row - 1][listener.column - 1].start();
    }
}
