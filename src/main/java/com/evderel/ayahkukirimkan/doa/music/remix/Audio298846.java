/*
 * Runs the audio playlist screen: a RecyclerView of tracks plus music controls that drive a bound
 * AudioService by sending it play, pause, stop, previous and next intents, while a bound
 * AudioCacheService keeps per-track cache records. The playlist comes from
 * Audio298846_PlaylistManager, which loads, expands or saves it and answers with broadcasts to
 * PlaylistManagerReceiver, or onCreate builds it straight from resource arrays. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Shuffle and repeat modes live in shared preferences and are pushed
 * into both the activity's and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * listener: refreshPlaylistView passes this as both the ItemSelectListener and the
 * TrackContextMenuListener, so row taps arrive in onItemSelected and row context menus in
 * onCreateTrackContextMenu.
 */
public class Audio298846 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener
{
    //----- Listener classes -------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for five service broadcasts and unregistered in onStop. Every
         * branch sits behind isPlayingPlaylist, so while the service plays some other playlist, or
         * before the service is bound, all broadcasts are ignored and this screen's controls keep
         * their own state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");
                    // valueOf throws IllegalArgumentException when the extra names no
                    // PlaybackState, and NullPointerException when the extra is missing, so the
                    // service must always send a valid state name with STATE_CHANGED.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // A new track is loading: the title is taken from the service, the pause
                        // button is shown, the seek bar and time label go back to zero. Blinking
                        // from an earlier pause is stopped and the time label is made visible,
                        // because the blink timer may have left it hidden.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // onStop sets seekBar to null, so the view is looked up again here before
                        // its progress is reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already reads as the no-track string;
                            // statusText mirrors the title text, so the comparison uses the last
                            // text set through setTrackTitle.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar sets the seek range from the track duration and, because
                        // the service is playing, schedules progressRunnable, which then polls the
                        // position once a second.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null)
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and starts blinking the current time label.
                        // The next Preparing, Stopped or Playing broadcast stops the blinking
                        // again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows, so that rows showing the playing or
                    // paused track can follow the service. recyclerView is set in onCreate and is
                    // not checked for null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position arrives in the same units as seekBar's max, which
                        // updateSeekBar takes from audioService.getDuration, and the same number
                        // is formatted for the time label.
                        int seekPos = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // blanked when the service is stopped and the title does not already read
                    // no-track. Example: service stopped, title "Song A", broadcast text "Song A"
                    // gives an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getState() == AudioService.PlaybackState.Stopped &&
                             statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update for a track change.
                }
                else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action))
                {
                    // A null error message leaves the title as it is; any other message replaces
                    // the track title until the next state or text broadcast.
                    String errorMsg = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");

                    if (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the two results that SetRingtoneService broadcasts; it only
         * reads the action, so a result changes nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both results are received but need no handling here.
            if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE intents sent by
         * loadPlaylist, expandPlaylist and savePlaylist. The manager hands playlists over through
         * its static getCurrentPlaylist, not through the broadcast extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // updateServicePlaylist is decided before playlist is replaced, so it compares the
            // service's list with the activity's previous playlist. It ends false when no service
            // is bound or when the service holds a different playlist.
            if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist only if it has none, or it plays the current one.
                boolean updateServicePlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateServicePlaylist = false;
                }

                // Apply the current shuffle and repeat settings to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromManager = Audio298846_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the screen and the service as they were.
                if (playlistFromManager != null)
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist and the argument are the same object at this point, so
                    // mergeServicePlaylist's isEqualTo check compares the service's list with the
                    // newly loaded one.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, so the file now holds
                    // the modes applied above.
                    savePlaylist();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // When the service is paused on this playlist, the time label starts blinking,
                    // as the Paused broadcast would make it do.
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays; expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service takes the new playlist only if it has none, or it plays the current one.
                boolean updateServicePlaylist = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateServicePlaylist = false;
                }

                // Apply the current shuffle and repeat settings to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromManager = Audio298846_PlaylistManager.getCurrentPlaylist();

                if (playlistFromManager != null)
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws on a name it does not know. Only ERROR_EXPANDING
                // has an effect: it ends the refresh spinner started by expandPlaylist, and every
                // other status is ignored.
                String statusString = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    final class CacheStateTask extends AsyncTask
    {
        Audio298846 activity = null;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean somethingChanged = false;
            AudioItem currentAudioItem = null;
            int len, i;

            // Until both the playlist and the cache service exist there is nothing to compare, and
            // the task returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the loop also sets the playing, streaming and
                // paused states of the rows; without it, only the saved flags are checked against
                // the files on disk.
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isPlayingPlaylist)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist is playing, the rows are compared with an empty
                        // item, and isPlayingPlaylist is false, so the state updates for the
                        // current track further down are skipped.
                        currentAudioItem = AudioItem.empty();
                    }
                    len = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it after
                    // the current item.
                    for (i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved)
                                {
                                    // A record marked saved is cleared when caching is turned off
                                    // or the file has gone from disk. Example: with the cache
                                    // disabled, fileStillCached is false, so every saved record in
                                    // the playlist becomes unsaved and the rows are redrawn.
                                    boolean fileStillCached = cacheEnabled && activity.isCachedFileOnDisk(uri);

                                    if (!fileStillCached)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream. The last argument
                                // false is the same one the cache-without-playing menu item
                                // passes.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingPlaylist || !isCurrentAudioItem))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                            // The current track's record follows the service: streaming playback
                            // gives STREAMING, other playback gives PLAYING, paused gives PAUSED,
                            // and a stopped service leaves the record as it is. This runs even
                            // when the cache service held no record for the URI.
                            if (isPlayingPlaylist && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    len = activity.playlist.size();
                    for (i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved)
                            {
                                boolean fileStillCached = cacheEnabled && activity.isCachedFileOnDisk(uri);

                                if (!fileStillCached)
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new java.lang.Boolean(somethingChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so the adapter can be touched here. A
            // cancelled task or a run that changed nothing leaves the list alone.
            boolean somethingChanged = ((Boolean)result).booleanValue();

            if (!isCancelled() && somethingChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private String buildListeningText(AudioItem item)
    {
        String trackText;
        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbumTitle || hasArtistName || hasYear)
                {
                    title += " (";
                    if (hasAlbumTitle)
                    {
                        title += albumTitle;
                        if (hasArtistName)
                        {
                            title += ", " + artistName;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtistName)
                    {
                        title += artistName;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    trackText = item.uri;
                }
                else
                {
                    trackText = "";
                }
            }
        }
        else
        {
            trackText = "";
        }
        // The track text always passes through the listening_to format string, so even an empty
        // track text yields that string's fixed wording.
        return getString(R.string.listening_to, trackText);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void saveRingtoneWithPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Android reports that an explanation should be shown, so a confirm dialog comes
            // first; OK requests the permission with the stored code, while Cancel or a dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio298846.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel or dismiss: cancel the operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel or dismiss: cancel the operation.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);

                // The onRequestPermissionsResult callback method gets the result of the request.
            }
        }
        else
        {
            // Request codes map to RingtoneManager types: RINGTONE_SET_RINGTONE_CALL to
            // TYPE_RINGTONE, RINGTONE_SET_RINGTONE_SMS to TYPE_NOTIFICATION,
            // RINGTONE_SET_RINGTONE_ALARM to TYPE_ALARM. Any other code does nothing.
            switch (requestCode)
            {
                case RINGTONE_SET_RINGTONE_CALL:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_SET_RINGTONE_SMS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_SET_RINGTONE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio298846_PlaylistManager.class);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //------------------------------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // of that id creates a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The reference comparison with StreamMetadata.empty() treats the shared empty
                    // object as no metadata, just like null.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String sep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // A live song title goes under the item title after a blank line.
                            // Example: item "Radio One" and song "Tune" give "Radio One", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds the server block, one fact per line: online when serverStatus is
                        // non-zero and offline otherwise, then current and unique listeners, peak
                        // listeners, the listener limit and the bitrate, each through its own
                        // format string.
                        String shoutcastInfo =
                            (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online)
                                                  : getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                      metadata.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections; the description always comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies the trackInfo fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    // The track-info helpers call this once the lookup is over: the finished task and its item are
    // dropped, as showTrackInfo does, so a recreation does not fetch again. lastBadUrl stays.
    void cancelTrackInfoRequest()
    {
        // Only the references are cleared; a task that is still running is not cancelled here.
        pendingTask = null;
        pendingTrackItem = null;
    }

    //------------------------------------------------------------------------------------------------------------------

    // New track info opens scrolled to the top; onPrepareDialog(2) fills the views.
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    //------------------------------------------------------------------------------------------------------------------

    // The music controls show nothing of the track info, so there is nothing to update.
    void updateControls()
    {
    }

    //------------------------------------------------------------------------------------------------------------------

    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.logState();
                // The check uses the playlist field, which the receivers have already set to
                // newPlaylist, so it asks whether the service's list equals the new one. When they
                // are equal, the index search is skipped.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by URI. Example: the current track moved from row 3 to row
                    // 5 and the service still says 3, so the search returns 5.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied into the list, so savePlaybackState later stores
                // the state the service really had.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private boolean isCachedFileOnDisk(String uri)
    {
        // True only when a cache service is bound, the URI is not empty and the file at the cache
        // service's path for it exists; CacheStateTask calls this from its background thread.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    //----- Fields -----------------------------------------------------------------------------------------------------

    /**
     * True if we should show the progress bar when the refresh action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * True if the refresh action is shown in the options menu.
     */
    private boolean needRefresh;

    /**
     * True if we expand the playlist if it doesn't exist.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if we've called onRetainCustomNonConfigurationInstance.
     */
    private boolean configRetained;

    /**
     * True if the first track should start playing once the playlist is ready.
     */
    private boolean refreshPending;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * The activity type reported to analytics.
     */
    private static final String ANALYTICS_NAME = "Audio";

    /**
     * The one file name used for every load, save and expand request to the playlist manager.
     */
    private static final String PLAYLIST_NAME = "Audio298846_playlist.json";

    //----- State saving keys ------------------------------------------------------------------------------------------

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadUrl, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Stream URL that a track info request is compared against before fetching its metadata.
     */
    volatile String lastBadUrl;

    //------------------------------------------------------------------------------------------------------------------

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list
     * position and playback state go instead to the activity's own getPreferences file.
     */
    static final String PREF_AUDIO_ACTIVITY = "com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity";

    //----- State saving fields ----------------------------------------------------------------------------------------

    String trackInfoTitle;
    /**
     * Filled by showTrackInfo or the track-info helpers, kept across recreation through the Bundle
     * keys above, and copied into the dialog views by onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState reads it from the
     * dialog's scroll view, and onPrepareDialog scrolls back to it once the view is laid out.
     */
    int trackInfoScrollY;

    /**
     * We use this to remember the AudioItem that's having its track info fetched,
     * so we can update it when we return to this Activity after changing screen orientations.
     */
    AudioItem pendingTrackItem;

    /**
     * Holds the background task that fetches track info.
     */
    TrackInfoTask pendingTask;

    /**
     * True if showing track description dialog.
     */
    boolean showingTrackInfo;

    //------------------------------------------------------------------------------------------------------------------

    private static final int RINGTONE_SET_RINGTONE_CALL = 1;
    /**
     * These codes double as permission request codes and are also what pendingRequestCode stores.
     * They match context menu groups 1 to 3 only by how onContextItemSelected maps them.
     */
    private static final int RINGTONE_SET_RINGTONE_SMS = 2;
    private static final int RINGTONE_SET_RINGTONE_ALARM = 3;

    /**
     * -1 in both fields means no ringtone request is waiting; onActivityResult resumes only when
     * both hold real values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    //----- Generic fields ---------------------------------------------------------------------------------------------

    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    private static boolean initialized = true;
    /**
     * Created with the activity, so it posts to the main thread's looper; track-info results go
     * through it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    //----- Audio fields -----------------------------------------------------------------------------------------------

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate then fills it in from AppNameHelper.
     */
    int appNameRes = -1;

    //----- Dialog fields ----------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2 is
     * the track info dialog and 3 is the progress dialog shown while the info loads.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Set when onCreateDialog builds the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    //----- Audio fields -----------------------------------------------------------------------------------------------

    private Toast toast = null;

    // The color of the controls and texts of the music controls.
    private int highlightColor = 0xdfffffff;

    // The dimmed color for inactive indicators.
    private int dimColor = 0xdfffffff;

    private PlayerType playerType = PlayerType.STREAM;

    // The service that plays the audio in the background; null until it is bound.
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStartRequested is set as soon
     * as bindService is called, which keeps onStart from binding twice before the connection
     * arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    // The service that caches audio files; null until it is bound.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheListener;

    private ImageButton pauseButton;
    private ImageButton playButton;

    // Broadcast receiver fields.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int screenRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean blinkOn = false;

    /**
     * Polls the service position while it plays. Each run sets the seek bar and time label, then
     * posts itself again one second later only if the service is still playing, so the polling
     * ends on pause or stop. A position of -1 puts -1 into the seek bar and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            int seekPos;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar at 1 second intervals.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //------------------------------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel: cancel the operation.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Cancel or dismiss: cancel the operation.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void applyThemeColors(int palette900Color)
    {
        // Set the highlight colors for various text views.

        int toolbarTheme;

        if (palette900Color == -1)
        {
            // No swatch color given: take the color from the toolbar theme.
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            highlightColor = palette900Color;
        }
        dimColor = highlightColor;

        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), highlightColor);
        }

        ImageView imageView;

        // Play, pause, previous, next and the time labels take the highlight colour; the shuffle
        // and repeat indicators start dimmed, and updateShuffleIcon and updateRepeatIcon recolour
        // them by mode.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setAsSound(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                boolean isValidIndex = playlist.isValidIndex(trackIndex);

                if (isValidIndex)
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only TYPE_RINGTONE needs one.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = ((PlaylistAdapter)adapter).getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets the whole playlist with start position 0 and autoplay off
                // before the play intent, which carries the row number as TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", position);
                startService(svc);
                trackTitleView = null;
                // When the service is not bound yet, the play intent is also used to bind it, and
                // onServiceConnected then calls updateSeekBar. When it is bound, the seek bar is
                // refreshed here.
                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean promotePause = false;

        if (playing && isPlayingPlaylist())
        {
            promotePause = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (promotePause)
            {
                // Show Pause
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Show Play
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (promotePause)
            {
                // Show Pause
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Show Play
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void expandPlaylist()
    {
        Intent svc = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(), Audio298846_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio298846/playlist_781195_697570_298846";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio298846_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio298846_track_files);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio298846_track_titles);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio298846_track_descriptions);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio298846_track_types);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshAnimation();
    }

    //------------------------------------------------------------------------------------------------------------------

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio298846));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int listPosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
            // With refreshPending set, the first track starts when the service is stopped, or is
            // paused on some other playlist. The flag is cleared whether or not playback started,
            // so it acts once.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //------------------------------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //------------------------------------------------------------------------------------------------------------------

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topItem == RecyclerView.NO_POSITION)
            {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null)
                    {
                        String name = playlist.playbackState.name();

                        editor.putString("playerState", name);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private boolean isPlayingPlaylist()
    {
        // True only when a service is bound, a playlist exists and the service's playlist counts
        // as the same list by isSameAs; most control paths use this to decide whether the service
        // or the local playlist should act.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //------------------------------------------------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    //------------------------------------------------------------------------------------------------------------------

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    //------------------------------------------------------------------------------------------------------------------

    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written here only when trackTitleView is null, which happens
                    // after onStop and after playTrackAt clears it on purpose.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar at 1 second intervals.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags update the time label in all cases but seek the service only while it
                // plays this playlist; changes made by code, where fromUser is false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }

            // Merge service's playlist with current, if any.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    //------------------------------------------------------------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio298846_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio298846.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    //------------------------------------------------------------------------------------------------------------------

    private void savePlaylist()
    {
        Intent svc = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.action.SAVE",
                               null, this, Audio298846_PlaylistManager.class);
        svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio298846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio298846_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null)
        {
            // With View.NO_ID the inflated controls keep the ids from their own layout, which the
            // lookups below rely on.
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout, which
            // the lookups below rely on.
            controls.setInflatedId(View.NO_ID);
            View containerView = controls.inflate();

            // A stub that yields no view is hidden so that no empty control area stays on screen.
            if (containerView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Create the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is not checked for null; audio_main must contain the recycler view or this
        // line throws.
        recyclerView.setHasFixedSize(true);

        // Set the LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info state, the title, and the refresh-menu flags. gettingTrackInfo
        // is true when a fetch was in progress or the info dialog was open, which later changes
        // the maximum age passed to the manager.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        // Cleared on every creation, so no automatic start of the first track is carried over from
        // an earlier instance.
        refreshPending = false;

        // When the manager is already loading, for example after recreation during a load, no new
        // request is sent; the pending broadcast delivers the playlist, and only the expanding
        // case restarts the spinner.
        if (!Audio298846_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio298846_track_types, R.array.Audio298846_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; it gets expanded when there's none.
                needRefresh = true;
                // The max age is one day. With track info open or being fetched, a max age of 0
                // is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio298846/playlist_781195_697570_298846";
                Playlist.PlaylistExpander configuredExpander = expander.fromResources(this,
                                                                                      R.array.Audio298846_track_files,
                                                                                      R.array.Audio298846_track_titles,
                                                                                      R.array.Audio298846_track_descriptions,
                                                                                      R.array.Audio298846_track_types);

                configuredExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                configuredExpander.shuffleMode = getShuffleMode();
                configuredExpander.repeatMode = getRepeatMode();
                configuredExpander.ownerClassName = getClass().getName();
                playlist = configuredExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio298846_track_types, R.array.Audio298846_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio298846_PlaylistManager.isExpanding(this))
            {
                // Playlist is being expanded: start the refresh animation.
                startRefreshAnimation();
            }
        }

        // Set hardware audio control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad.
        AdBanner.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is taken once here when a display is available; screenRotation keeps -1
        // otherwise.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            screenRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBanner.update();
            PlaylistStatus status = Audio298846_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_NAME;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio298846_activity_title);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int swatchColor900, int swatchTextColor900)
    {
        if (swatchColor900 != -1)
        {
            toolbarColor = swatchColor900;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor900);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinkHandler.stop();
        audioService = null;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStartRequested is set before bindService, so another onStart before the
        // connection arrives does not bind a second time.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent svc = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START", null, this, AudioService.class);

            svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
            bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio298846_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStartRequested covers a bind that has not connected yet, so unbindService runs
        // for every bindService made in onStart or playTrackAt.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configRetained marks that this retain call happened; onPause resets it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        // The key name is LAST_BAD_HTML but the value is lastBadUrl; onCreate reads it back under
        // the same key.
        outState.putString(LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View trackNestedScrollView = trackInfoView.findViewById(R.id.scrollview);

                if (trackNestedScrollView != null)
                {
                    trackInfoScrollY = trackNestedScrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint()
    {
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem;
        SubMenu subMenu;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null)
        {
            subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                     R.id.shuffle_mode_off :
                                                     R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null)
        {
            subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the three-argument onCreateOptionsMenu of AndromoActivity with the inflater and
        // false rather than the one-argument framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries set the mode but leave handled false, so their result comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries need a playlist; without one they do nothing and the item goes on
            // to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                Intent intent = null;
                String shareText = "";

                // A prepared service supplies the text: its now-playing text, unless it is empty
                // or the no-track string, followed by the item's URL. Without a prepared service,
                // the playlist's current item is used through buildListeningText. Example:
                // now-playing "Song" with a URL gives the listening_to text for "Song", a space,
                // then the URL.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasUrl())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int position = playlist.getCurrentIndex();

                        if (position != -1)
                        {
                            shareText = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                // With nothing else to share, the app's name is used in the "listening to" text.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // Shuffle the service's list only if its order differs from the current playlist.
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                String name = mode.name();

                ed.putString(PREF_PLAYLIST_MODE, name);
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                String name = mode.name();

                ed.putString(PREF_REPEAT_MODE, name);
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the SRC_IN highlight set on
                    // the next line is the tint that stays.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onItemSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int playlistIndex = item.getItemId();

        if (playlistIndex != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1:
                {
                    // Ringtone
                    handled = true;
                    if (ringtoneEnabled)
                    {
                        // Before Android M, or with write-settings already granted, the
                        // storage-permission step comes next; otherwise the write-settings screen
                        // comes first, and onActivityResult resumes with the same code and row.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            saveRingtoneWithPermission(RINGTONE_SET_RINGTONE_CALL, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_SET_RINGTONE_CALL, playlistIndex);
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Notification sound
                    handled = true;
                    if (notificationEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            saveRingtoneWithPermission(RINGTONE_SET_RINGTONE_SMS, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_SET_RINGTONE_SMS, playlistIndex);
                        }
                    }
                    break;
                }
                case 3:
                {
                    // Alarm sound
                    handled = true;
                    if (alarmEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            saveRingtoneWithPermission(RINGTONE_SET_RINGTONE_ALARM, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_SET_RINGTONE_ALARM, playlistIndex);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // Share
                    handled = true;
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = null;

                            // getItem is called without a range check; a null item gives the
                            // could-not-get-item toast and no share intent.
                            audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null)
                            {
                                String shareText = buildListeningText(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    // Track info
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Cache and play
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // Only cacheable items that are not live streams are downloaded. A
                            // bound cache service gets download with autoplay true. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent holding the URI
                            // and the autoplay flag.
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    boolean autoplayAfterCaching = true;

                                    // Create a service to run in the background, caching the item.
                                    Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", autoplayAfterCaching);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Cache without playing
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // Same as cache-and-play but with autoplay false, both on the bound
                            // service and in the DOWNLOAD intent.
                            if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    // Create a service to run in the background, caching the item.
                                    boolean autoplayAfterCaching = false;

                                    Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", autoplayAfterCaching);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Stop caching
                    handled = true;
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Play from here
                    handled = true;
                    playTrackAt(playlistIndex);
                    break;
                }
                case 16:
                {
                    // Pause the selected track
                    handled = true;
                    if (audioService != null && playlist != null)
                    {
                        // The pause is sent only when the chosen row is the current track of the
                        // playlist the service plays; pausing any other row does nothing.
                        boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                                  playlist.isCurrentIndex(playlistIndex);
                        if (isSelectedTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    // Stop the selected track
                    handled = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                                  playlist.isCurrentIndex(playlistIndex);
                        if (isSelectedTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Rewind the selected track
                    handled = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean isSelectedTrack;
                        boolean somethingChanged = false;

                        // Seeking to 0 needs the row to be the current track of the playing
                        // playlist, but a bound cache service has the row's stored progress reset
                        // whatever track is playing. Either change redraws the rows.
                        isSelectedTrack = playlist.isSameAs(audioService.getPlaylist());
                        isSelectedTrack = isSelectedTrack && playlist.isCurrentIndex(playlistIndex);

                        if (isSelectedTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            somethingChanged = true;
                        }
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            somethingChanged = true;
                        }
                        if (somethingChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Delete the cached file
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes the file directly; otherwise
                            // AudioCacheService is started with a DELETE intent carrying the URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // Create a service to run in the background, deleting the cached item.
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                String message = getString(R.string.getting_track_info);

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels a running lookup with interruption and
                // removes the dialog, so the next request builds a new one; with no task, the
                // cancel changes nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Inflate the view containing the track info texts; onPrepareDialog fills them in.
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent, since AlertDialog attaches it; the reference is kept
                // for onPrepareDialog and for reading the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both closing paths clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog or pass a zero maximum age for the playlist.
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null)
                {
                    if (trackItem.trackType.isLiveStream())
                    {
                        // A live stream is fetched only when its URI differs from lastBadUrl;
                        // otherwise it shows with empty metadata.
                        if (differsFromLastBadUrl(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio298846MetadataCallback(this, trackItem));

                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                        else
                        {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        InfoCallback listener = new Audio298846InfoCallback(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            pendingTask = task;
                            try
                            {
                                String uri = trackItem.uri;
                                String folder = playlist.folder;
                                // Asset paths take the playlist folder as prefix when it is set.
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    // Show what the item itself knows about the track.
                                    handler.post(new Audio298846ShowInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);

                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio298846ToastRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Each section shows its heading, divider and text only when the value is not
                // empty, and hides all three otherwise. The title section never hides: a missing
                // title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Display the title.

                    TextView descriptionTextView;
                    View descriptionLabel;
                    View descriptionLine;

                    TextView trackInfoViewItem = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoViewItem != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackInfoViewItem.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackInfoViewItem.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Display the album name.

                    View albumTitleLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumTitleLine = trackInfoView.findViewById(R.id.album_line);

                    trackInfoViewItem = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumTitleLabel != null)
                        {
                            albumTitleLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleLine != null)
                        {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setText(trackInfoAlbum);
                            trackInfoViewItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitleLabel != null)
                        {
                            albumTitleLabel.setVisibility(View.GONE);
                        }
                        if (albumTitleLine != null)
                        {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setVisibility(View.GONE);
                        }
                    }

                    // Display the artist

                    View artistTitleLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);

                    trackInfoViewItem = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistTitleLabel != null)
                        {
                            artistTitleLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleLine != null)
                        {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setText(trackInfoArtist);
                            trackInfoViewItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitleLabel != null)
                        {
                            artistTitleLabel.setVisibility(View.GONE);
                        }
                        if (artistTitleLine != null)
                        {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setVisibility(View.GONE);
                        }
                    }

                    // Display the year

                    View yearTitleLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearTitleLine = trackInfoView.findViewById(R.id.year_line);

                    trackInfoViewItem = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearTitleLabel != null)
                        {
                            yearTitleLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearTitleLine != null)
                        {
                            yearTitleLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setText(trackInfoYear);
                            trackInfoViewItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitleLabel != null)
                        {
                            yearTitleLabel.setVisibility(View.GONE);
                        }
                        if (yearTitleLine != null)
                        {
                            yearTitleLine.setVisibility(View.GONE);
                        }
                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setVisibility(View.GONE);
                        }
                    }

                    // Display the Shoutcast metadata.

                    View shoutcastTitleLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    trackInfoViewItem = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastTitleLabel != null)
                        {
                            shoutcastTitleLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTitleLine != null)
                        {
                            shoutcastTitleLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setText(trackInfoShoutcast);
                            trackInfoViewItem.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitleLabel != null)
                        {
                            shoutcastTitleLabel.setVisibility(View.GONE);
                        }

                        if (shoutcastTitleLine != null)
                        {
                            shoutcastTitleLine.setVisibility(View.GONE);
                        }

                        if (trackInfoViewItem != null)
                        {
                            trackInfoViewItem.setVisibility(View.GONE);
                        }
                    }

                    // Display the description

                    descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the new text is laid
                                // out; scrolling right away could be limited by the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private boolean differsFromLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    //------------------------------------------------------------------------------------------------------------------

    private CacheStateTask cacheTask;

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the local current track and redraw the rows without starting playback. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = 0;

                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
                    startService(svc);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                boolean applyLocally = false;

                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    applyLocally = true;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // Only the row highlight moves here; playback starts when the user presses play,
                // which sends the new current index.
                if (applyLocally)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                boolean applyLocally = false;

                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    applyLocally = true;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (applyLocally)
                {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;

                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_SET_RINGTONE_CALL:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RINGTONE_SET_RINGTONE_SMS:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_SET_RINGTONE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch (requestCode)
        {
            case 50:        // WRITE_SETTINGS permission
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------------------------------------------------------------------------------------

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
}
