package app.core.callbacks;

/**
 * Marks the side that plays the sounds; PlayerService implements it.
 */
public interface PlaybackCallback {
}
