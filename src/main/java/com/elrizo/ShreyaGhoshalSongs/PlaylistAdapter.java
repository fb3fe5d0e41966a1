/*
 * Binds a Playlist to RecyclerView rows: each row shows a track's title and description, the
 * current track gets a marker and a bold title, and taps and long presses are passed on to the
 * listeners with the row's position. setPlaylist swaps the data and redraws every row.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays the row,
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, which also moves the current-track mark when the index changed.
		this.notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return this.playlist == null ? null : this.playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so onBindViewHolder is never reached with a null
		// playlist.
		return this.playlist == null ? 0 : this.playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The position is read at click time rather than captured at creation, since
				// holders are reused for other rows; it can be RecyclerView.NO_POSITION (-1)
				// during a layout change.
				PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				PlaylistAdapter.this.menuListener.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = this.getItem(position);
		// Only one row can be current, because isCurrentIndex compares with the single current
		// index.
		boolean current = this.playlist.isCurrentIndex(position);
		holder.title.setText(current ? "\u25B6 " + item.title : item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description hides its line, so the row shrinks to the title.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title, description;

		ViewHolder(View view) {
			super(view);
			this.title = view.findViewById(R.id.track_row_title);
			this.description = view.findViewById(R.id.track_row_description);
		}
	}
}
