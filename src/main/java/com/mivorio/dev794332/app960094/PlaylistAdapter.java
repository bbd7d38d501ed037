package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track, in the row layout the screen passes. A row
 * shows the track's title and description, and the row of the playlist's current track shows the
 * current-track mark. A tap goes to the ItemClickListener, and a long press opens the row's
 * context menu, which the ItemLongClickListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        /**
         * position may be RecyclerView.NO_POSITION (-1) while the list is being changed.
         */
        void onPlaylistItemSelected(int position);
    }

    public interface ItemLongClickListener {
        /**
         * index may be RecyclerView.NO_POSITION (-1) while the list is being changed.
         */
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null without a playlist or for a position outside it.
     */
    public Object getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutId, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickListener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        // Setting the listener makes the row long-clickable; a long press then builds the menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                longClickListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // An empty description takes no room in the row.
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(item.description != null && item.description.length() > 0 ?
                View.VISIBLE : View.GONE);
        boolean current = playlist.getCurrentIndex() == position;
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final View currentMark;

        ViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            currentMark = row.findViewById(R.id.row_current);
        }
    }
}
