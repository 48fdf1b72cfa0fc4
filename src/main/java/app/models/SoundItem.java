package app.models;

/**
 * One catalog sound. Its id doubles as its index in SoundRepository's list, and every sound starts
 * at volume 0.5.
 */
public class SoundItem {
    private int category = 0;
    private boolean defaultFlag = false;
    private int id = 0;
    private boolean muted = false;
    private boolean musicFlag = false;
    private boolean playing = false;
    private int position = 0;
    private boolean premiumFlag = false;
    private String resourceName = "";
    private String title = "";
    private float volume = 0.5f;

    public enum Category {
        NATURE,
        CIVILIZATION,
        MEDITATION
    }

    /**
     * The three trailing flags are default, music and premium in that order, which differs from
     * the field order.
     */
    public SoundItem(int i, int i2, int i3, String str, String str2, Category category2, boolean z, boolean z2, boolean z3) {
        this.id = i;
        this.category = i2;
        this.position = i3;
        this.title = str;
        this.resourceName = str2;
        this.defaultFlag = z;
        this.premiumFlag = z3;
        this.musicFlag = z2;
    }

    public int getCategory() {
        return this.category;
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

    public void setPlaying(boolean z) {
        this.playing = z;
    }

    public void setMuted(boolean z) {
        this.muted = z;
    }

    public void setVolume(float f) {
        this.volume = f;
    }
}
