/*
 * Lists saved sound mixes from SoundRepository and lets the user save the current mix under a
 * name. On open it takes a snapshot of the playing favorite id, active sounds and volumes from the
 * "sounds" preferences into currentFavorite. If favoritePending is true when the user focuses the
 * name field or cancels, applyFavorite restores that snapshot through MainActivity. saveFavorite
 * writes five keys under a prefix built from "nextFavoriteId", raises "numberOfFavorites", then
 * reloads the list from preferences into the adapter. The static favoritePending and
 * FavoritesAdapter.playingId hold state across the activity and the adapter, and each is reset
 * when the screen opens.
 */
package sleep.sounds.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FavoritesAdapter;
import app.data.SoundRepository;
import app.models.FavoriteItem;

import sleep.sounds.R;

public class FavoritesActivity extends Activity {
    RecyclerView favoritesList;
    EditText nameEdit;
    ImageButton saveButton;
    Button okButton;
    Button cancelButton;
    LinearLayout mainLayout = null;
    FavoriteItem currentFavorite = null;
    /**
     * Static, so it is reset in onCreate; this class only ever sets it to false.
     */
    public static boolean favoritePending = false;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        // The same value is written each time the adapter's playing row is cleared in this class.
        FavoritesAdapter.playingId = -2;
        favoritePending = false;

        setContentView(R.layout.activity_favorites);

        prefs = getSharedPreferences("sounds", MODE_PRIVATE);
        favoritesList = findViewById(R.id.rvFavorites);
        nameEdit = findViewById(R.id.etFavorites);
        saveButton = findViewById(R.id.ibSave);
        okButton = findViewById(R.id.btOk);
        cancelButton = findViewById(R.id.btCancel);
        mainLayout = findViewById(R.id.llMain);

        // These empty listeners take taps inside the panel, so they don't reach mainLayout, whose
        // click acts as OK.
        findViewById(R.id.llContent).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // do nothing, catch touches
            }
        });

        findViewById(R.id.llBottom).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {// do nothing, catch touches
            }
        });

        FavoritesAdapter adapter = new FavoritesAdapter();
        favoritesList.setAdapter(adapter);
        adapter.setItems(SoundRepository.getInstance().getFavorites());
        favoritesList.setLayoutManager(new LinearLayoutManager(this));

        // Snapshot of what was playing when the screen opened; missing keys give -1 and empty
        // strings.
        currentFavorite = new FavoriteItem("bufferBean", 0, "", prefs.getInt("playingFavoriteId", -1),
                prefs.getString("soundsActive", ""), prefs.getString("volumes", ""));

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name just closes. Otherwise the save goes ahead only if the repository
                // reports active or at most one favorite exists; for example, with
                // "numberOfFavorites" at 3 and nothing active, OK does nothing.
                if (nameEdit.getText().toString().equals("")) {
                    finish();
                } else if (SoundRepository.getInstance().isActive()
                        || prefs.getInt("numberOfFavorites", 0) <= 1) {
                    saveFavorite();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike OK, this button saves any non-empty name without checking the repository
                // state or the favorites count.
                if (!nameEdit.getText().toString().equals("")) {
                    saveFavorite();
                }
            }
        });

        nameEdit.setOnClickListener(new View.OnClickListener() {
            // Tapping the field while a favorite is pending clears the adapter highlight and
            // restores the mix that was playing on open.
            public void onClick(View v) { // unfocus a playing favorite
                if (favoritePending) {
                    favoritePending = false;
                    FavoritesAdapter.playingId = -2;
                    favoritesList.getAdapter().notifyDataSetChanged();
                    applyFavorite(getBaseContext(), currentFavorite);
                }
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always clears the highlight, even when nothing is pending; the
                // snapshot is applied first only when something is pending.
                if (hasFocus) {
                    if (favoritePending) {
                        applyFavorite(getBaseContext(), currentFavorite);
                    }

                    // unfocus a playing favorite
                    favoritePending = false;
                    FavoritesAdapter.playingId = -2;
                    favoritesList.getAdapter().notifyDataSetChanged();
                }
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap outside the panel follows the same rules as OK.
                okButton.performClick();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restores the opening mix before closing, so a favorite that was only tried out
                // does not keep playing.
                if (favoritePending) {
                    applyFavorite(getBaseContext(), currentFavorite);
                }
                finish(); // cancel without changes
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraw the rows on return so the playing highlight matches the current static state.
        favoritesList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Needs MainActivity.getInstance() to be non-null, and a null item returns before anything is
     * touched. All sounds are stopped first, then the favorite's id, sounds and volumes go into
     * preferences. restoreVolumes, restoreSounds and refreshPlayer then rebuild playback. apply()
     * updates the in-memory preferences at once, so these later reads see the new values.
     */
    public static void applyFavorite(Context context, FavoriteItem item) {
        if (item == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("sounds", MODE_PRIVATE);

        MainActivity.getInstance().stopAllSounds();

        prefs.edit().putInt("playingFavoriteId", item.getId()).apply();

        prefs.edit().putString("soundsActive", item.getSounds()).apply();
        prefs.edit().putString("volumes", item.getVolumes()).apply();
        MainActivity.restoreVolumes(prefs);

        MainActivity.getInstance().restoreSounds();
        MainActivity.getInstance().refreshPlayer();
    }

    //  save the active list of sounds as a new favorite
    private void saveFavorite() {
        // Each key is "favorites" plus the id plus a field name; with "nextFavoriteId" at 4 this
        // writes "favorites4Name", "favorites4Sounds", "favorites4Volumes", "favorites4Timestamp",
        // and "favorites4Id" set to 4. A missing id counts as 0.
        prefs.edit().putString("favorites" + String.valueOf(prefs.getInt("nextFavoriteId", 0)) + "Name",
                nameEdit.getText().toString()).apply();
        prefs.edit().putString("favorites" + String.valueOf(prefs.getInt("nextFavoriteId", 0)) + "Sounds",
                currentFavorite.getSounds()).apply();
        prefs.edit().putString("favorites" + String.valueOf(prefs.getInt("nextFavoriteId", 0)) + "Volumes",
                currentFavorite.getVolumes()).apply();
        prefs.edit().putLong("favorites" + String.valueOf(prefs.getInt("nextFavoriteId", 0)) + "Timestamp",
                System.currentTimeMillis()).apply();
        prefs.edit().putInt("favorites" + String.valueOf(prefs.getInt("nextFavoriteId", 0)) + "Id",
                prefs.getInt("nextFavoriteId", 0)).apply();

        findViewById(R.id.llNewFavorite).setVisibility(View.GONE);
        prefs.edit().putInt("numberOfFavorites", prefs.getInt("numberOfFavorites", 0) + 1).apply();
        // The newly saved favorite becomes the playing one, and the main screen's favorites icon
        // switches to its playing image to match.
        prefs.edit().putInt("playingFavoriteId", prefs.getInt("nextFavoriteId", 0)).apply();

        MainActivity.getInstance().favoritesButton.setImageResource(R.drawable.favorites_playing);

        // The list is reloaded from preferences so the new entry is included, then scrolled to the
        // top.
        SoundRepository.getInstance().loadFavorites(prefs);
        ((FavoritesAdapter) favoritesList.getAdapter()).setItems(SoundRepository.getInstance().getFavorites());
        favoritesList.scrollToPosition(0);
        favoritesList.getAdapter().notifyItemChanged(0);
        nameEdit.getText().clear();
        hideKeyboard(this);
        MainActivity.getInstance().refreshPlayer();
    }

    /**
     * Needs a window token, so it takes one from the focused view or, when nothing has focus, from
     * a fresh view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
