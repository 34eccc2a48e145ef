/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcast intents. Progress is kept as a PlaylistStatus name in
 * private SharedPreferences, so the static helpers can read it from any context. The working
 * playlist lives in a static field: LOAD and EXPAND replace it, and SAVE writes it out. A CANCEL
 * intent is handled in onStartCommand before it is queued, so it can stop the loader or expander
 * of the request that is running.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298847_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance; it is read by EXPAND and SAVE and by
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is young enough, otherwise null.
	 * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled read leaves it
	 * unchanged. Example: with the 24h default of 86,400,000 ms, a file stamped 25h ago is
	 * 90,000,000 ms old, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecsSinceCreated) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long creationTime = loader.timestamp;
					long millisecsSinceCreated = now - creationTime;
					// A limit of zero or below turns the age check off. A negative age, meaning a
					// timestamp after now, counts as stale.
					if (maxMillisecsSinceCreated <= 0 || (millisecsSinceCreated >= 0 && millisecsSinceCreated <= maxMillisecsSinceCreated)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success it returns
	 * early, so the error tail below runs only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent allDone = new Intent();
					allDone.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_SAVED");
					allDone.addCategory(Intent.CATEGORY_DEFAULT);
					allDone.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(allDone);
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the preferences. broadcastError reads the field for its STATUS
	 * extra, so this must be called first. commit() writes synchronously, so getStatus from
	 * another component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null. LOAD errors pass the
	 * filename, and EXPAND errors pass the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}

	public Audio298847_PlaylistManager() {
		super("Audio298847_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is still reading is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxMillisecsSinceCreated = intent.getLongExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxMillisecsSinceCreated);
					// Cancellation wins over any result, so a playlist read before the cancel is
					// dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The STATUS extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND, as set by loadPlaylist.
						Intent allDone = new Intent();
						allDone.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						allDone.addCategory(Intent.CATEGORY_DEFAULT);
						allDone.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS", status.name());
						allDone.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(allDone);
					}
					else {
						if (playlist != null) {
							Intent allDone = new Intent();
							allDone.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_LOADED");
							allDone.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers that call
							// getCurrentPlaylist get the new list.
							Audio298847_PlaylistManager.currentPlaylist = playlist;
							allDone.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(allDone);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on the playlist already loaded; with none, it ends in
				// ERROR_EXPANDING.
				Playlist playlistToExpand = Audio298847_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each id must name a string-array resource, because getStringArray is called
					// with all four.
					int filesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
					boolean saveExpandedList = false;
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveExpandedList = intent.getBooleanExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Checked before the resource arrays are read, so a cancel that arrives early
					// skips all the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] allFiles = resources.getStringArray(filesResId);
								String[] allTitles = resources.getStringArray(titlesResId);
								String[] allDescrs = resources.getStringArray(descriptionsResId);
								String[] allTypes = resources.getStringArray(trackTypesResId);
								expander.genre = playlistToExpand.genre;
								playlist = expander.expand(allFiles, allTitles, allDescrs, allTypes).build();
							}
						}
					}
					
					// notify listeners of results of or error from this method
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent allDone = new Intent();
							allDone.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							allDone.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the one it was built from.
							Audio298847_PlaylistManager.currentPlaylist = playlist;
							allDone.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(allDone);
						}

						// save expanded list
						if (saveExpandedList)
							savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, and on its invalid-input path sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio298847_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread. In onHandleIntent it would only be reached
		// after the queued work ahead of it had finished. The intent is still passed to super, and
		// its branch in onHandleIntent does nothing.
		if (intent != null) {
			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
