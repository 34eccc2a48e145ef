/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. A LOAD reads a stored playlist file and, if it is
 * fresh enough, makes it the shared static current playlist; an EXPAND builds a new playlist from
 * that current one plus four string-array resources and can then save it; a SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in a
 * private preferences file, so other components can check progress through the static helpers. A
 * CANCEL intent is acted on at once in onStartCommand, flagging and cancelling the active loader
 * and expander.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298842_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written by setStatus, whose name the error broadcasts
	 * carry. Volatile because onStartCommand and onDestroy run on the main thread while intents
	 * are handled on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Latest loader or writer, kept in a field so a CANCEL or onDestroy can mark it cancelled
	 * while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file reads without failure or cancellation and its stored
	 * timestamp is fresh enough; other paths return null after recording NOT_FOUND, ERROR_LOADING
	 * or STALE, while a cancelled read leaves the status as it was.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxDataAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			long requestTime;
			long dataAge;
			try {
				// Taken before the read so the time spent reading is not counted in the data age.
				requestTime = System.currentTimeMillis();
				playlistStore.read(this, playlistFile);

				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return result;
				}

				dataAge = requestTime - playlistStore.timestamp;
				// A non-positive maxDataAge turns the check off; otherwise the age must lie in
				// 0..maxDataAge. With the one-day default of 86,400,000 and a timestamp two hours
				// old, the age is 7,200,000 and the playlist is FRESH; a timestamp in the future
				// gives a negative age and counts as STALE.
				if (maxDataAge <= 0 || dataAge >= 0 && dataAge <= maxDataAge) {
					result = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any context even when no service
	 * instance exists; UNKNOWN when nothing has been stored yet. valueOf needs an enum constant
	 * name, which setStatus provides by storing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper src) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = src.getSharedPreferences(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename; otherwise writes the
	 * file and broadcasts PLAYLIST_SAVED with the filename, or ERROR_SAVING with an error
	 * broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in playlistStore during the write; onDestroy does not cancel it while status is
			// SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
								playlistFile);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}
	}

	/**
	 * The field is set before persisting so a broadcastError right after sends the new status.
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor saver = prefs.edit();
			if (saver != null) {
				saver.putString("STATUS", newStatus.name());
				saver.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name plus whichever of filename and
	 * playlist id is non-null; callers call setStatus first because the status sent here is read
	 * from the field.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS",
						status.name());
		if (playlistFile != null) {
			broadcastIntent
					.putExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
							playlistFile);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they can be called from
	 * any context.
	 */
	static boolean isExpanding(ContextWrapper src) {
		PlaylistStatus status = getStatus(src);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper src) {
		PlaylistStatus status = getStatus(src);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper src) {
		PlaylistStatus status = getStatus(src);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio298842_PlaylistManager() {
		super("Audio298842_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Leaves the loader alone while saving so a file write in progress can finish; the expander is
	 * cancelled if it is still pending or running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so the LOAD,
	 * EXPAND and SAVE branches never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Task: Playlist Loading
		if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFile = intent
					.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
			long maxAge = intent
					.getLongExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS",
							1000 * 60 * 60 * 24);
			if (playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAge);
				// Cancellation wins over the load result: a CANCEL that arrived during the read is
				// reported as CANCELLED_LOADING even if loadPlaylist returned a playlist.
				if (cancelled
						|| playlistStore != null && playlistStore.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else {
					if (loadedPlaylist == null) {// something went wrong
						// PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the cause
						// apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
										playlistFile);
						sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist gets the new one.
							currentPlaylist = loadedPlaylist;
							broadcastIntent
									.putExtra(
											"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
											playlistFile);
							sendBroadcast(broadcastIntent);

						}
					}
				}
			}
		} else
		// Task: Playlist Expanding
		if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already made current by a LOAD or setCurrentPlaylist;
			// without one it reports ERROR_EXPANDING.
			Playlist loadedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = loadedPlaylist.id;
				int tracksArrayId = intent
						.getIntExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesArrayId = intent
						.getIntExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsArrayId = intent
						.getIntExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int typesArrayId = intent
						.getIntExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String playlistFile = intent
						.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that
				// is not empty; a null filename still passes this test, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveOnFinish = !"".equals(playlistFile)
						&& intent
								.getBooleanExtra(
										"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				// A CANCEL received before expansion starts ends the request here with
				// CANCELLED_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL during expand() can call cancel() on
							// it; the result is checked for cancellation below.
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {

								String[] fileEntries = resources
										.getStringArray(tracksArrayId);
								String[] titleEntries = resources
										.getStringArray(titlesArrayId);
								String[] descriptionEntries = resources
										.getStringArray(descriptionsArrayId);
								String[] typeEntries = resources
										.getStringArray(typesArrayId);
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.artwork = loadedPlaylist.artwork;
								expandedPlaylist = playlistExpander.expand(fileEntries, titleEntries,
										descriptionEntries, typeEntries).build();
							}
						}
					}
				}

				// Checked in order: cancellation, then a null result, then success; on success the
				// status goes to EXPANDED, then to SAVING and SAVED or ERROR_SAVING if saving was
				// requested.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
					if (expandedPlaylist == null) {// something went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);

						}
						if (saveOnFinish) {
							savePlaylist(expandedPlaylist, playlistFile);
						}
					}
			}

		} else
		// Task: Playlist Saving
		if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.SAVE"
				.equals(action)) {
			// savePlaylist sets SAVING again or ERROR_SAVING; with no current playlist the result
			// is ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME"));
		} else {
			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand, and not here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which runs its own cancellation of the
				// loader and expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
