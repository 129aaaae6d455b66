/*
 * The adapter shows a Playlist that may be null or swapped through setPlaylist, which redraws
 * every row. Row positions equal track indexes, so a click or a menu passes the adapter position
 * straight on as a track index. Binding reads the playlist's currentIndex and playerState to label
 * the current row. Each RowHolder attaches its click and context-menu listeners once, when the row
 * is created, and reads its position again at each event.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen. A row shows its track's title, and whether it is the track the
 * player is playing or has paused. A tap goes to the screen's OnItemClickListener; a long press
 * opens the row's context menu, which the screen's ContextMenuListener fills, and which offers the
 * cache actions the screens handle (groups 11 to 19) when downloads are enabled.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
	}

	/** Download and play, download, cancel download, play, play now, pause, stop, restart, delete. */
	private static final int[] CACHE_MENU_LABELS = {
			R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
			R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play,
			R.string.audio_context_menu_play_now, R.string.audio_context_menu_pause,
			R.string.audio_context_menu_stop, R.string.audio_context_menu_restart,
			R.string.audio_context_menu_delete_download };
	/**
	 * Label i gets group 11 + i, e.g. the delete entry at index 8 is group 19; the item id carries
	 * the row position.
	 */
	private static final int FIRST_CACHE_MENU_GROUP = 11;

	private final LayoutInflater inflater;
	private final OnItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Null shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position) {
		// getItemCount gives no rows without a playlist, so binding only runs when it is set.
		row.title.setText(playlist.getItem(position).title);
		int state = 0;
		// Only the current row gets a label, and only while Playing or Paused.
		if (position == playlist.getCurrentIndex()) {
			if (playlist.playerState == AudioService.PlayerState.Playing) {
				state = R.string.track_playing;
			} else if (playlist.playerState == AudioService.PlayerState.Paused) {
				state = R.string.track_paused;
			}
		}
		// Rows are recycled, so the text must be cleared or a row could keep an earlier label.
		row.state.setText(state != 0 ? inflater.getContext().getString(state) : "");
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View row) {
			// The position can be RecyclerView.NO_POSITION (-1) while a layout is pending, and is
			// passed on as it is.
			itemClickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's own entries come first; the cache entries are appended after them.
			contextMenuListener.onCreateItemContextMenu(menu, position);
			if (AudioPrefs.isAutoDownloadEnabled()) {
				for (int i = 0; i < CACHE_MENU_LABELS.length; i++) {
					// Order 0 for all, so the entries appear in the order they are added.
					menu.add(FIRST_CACHE_MENU_GROUP + i, position, 0, CACHE_MENU_LABELS[i]);
				}
			}
		}
	}
}
