/*
 * Backs the mixer list: one row per active sound, with an icon, a title, a volume slider and a
 * remove button. Slider drags write the new volume to both the repository's SoundItem and the
 * player service's sound manager. They also clear the playing-favorite marker, because the mix no
 * longer matches a saved favorite. Removing a row drops it from the list, tells the sound manager
 * to remove it, and records its id in removedIds for the caller to read.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.data.SoundRepository;
import app.models.SoundItem;
import sleep.sounds.R;
import sleep.sounds.activities.MainActivity;

public class MixerAdapter extends RecyclerView.Adapter<MixerAdapter.MixerHolder> {
    private ArrayList<SoundItem> items = null;
    SharedPreferences prefs = null;
    /**
     * Ids of sounds removed from this list, in removal order. The getter returns the live list,
     * and setRemovedIds replaces it.
     */
    ArrayList<Integer> removedIds = new ArrayList<>();

    public ArrayList<Integer> getRemovedIds() {
        return this.removedIds;
    }

    @Override
    public void onBindViewHolder(MixerHolder mixerHolder, int position) {
        final SoundItem item = this.items.get(position);
        mixerHolder.getNameView().setText(item.getTitle());
        // Volume is a 0–1 float and the slider works in whole percent; for example, a volume of
        // 0.5 gives progress 50.
        mixerHolder.getVolumeBar().setProgress((int) (item.getVolume() * 100.0f));
        final Context context = mixerHolder.getNameView().getContext();
        // The icon is looked up by the sound's resource name among the app's drawables; if no
        // drawable has that name, getIdentifier returns 0.
        mixerHolder.starButton.setImageResource(context.getResources().getIdentifier(item.getResourceName(), "drawable", context.getPackageName()));
        mixerHolder.getVolumeBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress call during binding does not
                // push volumes or reset the favorite.
                if (fromUser) {
                    // Indexing the repository list by id works because populateSounds adds its
                    // sounds with ids 0 to 50 in list order.
                    SoundItem soundItem = SoundRepository.getInstance().getSounds().get(item.getId());
                    // Reverses the binding scale; for example, progress 73 becomes volume 0.73.
                    float volume = progress / 100.0f;
                    soundItem.setVolume(volume);
                    MainActivity.getInstance().playerService.soundManager.setSoundVolume(item.getId(), volume);
                    // Any manual volume change means the mix no longer matches a favorite, so the
                    // favorites icon and playingFavoriteId (set to -1) are reset.
                    MainActivity.getInstance().favoritesButton.setImageResource(R.drawable.favorites);
                    MixerAdapter.this.prefs.edit().putInt("playingFavoriteId", -1).apply();
                }
            }
        });
        mixerHolder.getCloseButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Searches by id, because an earlier removal can leave a bound position out of
                // date.
                int index;
                int i = 0;
                while (true) {
                    if (i >= MixerAdapter.this.items.size()) {
                        index = -1;
                        break;
                    } else if (MixerAdapter.this.items.get(i).getId() == item.getId()) {
                        index = i;
                        break;
                    } else {
                        i++;
                    }
                }
                // The id is read before removal, while the index still points at this item.
                MixerAdapter.this.removedIds.add(MixerAdapter.this.items.get(index).getId());
                MixerAdapter.this.items.remove(index);
                MixerAdapter.this.notifyItemRemoved(index);
                // Stops the sound in the player after the list update, using the captured item's
                // id.
                MainActivity.getInstance().playerService.soundManager.removeSound(context, item.getId());
            }
        });
    }

    public void setItems(ArrayList<SoundItem> items) {
        this.items = items;
    }

    @Override
    public MixerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        this.prefs = viewGroup.getContext().getSharedPreferences("sounds", Context.MODE_PRIVATE);
        return new MixerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mixer, viewGroup, false));
    }

    public void setRemovedIds(ArrayList<Integer> removedIds) {
        this.removedIds = removedIds;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class MixerHolder extends RecyclerView.ViewHolder {
        private ImageButton closeButton = null;
        private TextView nameView = null;
        private ImageButton starButton = null;
        private SeekBar volumeBar = null;

        public MixerHolder(View view) {
            super(view);
            this.closeButton = view.findViewById(R.id.ibClose);
            this.starButton = view.findViewById(R.id.ibStar);
            this.nameView = view.findViewById(R.id.tvName);
            this.volumeBar = view.findViewById(R.id.sbVolume);
        }

        public ImageButton getCloseButton() {
            return this.closeButton;
        }

        public SeekBar getVolumeBar() {
            return this.volumeBar;
        }

        public TextView getNameView() {
            return this.nameView;
        }
    }
}
