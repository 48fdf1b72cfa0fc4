package app.callbacks;

/**
 * Marks the screen that drives the player service; MainActivity implements it.
 */
public interface PlayerCallback {
}
