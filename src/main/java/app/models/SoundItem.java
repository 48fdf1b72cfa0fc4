/*
 * Describes one catalog sound. Its identity and layout fields are fixed by the constructor: id,
 * group, position, title, resource name and the default, music and premium flags. Volume, playing
 * and muted are the parts that change during use. Volume starts at 0.5 and is kept in the 0–1
 * range, which the mixer slider shows as 0–100 percent.
 */
package app.models;

public class SoundItem {
    private int group = 0;
    private boolean defaultFlag = false;
    private int id = 0;
    private boolean muted = false;
    private boolean musicFlag = false;
    private boolean playing = false;
    private int position = 0;
    private boolean premiumFlag = false;
    private String resourceName = "";
    private String title = "";
    /**
     * Every new item starts at half volume, shown as 50 on the mixer's slider.
     */
    private float volume = 0.5f;

    /**
     * Lists the three sound categories that the constructor accepts.
     */
    public enum Category {
        NATURE,
        CIVILIZATION,
        MEDITATION
    }

    public SoundItem(int id, int group, int position, String title, String resourceName, Category category, boolean defaultFlag, boolean musicFlag, boolean premiumFlag) {
        this.id = id;
        this.group = group;
        this.position = position;
        this.title = title;
        this.resourceName = resourceName;
        this.defaultFlag = defaultFlag;
        this.premiumFlag = premiumFlag;
        this.musicFlag = musicFlag;
    }

    public int getGroup() {
        return this.group;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPosition() {
        return this.position;
    }

    public int getId() {
        return this.id;
    }

    public float getVolume() {
        return this.volume;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public boolean isMusicFlag() {
        return this.musicFlag;
    }

    public boolean isPremiumFlag() {
        return this.premiumFlag;
    }

    public boolean isDefaultFlag() {
        return this.defaultFlag;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * The mixer passes progress / 100, so values set through the slider stay between 0 and 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }
}
