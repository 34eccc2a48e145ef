/*
 * Keeps a Playlist and draws one row per track, reading the current index and playbackState from
 * the playlist and each track's download state from AudioCacheService. Attaching to a RecyclerView
 * binds that service; once connected, the adapter becomes its listener, and each state change
 * posts one shared redraw to the main thread. Detaching clears the listener, unbinds and drops any
 * pending redraw, in that order. Context menu entries are built per long press from the same
 * playlist and cache state, so they match what the row showed.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;

/**
 * The rows of an audio screen's playlist. A row shows the track's title, the playing or paused
 * mark of the playlist's current track and the track's download state; a tap reports the position
 * to the ItemSelectListener, and a long press opens the context menu of the TrackContextMenuListener
 * followed by the adapter's own play and download entries (groups 11 to 19, item id = position).
 * The download states come from AudioCacheService, which the adapter binds while it is attached.
 * Row layouts hold the ids row_state (ImageView), row_title and row_cache_state (TextView).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemSelectListener {
		void onItemSelected(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * A handler of the chosen entry reads the action from its group and the track from its item
	 * id, which addTrackEntries sets to the row's position.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_REPLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	private final Context context;
	private final ItemSelectListener selectListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Records whether bindService succeeded, so onDetachedFromRecyclerView unbinds only a
	 * connection that was bound; Android throws IllegalArgumentException when unbinding one that
	 * was not.
	 */
	private boolean cacheBound;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance, so removeCallbacks in onDetachedFromRecyclerView can drop a
	 * redraw that was posted but has not yet run.
	 */
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheService.setListener(new CacheListener() {
				@Override
				public void onStateChanged(String key, CacheState state) {
					// The cache task changes states off the main thread, so the redraw is posted.
					handler.post(redraw);
				}
			});
			// Rows drawn before the connection showed no download state, because getCacheStateText
			// returns 0 while cacheService is null; this redraw fills them in.
			notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later redraws show no download state and the menus offer download entries as for an
			// unsaved track, until a new connection arrives.
			cacheService = null;
		}
	};

	public PlaylistAdapter(Context context, ItemSelectListener selectListener,
			TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		if (cacheBound) {
			if (cacheService != null) {
				// The listener is cleared before unbinding so the service stops posting redraws to
				// an adapter that no longer has a list.
				cacheService.setListener(null);
			}
			context.unbindService(cacheConnection);
			handler.removeCallbacks(redraw);
			cacheBound = false;
			cacheService = null;
		}
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// isCurrentIndex is false for -1, so no row is marked while nothing is current; with
		// currentIndex 2, only row 2 is bold and may carry an icon.
		boolean current = playlist.isCurrentIndex(position);
		// An untitled track shows its address instead, whether the title is null or empty.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Only the current row takes the playlist's state; for any other row state is null and the
		// icon is hidden.
		AudioService.PlaybackState state = current ? playlist.playbackState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setImageDrawable(null);
			// INVISIBLE keeps the icon's space in the layout, unlike the GONE used for the
			// download text below.
			holder.state.setVisibility(View.INVISIBLE);
		}
		int cacheText = getCacheStateText(item);
		if (cacheText != 0) {
			holder.cacheState.setText(cacheText);
			holder.cacheState.setVisibility(View.VISIBLE);
		} else {
			holder.cacheState.setVisibility(View.GONE);
		}
	}

	private boolean isDownloadable(AudioItem item) {
		// Live streams get neither a download state on their row nor download entries in their
		// menu.
		return item.isCacheable() && !item.trackType.isLiveStream();
	}

	/** The text of the track's download state, or 0 when the row shows none. */
	private int getCacheStateText(AudioItem item) {
		if (cacheService == null || !isDownloadable(item)) {
			return 0;
		}
		// Saved is checked first, so a cached file reads as saved even when getState still reports
		// an earlier ERROR or CANCELLED.
		if (cacheService.isCached(item.uri)) {
			return R.string.cache_state_saved;
		}
		switch (cacheService.getState(item.uri)) {
		case QUEUED:
			return R.string.cache_state_queued;
		case DOWNLOADING:
			return R.string.cache_state_downloading;
		case CANCELLED:
			return R.string.cache_state_cancelled;
		case ERROR:
			return R.string.cache_state_error;
		default:
			return 0;
		}
	}

	/**
	 * Play entries follow the playlist's current track and its state; download entries follow the
	 * cache: download (and play) a track not saved, cancel a download that waits or runs, delete a
	 * saved copy.
	 */
	private void addTrackEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// Only Playing and Paused take the first branch; a current track that is Preparing or
		// Stopped, like any other track, gets the plain play entry.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
			menu.add(GROUP_REPLAY, position, Menu.NONE, R.string.audio_context_menu_replay);
			if (state == AudioService.PlaybackState.Playing) {
				menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
			}
			menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
		} else {
			menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (isDownloadable(item)) {
			// Without a connected service the state counts as NONE, so both download entries are
			// offered.
			CacheState cacheState = cacheService != null ? cacheService.getState(item.uri) : CacheState.NONE;
			if (cacheService != null && cacheService.isCached(item.uri)) {
				// Only one of the three download cases is added: delete for a saved copy, cancel
				// for a waiting or running download, otherwise download and download-and-play.
				menu.add(GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	public class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final ImageView state;
		final TextView title;
		final TextView cacheState;

		RowHolder(View itemView) {
			super(itemView);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			title = (TextView) itemView.findViewById(R.id.row_title);
			cacheState = (TextView) itemView.findViewById(R.id.row_cache_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while the row is being
			// removed, and that value is passed on as is.
			selectListener.onItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The listener's entries are added first, so the adapter's own entries follow them;
			// with position -1 addTrackEntries finds no item and adds nothing.
			menuListener.onCreateTrackContextMenu(menu, position);
			addTrackEntries(menu, position);
		}
	}
}
