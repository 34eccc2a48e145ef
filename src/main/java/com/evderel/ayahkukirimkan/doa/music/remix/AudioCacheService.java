/*
 * Keeps the app's cache of downloaded audio, keyed by source URI, in an AudioCacheMap, and sends
 * work to three other services: FileDownloader fetches files, and AudioCacheSaver and
 * AudioCacheLoader write the whole map to a named file and read it back. Requests come in as start
 * intents through onStartCommand or as direct calls from bound clients. Results come back as
 * broadcasts, which three inner receivers turn into map updates and into this service's own
 * broadcasts. The shared state is the cache field, which a finished load replaces and onDestroy
 * clears. The loading, saving, loaded and pending file names order the work so that a switch to
 * another cache file saves the current map before it loads the new one.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;
import com.evderel.ayahkukirimkan.doa.music.remix.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * The service itself implements CacheBinding, so bound clients call the same interface as the map.
 * Each delegate below checks the cache for null, because onDestroy clears it. When it is null,
 * they do nothing or return neutral values: an empty item, false, NONE or "".
 */
public class AudioCacheService extends Service
        implements CacheBinding {

    /**
     * These actions are accepted by onStartCommand. The START action is compared there as a
     * literal, and SET_ITEM is accepted but changes nothing.
     */
    public final static String ACTION_LOAD_CACHE = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_DOWNLOAD = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD";
    public final static String ACTION_SET_ITEM = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.SET_ITEM";
    public final static String ACTION_DELETE = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE";

    public final static String EXTRA_OVERWRITE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.OVERWRITE";
    /**
     * Carries the whole map as a Parcelable, both to the saver and back from the loader.
     */
    public final static String EXTRA_AUDIO_CACHE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.AUDIO_CACHE";

    /**
     * Every broadcast this service sends carries CATEGORY_DEFAULT and identifies its subject
     * through the FROM_URI, FILENAME or FILE extra.
     */
    public final static String BROADCAST_DOWNLOADING = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_CANCELLED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_ERROR = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DELETED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.DELETED";

    public final static String BROADCAST_SAVED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_STATUS_CHANGE = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Starts as a fresh map, is replaced wholesale when a load completes, and is set to null in
     * onDestroy. Code that runs later must therefore read the field again rather than keep a
     * reference.
     */
    private CacheBinding cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private CacheListener listener;

    private boolean loading;
    /**
     * loadingFileName and savingFileName hold the file whose load or save is in flight, with ""
     * meaning none. Each is matched against the FILENAME extra of the worker's reply, so replies
     * for any other file are ignored.
     */
    private String loadingFileName;
    private boolean saving;
    private String savingFileName;
    /**
     * loadedFileName is the file the current map came from and stays "" until a load completes.
     * pendingFileName is a load that waits for the current map to finish saving.
     */
    private String loadedFileName = "";
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients receive a binder that wraps this service instance, so they can call its
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared AudioCacheMap.EMPTY_CACHE instance with a private map,
        // so that state changes are never written into the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every state change the map reports is sent out as a STATUS_CHANGE broadcast and then
        // passed to the client listener, if one is set. The loader receiver attaches the same
        // listener to each map it installs.
        cache.setListener(new CacheListener() {

            @Override
            public void onStateChanged(final String filename, final CacheState state) {
                broadcastState(filename, state);
                if (listener != null) {
                    listener.onStateChanged(filename, state);
                }
            }
        });
        // Each receiver is created and registered only if its field is null. The filter lists the
        // four FileDownloader broadcasts that FileDownloaderReceiver handles.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver clears any stale saving name, so that saveCache's
                // duplicate check cannot block the first save.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // As with the saver, clearing the loading name lets the first loadCache call
                // through.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Android 13 (TIRAMISU) added the export flag. RECEIVER_NOT_EXPORTED means only broadcasts
     * sent from inside this app reach these receivers. Older versions lack the flag and use the
     * plain overload.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies to work still in flight, including the
        // final save below, are no longer handled.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here means the final save below is not blocked by the
            // duplicate check, even if a save of the same file was already running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must run before the cache is nulled, because saveCache does nothing without a map.
        // If no load ever completed, loadedFileName is "" and nothing is saved.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops any later state changes on the old map from producing
            // broadcasts or reaching the client listener.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // SAVE and LOAD fall back to the default cache file name when the FILENAME extra is
        // missing or empty. DOWNLOAD and DELETE take the source URI from the FROM_URI extra.
        final String action = intent.getAction();
        if (action.equals("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.evderel.ayahkukirimkan.doa.music.remix_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.evderel.ayahkukirimkan.doa.music.remix_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for set item
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is dropped here. Start-intent callers learn the outcome only from
            // the broadcasts.
            download(
                    intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI"),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false)
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI"));
        }
        // With NOT_STICKY, Android does not restart the service after its process is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into map state and this service's own broadcasts. A URI that
     * the map does not contain is ignored, as is a missing or empty one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH");
                    // The saved flag is set before the state changes, so a listener reacting to
                    // DOWNLOADED already sees the item marked as saved. The AUTOPLAY flag is the
                    // one download() put on the request, echoed back by the downloader.
                    cache.setSaved(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the map state changes here. No CANCELLED broadcast is sent for
                    // downloads.
                    cache.setState(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setState(fromUri, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
                    // When the downloader sends no message, the generic error broadcast is used
                    // instead. Its FILE extra is empty, so listeners cannot tie it to this URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the message is sent in the error message extra, the URI in the file extra
                        final Intent error = new Intent();
                        error.setAction(BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILE", fromUri);
                        sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver for the save in flight only. Saved, cancelled and
     * failed saves all clear the saving state and then start any pending load, so a switch of
     * files goes ahead even if the save fails. For example, with a.dat loaded,
     * requestLoad("b.dat") saves a.dat, and its SAVED reply here calls loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears a pending name equal to the file it starts.
                        // This line also clears it when loadCache skipped the load, for example
                        // because that file was already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader for the load in flight only. On cancel or error, the
     * previous map and loadedFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the current one outright, and any entries or
                    // in-flight states held only in the old map are lost. Every delegate and
                    // receiver from now on works on the new object.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (loadedFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new object must get the forwarding listener, or its state changes would
                    // produce no broadcasts.
                    cache.setListener(new CacheListener() {

                        @Override
                        public void onStateChanged(final String filename, final CacheState state) {
                            broadcastState(filename, state);
                            if (listener != null) {
                                listener.onStateChanged(filename, state);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, when there is no map, or when that same file is
     * already being saved, so repeated requests do not start a second saver. Only one saving name
     * is tracked. Starting a save to a different file replaces it, and replies for the earlier
     * file are then ignored.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            final Intent service = new Intent(this, AudioCacheSaver.class);
            service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(service);
        }
    }

    /**
     * Package-private and guarded like saveCache, but against the file already loading. It still
     * requires a map, so no load starts after onDestroy. The loaded map arrives through
     * AudioCacheLoaderReceiver, not here.
     */
    void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            final Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(service);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Chooses between three cases. With nothing loaded yet, "b.dat" loads directly. With "a.dat"
     * loaded, "b.dat" becomes pending and "a.dat" is saved first, and the saver receiver then
     * starts the load. Asking for the file already loaded only clears any pending request. An
     * empty name is ignored. loadedFileName changes only when a load completes, so two requests
     * made before then both load directly.
     */
    public void requestLoad(final String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Holds a single client listener, and a later call replaces it. This is separate from the
     * forwarding listener attached to the map itself.
     */
    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTargetPath(final String key, final String path) {
        // This setter and the four after it forward to whichever map is current and do nothing
        // once onDestroy has cleared it.
        if (cache != null) {
            cache.setTargetPath(key, path);
        }
    }

    @Override
    public void setProgress(final String key, final int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    @Override
    public void setProgressState(final String key, final int value, final CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, value, state);
        }
    }

    @Override
    public void setState(final String key, final CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public void setSaved(final String key, final boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    @Override
    public CacheItem getItem(final String key) {
        // This getter and those below return the neutral value when there is no map, so callers
        // never need to check for null themselves.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean contains(final String fileUri) {
        return cache != null ? cache.contains(fileUri) : false;
    }

    @Override
    public boolean isCached(final String fileUri) {
        return cache != null ? cache.isCached(fileUri) : false;
    }

    @Override
    public CacheState getState(final String fileUri) {
        return cache != null ? cache.getState(fileUri) : CacheState.NONE;
    }

    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public String getFilePath(final String fileUri) {
        return cache != null ? cache.getFilePath(fileUri) : "";
    }

    @Override
    public String getFileName(final String fileUri) {
        return cache != null ? cache.getFileName(fileUri) : "";
    }

    @Override
    public String createFilePath(final String fileUri) {
        return cache != null ? cache.createFilePath(fileUri) : "";
    }

    /**
     * Returns false when there is no map or the URI is empty. True means a request was started or
     * the file was already present, not that it is downloaded. The cache check runs before the
     * online check, so a cached file is still served while OnlineSettings is disabled.
     */
    public boolean download(final String fileUri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        if (!overwrite) {
            // A URI that the map reports as cached is reused only if its file still exists on
            // disk. Otherwise it falls through and is downloaded again.
            if (cache.isCached(fileUri)) {
                final String toPath = cache.getFilePath(fileUri);
                if (new File(toPath).exists()) {
                    cache.setState(fileUri, CacheState.READY);
                    broadcastAlreadyInCache(fileUri, toPath, autoPlay);
                    return true;
                }
            }
        }
        if (!OnlineSettings.isEnabled()) {
            return false;
        }
        // The URI is marked QUEUED before the downloader starts, so the DOWNLOADING and later
        // replies pass FileDownloaderReceiver's contains check.
        cache.setState(fileUri, CacheState.QUEUED);
        new File(cache.getCachePath()).mkdirs();
        // The new path is recorded in the map first, and TO_PATH is then read back through
        // getFilePath. The downloader therefore writes where the map will later look for the file.
        final String path = cache.createFilePath(fileUri);
        cache.setTargetPath(fileUri, path);
        final Intent service = new Intent(this, FileDownloader.class);
        service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fileUri);
        service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", cache.getFilePath(fileUri));
        // The downloader asks for audio and is given text/html as an unacceptable response type.
        // Its overwrite flag is always false, whatever the caller passed.
        service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", autoPlay);
        service.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        service.putStringArrayListExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(service);
        return true;
    }

    /**
     * Only a download already in the DOWNLOADING state gets a CANCEL request sent to
     * FileDownloader. Queued items and all other states are left unchanged. The state changes to
     * CANCELLED later, when the downloader's CANCELLED broadcast arrives at
     * FileDownloaderReceiver.
     */
    public void cancelDownload(final String fileUri) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) {
            return;
        }
        final CacheState state = cache.getState(fileUri);
        if (state == CacheState.QUEUED) {
            // queued items are left as they are
        } else if (state == CacheState.DOWNLOADING) {
            final Intent service = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            service.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fileUri);
            startService(service);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, OnlineSettings is disabled, or the map
     * does not report the URI as cached. Otherwise it returns true, even though the file is
     * deleted later and the deletion can still fail. That outcome arrives only as a DELETED or
     * ERROR broadcast.
     */
    public boolean deleteCachedFile(final String fileUri) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        if (!OnlineSettings.isEnabled()) {
            return false;
        }
        if (!cache.isCached(fileUri)) {
            return false;
        }
        final String filePath = cache.getFilePath(fileUri);
        // With no recorded path, nothing changes and the call still reports true.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (!new File(filePath).exists()) {
            // When the file is already gone, the entry is reset to unsaved and READY without a
            // DELETED broadcast.
            cache.setSaved(fileUri, false);
            cache.setState(fileUri, CacheState.READY);
            return true;
        }
        // Deletion runs asynchronously. The callback goes through the null-checking delegates,
        // because the cache field may have been replaced by a load, or dropped by onDestroy, in the
        // meantime.
        new DeleteFileTask(new DeleteCallback() {

            @Override
            public void onResult(final boolean success) {
                if (success) {
                    setSaved(fileUri, false);
                    setState(fileUri, CacheState.READY);
                    broadcastDeleted(fileUri, filePath);
                } else {
                    // The error text comes from a string resource formatted with the file path,
                    // and it goes out with the URI in the FILE extra.
                    final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    broadcastError(fileUri, errorMessage);
                }
            }
        }).execute(filePath);
        return true;
    }

    /**
     * Each broadcast helper below builds a fresh intent with CATEGORY_DEFAULT and the extras its
     * listeners read, and sends it app-wide.
     */
    void broadcastAlreadyInCache(final String fromUri, final String filePath, final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fromUri);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", filePath);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, for failures that cannot be tied to a URI, such as the saver and
     * loader errors.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastError(final String fileUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILE", fileUri);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fileUri, final String filePath, final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fileUri);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", filePath);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastDownloading(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fileUri);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void broadcastDeleted(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", fileUri);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastState(final String fileUri, final CacheState state) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, so a receiver can rebuild it with
        // CacheState.valueOf.
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATUS", state.name());
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FILE", fileUri);
        sendBroadcast(intent);
    }
}
