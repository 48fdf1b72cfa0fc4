/*
 * Process-wide singleton that holds the sound catalog, the favorites loaded from SharedPreferences
 * and a few app state values. These are the active, paused and ready flags, the timer minutes and
 * the product name. populateSounds fills the catalog once with 51 fixed entries. loadFavorites
 * rebuilds the favorites list by scanning numbered preference slots, and records the first free
 * slot as "nextFavoriteId". Callers share the returned lists directly, so changes made through
 * them, such as a new volume, are seen by every other user of the repository.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.models.FavoriteItem;
import app.models.SoundItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sleep.sounds.R;

public class SoundRepository {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static SoundRepository instance = null;
    private boolean active = false;
    private String productName = "";
    private int timerMinutes = 0;
    /**
     * Null until loadFavorites first runs; each later call replaces it with a new list instead of
     * editing the old one.
     */
    private ArrayList<FavoriteItem> favorites = null;
    private boolean paused = false;
    private boolean ready = false;
    private String blob = "RNVfXvmByLCWs7FzyELt92hfzpwqTFJ+5ngt1cDslTkAYO/jvKr6Q8cL4ZCfC5o0D16+8/Dr0cnx7mPo3xxaWgBzT2Wf19yne";
    /**
     * Starts empty and is filled by populateSounds; list index and SoundItem id are equal for
     * every entry it adds.
     */
    private ArrayList<SoundItem> sounds = new ArrayList<>();

    private SoundRepository() {
    }

    /**
     * Only creating the instance is synchronized; the getters and setters below have no locking.
     */
    public static synchronized SoundRepository getInstance() {
        if (instance == null) {
            instance = new SoundRepository();
        }
        return instance;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setActive(boolean z) {
        this.active = z;
    }

    public String getProductName() {
        return this.productName;
    }

    /**
     * Returns the live list, not a copy, so callers' changes to items, such as volume, affect
     * everyone.
     */
    public ArrayList<SoundItem> getSounds() {
        return this.sounds;
    }

    public int getTimerMinutes() {
        return this.timerMinutes;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setTimerMinutes(int minutes) {
        this.timerMinutes = minutes;
    }

    /**
     * Returns null if loadFavorites has not run yet.
     */
    public ArrayList<FavoriteItem> getFavorites() {
        return this.favorites;
    }

    public void setPaused(boolean z) {
        this.paused = z;
    }

    /**
     * Returns the stored string unchanged.
     */
    public String getKeyPart() {
        return this.blob;
    }

    public void setReady(boolean z) {
        this.ready = z;
    }

    /**
     * Favorites are stored in numbered slots: slot n has keys "favorites" + n + "Id", "Name",
     * "Timestamp", "Background", "Sounds" and "Volumes". A slot counts as used when its Id key
     * holds a value other than -1.
     */
    public void loadFavorites(SharedPreferences sharedPreferences) {
        this.favorites = new ArrayList<>();
        boolean emptySlotFound = false;
        int found = 0;
        int slot = -1;
        // Scan slots until all stored favorites are found; the first empty slot becomes the next id
        while (found < sharedPreferences.getInt("numberOfFavorites", 0) && slot < 100) {
            slot++;
            if (sharedPreferences.getInt("favorites" + String.valueOf(slot) + "Id", -1) != -1) {
                found++;
                // Each missing key falls back to a default: an empty string, a timestamp of 0 or
                // an id of 0.
                this.favorites.add(new FavoriteItem(sharedPreferences.getString("favorites" + String.valueOf(slot) + "Name", ""), sharedPreferences.getLong("favorites" + String.valueOf(slot) + "Timestamp", 0), sharedPreferences.getString("favorites" + String.valueOf(slot) + "Background", ""), sharedPreferences.getInt("favorites" + String.valueOf(slot) + "Id", 0), sharedPreferences.getString("favorites" + String.valueOf(slot) + "Sounds", ""), sharedPreferences.getString("favorites" + String.valueOf(slot) + "Volumes", "")));
            } else if (!emptySlotFound) {
                // Only the first empty slot below the last favorite found is recorded, so deleted
                // slots are reused. For example, with a count of 2 and slots 0 and 2 in use, slot
                // 1 is empty and nextFavoriteId becomes 1.
                sharedPreferences.edit().putInt("nextFavoriteId", slot).apply();
                emptySlotFound = true;
            }
        }
        // With no gap, the next id is the slot after the last one scanned. For example, slots 0
        // and 1 in use give 2, and a count of 0 gives -1 + 1 = 0.
        if (!emptySlotFound) {
            sharedPreferences.edit().putInt("nextFavoriteId", slot + 1).apply();
        }
        // Sorts newest first: a larger timestamp returns -1 and so comes earlier, and equal
        // timestamps compare as 0.
        Collections.sort(this.favorites, new Comparator<FavoriteItem>() {
            @Override
            public int compare(FavoriteItem favoriteItem, FavoriteItem favoriteItem2) {
                if (favoriteItem.getTimestamp() > favoriteItem2.getTimestamp()) {
                    return -1;
                }
                return favoriteItem.getTimestamp() == favoriteItem2.getTimestamp() ? 0 : 1;
            }
        });
    }

    /**
     * Fills the catalog only when the list is empty, so repeated calls add nothing. Titles come
     * from the context's string resources, and resourceName is the name used elsewhere to look up
     * the matching drawable.
     */
    public void populateSounds(Context context) {
        if (this.sounds != null && this.sounds.size() <= 0) {
            // Arguments are id, group, position, title, resource name, category, default, music
            // and premium flags. Groups run from 1 to 17 with positions 1 to 3 each, and every
            // position-3 entry has the music flag set.
            this.sounds.add(new SoundItem(0, 1, 1, context.getResources().getString(R.string.nature_rain), "nature_rain", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(1, 1, 2, context.getResources().getString(R.string.nature_wind), "nature_wind", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(2, 1, 3, context.getResources().getString(R.string.music_piano), "music_piano", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(3, 2, 1, context.getResources().getString(R.string.nature_rain_roof), "nature_rain_roof", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(4, 2, 2, context.getResources().getString(R.string.nature_wind_trees), "nature_wind_trees", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(5, 2, 3, context.getResources().getString(R.string.music_guitar_electric), "music_guitar_electric", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(6, 3, 1, context.getResources().getString(R.string.nature_hail), "nature_hail", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(7, 3, 2, context.getResources().getString(R.string.nature_wind_chimes), "nature_wind_chimes", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(8, 3, 3, context.getResources().getString(R.string.music_guitar), "music_guitar", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(9, 4, 1, context.getResources().getString(R.string.nature_creek), "nature_creek", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(10, 4, 2, context.getResources().getString(R.string.nature_thunder), "nature_thunder", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(11, 4, 3, context.getResources().getString(R.string.music_guitar2), "music_guitar2", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(12, 5, 1, context.getResources().getString(R.string.nature_river), "nature_river", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(13, 5, 2, context.getResources().getString(R.string.nature_fire), "nature_fire", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(14, 5, 3, context.getResources().getString(R.string.music_ukulele), "music_ukulele", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(15, 6, 1, context.getResources().getString(R.string.nature_ocean_waves), "nature_ocean_waves", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(16, 6, 2, context.getResources().getString(R.string.nature_crickets), "nature_crickets", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(17, 6, 3, context.getResources().getString(R.string.music_ukulele2), "music_ukulele2", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(18, 7, 1, context.getResources().getString(R.string.nature_seagulls), "nature_seagulls", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(19, 7, 2, context.getResources().getString(R.string.nature_frogs), "nature_frogs", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(20, 7, 3, context.getResources().getString(R.string.music_relaxing), "music_relaxing", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(21, 8, 1, context.getResources().getString(R.string.nature_fountain), "nature_fountain", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(22, 8, 2, context.getResources().getString(R.string.nature_birds), "nature_birds", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(23, 8, 3, context.getResources().getString(R.string.music_choir), "music_choir", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(24, 9, 1, context.getResources().getString(R.string.nature_waterfall), "nature_waterfall", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(25, 9, 2, context.getResources().getString(R.string.zen_flute), "zen_flute", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(26, 9, 3, context.getResources().getString(R.string.music_angels), "music_angels", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(27, 10, 1, context.getResources().getString(R.string.zen_pink_noise), "zen_pink_noise", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(28, 10, 2, context.getResources().getString(R.string.zen_harp), "zen_harp", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(29, 10, 3, context.getResources().getString(R.string.zen_mystical_voices), "zen_mystical_voices", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(30, 11, 1, context.getResources().getString(R.string.zen_brown_noise), "zen_brown_noise", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(31, 11, 2, context.getResources().getString(R.string.zen_gong), "zen_gong", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(32, 11, 3, context.getResources().getString(R.string.music_dream), "music_dream", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(33, 12, 1, context.getResources().getString(R.string.zen_white_noise), "zen_white_noise", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(34, 12, 2, context.getResources().getString(R.string.zen_tibetan_bowls), "zen_tibetan_bowls", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(35, 12, 3, context.getResources().getString(R.string.music_violin), "music_violin", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(36, 13, 1, context.getResources().getString(R.string.civilization_ceiling_fan), "civilization_ceiling_fan", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(37, 13, 2, context.getResources().getString(R.string.civilization_keyboard), "civilization_keyboard", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(38, 13, 3, context.getResources().getString(R.string.music_elevator), "music_elevator", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(39, 14, 1, context.getResources().getString(R.string.civilization_air_conditioner), "civilization_air_conditioner", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(40, 14, 2, context.getResources().getString(R.string.civilization_restaurant), "civilization_restaurant", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(41, 14, 3, context.getResources().getString(R.string.music_beat), "music_beat", SoundItem.Category.NATURE, false, true, false));
            this.sounds.add(new SoundItem(42, 15, 1, context.getResources().getString(R.string.civilization_refrigerator), "civilization_refrigerator", SoundItem.Category.NATURE, true, false, false));
            this.sounds.add(new SoundItem(43, 15, 2, context.getResources().getString(R.string.civilization_humming), "civilization_humming", SoundItem.Category.NATURE, false, false, false));
            this.sounds.add(new SoundItem(44, 15, 3, context.getResources().getString(R.string.music_music_box), "music_music_box", SoundItem.Category.NATURE, false, true, false));
            // The last six entries, ids 45 to 50 in groups 16 and 17, are the only ones with the
            // premium flag set.
            this.sounds.add(new SoundItem(45, 16, 1, context.getResources().getString(R.string.civilization_washing_machine), "civilization_washing_machine", SoundItem.Category.NATURE, false, false, true));
            this.sounds.add(new SoundItem(46, 16, 2, context.getResources().getString(R.string.civilization_train), "civilization_train", SoundItem.Category.NATURE, true, false, true));
            this.sounds.add(new SoundItem(47, 16, 3, context.getResources().getString(R.string.music_music_box2), "music_music_box2", SoundItem.Category.NATURE, false, true, true));
            this.sounds.add(new SoundItem(48, 17, 1, context.getResources().getString(R.string.nature_submersed), "nature_submersed", SoundItem.Category.NATURE, false, false, true));
            this.sounds.add(new SoundItem(49, 17, 2, context.getResources().getString(R.string.zen_didgeridoo), "zen_didgeridoo", SoundItem.Category.NATURE, false, false, true));
            this.sounds.add(new SoundItem(50, 17, 3, context.getResources().getString(R.string.music_tropical_beat), "music_tropical_beat", SoundItem.Category.NATURE, false, true, true));
        }
    }
}
