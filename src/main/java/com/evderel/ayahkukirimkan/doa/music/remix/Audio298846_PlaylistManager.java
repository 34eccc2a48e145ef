/*
 * Runs playlist work on a background worker thread as an IntentService, taking one queued intent
 * at a time. Each intent either loads a saved playlist file, expands the current playlist from
 * string-array resources, or saves it to a file. Results go out as broadcasts with the default
 * category, carrying the filename, the playlist id or the status name. Every status change is
 * written to shared preferences, so the static isLoading, isExpanding and isSaving checks can read
 * it from any context. The loaded or expanded playlist is kept in a static field. A cancel intent
 * is caught in onStartCommand before the queue reaches it.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298846_PlaylistManager extends IntentService {

    /**
     * Name of the private shared preferences file that holds the last status; getStatus and
     * setStatus must use the same name.
     */
    private static final String PLAYLISTS_PREF = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager";
    /**
     * Key under which the status enum's name is stored; getStatus parses it back with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";

    public static final String ACTION_LOAD = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance and is shared through getCurrentPlaylist; set
     * after a successful load or expansion, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status, used for the EXTRA_STATUS extra of broadcasts; volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, and it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the load or save in progress, kept so a cancel intent and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistCache;
    /**
     * Expander of the expansion in progress, kept so a cancel intent and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the static playlist, which is null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // maxAgeMillis <= 0 disables the age check
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns the playlist only when the read succeeds, is not cancelled and passes the age
        // check; any other outcome returns null and leaves the reason in the status.
        Playlist playlist = null;
        playlistCache = new Playlist.PlaylistLoader();
        if (playlistCache == null) {
            return null;
        }
        try {
            // The time is taken before reading, so time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            // read may throw FileNotFoundException, which is caught before the general
            // IOException, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
            playlistCache.read(this, filename);
            if (playlistCache.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistCache.isCancelled()
                    || playlistCache.isFailed()) {
                return null;
            }
            // With a limit of one day (86,400,000 ms), a timestamp 90,000,000 ms old is rejected,
            // while one 3,600,000 ms old is used.
            final long age = now - playlistCache.timestamp;
            if ((maxAgeMillis > 0)
                    && ((age < 0) || (age > maxAgeMillis))) {
                // stale (or dated in the future); don't use it
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Status FRESH is only set after the age check passes; every early return leaves the
            // status LOADING, ERROR_LOADING or STALE for the NOT_LOADED broadcast.
            playlist = playlistCache.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status stored by any service run and falls back to UNKNOWN when none has been
     * written; valueOf throws IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTS_PREF, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code replace the static playlist, for example before sending ACTION_SAVE, which
     * saves whatever this field holds.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. On success it broadcasts
     * PLAYLIST_SAVED with the filename and returns. Every other path, including a write
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces playlistCache, so a later
            // cancel intent targets this save.
            playlistCache = new Playlist.PlaylistLoader(playlist);
            if (playlistCache == null) {
            	return;
            }
            try {
            	playlistCache.write(this, filename);
            	setStatus(PlaylistStatus.SAVED);
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(broadcastIntent);
	            return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences; commit writes synchronously, so the stored value
     * is current before any following broadcast and a receiver calling getStatus sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLISTS_PREF, MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putString(STATUS_PREF, status.name());
	            editor.commit();
        	}
        }
    }
    /**
     * Sends the current status name, so callers set the status first; the filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the stored status rather than the field, so it works from any context without a
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion a
     * caller sees both true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio298846_PlaylistManager() {
        super("Audio298846_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a write; a load that is running or pending is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING)
                && (playlistCache != null)
                && (playlistCache.isRunning() || playlistCache.isPending())) {
            playlistCache.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // A running or pending expander is cancelled too, so an expansion in progress can stop
        // early.
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;
        Resources resources = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !filename.equals("")) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and takes precedence over a loaded
                    // result, so a playlist read just before a cancel is dropped and the static
                    // playlist stays as it was.
                    if (cancelled
                            || ((playlistCache != null)
                                    && playlistCache.isCancelled())
                            || ((expander != null)
                                    && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // successfully loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success and before the
                            // broadcast, so a receiver can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // didn't load playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Each id defaults to 0 when its extra is absent; all four arrays are read
                    // below, so the caller passes all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename still passes this check and is then rejected inside savePlaylist
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            // unpack everything
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // populate the expander
                                expander.description = basePlaylist.description;
                                expander.genre = basePlaylist.genre;
                                expander.author = basePlaylist.author;
                                expander.artwork = basePlaylist.artwork;
                                // expand the playlist
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result; after that, a null
                    // playlist counts as an error.
                    if ((expander != null)
                            && (expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // successfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, and savePlaylist then
                        // sets SAVING and its own result status.
                        if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the static playlist; if that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	// cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, so a cancel acts at once instead of waiting
     * behind the work it cancels; every intent, including a cancel, is still passed on to the
     * queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistCache != null) {
                    playlistCache.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; its onDestroy also cancels any loader or
                // expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
