/*
 * Tracks download records for remote audio files, keyed by URI string. Any write creates a record
 * on first use; reads of unknown keys fall back to CacheItem.empty() without adding one. Only
 * state changes reach the optional listener. The map is serialized as one JSON object with a
 * saved, state, progress and path entry per key. The Parcel form is that same JSON as a single
 * string, so the Parcel and the stored file share one format and the listener is dropped. Local
 * paths combine the external cache folder with a name derived from the URI.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The cache entries by remote URI. It travels to AudioCacheSaver and back from AudioCacheLoader as
 * a Parcelable, and is stored in a file as JSON. The listener is not part of it.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

    /**
     * Shared placeholder, compared by identity; it is never written to.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Keys are the URIs exactly as callers pass them; records are added through obtain and nothing
     * here removes them.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the existing record or inserts a fresh CacheItem, so even a lone setProgress call
     * makes contains true for that key.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTargetPath(final String key, final String path) {
        obtain(key).path = path;
    }

    @Override
    public void setProgress(final String key, final int value) {
        obtain(key).progress = value;
    }

    @Override
    public void setProgressState(final String key, final int value, final CacheState state) {
        // Progress is stored before setState, so a listener that reads getItem inside
        // onStateChanged already sees the new value.
        obtain(key).progress = value;
        setState(key, state);
    }

    @Override
    public void setState(final String key, final CacheState state) {
        obtain(key).state = state;
        // With no listener set, state changes are recorded silently.
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    @Override
    public void setSaved(final String key, final boolean saved) {
        obtain(key).saved = saved;
    }

    @Override
    public CacheItem getItem(final String key) {
        // Unlike obtain, this lookup never inserts, so querying an unknown URI leaves the map
        // unchanged.
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(final String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public boolean isCached(final String fileUri) {
        return getItem(fileUri).saved;
    }

    @Override
    public CacheState getState(final String fileUri) {
        return getItem(fileUri).state;
    }

    /**
     * The app's own folder on external storage, which needs no Context and no permission from
     * API 19 on.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evderel.ayahkukirimkan.doa.music.remix/files/cache").getPath();
    }

    @Override
    public String getFilePath(final String fileUri) {
        return getItem(fileUri).path;
    }

    /**
     * The URI's last path segment, made safe for a file name and prefixed with the URI's hash so
     * that tracks of the same name from different folders do not share a file.
     */
    @Override
    public String getFileName(final String fileUri) {
        // With no slash, lastIndexOf gives -1 and the +1 makes this the whole string.
        String name = fileUri.substring(fileUri.lastIndexOf('/') + 1);
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return Integer.toHexString(fileUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createFilePath(final String fileUri) {
        return new File(getCachePath(), getFileName(fileUri)).getPath();
    }

    /**
     * The key names written here are the ones fromJson reads back, so the two methods must change
     * together.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (final String key : items.keySet()) {
            final CacheItem item = items.get(key);
            final JSONObject entry = new JSONObject();
            entry.put("saved", item.saved);
            entry.put("state", item.state.name());
            entry.put("progress", item.progress);
            entry.put("path", item.path);
            json.put(key, entry);
        }
        return json;
    }

    /**
     * Fields are set directly on a map with no listener, so loading fires no onStateChanged; a
     * missing key or an unknown state name throws JSONException or IllegalArgumentException.
     */
    public static AudioCacheMap fromJson(final JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = map.obtain(key);
            item.saved = entry.getBoolean("saved");
            item.state = CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.path = entry.getString("path");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The listener is not written, so a map recreated from the parcel has none until
        // setListener is called.
        try {
            dest.writeString(toJson().toString());
        } catch (final JSONException e) {
            // writeToParcel cannot declare the checked JSONException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (final JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
