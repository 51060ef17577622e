/*
 * Binds a Playlist to list rows and sends row taps and long presses back through the two listeners
 * given at construction. Each ViewHolder registers itself as its row's click and context-menu
 * listener. At event time it asks for its current adapter position, so callbacks get the position
 * the row holds then. setPlaylist swaps the data and rebinds every row. Binding reads the item,
 * whether it is current, and the player state, all from the same Playlist.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track in bold with
 * its player state. A tap calls onItemClick, a long press builds the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * An inner class, not static, so it can reach the adapter's two listeners; there is one holder
     * per inflated row, reused as rows scroll.
     */
    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not stored at bind time, so it follows a
            // row that has moved since it was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-private and replaceable, so tests can read which playlist the screen shows; null
     * until a playlist is given.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Tells the list that everything may have changed, so every visible row is bound again
        // against the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        // For example, a current item titled Tone B whose state is named Paused shows as "Tone B
        // (Paused)"; every other row shows the bare title.
        holder.title.setText(current ? item.title + " (" + playlist.playerState.name() + ")" : item.title);
        // Both branches set the style, because a recycled holder may still be bold from the row it
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }
}
