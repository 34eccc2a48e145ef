/*
 * Runs a player screen for one playlist: it builds the track list from resource arrays or gets it
 * from Audio298844_PlaylistManager, shows it in a RecyclerView, and drives playback by sending
 * play, pause, stop, previous and next intents to a bound AudioService. onCreate decides how the
 * playlist is obtained. onStart binds the audio and cache services and registers the broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in matching groups. Manager
 * broadcasts replace the playlist field and push it into the service through syncServicePlaylist,
 * while player broadcasts update the seek bar, the title, the play/pause buttons and the blinking
 * elapsed time. Repeat and shuffle modes live in a shared preferences file and are applied again
 * whenever a new playlist arrives, and the ringtone, share, cache and track-info actions start
 * from each row's context menu.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one playlist. It binds to AudioService for playback and to AudioCacheService
 * for cached files, and talks to Audio298844_PlaylistManager through intents and broadcasts. The
 * playlist shown here and the one the service plays are kept in step through isSameAs
 * checks.
 */
public class Audio298844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener
{
    // A receiver to handle broadcast messages sent to the Activity.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is dropped unless the service is playing this screen's playlist,
         * as judged by isSameAs, so playback of another list never moves these controls. The state
         * extra must hold the exact name of a PlaybackState constant, because valueOf throws for
         * any other string, null included.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing resets the display for a new track. The title comes from the
                        // service, the elapsed time returns to 0:00 and any pause blinking stops,
                        // so nothing from the previous track stays on screen.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button only if updatePlayPauseButtons
                            // also finds this playlist playing in the service.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar reads the duration and position from the service.
                            // While the service plays, it also queues progressUpdater to tick
                            // every second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // While paused, the elapsed time blinks through blinkTimer until a later
                        // Preparing, Playing or Stopped state calls stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            // Stopped returns the seek bar and elapsed time to zero and shows the
                            // play button.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // clear the title unless it is still the "no track" message
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // update the adapter so that changes in playlist item appearance will be reflected
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position becomes the seek-bar progress as it arrives, so it must
                        // share units with getDuration, which updateSeekBar uses as the maximum.
                        // It defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newNowPlayingText = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");
                    // A null or empty text falls back to the no_track string. A non-empty text is
                    // dropped while the service is stopped and the title shows something other
                    // than no_track. For example, a stopped player with an empty title keeps it
                    // empty, while one showing no_track takes the new text.
                    if (newNowPlayingText != null && newNowPlayingText.length() != 0) {
                        // if the player is stopped and the status shows something other
                        // than "no track", clear the text
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        newNowPlayingText = "";
                                    }
                                }
                            }
                        }
                    } else {
                        newNowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(newNowPlayingText);
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the current title as it is.
                    String errorMessage = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the playlist field
     * and is handed to the service, a failed load falls back to expansion, and an expansion error
     * stops the refresh spinner. Unlike AudioServiceReceiver, it does not check
     * isPlayingOurPlaylist first.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is worked out before the playlist field is replaced, because isSameAs
                // must compare the service's list with the old playlist. A service with no
                // playlist also counts, so it receives the new one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // save the repeat and shuffle modes so we can restore them after loading
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from Audio298844_PlaylistManager
                Playlist newPlaylist = Audio298844_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and views untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and state over to
                    // the new list. When wasPlaying holds, the list is set on the service once
                    // more, which also covers the case where syncServicePlaylist returned early.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving makes the freshly loaded list the manager's current playlist again
                    // and starts a SAVE request with the same file name.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and buttons are checked against the new list, because
                    // isPlayingOurPlaylist inside updateSeekBar now compares with the replaced
                    // playlist.
                    updateSeekBar();

                    // The blinking elapsed time is restored when the service is paused on this
                    // list, as a Paused broadcast would do.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so expand it
                expandPlaylist();
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Runs the same steps as PLAYLIST_LOADED, but without savePlaylist and without the
                // seek-bar refresh. The request that started the expansion carried
                // SAVE_AFTER_EXPANDING.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // save the repeat and shuffle modes so we can restore them after expanding
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio298844_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not the manager had a playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the refresh spinner. A
                // missing status extra is ignored, and any status name must match a PlaylistStatus
                // constant for valueOf to accept it.
                String statusStr = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Holds at most one cleanup task: cacheConnection creates and starts one on each connection,
     * and onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cleanupTask;
    /**
     * Brings the cache service's records for every playlist track into line on a background
     * thread. It returns Boolean true when any record was changed, so onPostExecute can redraw the
     * list. It reads the activity's playlist, audioService and cacheService fields directly
     * through its activity reference.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, as cacheConnection does, because doInBackground
         * dereferences it without a check.
         */
        Audio298844 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = CacheSettings.isCacheEnabled();
                boolean doDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the current item. The later tests that act on the current track pair
                    // isCurrentTrack with isPlaying.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (isPlaying) {
                        curItem = activity.audioService.getCurrentItem();
                    } else {
                        curItem = AudioItem.empty();
                    }
                    int numFiles = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numFiles; i++) {
                        // Cancellation is checked once per track, so a cancel from onStop takes
                        // effect before the next record is touched.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(curItem);

                            if (activity.cacheService.contains(uri)) {
                                // getItem is called only after contains has matched, so cItem is
                                // taken as non-null.
                                CacheItem cItem = activity.cacheService.getItem(uri);

                                // drop the cached file unless caching is allowed and the file exists
                                if (cItem.saved && !(cachingAllowed && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cState = cItem.state;
                                // With auto-download on, a queued record starts downloading, but
                                // only for cacheable tracks that are not live streams. The false,
                                // false arguments match the context menu's plain download.
                                if (doDownloads && cState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    // the entry should be marked as "STOPPED" if it's not actually
                                    // playing.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // make the record match the player's state for the current track
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // not much to do here if the player isn't there yet...
                    int numFiles = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numFiles; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(cachingAllowed && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // onPostExecute treats a true result as the reason to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean bChanged = (Boolean)result;
            if (!isCancelled() && bChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // --------------------------------------------------------
    // MESSAGE HANDLERS / BACKGROUND TASKS
    // --------------------------------------------------------

    int trackInfoScrollY;
    /**
     * These strings are the track-info dialog's texts. setTrackInfo fills them, onPrepareDialog
     * shows each non-empty one, and onSaveInstanceState together with onCreate carry them across
     * recreation. trackInfoScrollY is the dialog's scroll offset; it is captured when saving state
     * and applied again when the description is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // pendingInfoItem and infoTask let us use dialogs in an orientation-safe way.
    AudioItem pendingInfoItem;
    /**
     * The running metadata or file-info task. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo and cancelTrackInfoRequest drop it.
     */
    TrackInfoTask infoTask;

    // a stream URI whose track info should not be fetched again
    volatile String lastBadUrl;

    /**
     * False for a null URI and for the URI stored in lastBadUrl. Live streams get no metadata
     * fetch in those cases.
     */
    private boolean isNewTrackInfo(String uriString)
    {
        // lastBadUrl is written into the saved state and read back in onCreate, so a stream
        // skipped here stays skipped after the activity is recreated.
        return uriString != null && !uriString.equals(lastBadUrl);
    }

    // The fetch is over: its references are dropped, as showTrackInfo does. lastBadUrl stays.
    void cancelTrackInfoRequest()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    // A new info dialog opens scrolled to the top.
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    // The controls show no track-info state, so nothing changes on them.
    void updateControls()
    {
    }

    /**
     * Can run on whatever thread the info callback uses, so the dialog work is posted to handler,
     * which was created with the activity on its main thread. The pending fields are cleared at
     * once, before the post, so a state save in between no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it. The next
                    // showDialog for it then builds it anew, and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the info views only when it is set. The dialog's OK and cancel
                    // listeners reset it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and the optional stream metadata. Example: title "Song"
     * with stream song "Live" gives "Song", two line separators, then "Live", while an empty
     * stream song gives just "Song". The server block reads online when serverStatus is non-zero,
     * then lists current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by reference. Passing it gives the title only, with an
        // empty server block, and an empty server block hides that row.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline +
                        metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    (metadata.serverStatus != 0 ?
                            getString(R.string.metadata_status_online)
                            :
                            getString(R.string.metadata_status_offline))
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those three rows.
        // The description is taken from the item as it is.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // --------------------------------------------------------
    // OTHER ROUTINES
    // --------------------------------------------------------

    private String describeItem(AudioItem item)
    {
        // Builds share text. A titled item gives "title (album, artist, year)" with only the
        // non-empty parts, in that order, then a space and the URI when hasUrl holds. For example,
        // title "Song", artist "Band" and year "1999" with no album and no URL yield "Song (Band,
        // 1999)". Without a title the URI alone is used, or nothing. The result always passes
        // through the listening_to format, even for a null item.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            description = title;
        }
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Asks for external-storage write access, then applies the sound. The type doubles as the
     * permission request code. Type and position are parked in pendingPermType and pendingPermPos,
     * because onRequestPermissionsResult receives only the code and reads the position back from
     * the field. When access is already held, the work runs at once and both pending values go
     * back to -1.
     */
    private void requestPermissionThenSave(int type, int position)
    {
        pendingPermType = type;
        pendingPermPos = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog explaining why the permission is needed.
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user accepted - ask again
                                        ActivityCompat.requestPermissions(Audio298844.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // user declined - kill it
                                        pendingPermType = -1;
                                        pendingPermPos = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancelled, just get rid of it
                                pendingPermType = -1;
                                pendingPermPos = -1;
                            }
                        }
                );
            } else {
                // Storage permission has not been granted yet.
                // Request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // they already have it.
            // Just do the save and set pendings to -1
            switch(type) {
                // Only the three DIALOG_SET constants map to a sound type. Any other type does
                // nothing here but still clears the pending values.
                case DIALOG_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case DIALOG_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case DIALOG_SET_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermType = -1;
            pendingPermPos = -1;
        }
    }

    /**
     * Starts a LOAD request on the manager service for the shared playlist file, with maxAge
     * passed in MAX_AGE_MILLISECS. onCreate passes one day, or 0 while track info is being
     * restored, and onRestart passes one day. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; on the latter, the receiver expands the playlist instead.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.LOAD",
                null, this, Audio298844_PlaylistManager.class);
        intent.putExtra(
                "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298844_playlist.json");
        intent.putExtra(
                "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge); // age is in milliseconds
        startService(intent);
    }

    /**
     * statusText mirrors the title, so it can be saved in instance state and compared with
     * no_track by the receivers. The view is looked up lazily. onStop and playTrackAt set it to
     * null, so the next call finds the current view again.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gives the user-facing name of the three RingtoneManager types for toasts. Any other type
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Starts playback of one row. The position becomes the playlist's current index, the playlist
     * is handed to the service with autoplay off and start position 0, and a play intent carries
     * the position as TRACK_INDEX. Nothing is sent when the adapter has no item at that position
     * or no service is bound.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = trackAdapter != null ? trackAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", position);
                startService(playIntent);

                // make sure the title gets updated right away
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind, and serviceStarted is
                // set so onStart does not bind a second time; onServiceConnected then refreshes
                // the seek bar. When already bound, the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so setCurrentPlaylist
     * must run before startService. The file name is the one the LOAD and EXPAND requests use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.SAVE",
                null, this, Audio298844_PlaylistManager.class);
        intent.putExtra(
                "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298844_playlist.json");

        Audio298844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. First, a playlist
     * built from an expander that has the id, source, current modes and owner class, but not
     * fromResources, is set as the manager's current one. The request then passes the array
     * resource ids and the shared file name with SAVE_AFTER_EXPANDING. The spinner stays until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio298844_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name must match the one used in onCreate, because isSameAs comparisons depend
        // on the playlist identity.
        expander.id = "Audio298844/playlist_781195_697570_298844";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio298844_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID",           R.array.Audio298844_track_files);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID",          R.array.Audio298844_track_titles);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",    R.array.Audio298844_track_descriptions);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",     R.array.Audio298844_track_types);

        intent.putExtra(
                "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298844_playlist.json");
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the playlist. The first call creates the adapter with the row layout, passing the
     * activity as the first three arguments; later calls swap the playlist into the existing
     * adapter. The row saved by saveListState is then scrolled to from this activity's own
     * preferences, with the top as default.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio298844));
            } else {
                PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.setPlaylist(playlist);
                }
            }

            // restore the list position from preferences
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(PREF_LIST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With a refresh pending, the first track starts when the service is stopped, or when
            // it is paused on another playlist. For example, a service paused on this same list
            // stays paused, while a stopped one plays row 0. refreshPending is cleared either way
            // once the service is there.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingOurList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file under REPEAT_MODE, defaulting to OFF
     * when nothing is stored. A stored name that is not a RepeatMode constant makes valueOf throw.
     * The playlist, service and OFF fallbacks are used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, but for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default; setShuffleMode writes that key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION), so
     * refreshPlaylistView can scroll back to it. It also stores the playlist's playback state name
     * and current index. commit writes synchronously, so the values are stored before onPause
     * returns or before a refresh replaces the list.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save `index` in preferences
                    editor.putInt(PREF_LIST_POSITION, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSameAs matches them. Player
     * broadcasts and the previous and next buttons depend on it.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean bResult = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                bResult = playlist.isSameAs(servicePlaylist);
            }
        }
        return bResult;
    }

    /**
     * Below API level M no special grant exists, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean bResult = true;
        // Starting with Android Marshmallow, Settings.System.canWrite() will return
        // "false" unless the app has been granted permission from the user to
        // write to settings via Intent.ACTION_MANAGE_WRITE_SETTINGS, which is an
        // Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bResult = Settings.System.canWrite(this);
        }
        return bResult;
    }

    // true unless the device reports no phone radio
    private boolean hasPhone()
    {
        // A missing TelephonyManager also counts as a phone. The result hides the ringtone context
        // item and blocks TYPE_RINGTONE in setRingtoneFromItem.
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns false without touching the file system when there is no cache service or the URI is
     * null or empty. Otherwise it checks that a file exists at the cache service's path for the
     * URI.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Brings the service's playlist up to date with a newly loaded one, keeping its
    // current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new playlist to the field first, so here the playlist field and
        // newPlaylist are the same object. When the service already holds a list that is not
        // isEqualTo it, the current track is carried over only if that list isSameAs the new one.
        // A list of another identity makes the method return, and the service keeps it untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise that item is searched for in the new list by
                    // reference, then by URI. Example: service index 4 holding its current item
                    // gives the new list index 4, while an index of -1 with the playing item found
                    // at 7 by URI gives 7. An index that isValidIndex rejects leaves the new
                    // list's index unchanged.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // try to match the current audio item with that in the new playlist
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            // search by reference
                            newIndex = newPlaylist.indexOf(curItem);
                            // if that fails, search by URL
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // use the player's playback state for the new list
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; only the early return above skips the
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * blinkTimer runs the runnable from its field initializer, which flips the elapsed-time view
     * between visible and invisible on each tick.
     */
    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the view visible, so the elapsed time does not stay in its hidden
        // phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateSeekBar, this looks the seek bar up only when the cached field is empty.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause gives refreshPlaylistView the row to scroll back to after the
        // screen returns or the list is reloaded.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the screen returns from being stopped, an expandable playlist is refreshed according to
     * the manager's status. EXPANDED expands again, SAVED reloads with one day as maxAge, and
     * other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.update();
            PlaylistStatus status = Audio298844_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, so a request that comes earlier sets
     * progressWhenReady and that method replays it. The flag is also kept in the saved state.
     */
    private void showRefreshAction()
    {
        // show the refresh button as an indeterminate progress icon
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_item_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // reset the refresh button
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Clearing the flag stops onCreateOptionsMenu from bringing the spinner back.
        progressWhenReady = false;
    }

    // ----------------------------------
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It follows playlistExpandable and is saved in
     * instance state.
     */
    private boolean needRefresh;
    /**
     * When true, the next refreshPlaylistView with a bound service, or the next service connection
     * with a playlist present, plays the first track.
     */
    private boolean refreshPending;
    /**
     * Set in onCreate when the track types need expanding. It makes onCreate load instead of build
     * the list, onRestart refresh it and onStop save it.
     */
    private boolean playlistExpandable;

    // ----------------------------------
    int appNameRes = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The title text last set, kept so it survives recreation and so the receivers can tell
     * whether it is the no_track message.
     */
    private String statusText;

    private SeekBar seekBar;

    /**
     * True while the info dialog is open or should open again after recreation; saved in instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids for showDialog. They share values with the DIALOG_SET constants below, but those
     * are used only as sound types and permission request codes and never reach showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;

    /**
     * -1 means no sound request is in progress. A permission flow stores the sound type and row
     * here, and the dialogs and permission callbacks reset both.
     */
    private int pendingPermType = -1;
    private int pendingPermPos = -1;
    /**
     * Sound types, also used as request codes that onRequestPermissionsResult switches on.
     */
    private static final int DIALOG_SET_RINGTONE = 1;
    private static final int DIALOG_SET_NOTIFICATION_SOUND = 2;
    private static final int DIALOG_SET_ALARM_SOUND = 3;

    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;

    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tints for enabled and dimmed controls. applyThemeColors replaces both from the theme or the
     * toolbar swatch before the indicators use them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set by playerConnection once bound and cleared in onDestroy; onStop unbinds but leaves it
     * set.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection. serviceStarted marks that a bind was requested, so
     * onStart and playTrackAt do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Switches for the ringtone, notification, alarm and share rows of the context menu and their
     * handlers. showShareAction keeps the share item in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    /**
     * Each tick shows the elapsed time if blinkVisible is true, hides it otherwise, and flips the
     * flag. Starting from false, the first tick hides it and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            if (blinkVisible) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            blinkVisible = !blinkVisible;
                        }
                    } // run
                } // Runnable
            );

    /**
     * Created during construction on the main thread, so runnables posted from info callbacks run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private CacheBinding cacheHandle;

    /**
     * Exactly one of the play and pause buttons is visible. Example: isPlaying true while the
     * service plays another playlist still shows play, because the flag is combined with
     * isPlayingOurPlaylist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * Each time the menu is about to show, the shuffle and repeat submenu items are checked from
     * the stored modes, so choices made with the indicator buttons appear there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int selectedId;
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectItem = submenu.findItem(selectedId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A repeat mode without its own case checks the off item.
                switch (repeatMode) {
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectItem = submenu.findItem(selectedId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, final int actionColor)
    {
        // A bgColor of -1 leaves the controls' background as it was. actionColor is passed on,
        // where -1 means the theme colour is used.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Set the background color of the music controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionColor);
    }

    /**
     * Works out activeColor from the given action colour or the toolbar theme's primary colour,
     * and inactiveColor from the theme's secondary colour against it, then tints the controls.
     * Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
     * updateRepeatIndicator, which read these fields, give them their mode colours afterwards.
     */
    private void applyThemeColors(final int actionColor)
    {
        if (actionColor == -1) {
            // take the color from the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeColor = actionColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView elapsed = (TextView)findViewById(R.id.time_current);
        if (elapsed != null) {
            elapsed.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }

    /**
     * SEQUENTIAL, and any constant without its own case, resets the drawable and dims it. SHUFFLE
     * keeps the drawable and only tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's. Under SHUFFLE, this
     * playlist is shuffled, and the service's list is shuffled too when hasSameOrder says it
     * differs from ours or when this screen has no playlist. The mode is then stored under
     * PLAYLIST_MODE and the status shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playingPlaylist.hasSameOrder(playlist)) {
                        playingPlaylist.shuffle();
                    }
                } else {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                );
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only by the dimmed or active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field
     * write. The mode is then stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                );
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast is reused, so quick taps on the indicators replace its text rather than queue
     * several messages.
     */
    private void showToast(String status)
    {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the system write-settings screen. With the grant given and a
        // request pending, the flow moves on to the storage step; otherwise the pending request is
        // dropped. super is called for every request code.
        if (requestCode == ANDROID_SETTINGS_REQUEST_CODE) {
            // if you got permission to write settings, proceed - else reset
            if (canWriteSettings()) {
                // request permission to write
                if (pendingPermType != -1 && pendingPermPos != -1) {
                    requestPermissionThenSave(pendingPermType, pendingPermPos);
                }
            } else {
                pendingPermType = -1;
                pendingPermPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the sound flow when WRITE_SETTINGS is missing. The type and row are parked and a
     * rationale dialog is shown. OK opens the system screen for this package with
     * ANDROID_SETTINGS_REQUEST_CODE, so onActivityResult can resume the flow.
     */
    private void requestSettingsPermission(int type, int position)
    {
        pendingPermType = type;
        pendingPermPos = position;
        // Display a dialog explaining why the permission is needed.
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // user accepted - open the system settings screen
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(
                                            Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
                                    startActivityForResult(intent, ANDROID_SETTINGS_REQUEST_CODE);
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user declined - kill it
                                pendingPermType = -1;
                                pendingPermPos = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancelled, just get rid of it
                        pendingPermType = -1;
                        pendingPermPos = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and branches on which. Cancelling the dialog calls the
     * cancel listener instead.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid and not a live stream, and, for a ringtone, that the device has a phone. Each failure
     * shows its own long toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type. Example: a position of -1 gives the could-not-get-item toast when
     * isValidIndex rejects it.
     */
    private void setRingtoneFromItem(final int position, final int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot become a sound, whichever type was asked for.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are
                        // allowed on any device.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent playIntent = new Intent(this, SetRingtoneService.class);
                            playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM", item);
                            playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(playIntent);
                        }
                    }
                } else {
                    // can't get the selected item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears the field. The bar is
     * usable only while the service plays this playlist. Once the service is prepared, the bar's
     * maximum is the duration, and a reported -1 for position or duration is shown as 0:00. While
     * the service plays, progressUpdater is queued for one second later.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is playing, but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            // only seek if the service is playing our playlist
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Brings the buttons into line with the service once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every second through seekBar.postDelayed for as long as the service
     * reports playing, moving the bar and the elapsed label to the current position. It stops
     * rescheduling once playback stops or the service or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up lazily, like the other cached views.
     */
    private void setCurrentTimeText(String currentText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    private void setTotalTimeText(String totalText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private static boolean enabled = true;

    private int lastRotation = -1;

    /**
     * On connection the service is taken from the binder, the seek bar is refreshed and a paused
     * player starts the blink. If the service already has a non-empty list with the same identity,
     * the screen adopts that object; a service with a null or empty list is given this one. A
     * pending refresh then plays the first track, and both indicators are redrawn from the stored
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as no list, so it is replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the service playlist is a copy of the one we are
                    // showing, switch to the service playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so a
                        // change of current index by either is seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The refresh plays only after the hand-over above, so the play intent uses this
                // playlist.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Each connection asks the service to load the cache file named after this screen, then starts
     * a new CacheCleanupTask that reads the service's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            String cacheFilename = "Audio298844" + "_cache.dat";
            cacheService.requestLoad(cacheFilename);
            cleanupTask = new CacheCleanupTask();
            cleanupTask.activity = Audio298844.this;
            cleanupTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared NavigationChecker with the key "material".
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // For Analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio298844_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen and chooses how the playlist arrives. If the manager is already
        // loading or expanding, nothing new is started, and the result comes as a broadcast once
        // onStart registers the receiver. Otherwise an expandable list is loaded from the saved
        // file, while a static list is built straight from the four resource arrays and shown at
        // once.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio298844_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout's root instead of replacing it.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                // cleanup
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the share actions use it for their fallback text.
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        boolean gettingTrackInfo;
        boolean restoringTrackInfo;
        // These keys mirror the ones written in onSaveInstanceState, and the saved status text
        // goes back onto the title at once.
        if (savedInstanceState != null) {
            restoringTrackInfo = showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was running when the activity went
            // away.
            gettingTrackInfo = (pendingInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh flags are restored, so onCreateOptionsMenu can rebuild the
            // refresh item as it was.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = gettingTrackInfo = false;
        }

        refreshPending = false;

        // Checked before anything is started, so a load or expansion already under way is not
        // requested again here.
        boolean loadingPlaylist = Audio298844_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingPlaylist) {
            // Find out whether the playlist has tracks that need expanding
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio298844_track_types, R.array.Audio298844_track_files);
            if (playlistExpandable) {
                // while track info is being shown or fetched, accept any saved playlist
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (restoringTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // the playlist is static - build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio298844/playlist_781195_697570_298844";
                // Built synchronously from the resource arrays, so the list shows before any
                // service connects.
                expander = expander.fromResources(this, R.array.Audio298844_track_files, R.array.Audio298844_track_titles, R.array.Audio298844_track_descriptions, R.array.Audio298844_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                // Mark it as expandable if it's a list that would need expanding
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio298844_track_types, R.array.Audio298844_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio298844_PlaylistManager.isExpanding(this)) {
                // need to expand playlist - button should be showing
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.attach(this, contentAdLayout);

        // get initial display rotation
        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        // Pairs with onStop. It binds the player with the START action and player type 0 unless a
        // bind is in place or already requested, binds the cache service, and registers each of
        // the three receivers once; the receiver fields stay null between onStop and here.
        // updateSeekBar then keeps the bar disabled until a bound service plays this list.
        super.onStart();

        playerType =
                PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent playIntent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar(); // start it up if we are already playing.
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart in the same groups. An expandable playlist is saved only when the manager
        // is not already saving or expanding, and the cleanup task is cancelled with interruption.
        super.onStop();

        if (playlistExpandable &&
                        !Audio298844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        // Unbinds also when only a bind request was made, since bindService has already been
        // called in that case.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false; // get it back on next startup.
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // invalidate cached views
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears any replay that was waiting for the menu.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the running info task and stops the blink timer. The service reference is
        // dropped only here, not when unbinding.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        blinkTimer.stop();

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The key strings must match those read in onCreate, such as LastBad7Html for lastBadUrl.
        // The scroll offset is refreshed only while the info dialog is open and its view exists.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // -----------------------------------
    // ON CLICK LISTENER
    // -----------------------------------

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons. Play hands this playlist to the service and plays its
        // current index, or index 0 when there is no playlist. Previous and next go to the service
        // when it plays this list; otherwise they only move the playlist's own cursor and redraw
        // the rows.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every play tap, so play also switches the
                    // service away from another list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
                    // Player type 0 is the same value onStart binds with.
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK, to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // -----------------------------------
    // TRACK ADAPTER
    // -----------------------------------

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the row position and its group id names the action, which is how
        // onContextItemSelected recovers both. Nothing is added for an invalid row, and the
        // track-info item only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_GROUP_ID_POPUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                // The ringtone item is offered only on devices with a phone.
                if (hasPhone()) {
                    menu.add(
                            CONTEXT_GROUP_ID_POPUP_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotification) {
                menu.add(
                        CONTEXT_GROUP_ID_POPUP_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(
                        CONTEXT_GROUP_ID_POPUP_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(
                        CONTEXT_GROUP_ID_POPUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reads the row from the item id and the action from the group id. An id of -1, like an
        // unknown group, goes to the superclass.
        boolean retVal = false;

        int position = item.getItemId();
        if (position != -1) {
            retVal = true;
            switch (item.getGroupId()) {
                // Play and play-next both start the row at once through playTrackAt.
                case CONTEXT_GROUP_ID_POPUP_PLAY:
                    playTrackAt(position);
                    break;
                case CONTEXT_GROUP_ID_POPUP_PLAY_NEXT:
                    playTrackAt(position);
                    break;
                case CONTEXT_GROUP_ID_POPUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when this list is the one playing and the row is
                        // its current track; other rows do nothing.
                        if (playingSame && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                        if (playingSame && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_REPLAY:
                    // For the playing track, the player seeks to 0 and the cached progress is
                    // reset. For any other row only the cached progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean redraw = false;
                        if (playingSame && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // getUri(position) gives the row's URI, the key the cache records
                                // are stored under.
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            redraw = true;
                        } else {
                            // not the playing track: just reset its saved position
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                redraw = true;
                            }
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads with true as the last argument. When the cache service is not bound,
                // the same request goes out as a DOWNLOAD intent whose AUTOPLAY extra mirrors that
                // argument: true here, false for CACHE_DOWNLOAD.
                case CONTEXT_GROUP_ID_POPUP_CACHE_SELECT:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!selectedItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(
                                                "com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra(
                                                "com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!selectedItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(
                                                "com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra(
                                                "com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case CONTEXT_GROUP_ID_POPUP_CACHE_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or through a DELETE intent when it is not
                // bound.
                case CONTEXT_GROUP_ID_POPUP_CACHE_DELETE:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_RINGTONE:
                    if (allowRingtone) {
                        // WRITE_SETTINGS is checked first; without it, the flow goes through the
                        // system settings screen before asking for storage access.
                        if (canWriteSettings()) {
                            requestPermissionThenSave(DIALOG_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(DIALOG_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestPermissionThenSave(DIALOG_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(DIALOG_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestPermissionThenSave(DIALOG_SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(DIALOG_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_SHARE:
                    if (allowShare) {
                        String description;
                        AudioItem shareItem;
                        Intent share = null;
                        if (playlist != null) {
                            shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // describeItem builds the text, which is sent as plain text with
                                // ACTION_SEND.
                                description = describeItem(shareItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameRes));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ID_POPUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // pendingInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onItemSelected(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    // -----------------------------------
    // REQUEST PERMISSION RESULT
    // -----------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type stored by requestPermissionThenSave, and the row
        // comes from pendingPermPos; an empty grant array means the request was cancelled. The
        // pending values are reset after every result, including codes passed to the superclass.
        switch (requestCode) {
            case DIALOG_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted so do the action
                    setRingtoneFromItem(pendingPermPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case DIALOG_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted so do the action
                    setRingtoneFromItem(pendingPermPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case DIALOG_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted so do the action
                    setRingtoneFromItem(pendingPermPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);

                break;
        }
        pendingPermType = -1;
        pendingPermPos = -1;
    }

    // -----------------------------------
    // DIALOGS
    // -----------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
        // and onSaveInstanceState; OK and cancel clear showingTrackInfo so the dialog is not
        // restored later. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
        // stops the running fetch and discards the dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // dialog is put up while track info is retrieved from media resource URI.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;

                                    pendingInfoItem = null;
                                    // removeDialog makes the next showDialog build a new progress
                                    // dialog, and with it a new fetch in onPrepareDialog.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs each time a managed dialog is shown, including when it is restored after
        // recreation. For TRACK_INFO, each of the artist, album, year, stream and description
        // sections shows its heading, rule and text only when its string is non-empty. The title
        // falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Reposition the scrolled state in case we've been destroyed and
                            // recreated.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the dialog has been laid out, so
                                // the restored offset applies to the filled view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // dialog is put up while track info is retrieved from media resource URI.
                final AudioItem item = pendingInfoItem;
                // Starts the fetch for pendingInfoItem. A live stream gets a MetadataFetchTask
                // unless its URI is in lastBadUrl, in which case the dialog opens with the title
                // only. Other tracks use an AssetInfoTask on the opened asset or a
                // FileMetadataTask on the URI.
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String uriToCheck = item.uri;
                        // A stream URI held in lastBadUrl is not fetched again, and its dialog
                        // opens with the title only.
                        if (isNewTrackInfo(uriToCheck)) {
                            this.pendingInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio298844MetadataCallback(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{uriToCheck});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        InfoCallback callback = new Audio298844InfoCallback(this, item);
                        // local asset - if it's a pathname, prepend it with the folder name
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String assetPathname = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and uri "intro.mp3" open
                                // "music/intro.mp3"; a null or empty folder leaves the uri as
                                // given.
                                if (folder != null && !"".equals(folder)) {
                                    assetPathname = folder + "/" + assetPathname;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPathname);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // an Audio298844ShowInfoRunnable for the item is posted to the
                                // handler.
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio298844ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        // otherwise read the info from the URI
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example a restored progress dialog whose item was
                    // not saved, an Audio298844ToastRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio298844ToastRunnable(this));
                    }
                }

                break;
            }
            default:
                break;
        }
    }


    // --------------------------------------------------------
    // MENU
    // --------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is kept as an always-visible action with the share icon. The refresh item
        // stays only when needRefresh is set, and refreshItem keeps it so showRefreshAction can
        // turn it into a spinner, replaying a request made before the menu existed.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // set up the share action hook if it's available
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // keep the refresh action only when the playlist can be refreshed
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat items count as handled only when a playlist exists, and refresh saves the scroll
        // position before expanding. Share builds its text from the now-playing text and current
        // URI when the service is prepared, otherwise from the playlist's current item, and falls
        // back to the app name.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String streamTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    // The no_track message is not shared as a title. Example: now-playing "Live"
                    // with a URL item gives the listening_to text for "Live", a space, then the
                    // URI.
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        streamTitle = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (streamTitle.length() > 0) {
                                streamTitle += " ";
                            }
                            streamTitle += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int curIndex = playlist.getCurrentIndex();
                        if (curIndex != -1) {
                            AudioItem curItem = playlist.getCurrentItem();
                            streamTitle = describeItem(curItem);
                        }
                    }
                }
                if (streamTitle.length() == 0) {
                    streamTitle = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, streamTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Key in the activity's own preferences, shared by saveListState and refreshPlaylistView.
     */
    private static final String PREF_LIST_POSITION = "listIndex";
    /**
     * Request code that marks the return from the write-settings screen in onActivityResult.
     */
    private static final int ANDROID_SETTINGS_REQUEST_CODE = 50;

    // context menu groups
    private static final int CONTEXT_GROUP_ID_POPUP_RINGTONE = 1;
    /**
     * Group ids name the context action while the item id carries the row, so
     * onContextItemSelected switches on these values.
     */
    private static final int CONTEXT_GROUP_ID_POPUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ID_POPUP_ALARM = 3;
    private static final int CONTEXT_GROUP_ID_POPUP_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_POPUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_ID_POPUP_CACHE_SELECT = 11;
    private static final int CONTEXT_GROUP_ID_POPUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_ID_POPUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_GROUP_ID_POPUP_PLAY = 14;
    private static final int CONTEXT_GROUP_ID_POPUP_PLAY_NEXT = 15;
    private static final int CONTEXT_GROUP_ID_POPUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_ID_POPUP_STOP = 17;
    private static final int CONTEXT_GROUP_ID_POPUP_REPLAY = 18;
    private static final int CONTEXT_GROUP_ID_POPUP_CACHE_DELETE = 19;
}
