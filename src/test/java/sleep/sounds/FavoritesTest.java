/*
 * Exercises the favorites screen end to end. Taps on MainActivity's grid build a mix, the
 * favorites button opens FavoritesActivity through Launch.open, and a name plus OK saves the mix
 * under keys such as numberOfFavorites, favoritesNId and nextFavoriteId. The helpers follow the
 * order a user would: open, save, then close, which hands the finished screen's result back to
 * MainActivity. The tests cover listing, playing, pausing and deleting favorites, cancelling a
 * preview, the free version refusing a third favorite, and how loadFavorites picks slots and
 * orders the list.
 */
package sleep.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.data.SoundRepository;
import sleep.sounds.activities.FavoritesActivity;
import sleep.sounds.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    MainActivity main;
    FavoritesActivity favorites;
    SharedPreferences prefs;

    @Before
    public void start() {
        main = Launch.start().get();
        prefs = main.getSharedPreferences("sounds", 0);
    }

    void open() {
        // Launch.open reads the intent this click asked for, so it must come right after the
        // click, and it fails if anything other than FavoritesActivity was started.
        main.favoritesButton.performClick();
        favorites = Launch.open(main, FavoritesActivity.class).get();
    }

    void close(int button) {
        // The button must finish the screen, or Launch.back throws; Launch.back then delivers the
        // screen's result code and intent to MainActivity.
        favorites.findViewById(button).performClick();
        Launch.back(main, favorites);
    }

    void save(String name) {
        ((EditText) favorites.findViewById(R.id.etFavorites)).setText(name);
        // The pause lets the work posted by OK run before the next step reads the preferences.
        favorites.findViewById(R.id.btOk).performClick();
        Launch.pass(1000);
    }

    RecyclerView.ViewHolder row(int position) {
        RecyclerView rows = favorites.findViewById(R.id.rvFavorites);
        // RecyclerView has view holders only for rows that are laid out, so a position off screen
        // returns null here.
        return rows.findViewHolderForAdapterPosition(position);
    }

    void tap(int id) {
        // Three cells per row, so id 4 is row 1, column 1.
        main.soundButtons[id / 3][id % 3].performClick();
    }

    void saveTwoMixes() {
        // Leaves mix One as sound 1 and mix Two as sound 4 alone, because the second tap on 1
        // turns it off before 4 goes on.
        tap(1);
        open();
        save("One");
        close(R.id.btOk);
        tap(1);
        tap(4);
        open();
        save("Two");
        close(R.id.btOk);
    }

    @Test
    public void favoritesAreSavedListedPlayedPausedAndDeleted() {
        saveTwoMixes();
        assertEquals(2, prefs.getInt("numberOfFavorites", 0));
        assertEquals(R.drawable.favorites_playing, shadowOf(main.favoritesButton.getDrawable()).getCreatedFromResId());

        open();
        // The list is newest first, so Two, saved last, is at row 0 and One is at row 1.
        assertEquals("Two", ((TextView) row(0).itemView.findViewById(R.id.tvName)).getText().toString());
        assertEquals("One", ((TextView) row(1).itemView.findViewById(R.id.tvName)).getText().toString());
        row(1).itemView.performClick();
        assertTrue(Launch.playing(1));
        assertFalse(Launch.playing(4));
        // One was saved first, into slot 0, so its id is 0.
        assertEquals(0, prefs.getInt("playingFavoriteId", -1));

        Launch.pass(100);
        row(1).itemView.findViewById(R.id.ibPlay).performClick();
        assertTrue(prefs.getBoolean("isPaused", false));

        // Deletes Two, which holds slot 1; after the confirmation, the count drops to 1,
        // favorites1Id is gone and nextFavoriteId points back at the freed slot.
        row(0).itemView.findViewById(R.id.ibClose).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.pass(100);
        assertEquals(1, prefs.getInt("numberOfFavorites", 0));
        assertEquals(-1, prefs.getInt("favorites1Id", -1));
        assertEquals("the freed slot is next", 1, prefs.getInt("nextFavoriteId", 0));
        assertEquals(1, ((RecyclerView) favorites.findViewById(R.id.rvFavorites)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAFavoritePausedOnTheMainScreenPlaysIt() {
        saveTwoMixes();
        open();
        row(1).itemView.performClick();
        // OK keeps the favorite that was played. The main screen's button then pauses it, and
        // tapping the same row again must resume playback, not turn it off.
        close(R.id.btOk);
        main.pausePlayButton.performClick();

        open();
        row(1).itemView.performClick();
        Launch.pass(100);
        assertFalse(prefs.getBoolean("isPaused", false));
        assertTrue(Launch.playing(1));
        assertEquals(R.drawable.pause, shadowOf(row(1).itemView.findViewById(R.id.ibPlay).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cancelPutsBackTheMixFromBeforeThePreview() {
        saveTwoMixes();
        open();
        // Previewing One replaces the mix; Cancel must then bring back Two's sound 4 and stop
        // sound 1.
        row(1).itemView.performClick();
        assertTrue(Launch.playing(1));
        close(R.id.btCancel);
        assertTrue(Launch.playing(4));
        assertFalse(Launch.playing(1));
    }

    @Test
    public void theFreeVersionSavesNoThirdFavorite() {
        saveTwoMixes();
        open();
        // With two favorites saved, the third save is refused and the screen stays open; after
        // setActive(true) the same save is accepted.
        save("Three");
        assertEquals(2, prefs.getInt("numberOfFavorites", 0));
        assertFalse(favorites.isFinishing());

        SoundRepository.getInstance().setActive(true);
        save("Three");
        assertEquals(3, prefs.getInt("numberOfFavorites", 0));
    }

    @Test
    public void loadingFavoritesTakesTheFirstFreeSlotAndSortsNewestFirst() {
        // Slots 0, 1 and 3 are taken, so slot 2 is the first free one. Timestamps 30, 20 and 10
        // put the ids in the order 1, 3, 0.
        prefs.edit().putInt("numberOfFavorites", 3)
                .putInt("favorites0Id", 0).putLong("favorites0Timestamp", 10)
                .putInt("favorites1Id", 1).putLong("favorites1Timestamp", 30)
                .putInt("favorites3Id", 3).putLong("favorites3Timestamp", 20).commit();
        SoundRepository.getInstance().loadFavorites(prefs);
        assertEquals(2, prefs.getInt("nextFavoriteId", 0));
        assertEquals(1, SoundRepository.getInstance().getFavorites().get(0).getId());
        assertEquals(3, SoundRepository.getInstance().getFavorites().get(1).getId());
        assertEquals(0, SoundRepository.getInstance().getFavorites().get(2).getId());

        // Moving slot 3 to slot 2 fills slots 0 to 2, so the next free slot becomes 3.
        prefs.edit().remove("favorites3Id").putInt("favorites2Id", 2).commit();
        SoundRepository.getInstance().loadFavorites(prefs);
        assertEquals(3, prefs.getInt("nextFavoriteId", 0));
    }
}
