package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time, and reports each result by broadcast.
 */
public class Audio298845_PlaylistManager extends IntentService {
	// static members for sharing playlist with other classes in package
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage = null;


	private volatile Playlist.PlaylistExpander playlistExpander = null;


	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND on this service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled = false;


	/**
	 * Held in memory so broadcastError can read it; setStatus also writes it to shared preferences
	 * so other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio298845_PlaylistManager() {
		super("Audio298845_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when loading fails, is cancelled or the file is older than maxAge; status is
	 * set on every path except cancel or failure inside the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// use PlaylistLoader class to load Playlist data without creating a
		// Playlist object if a problem occurs during loading
		this.playlistStorage = new Playlist.PlaylistLoader();

		if (this.playlistStorage != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistStorage.read(this, filename);

				// A failed load is an ERROR_LOADING; a cancelled one leaves the status unchanged, so
				// the caller's cancellation check decides what is reported.
				if (this.playlistStorage.isCancelled()
						|| this.playlistStorage.isFailed()) {
					// something went wrong
					if (this.playlistStorage.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					boolean isExpired = false;

					// Check to see if the file was saved within the period
					// allowed
					long age = now - this.playlistStorage.timestamp;

					// A maxAge of zero or less turns the age check off, so a file of any age is
					// accepted.
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							// A negative age means the saved timestamp lies in
							// the future, so it cannot be trusted either
							isExpired = true;
							this.setStatus(PlaylistStatus.STALE);
						}
					}

					if (!isExpired) {
						playlist = this.playlistStorage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFoundExcpt) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error during loading
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// check to see if there is data to save
		if ((playlist != null) && (filename != null) && !(filename.equals(""))) {
			// indicate that the manager is in the process of saving playlist
			// data
			this.setStatus(PlaylistStatus.SAVING);

			// use PlaylistLoader class to save playlist data
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStorage != null) {
				try {
					this.playlistStorage.write(this, filename);

					// indicate that the playlist was successfully saved
					this.setStatus(PlaylistStatus.SAVED);

					// let other classes know that the playlist has been
					// saved
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
									filename);
					this.sendBroadcast(broadcastIntent);

					// Returning here skips the ERROR_SAVING status and broadcast below, which
					// otherwise run on every failure path.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus on another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = this.getSharedPreferences(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the status set just before this call, so callers must call
	 * setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// let other classes know about the error that occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS",
						status.name());

		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
							filename);
		}

		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}

		this.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		// An expand counts as loading here because the playlist is being rebuilt.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		// An expand also counts as saving because it may end with a save when SAVE_AFTER_EXPANDING
		// is set.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// stop storage if it is running
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStorage != null) && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
				this.playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time, in order, on the IntentService worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// load from storage
			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.LOAD"
					.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				Playlist newPlaylist = null;

				final String filename = intent
						.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");

				// Get maximum age for playlist allowed
				long maxAge = intent.getLongExtra(
						"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// see if filename was contained in intent
				if ((filename != null) && !(filename.equals(""))) {
					newPlaylist = this.loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a partly loaded playlist is
					// never published after a CANCEL.
					if (this.cancelled
							|| ((this.playlistStorage != null) && this.playlistStorage
									.isCancelled())
							|| ((this.playlistExpander != null) && this.playlistExpander
									.isCancelled())) {
						// loading or expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// let other classes know that the playlist has been
							// loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// share playlist with other classes
							Audio298845_PlaylistManager.setCurrentPlaylist(newPlaylist);

							// send the loaded file name to all classes in the
							// application
							broadcastIntent
									.putExtra(
											"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
											filename);

							this.sendBroadcast(broadcastIntent);
						}
					} else {
						// let other classes know that an error occurred when the
						// play list was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
										filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					// no name entered.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.EXPAND"
					.equals(action)) { // expand urls

				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				// Expand the track definitions in the current playlist to
				// include the listing of URLs
				if (currentPlaylist != null) {
					// Kept before expanding so the error broadcasts can name the playlist that was
					// being expanded.
					String playlistId = currentPlaylist.id;

					// Load all of the lists from resources that might be used
					// when expanding the download list
					int titlesResId = intent
							.getIntExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					int cacheFilesResId = intent
							.getIntExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID",
									0);

					String saveFilename = intent
							.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					if (!("".equals(saveFilename))
							&& intent
									.getBooleanExtra(
											"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)) {
						saveAfterExpanding = true;
					}

					if (cancelled) {
						// loading or expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						
						if (resources != null) { // Android resources available

							//Create an object to expand the playlist
							this.playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);

							if (this.playlistExpander != null) {

								// Get filenames from resources
								String[] fileNames = resources
										.getStringArray(cacheFilesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Set defaults used for new Playlist
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.category = currentPlaylist.category;
								this.playlistExpander.author = currentPlaylist.author;

								// Append track/URL info to the playlist
								newPlaylist = this.playlistExpander
										.expand(fileNames, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						// loading or expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// indicate that the playlist was successfully expanded
						this.setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							// let other classes know that the playlist has been
							// expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// share playlist with other classes
							Audio298845_PlaylistManager
									.setCurrentPlaylist(newPlaylist);

							// send current playlist ID to all classes in the
							// application
							broadcastIntent
									.putExtra(
											"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers see the
						// expansion before the PLAYLIST_SAVED or error broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						// Something went wrong when expanding the playlist
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,
								playlistId);
					}
				} else {
					// There was no current playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.SAVE"
					.equals(action)) { // save to storage
				// indicate that the manager is in the process of saving playlist
				// data
				this.setStatus(PlaylistStatus.SAVING);

				// get name of file being saved
				final String filename = intent
						.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the running work
		if (intent != null) {
			String action = intent.getAction();

			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;

				if (this.playlistStorage != null) {
					this.playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stops the service once the current intent finishes, so intents still queued
				// behind it are dropped.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
