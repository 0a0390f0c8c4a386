package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description of each track in the screen's row
 * layout (android.R.id.text1 and text2). The current track's row is activated, and also selected
 * while it plays. A tap gives the row's position to the item click listener; a long press opens
 * the context menu, which the menu listener fills for that position. Positions may be
 * RecyclerView.NO_POSITION for a row that has just left the list.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private final LayoutInflater layoutInflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.layoutInflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Swaps the playlist the rows show and redraws them.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.layoutInflater.inflate(this.rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder rowHolder, int position) {
        AudioItem audioItem = this.playlist.getItem(position);
        rowHolder.titleView.setText(audioItem.title);
        rowHolder.descriptionView.setText(audioItem.description);
        boolean current = this.playlist.isCurrentIndex(position);
        rowHolder.itemView.setActivated(current);
        rowHolder.itemView.setSelected(current && this.playlist.playerState == AudioService.PlaybackState.Playing);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(android.R.id.text1);
            this.descriptionView = (TextView)itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            PlaylistAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(contextMenu, this.getAdapterPosition());
        }
    }
}
