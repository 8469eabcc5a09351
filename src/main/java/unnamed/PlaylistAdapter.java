/*
 * Rows are read straight from the Playlist reference the adapter holds, so a change to the list
 * shows only after the adapter is notified. The row count is the playlist's size, or zero while
 * there is none, so onBindViewHolder, which reads the playlist without a null check, runs only
 * while a list is set. Taps and context menus report the holder's adapter position rather than the
 * position it was bound at.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev241078.app227891.AudioItem;
import com.mivorio.dev241078.app227891.AudioService;
import com.mivorio.dev241078.app227891.Playlist;
import com.mivorio.dev241078.app227891.R;

/**
 * The rows of a station's playlist in the row layout the screen gives (its views row_playing,
 * row_title and row_description). A tap on a row goes to ItemClickListener.onItemClick, a long
 * press opens the row's context menu through ContextMenuListener, and the row of the track the
 * player holds (playing, paused or preparing) shows the playing mark.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null stands for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws every row, since the new list may differ from the old one at any position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a position outside the list or while there is no list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the uri when the title is null or empty, so a track with title "" shows
        // its uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row leaves no blank line for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // The mark shows only on the playlist's current index and only while the player state is
        // not Stopped; that state is read from the playlist, so the mark moves only when the rows
        // are rebound.
        holder.playing.setVisibility(playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlayerState.Stopped ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final View playing;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            playing = row.findViewById(R.id.row_playing);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // The holder itself handles taps and menu creation, so a row needs no listener object
            // of its own.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION (-1) when the tap lands while the list is being
            // updated; the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule holds here, so a menu built during an update can be handed
            // -1.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
