/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on its
 * worker thread, and reports each outcome through broadcasts. The playlist being worked on is held
 * in a static field, so a load or expand result becomes the input of later expand and save
 * requests. Each step writes a PlaylistStatus both to a volatile field and to shared preferences,
 * where the static readStatus helpers let other components poll progress. A CANCEL intent is
 * handled in onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298848_PlaylistManager extends IntentService {	
	
    /**
     * Static, so it outlives each service instance; a LOAD or EXPAND result is kept here and read
     * by later EXPAND and SAVE intents and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * and EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    
    public Audio298848_PlaylistManager() {
        super(Audio298848_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the playlist only when the file was read and is fresh. Cancellation, failure, a
     * missing file or a stale file all return null, and each of these except a plain cancellation
     * sets a matching status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {        
        Playlist playlist = null;
        final long millisecs;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // The time is taken before the read, so time spent reading does not add to the file's
            // age.
            millisecs = System.currentTimeMillis();
            loader.read(this, fileName);
            if (loader.isFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            } else {
                // Example: with the default max age of 86,400,000 ms and a timestamp 90,000,000 ms
                // before now, the age is over the limit and the file is STALE. A timestamp in the
                // future gives a negative age and is also STALE, and a max age of zero or less
                // skips the check.
                final long ageMillisecs = millisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (final FileNotFoundException ex) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last written by updateStatus, or UNKNOWN when none is stored; a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {        
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may go on to
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the playlist with a new writing loader and broadcasts PLAYLIST_SAVED with the file
     * name. A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets CANCEL reach the write too, while onDestroy leaves
            // it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                final Intent localBcastIntent = new Intent();
                localBcastIntent.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(localBcastIntent);
                return;
                
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value; the field copy is what broadcastError puts in its extras.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running read is cancelled by setting its state; a write is left to finish while the
        // status is SAVING.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
               
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Sends the in-memory status, so each caller updates the status first; the file name and id
     * extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String id) {
        final Intent localBcastIntent = new Intent();
        localBcastIntent.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.ERROR");
        localBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                                      fileName);
        }
        if (id != null) {
            localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID",
                                      id);
        }
        
        sendBroadcast(localBcastIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String serviceIntentAction = intent.getAction();
        if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.LOAD".equals(serviceIntentAction)) {
            updateStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
            // The default max age is 24*60*60*1000 = 86,400,000 ms, one day; zero or less turns
            // off the staleness check in loadPlaylist.
            final long maxAgeMillisecs = intent.getLongExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                             24 * 60 * 60 * 1000);
            
            if (fileName == null || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

            } else {
                final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                
                // The expander check also catches an expand cancelled earlier in this same service
                // instance, which makes this load count as cancelled too.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist == null) {
                    // The status extra carries the reason set by loadPlaylist, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    final Intent localBcastIntent = new Intent();
                    localBcastIntent.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS", status.name());
                    localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(localBcastIntent);
                    
                } else {
                    final Intent localBcastIntent = new Intent();
                    localBcastIntent.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;
                    localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(localBcastIntent);
                }
            }
            
        } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.EXPAND".equals(serviceIntentAction)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last LOAD or EXPAND left in the static playlist; with none, the
            // status becomes ERROR_EXPANDING and the error broadcast carries no id.
            final Playlist playlistToExpand = currentPlaylist;
            String id = null;
            Playlist expandedPlaylist = null;
            if (playlistToExpand != null) {
                id = playlistToExpand.id;
                // The four ids name string-array resources for the tracks' files, titles,
                // descriptions and types, passed to expand in that order.
                final int filesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
                // An empty file name forces saveAfterExpanding to false; a null name still reads
                // the extra, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                                                                        : false;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                    
                } else {
                    if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                                            playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = expander.
                                                     expand(files, titles, descriptions, trackTypes).
                                                     build();
                            }
                        }
                    }
                }

                // A cancellation from onStartCommand during the expand wins over any result, and
                // the expanded playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);

                } else if (expandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent localBcastIntent = new Intent();
                        localBcastIntent.setAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast; with
                        // saveAfterExpanding the status then moves from EXPANDED through SAVING to
                        // SAVED or ERROR_SAVING.
                        currentPlaylist = expandedPlaylist;
                        localBcastIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.PLAYLIST_ID", 
                                                  expandedPlaylist.id);
                        sendBroadcast(localBcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
        } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.SAVE".equals(serviceIntentAction)) {
            // Saves whatever playlist the last LOAD or EXPAND left; if there is none, savePlaylist
            // reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
            
        } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.CANCEL".equals(serviceIntentAction)) {
         // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can act while
     * onHandleIntent is still busy with an earlier job; super still queues the CANCEL intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String serviceIntentAction = intent.getAction();
            if (intent != null && "com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.CANCEL".equals(serviceIntentAction)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels again whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
