/*
 * Loads, expands and saves a playlist on the service's single worker thread, holding the result in
 * a static current playlist and reporting each step through a status stored in SharedPreferences
 * and through broadcasts. Work arrives as intents: onHandleIntent runs LOAD, EXPAND and SAVE one
 * at a time, while CANCEL is caught in onStartCommand on the main thread so it can flag the loader
 * or expander that the worker is using. EXPAND works on whatever current playlist an earlier LOAD
 * or setCurrentPlaylist left, and can chain a save. The static status helpers read the stored
 * value, so other components can query progress without holding the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio298844_PlaylistManager extends IntentService {

    /**
     * Used both as the SharedPreferences file name and as the prefix of every broadcast action
     * below.
     */
    static final String PREFERENCES_FILENAME = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager";
    static final String BROADCAST_PLAYLIST_LOADED = PREFERENCES_FILENAME +
        ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES_FILENAME +
        ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCES_FILENAME +
        ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFERENCES_FILENAME +
        ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFERENCES_FILENAME +
        ".broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name; the other keys carry file names, resource ids, a
     * maximum age, a save flag or a playlist id.
     */
    static final String EXTRA_STATUS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.CANCEL";

    /**
     * Static, so the playlist outlives each service instance. It is written on the worker thread
     * after a successful load or expand, before the matching broadcast.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by CANCEL. After that, later LOAD and EXPAND requests in the same
     * instance report a cancelled status.
     */
    private volatile boolean cancelled = false;
    /**
     * Shared by loading and saving: each call replaces it, and CANCEL or onDestroy mark whichever
     * one is current as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio298844_PlaylistManager() {
        super("Audio298844_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns null on every failure path and sets the status. Example: with the default maxAge of
     * 86,400,000 ms and a loader timestamp 25 hours old, diff is 90,000,000 ms, which is greater
     * than maxAge, so the result is STALE and null. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return p;
        }

        try {
            // Taken before the read, so the age is measured from when the request started.
            long timestamp = System.currentTimeMillis();
            loader.read(this, filename);
            // A failed read is an ERROR_LOADING; a cancelled one returns null without changing the
            // status, which stays LOADING for the caller to resolve.
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return p;
            }

            long loadedTimestamp = loader.timestamp;
            long diff = timestamp - loadedTimestamp;
            // A negative diff means the loader's timestamp is later than now, and that also counts
            // as stale.
            if ((maxAge > 0L) && ((diff < 0L) || (diff > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            p = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. Only setStatus writes the key, and it
     * stores s.name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) &&
            prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING with an error
     * broadcast if write throws IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((null == p) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING here also keeps onDestroy from cancelling this loader during the write.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(p);
        if (null == loader) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows. A receiver that calls getStatus then sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // Persisted so that the static helpers can read it from any context.
        SharedPreferences prefs =
            getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the failure kinds apart. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String expandedId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != expandedId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An unfinished load is marked cancelled when the service is destroyed, but a save in progress
     * is left to run.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // With no maximum age given, one day is used.
                long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                Playlist p;
                if (filename == null || ("".equals(filename))) {
                    p = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. Any cancelled flag, including one
                    // on an expander left from an earlier EXPAND in this instance, makes the load
                    // report CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new playlist. loadPlaylist has already
                            // set FRESH.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // By this point the status is STALE, NOT_FOUND or ERROR_LOADING, because
                        // the cancelled paths were handled above.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND only works on the playlist left by an earlier LOAD or setCurrentPlaylist.
                // With none, it ends with ERROR_EXPANDING and no id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String expandedId = p.id;
                    // All four ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply every one.
                    int files_res_id = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int description_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // A null filename is not equal to "", so it still passes this test. With the
                    // flag true, savePlaylist is called with null and reports ERROR_SAVING.
                    boolean saveafter = (!"".equals(filename)) && (intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked once before expanding. A cancel that arrives
                    // while expanding is detected afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the source's id, title, author, genre,
                            // category and artwork, and builds its tracks from the four parallel
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (null != expander) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(description_res_id);
                                String[] types = res.getStringArray(track_types_res_id);
                                expander.author = p.author;
                                expander.genre = p.genre;
                                expander.category = p.category;
                                expander.artwork = p.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                    types).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Reply with Broadcast!
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveafter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The status is set to SAVING here, and savePlaylist resets it unless it fails its
                // argument check first.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
