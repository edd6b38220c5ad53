/*
 * Binds each playlist entry to a row that shows its title and description. The entry the playlist
 * reports as current gets a bold title and a solid background in the theme's highlight colour.
 * Other rows get back the background their layout was inflated with. Taps and long presses reach
 * the two listeners with the row's adapter position at the moment of the event. setPlaylist swaps
 * the data and redraws every row, and a null playlist shows no rows.
 */
package com.velneto.lounesmatoub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title and description, the current track in bold on a tinted background. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * May be null; getItemCount then reports zero, so onBindViewHolder is never called to read
     * from it.
     */
    public Playlist playlist;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextListener;
    /**
     * Resolved once in the constructor, so a later theme change does not reach rows already
     * adapted.
     */
    private final int currentColor;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        TypedValue value = new TypedValue();
        // When the theme defines colorControlHighlight, its resolved data is used as the tint;
        // otherwise the current row is light grey.
        currentColor = context.getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true)
                ? value.data : Color.LTGRAY;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the new playlist may differ in size, in content and in which
        // entry is current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        // The listeners read the holder's position when the event happens, not when the row is
        // created, because recycled rows show different positions. RecyclerView reports
        // NO_POSITION (-1) for a row that is being removed.
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the activity's context menu; the choice goes to onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Rows are recycled, so a row that was current must get its saved background back;
        // otherwise the tint would stay on whatever entry it shows next.
        holder.itemView.setBackground(current ? new ColorDrawable(currentColor) : holder.background);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /** The row's own (touch feedback) background, shown when the row is not current. */
        final Drawable background;

        RowHolder(View row) {
            super(row);
            // Read straight after inflation, before any bind replaces it, so it is always the
            // layout's own background.
            background = row.getBackground();
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}
