/*
 * Holds one saved favorite as read from its preference slot by loadFavorites. Its sounds and
 * volumes strings are the values that playFavorite copies into the active-mix keys, and the
 * timestamp orders the list newest first.
 */
package app.models;

/**
 * Fields are set only by the constructor and have no setters, so an item never changes after it is
 * loaded.
 */
public class FavoriteItem {
    private int id = 0;
    private String name = "";
    private String sounds = null;
    private long timestamp = 0;
    private String volumes = null;

    public FavoriteItem(String name, long timestamp, String background, int id, String sounds, String volumes) {
        this.name = name;
        this.timestamp = timestamp;
        this.id = id;
        this.sounds = sounds;
        this.volumes = volumes;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getSounds() {
        return this.sounds;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getVolumes() {
        return this.volumes;
    }
}
