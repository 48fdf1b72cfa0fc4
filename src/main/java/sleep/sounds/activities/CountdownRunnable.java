/*
 * Counts a sound cell's timer label down once per second, keeping the count only as the label's
 * text, and clicks the cell's button when it reaches zero.
 */
package sleep.sounds.activities;

import app.data.SoundRepository;

class CountdownRunnable implements Runnable {
    final SoundClickListener listener;

    CountdownRunnable(SoundClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.mainActivity.soundTimerViews[listener.row - 1][listener.column - 1].setText(String.valueOf(Integer.parseInt(listener.mainActivity.soundTimerViews[listener.row - 1][listener.column - 1].getText().toString()) - 1));
        // Starting from the "60" set by SoundClickListener, sixty reposts reach 0. The click that
        // toggles the sound off happens only while it still plays and the repository's paused flag
        // is clear.
        if (Integer.parseInt(listener.mainActivity.soundTimerViews[listener.row - 1][listener.column - 1].getText().toString()) > 0)
            listener.mainActivity.soundHandlers[listener.row - 1][listener.column - 1].postDelayed(this, 1000);
        else if (SoundRepository.getInstance().getSounds().get(listener.soundIndex).isPlaying() && !SoundRepository.getInstance().isPaused()) {
            listener.mainActivity.soundButtons[listener.row - 1][listener.column - 1].performClick();
        }
    }
}
