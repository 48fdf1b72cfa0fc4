/*
 * Shows the saved favorite mixes in a RecyclerView list and lets the user play, pause or delete
 * each one. State is shared through the "sounds" SharedPreferences and two static fields. Binding
 * reads the stored playing id and pause flag to set each row's icon and highlight. A row tap
 * either pauses the mix that is already playing or stops everything and starts the tapped one
 * through playFavorite. Deleting asks for confirmation, then removes the favorite's keys and
 * reloads the repository's favorites list.
 */
package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.data.SoundRepository;
import app.models.FavoriteItem;
import sleep.sounds.R;
import sleep.sounds.activities.FavoritesActivity;
import sleep.sounds.activities.MainActivity;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteHolder> {
    /**
     * Static so that every row's click handler sees the same playing state; onBindViewHolder
     * refreshes both fields from prefs whenever it binds the row that prefs mark as playing. Until
     * then isPlaying is false, so the first tap on any row goes down the play path.
     */
    public static int playingId = -2;
    static boolean isPlaying = false;
    /**
     * Stays null until setItems is called, and getItemCount dereferences it, so setItems must run
     * before the adapter is attached.
     */
    private ArrayList<FavoriteItem> items = null;
    /**
     * Assigned in onCreateViewHolder, which RecyclerView always calls before any onBindViewHolder
     * that reads it.
     */
    SharedPreferences prefs = null;

    public void setItems(ArrayList<FavoriteItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(FavoriteHolder favoriteHolder, int position) {
        final FavoriteItem item = this.items.get(position);
        favoriteHolder.getNameView().setText(item.getName());
        final Context context = favoriteHolder.getNameView().getContext();
        // A row counts as playing when its id equals the stored playingFavoriteId, which is -1
        // when none is set. The isPaused flag then picks a pause icon (sound running) or a play
        // icon (paused), and the row gets the light-gray highlight.
        if (this.prefs.getInt("playingFavoriteId", -1) == item.getId()) {
            if (!this.prefs.getBoolean("isPaused", false)) {
                favoriteHolder.getPlayButton().setBackgroundResource(R.drawable.pause);
                isPlaying = true;
            } else {
                favoriteHolder.getPlayButton().setBackgroundResource(R.drawable.play);
                isPlaying = false;
            }
            // Copies the stored id into the static field so the click handlers below compare
            // against the same value.
            playingId = this.prefs.getInt("playingFavoriteId", -1);
            favoriteHolder.getRow().setBackgroundColor(context.getResources().getColor(R.color.colorTextLightGray));
        } else {
            favoriteHolder.getPlayButton().setBackgroundResource(R.drawable.play);
            favoriteHolder.getRow().setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundItem));
        }
        // The play button forwards its tap to the row, so both share one code path; this cast
        // requires the button's direct parent to be a LinearLayout.
        favoriteHolder.getPlayButton().setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View view) {
                ((LinearLayout) view.getParent()).performClick();
            }
        });
        favoriteHolder.getRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoritesActivity.favoritePending = true;
                // Tapping the favorite that is already playing pauses it instead of restarting it
                if (playingId == item.getId() && isPlaying) {
                    isPlaying = false;
                    view.findViewById(R.id.ibPlay).setBackgroundResource(R.drawable.play);
                    // These MainActivity flags are changed only around the simulated pause tap and
                    // put back right after it, so its handler sees the changed values during this
                    // one call only.
                    MainActivity.restoringSounds = true;
                    MainActivity.autoPausing = false;
                    MainActivity.getInstance().pausePlayButton.performClick();
                    MainActivity.autoPausing = true;
                    MainActivity.restoringSounds = false;
                    return;
                }
                // Play path: stop every sound, and if prefs say the player is paused, tap the
                // pause button once so the new mix starts audible, then load the favorite.
                MainActivity.getInstance().stopAllSounds();
                if (FavoritesAdapter.this.prefs.getBoolean("isPaused", false)) {
                    MainActivity.autoPausing = false;
                    MainActivity.getInstance().pausePlayButton.performClick();
                    MainActivity.autoPausing = true;
                }
                FavoritesAdapter.playFavorite(context, item.getId());
                playingId = item.getId();
                isPlaying = true;
                // Rebinds every row so the old row loses its highlight. playFavorite stored the
                // new playingFavoriteId with apply(), which updates the in-memory prefs at once,
                // so the rebind already sees it.
                FavoritesAdapter.this.notifyDataSetChanged();
            }
        });
        favoriteHolder.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.delete_favorite));
                builder.setMessage(String.format(Locale.getDefault(), "%s", context.getResources().getString(R.string.are_you_sure)));
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Finds the row by id rather than by the bound position, because earlier
                        // deletions shift positions. For example, with [A, B, C], after A is
                        // deleted, C's captured position is 2 but its index is now 1.
                        int index;
                        int i = 0;
                        while (true) {
                            if (i >= FavoritesAdapter.this.items.size()) {
                                index = -1;
                                break;
                            } else if (FavoritesAdapter.this.items.get(i).getId() == item.getId()) {
                                index = i;
                                break;
                            } else {
                                i++;
                            }
                        }
                        FavoritesAdapter.this.items.remove(index);
                        FavoritesAdapter.this.notifyItemRemoved(index);
                        // Decrements the stored favorite count and drops this favorite's keys.
                        // loadFavorites then rebuilds the repository's list and recomputes
                        // nextFavoriteId, so the freed slot can be reused. The rebuilt list is a
                        // new object, not the adapter's items.
                        FavoritesAdapter.this.prefs.edit().putInt("numberOfFavorites", FavoritesAdapter.this.prefs.getInt("numberOfFavorites", 0) - 1).apply();
                        FavoritesAdapter.this.prefs.edit().remove("favorites" + String.valueOf(item.getId()) + "Name").apply();
                        FavoritesAdapter.this.prefs.edit().remove("favorites" + String.valueOf(item.getId()) + "Sounds").apply();
                        FavoritesAdapter.this.prefs.edit().remove("favorites" + String.valueOf(item.getId()) + "Volumes").apply();
                        FavoritesAdapter.this.prefs.edit().remove("favorites" + String.valueOf(item.getId()) + "Timestamp").apply();
                        FavoritesAdapter.this.prefs.edit().remove("favorites" + String.valueOf(item.getId()) + "Id").apply();
                        SoundRepository.getInstance().loadFavorites(FavoritesAdapter.this.prefs);
                    }
                });
                // show() does not block, so refreshPlayer runs as soon as the dialog opens, before
                // the user answers.
                builder.create().show();
                MainActivity.getInstance().refreshPlayer();
            }
        });
    }

    @Override
    public FavoriteHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The same "sounds" file that playFavorite reads and writes.
        this.prefs = viewGroup.getContext().getSharedPreferences("sounds", Context.MODE_PRIVATE);
        return new FavoriteHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorites, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Makes a favorite the active mix by copying its stored Sounds and Volumes strings into the
     * "soundsActive" and "volumes" keys. Those keys are written first so that the restore calls
     * that follow read the new mix; a missing favorite copies empty strings. Afterwards it records
     * the id as playing, switches the favorites button icon and refreshes the player.
     */
    public static void playFavorite(Context context, int favoriteId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sounds", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("soundsActive", sharedPreferences.getString("favorites" + String.valueOf(favoriteId) + "Sounds", "")).apply();
        sharedPreferences.edit().putString("volumes", sharedPreferences.getString("favorites" + String.valueOf(favoriteId) + "Volumes", "")).apply();
        MainActivity.restoreVolumes(sharedPreferences);
        MainActivity.getInstance().restoreSounds();
        sharedPreferences.edit().putInt("playingFavoriteId", favoriteId).apply();
        MainActivity.getInstance().favoritesButton.setImageResource(R.drawable.favorites_playing);
        MainActivity.getInstance().refreshPlayer();
    }

    /**
     * Looks up the four row views once per inflated layout, so rebinding does not search the view
     * tree again.
     */
    public static class FavoriteHolder extends RecyclerView.ViewHolder {
        private ImageButton closeButton = null;
        private TextView nameView = null;
        private ImageButton playButton = null;
        private LinearLayout row = null;

        public FavoriteHolder(View view) {
            super(view);
            this.row = view.findViewById(R.id.llRow);
            this.closeButton = view.findViewById(R.id.ibClose);
            this.nameView = view.findViewById(R.id.tvName);
            this.playButton = view.findViewById(R.id.ibPlay);
        }

        public ImageButton getCloseButton() {
            return this.closeButton;
        }

        public ImageButton getPlayButton() {
            return this.playButton;
        }

        public LinearLayout getRow() {
            return this.row;
        }

        public TextView getNameView() {
            return this.nameView;
        }
    }
}
