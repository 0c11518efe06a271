/*
 * Adapts a Playlist to a RecyclerView. Each row is inflated from the layout id given to the
 * constructor, and its text is filled in onBindViewHolder. Taps and context-menu requests are
 * turned into the row's current adapter position and passed to the optional listeners. A null
 * playlist shows no rows. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev455392.app978224;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the layout it is given (track_row_title and
 * track_row_description), with the current track's row activated. A tap on a row
 * selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackMenuListener {
        /** Fills the context menu of the track at index. */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // Either view may be missing from the given layout and come back null, so
            // onBindViewHolder checks each one before use.
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the adapter reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is invalidated rather than only the changed
        // ones.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a row that moved after binding still
                // reports its true index. During a pending layout update it is NO_POSITION and the
                // tap is ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Without an item the row is left as it was last bound.
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            // A null or empty title falls back to the track's location, so a track with no title
            // shows its location instead.
            holder.title.setText(TextUtils.isEmpty(item.title) ? item.location : item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE rather than INVISIBLE, so a row without a description takes no space for it.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        // The playlist is non-null here because getItem returned an item.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
