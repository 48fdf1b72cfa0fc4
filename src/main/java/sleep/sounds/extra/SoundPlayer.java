/*
 * Loops one asset file without a gap by chaining two MediaPlayers. The current player is given a
 * prepared follower through setNextMediaPlayer. When the current one finishes, it is released, the
 * follower becomes current, and a new follower is queued, so playback repeats until stop or
 * release. setVolume stores the volume for followers created later.
 */
package sleep.sounds.extra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class SoundPlayer {

    private AssetFileDescriptor descriptor;
    /**
     * Start at -1 and are replaced by setVolume; queueNextPlayer applies whatever values are
     * stored.
     */
    float volumeLeft = -1;
    float volumeRight = -1;
    /**
     * True after construction or resume, false after pause, stop or release.
     */
    boolean active = false;

    private int soundId = -1;

    private MediaPlayer player = null;
    private MediaPlayer nextPlayer = null;

    /**
     * Both players read the same descriptor by offset and length, so it must stay open until
     * release.
     */
    SoundPlayer(Context context, AssetFileDescriptor descriptor, int soundId) {

        this.descriptor = descriptor;
        volumeLeft = -1;
        volumeRight = -1;
        this.soundId = soundId;

        if (player == null) {
            player = new MediaPlayer();
        }

        player.stop();
        player.reset();

        try {

            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                player.start();
            }
        });

        this.active = true;
        queueNextPlayer();
    }

    private void queueNextPlayer() {

        nextPlayer = new MediaPlayer();
        nextPlayer.setVolume(volumeLeft, volumeRight);

        try {

            nextPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            nextPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Chains the follower and re-registers the completion listener on the current player.
        player.setNextMediaPlayer(nextPlayer);

        player.setOnCompletionListener(completionListener);
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            // The finished player is released before the follower is promoted; queueNextPlayer
            // then chains a fresh follower to it.
            mediaPlayer.release();
            player = nextPlayer;

            queueNextPlayer();
        }

    };

    /**
     * Closes the descriptor and resets then releases both players; a reset in a bad state is
     * logged and the release still happens.
     */
    public void release() {

        this.active = false;

        try {

            descriptor.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (player != null) {
            try { player.reset(); } catch (IllegalStateException e) { e.printStackTrace(); }
            player.release();
        }

        if (nextPlayer != null) {
            try { nextPlayer.reset(); } catch (IllegalStateException e) { e.printStackTrace(); }
            nextPlayer.release();
        }

    }

    public void resume() {
        player.start();
        this.active = true;
    }

    public void stop() {

        try {

            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Stop ends in release, so this object cannot be resumed afterwards.
        release();
        this.active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Pauses only a player that is playing, but marks the object inactive either way.
     */
    public void pause() {

        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }

        this.active = false;
    }

    public void setVolume(float left, float right) {
        // Kept for the followers queued later; the one already queued takes it now
        volumeLeft = left;
        volumeRight = right;
        try {

            player.setVolume(left, right);
            nextPlayer.setVolume(left, right);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public int getSoundId() {
        return soundId;
    }

}
