/*
 * Background service that loads, expands and saves one shared playlist, handling one intent at a
 * time on the IntentService worker thread. LOAD reads a file through Playlist.PlaylistLoader and
 * keeps it only if it is recent enough. EXPAND builds a new playlist from the current one and four
 * string-array resources, then may save it. SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in private preferences, where the static getStatus helpers read
 * it, and reports its outcome by broadcast. CANCEL is acted on in onStartCommand, which flags the
 * running loader and expander.
 */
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

public class Audio298843_PlaylistManager extends IntentService {

    /**
     * Shared through the static accessors. It is replaced on a successful load or expand, or by
     * setCurrentPlaylist, and it is the input that EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Private preferences file that holds the status, so the status outlives this service instance
     * and any ContextWrapper can read it.
     */
    static final String PREF_FILE = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager";

    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Broadcasts are sent with CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
     * carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.broadcast.ERROR";

    static final String ACTION_CANCEL = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298843.PlaylistManager.action.SAVE";
    /**
     * The resource-id extras default to 0 when they are absent from the intent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and not reset here, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Keep the task in progress where cancel and onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio298843_PlaylistManager() {
        super("Audio298843_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the data is fresh; a maxAgeMilliSecs of 0 or less accepts any
     * age. Example: with a one-day limit, data written 25 hours ago makes diff exceed the limit,
     * so the status becomes STALE and null is returned. A timestamp later than now makes diff
     * negative, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {

            // Check how old the loaded data is
            long before = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read returns null without changing the status, leaving onHandleIntent's
            // cancel check to report it.
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            long diff = before - loader.timestamp;

            // Return the loaded data only if it's current
            if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, apart from other read errors, so receivers can
            // tell the two cases apart through EXTRA_STATUS.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The stored name must match a PlaylistStatus
     * constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Let listeners know the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // This return keeps a successful save from falling through to the error path
                // below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Let listeners know about the error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run before this call for the
     * broadcast to report the right cause.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving here and in isSaving, since an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running loader is marked cancelled unless a save is under way, so a write in
     * progress is left to finish. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra, loaded data older than one day is rejected as STALE.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel check runs after the load and outranks its outcome, so a cancel
                    // reports CANCELLED_LOADING whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
                        // and the status extra tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                String playlist_id = null;
                // Expansion starts from the current playlist, so a load or setCurrentPlaylist must
                // come first; with no playlist, ERROR_EXPANDING is reported.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlist_id = p.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an unknown id, so all four extras must be supplied.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test as well, and in that case savePlaylist
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and title, takes
                            // its author, and is given the four arrays.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] baseFiles = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.author = p.author;
                                expanded = expander.expand(baseFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand wins over any result it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is replaced before EXPANDED is
                            // sent; the broadcast carries the new playlist's id.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist that is current when this intent is handled, which may come
                // from a load or expand queued ahead of it.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
