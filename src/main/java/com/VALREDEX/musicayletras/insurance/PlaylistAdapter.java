/*
 * Binds a Playlist's AudioItems to RecyclerView rows inflated from the given layout, which must
 * contain TextViews with the ids title and description. Clicks and context-menu requests go to the
 * two listeners with the row's adapter position, which is the playlist's list index. setPlaylist
 * swaps the data and redraws every row.
 */
package com.VALREDEX.musicayletras.insurance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each row with its title and description; the current track's row is
 * marked (activated). A tap selects a track, a long-press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at a position, null for none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Not null here, because RecyclerView binds only positions below getItemCount, and
        // hasIndex accepts all of them.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Compares the list index with the current index, so a current index of -1 activates no
        // row.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the data is
            // changing; the listener receives that value as it is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
