/*
 * Binds a Playlist to RecyclerView rows: row count and items come from the playlist, and a row is
 * bold and activated when the playlist says it is current. RowHolder turns taps and long presses
 * into the screen's listeners by adapter position. Screens call addCacheActions while filling that
 * context menu; it adds cache and player actions whose group id names the action and whose item id
 * carries the row index.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, the current one in bold. A tap selects a
 * track; a long press opens the track's context menu, which the screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemSelected(int index);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Replaced through setPlaylist, which redraws every row; null shows an empty list.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
							Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		// Null when no playlist is set; an index out of range is left to Playlist.itemAt.
		return this.playlist != null ? this.playlist.itemAt(index) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Rows are only bound for positions below getItemCount, which is 0 without a playlist, so
		// playlist is non-null here.
		boolean current = this.playlist.isCurrent(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty or null description hides its view; both branches set visibility, so recycled
		// rows are reset either way.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		holder.itemView.setActivated(current);
	}

	/**
	 * Adds the cache and playback actions of a remote file's row (groups 11 to 19, item id = row)
	 * as its cache state allows. The screens handle them in onContextItemSelected.
	 */
	static void addCacheActions(ContextMenu menu, int index, Playlist playlist, AudioCacheService cache, AudioService player) {
		AudioItem item = playlist.itemAt(index);
		// Asset tracks, other schemes and live streams get no cache actions, and no pause or stop
		// either, since the method returns first.
		if (item == null || !item.isDownloadable() || item.source.isLive()) {
			return;
		}
		// Without a cache service CacheItem.empty() is read instead; a queued or downloading state
		// then adds no cancel entry, as cancelling needs the service.
		CacheItem cached = cache != null ? cache.getCacheItem(item.url) : CacheItem.empty();
		// A kept download offers play (14), play from start (18) and delete download (19).
		if (cached.keep) {
			menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(18, index, Menu.NONE, R.string.audio_context_menu_play_from_start);
			menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
		} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
			if (cache != null) {
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
		} else {
			// Neither kept nor in progress: play (15), download and play (11), or download only
			// (12).
			menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
		}
		// Pause and stop only go on the row playing now: the player's playlist must match this one
		// and this row must be its current index.
		if (player != null && playlist.matches(player.getPlaylist()) && playlist.isCurrent(index)) {
			if (player.isPlaying()) {
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
			}
			if (player.hasTrack()) {
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			this.title = row.findViewById(R.id.row_title);
			this.description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// getAdapterPosition is NO_POSITION while the row is being removed or before the data
			// change is laid out; such taps are dropped.
			if (position != RecyclerView.NO_POSITION && AudioListAdapter.this.clickListener != null) {
				AudioListAdapter.this.clickListener.onItemSelected(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && AudioListAdapter.this.menuListener != null) {
				AudioListAdapter.this.menuListener.populateContextMenu(menu, position);
			}
		}
	}
}
