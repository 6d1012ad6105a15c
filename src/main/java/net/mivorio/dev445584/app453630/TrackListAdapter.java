/*
 * Maps a Playlist onto RecyclerView rows built from the layout id passed in, binding each item's
 * title and description and marking the playlist's current index as selected. Row holders register
 * themselves as click and context-menu listeners and pass the row's adapter position to the two
 * callbacks, so the caller decides what a tap or the menu does. setPlaylist swaps the data and
 * rebinds every row; while the playlist is null the list has no rows.
 */
package net.mivorio.dev445584.app453630;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a page's playlist: title and description, a tap plays, a long press opens the track menu. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    /**
     * Receives the adapter position of the tapped row, read when the tap happens rather than when
     * the row was bound.
     */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Lets the caller fill the context menu of a long-pressed row; the index is the adapter
     * position, as for taps.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced through setPlaylist and may be null, in which case getItemCount reports no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size, items and current
        // index.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // No null check is needed: RecyclerView only binds positions below getItemCount, which is
        // 0 while the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Null and empty descriptions are treated alike, and GONE rather than INVISIBLE keeps an
        // empty description from taking space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The selected flag changes only when a row is bound again, as setPlaylist does for all
        // rows.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * Views are looked up once per holder, and the listeners are set here, so a recycled row
         * needs no rebinding of listeners.
         */
        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
