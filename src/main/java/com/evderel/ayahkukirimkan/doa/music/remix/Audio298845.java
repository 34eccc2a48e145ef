/*
 * Runs a music-player screen: a playlist is shown in a RecyclerView, and playback is controlled
 * through a bound AudioService. The playlist is built from resource arrays right away. When it is
 * expandable, Audio298845_PlaylistManager loads, expands and saves it in the background and
 * reports back by broadcast to PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes each of these, so the two must stay balanced.
 * Shuffle and repeat modes are stored in a named preferences file and copied onto both the local
 * and the service playlist. Context-menu track actions pass through write-settings and storage
 * permission steps before SetRingtoneService is started, and track info is fetched by background
 * tasks and shown in numbered dialogs.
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

public class Audio298845 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Last text passed to setTrackTitle. It is saved under StatusText so the title survives
     * recreation. Stop handling compares it with the no_track string to decide whether the title
     * should be blanked.
     */
    private String statusText = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it from
     * AppNameHelper, and the share actions use it for their fallback text.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * Starting value only; applyThemeColors overwrites it in onCreate and again in
     * onToolbarSwatchReady. It tints play, pause, prev, next, the time texts and any active
     * shuffle or repeat indicator.
     */
    private int accentColor = -0x20000001;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from
     * accentColor through the toolbar theme's secondary color, or copies accentColor when that
     * theme is missing.
     */
    private int iconColor = -0x20000001;

    /**
     * One Toast is reused by showToast, so quick taps on the mode buttons replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, otherwise null. While it is null,
     * showRefreshAction can only record the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read by isNewUrl to skip a repeated stream metadata fetch. It is saved and restored with the
     * instance state. Being volatile, every thread sees the latest write.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState only while
     * that dialog is showing, reapplied by onPrepareDialog, and reset to 0 whenever a new info
     * result is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and read by onPrepareDialog. A null or
     * empty field hides its heading, divider line and text in dialog 2.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Background task currently fetching info for dialog 3. It is cancelled in onDestroy or when
     * the progress dialog is cancelled, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoLoader = null;
    /**
     * Non-null while an info request is outstanding. It is saved as a parcelable, so after
     * recreation onCreate knows a fetch was in progress and loads the playlist with a maximum age
     * of 0.
     */
    AudioItem trackInfoItem = null;
    /**
     * True while dialog 2 is up; its OK button and cancel both clear it. onPrepareDialog only
     * fills the dialog's fields when it is set.
     */
    boolean showingTrackInfo = false;

    /**
     * serviceBinding is set before bindService and is only cleared in onStop; serviceBound is set
     * once the connection arrives. Together they stop onStart and playTrackAt from binding twice,
     * and let onStop unbind even before the connection has come.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    // For playlist manager callback
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps the refresh item. It is saved under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;

    /**
     * Gates for the context-menu actions and the share menu item. Each one removes its entry and
     * makes the matching onContextItemSelected branch do nothing.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Filled only through playerConnection. Nearly every control checks it for null, because the
     * bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheBinding cacheClient;
    /**
     * Reconciles cache entries with the playlist off the main thread. It is started when the cache
     * service connects and cancelled in onStop.
     */
    private Audio298845.CacheStatusTask cacheStatusTask;
    /**
     * Phase of the blink: the next timer tick shows the current-time text when true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Dialog work from the info tasks is posted to
     * it so it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each timer tick flips the visibility of the current-time text. While playback is paused the
     * timer runs, so the frozen time flashes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
        }
    });
    private int displayRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Carry the chosen action (1 ringtone, 2 notification, 3 alarm) and the track index across the
     * permission dialog, the system settings screen and the permission result. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 from getPosition means no position is known, so the text falls back to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the track at index. It moves the playlist cursor, takes the item from the adapter,
     * hands the whole playlist to the service and sends a play intent with TRACK_INDEX. With no
     * adapter, no item or no service yet, only the cursor moves. Example: a tap on row 3 sends the
     * play action with TRACK_INDEX 3.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            // Starting at position 0 with auto play off makes the play intent, not a leftover
            // flag, begin playback from the start of the chosen track.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar refill the title from
            // the service's now-playing text, because it only does so when trackTitleView is null.
            trackTitleView = null;
            // Binding with the same intent when no connection exists yet; onServiceConnected then
            // calls updateSeekBar. When already bound, the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the title can be
     * restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     * Callers pass 0 while track info is involved and one day otherwise, and the manager judges
     * the file's age against it.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.LOAD",
                null, this, Audio298845_PlaylistManager.class);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298845_playlist.json");
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter, not through the intent. It
     * is set before startService so it is in place when the service handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.SAVE",
                null, this, Audio298845_PlaylistManager.class);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298845_playlist.json");
        Audio298845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A skeleton with the
     * fixed id, current modes and owner class is set as the manager's current playlist, the four
     * resource array ids are sent, and the result is saved after expanding.
     * PlaylistManagerReceiver receives PLAYLIST_EXPANDED, and the refresh spinner stays visible
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio298845_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built from resources in onCreate, so both construction paths
        // produce playlists with one identity.
        expander.id = "Audio298845/playlist_781195_697570_298845";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio298845_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio298845_track_files);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio298845_track_titles);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio298845_track_descriptions);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio298845_track_types);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
                "Audio298845_playlist.json");
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll row saved by saveListState, defaulting to 0. When refreshPending is set, it may
     * start track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio298845);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences retrievePrefs = getPreferences(MODE_PRIVATE);
            if (retrievePrefs != null) {
                int listIndex = retrievePrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                // Track 0 starts when the service is stopped, or paused on a different playlist. A
                // paused session on this same list, or any playing session, is left alone.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh. It stores the first fully visible row for
     * refreshPlaylistView. NO_POSITION (for example, an empty list) is stored as 0. commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            int first_visible = (first != RecyclerView.NO_POSITION ? first : 0);

            SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first_visible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, and OFF is the default when nothing is stored. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned. An
     * unknown stored name would make valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences =
                getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            String name = appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Works like getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL. Both modes live in
     * a named preferences file, apart from the activity's own preferences used for list state.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences =
                getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            String name = appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist identity, it returns without touching the service.
     * Otherwise the service's current track index is carried over, its playback state is copied,
     * and the new list replaces the service's.
     */
    private void restorePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Callers pass this.playlist, so this compares the service list with the new one;
                // when they are already equal, only the state copy and the hand-over happen.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the service's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: index -1 with current item U found at 5 in
                    // the new list gives index 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Find service current track in new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own cursor unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void refreshModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the service holds a playlist with the same identity as the local one. Most UI
     * updates and every AudioServiceReceiver event are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag for some other playlist still shows the play button, because playing is
        // combined with isPlayingCurrentPlaylist.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up again on every call, because onStop nulls it. It is enabled only
     * while the service plays this list. Once the track is prepared, it sets max to the duration
     * and syncs the position, total time, polling and buttons. Otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // is the case after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    // Starts the once-a-second progressUpdater loop only while the service is
                    // actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on every call, so only one listener
                // is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act; programmatic setProgress calls from the updater
                        // would otherwise seek back to the position they just reported. When
                        // another playlist is playing, only the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Buttons follow the service's real state once the bar is enabled for this
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * If the menu is not built yet, the request is kept in progressWhenReady, and
     * onCreateOptionsMenu calls this again after it finds the refresh item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady as well stops a spinner from appearing when the menu is built
     * later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing. The shared toast keeps its LENGTH_SHORT duration.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service list, updates the icon, stores
     * PLAYLIST_MODE and may toast. Switching to SHUFFLE reshuffles the local list. The service
     * list is reshuffled only when there is no local list or hasSameOrder reports a different
     * order from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences appPreferences =
                getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. Every other mode resets
     * the drawable and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the mode is pushed through audioService.setRepeatMode and not by
     * editing the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences appPreferences =
                getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
     * accentColor, and OFF with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no runtime write-settings
     * grant to check, so they report true.
     */
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound. The pending fields are recorded first. Without the storage
     * permission, a rationale dialog or a direct request follows, and the grant comes back through
     * onRequestPermissionsResult with the same code. With the permission, code 1, 2 or 3 maps at
     * once to ringtone, notification or alarm, and the pending fields are cleared.
     */
    private void requestStorageAndSave(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check storage permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Shows a confirm dialog first when the system asks for a rationale; OK then requests
            // the permission with the pending code, and Cancel or dismissal clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio298845.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The negative button shares this listener, so Cancel lands
                                    // here and drops the pending action.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step on API 23 and later when writing settings is not allowed. OK opens the system
     * write-settings screen with request code 50. onActivityResult checks again and continues into
     * requestStorageAndSave with the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show Android settings activity for writing settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Package URI so the settings screen opens on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The checks run in a fixed order: external storage mounted, playlist present, valid index,
     * not a live stream, and phone hardware for the ringtone type only. Each failure shows a long
     * toast. Notification and alarm sounds are allowed on devices without phone hardware.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams can't be set, and ringtones need phone hardware.
                    if (item.trackType.isLiveStream()) {
                        // getSetTypeName throws for any type other than the three RingtoneManager
                        // types; every caller here passes one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument;
     * dismissing the dialog runs cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * With -1, the accent color comes from the toolbar theme's primary color; if no toolbar theme
     * is defined, the previous accent is kept. Any other value becomes the accent directly.
     * iconColor is the theme's secondary color derived from the accent. The play, pause, prev and
     * next icons and the time and title texts take the accent, and the shuffle and repeat
     * indicators take iconColor.
     */
    private void applyThemeColors(int inputColor) {
        // Use input color for accent if specified.
        if (inputColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context context = ThemeUtils.createThemedContext(this, id);
                accentColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            accentColor = inputColor;
        }

        iconColor = accentColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context context = ThemeUtils.createThemedContext(this, id);
            iconColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }

        // Update the icon color filters
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons, sets up the list, restores
     * saved state and picks how the playlist is obtained. Services and receivers are attached
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio298845_activity_title);

        // (Re)create music controller
        final ViewStub controller_stub = (ViewStub)findViewById(R.id.music_controls);
        if (controller_stub != null) {
            controller_stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controller_stub.setInflatedId(View.NO_ID);
            View view = controller_stub.inflate();
            if (view == null) {
                controller_stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // layoutManager is kept in a field because saveListState and refreshPlaylistView read and
        // restore the scroll row through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        // Restores the track info state, the title and the menu flags. gettingTrackInfo records
        // that an info fetch was under way when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the manager is not already loading, this decides the path. An expandable list is
        // requested from the manager, with a maximum age of 0 while track info is showing or being
        // fetched and one day otherwise. A plain list is built from the resource arrays right
        // here.
        if (!Audio298845_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio298845_track_types,
                    R.array.Audio298845_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisecs = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio298845/playlist_781195_697570_298845";
                expander = expander.fromResources(this, R.array.Audio298845_track_files,
                        R.array.Audio298845_track_titles,
                        R.array.Audio298845_track_descriptions,
                        R.array.Audio298845_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The resource-built playlist is shown at once; it reaches the service when
                // playerConnection connects.
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation during a load, so no
            // second request is made. On a fresh start the flags are recomputed. After recreation
            // they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio298845_track_types,
                        R.array.Audio298845_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner for an expansion that is still running; PLAYLIST_EXPANDED hides it
            // once the receiver is registered in onStart.
            if (Audio298845_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled loader and a cleared item keep a late result from referring to this
        // destroyed instance's request.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Audio298845_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even if the connection never arrived, since bindService was already called. Both
        // flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, so the null checks in onStart register it
        // again.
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

        // The cached views are dropped so they are looked up again; a null trackTitleView also
        // makes updateSeekBar refill the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view is known, and leaves the text visible so a stop does not leave
     * it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row on every pause so refreshPlaylistView can restore it later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED status re-runs the expansion,
        // SAVED reloads with a one-day maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdBanner.update();
            PlaylistStatus status = Audio298845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Requires the bound cache service and a non-empty uri. It then checks whether a file exists
     * at the path the cache service reports for that uri.
     */
    private boolean isFileCached(String uri) {
        boolean cached = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            String filePath = cacheService.getFilePath(uri);
            File file = new File(filePath);
            if (file.exists()) {
                cached = true;
            }
        }
        return cached;
    }

    /**
     * A uri equal to lastBadUrl is treated as already tried. The metadata fetch is skipped for
     * it, and empty metadata is shown instead.
     */
    private boolean isNewUrl(String url) {
        // A null url never counts as new.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Binds the audio and cache services if needed, registers the three receivers and syncs the
     * seek bar. When the audio service has not connected yet, updateSeekBar disables the bar until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START", null, this,
                    AudioService.class);
            // Passes 0 as PLAYER_TYPE, the same value the play button sends.
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR");
            // A broadcast only matches a filter that contains every category the intent carries,
            // so senders that add the default category still reach this receiver.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the bar in case the service was already bound before this start.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while dialog 2 is up; otherwise nothing is stored, and
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The share item is shown as an action when there is room and gets an icon. The refresh item
     * is kept only when refreshNeeded is set, and a deferred spinner request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items never set handled, so they also reach super.onOptionsItemSelected. Repeat
     * items count as handled only when a playlist exists. goto_current_track always shows the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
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
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Saves the scroll row before the rebuild so refreshPlaylistView can return to it
                // after PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                // Share text is built first from the service's current track, then from the local
                // current item. As a last resort it uses the listening_to string with the app
                // name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is appended only when hasUrl is true. Example: now-playing text T
                    // and uri U give listening_to formatted with T, then a space and U.
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is unprepared, as long as the local cursor points at a
                    // track.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                // The stop request is sent as an intent to the service, not through a direct call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share line for an item. An empty title falls back to the raw uri with nothing
     * else added. Otherwise any artist, album and year follow in parentheses, joined by commas,
     * and the uri is appended when hasUrl is true. Example: title R, no artist, album S and year Y
     * give "R (S, Y)" plus the uri.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText == null || trackText.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = trackText + " (";
                    if (haveArtist) {
                        trackText = trackText + artist;
                        if (haveAlbum) {
                            trackText = trackText + ", " + album;
                        }
                        if (haveYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackText = trackText + album;
                        if (haveYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (haveYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }
                if (item.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, so even an item with neither a title nor a
        // uri produces a non-empty string.
        return getString(R.string.listening_to, trackText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298845_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. If the grant now holds and an action
        // is pending, it continues into the storage step. Otherwise the pending action is dropped.
        // The result is still passed to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 start the matching sound type only when the first result is a grant. The
     * pending fields are cleared after every result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware present.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The menu item id is the track position, as set in onCreateTrackContextMenu. The group id
        // selects the action.
        int itemIndex = menuItem.getItemId();
        // An id of -1 goes to super. A group not listed below returns super's result directly, and
        // every listed group counts as handled.
        if (itemIndex != -1) {
            Intent shareIntent = null;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (showRingtoneAction) {
                        // Example: on API 23 or later without the write-settings grant, ringtone
                        // goes to requestWriteSettings(1, i), then the settings screen, then
                        // onActivityResult(50), then requestStorageAndSave(1, i) and
                        // startSetRingtoneService(i, TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            requestStorageAndSave(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareAction) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String shareText = describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY
                // extra, true here and false in 12. Without a bound cache service, the same
                // request is sent as a DOWNLOAD intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (item.trackType.isLiveStream()) {
                                // Cannot download live streams
                            } else {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (item.trackType.isLiveStream()) {
                                // Cannot download live streams
                            } else {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemIndex);
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds the row's saved progress to 0 in the cache. If the row is the track now
                // playing, the player also seeks to 0. The rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        boolean playing = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Storing the item before showDialog(3) matters: onPrepareDialog for dialog 3
                // reads trackInfoItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Builds the context menu for a playlist track.
     * @param menu Menu to fill
     * @param position Position of the track in the playlist
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and the action as its group id, which
        // is how onContextItemSelected decodes it. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone hardware, matching the check
            // in startSetRingtoneService.
            if (showRingtoneAction && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Listens for click events.
     * @param position Position of track clicked
     */
    @Override
    public final void onItemSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Receives ringtone service results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Responds to playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, playing is computed before this.playlist is replaced, so it compares the
            // service list with the old local list. It is true when the service holds no list or
            // holds that one. The new list then takes the stored modes, is restored into the
            // service, shown, saved and synced.
            if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio298845.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio298845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio298845.this.playlist = newPlaylist;
                    Audio298845.this.playlist.repeatMode = repeatMode;
                    Audio298845.this.playlist.shuffleMode = shuffleMode;
                    restorePlaylist(Audio298845.this.playlist);

                    refreshPlaylistView();
                    refreshModes();
                    savePlaylist();
                    if (playing) {
                        // When the service held the old local list or none, it is switched to the
                        // new list here, including cases where restorePlaylist returned early.
                        audioService.setPlaylist(Audio298845.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // Paused playback of this list resumes the time blink after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale saved playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that no save and no seek bar sync take place,
                // because the expansion was requested with SAVE_AFTER_EXPANDING. The spinner is
                // hidden afterwards.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio298845.this.playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio298845_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio298845.this.playlist = newPlaylist;
                    Audio298845.this.playlist.repeatMode = repeatMode;
                    Audio298845.this.playlist.shuffleMode = shuffleMode;
                    restorePlaylist(Audio298845.this.playlist);

                    refreshPlaylistView();
                    refreshModes();
                    if (playing) {
                        audioService.setPlaylist(Audio298845.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298845.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING hides the spinner. A status name that is not a
                // PlaylistStatus constant would make valueOf throw.
                String statusName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING :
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
     * Called when a cache event occurs.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Responds to audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored while the service plays some other playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Playing syncs the bar and shows pause. Paused starts the blink. Stopped
                    // resets the bar and blanks the title unless it already shows no_track.
                    // Preparing shows the service's now-playing text, the pause button and 0:00.
                    switch (state) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, any other text is blanked unless
                    // no_track is already shown. Example: statusText A, state Stopped, new text B
                    // shows "".
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a null message leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            // serviceBinding stays true until onStop; from here on serviceBound also marks the
            // connection as live.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the local list. One with the same
                // identity is adopted instead: this.playlist and the adapter then share the
                // service's object, so later local cursor and shuffle changes act on it directly.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Initialize service player with playlist that was just created
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    Audio298845.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            refreshModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Asks the service to load this screen's cache file, then starts the reconciliation
            // task with this activity set on it before execute.
            cacheService.requestLoad("Audio298845_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio298845.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Handles the music control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            boolean isPlaying = isPlayingCurrentPlaylist();

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaying) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaying) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and below it the stored
        // repeat mode, each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mode = submenu.findItem(shuffleMode ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = submenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Raw AsyncTask whose activity field must be set before execute. It compares each playlist
     * entry with the cache service. It un-saves entries whose file is gone or whose cache is
     * disabled, downloads queued entries when auto-download is on, resets stray PLAYING or
     * STREAMING states to STOPPED, and marks the active track. It returns whether anything
     * changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio298845 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // With caching disabled, every saved flag is cleared. With it enabled, only saved
                // entries whose file is missing are cleared. Example: a saved entry whose file was
                // deleted gets setSaved false and doRefresh true.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, rows are compared with
                    // AudioItem.empty() instead of the other list's track.
                    AudioItem currentItem = (isCurrentList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel(true) ends the scan
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActive = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // If a saved state and file is not cached, recover by un-saving
                                if (cacheItem.saved) {
                                    if (!cleanup || !activity.isFileCached(url)) {
                                        activity.cacheService.setSaved(url, false);
                                        doRefresh = true;
                                    }
                                }
                                // If still in queued but have auto-download enabled, download it
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (item.trackType.isLiveStream()) {
                                            // Cannot download live streams
                                        } else {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the active
                                    // track of this list is reset to STOPPED.
                                    if (!isCurrentList || !isActive) {
                                        // Fix inconsistent cache state
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        doRefresh = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri was already in the cache. The
                            // active row becomes STREAMING or PLAYING while playing, and PAUSED
                            // while paused.
                            if (isCurrentList && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        doRefresh = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        doRefresh = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-flag repair runs, because no track
                    // can be active.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!cleanup || !activity.isFileCached(url)) {
                                        // Missing file in cache, un-save it
                                        activity.cacheService.setSaved(url, false);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object booleanValue) {
            Boolean refresh = (Boolean)booleanValue;
            // Rows are redrawn only for an uncancelled run that changed something and while the
            // list view exists.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onToolbarSwatchReady(int color, int toolbarSwatch) {
        // White is never used as the controller background, but applyThemeColors still receives
        // the swatch in every case.
        if (color != android.graphics.Color.WHITE) {
            toolbarColor = color;

        // (Re)set music controller color
        final LinearLayout controller_layout = (LinearLayout)findViewById(R.id.music_controls);
            if (controller_layout != null) {
                controller_layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarSwatch);
    }

    /**
     * Dialog 2 shows the track info layout, whose root is kept in trackInfoView; OK or cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops
     * the loader and removes the dialog, so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2 :
                LayoutInflater factory = LayoutInflater.from(this);
                final View infoView = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = infoView;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3 : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a loader exists; after showTrackInfo has cleared it, a
                        // cancel changes nothing here.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the fields only while showingTrackInfo is set, which showTrackInfo sets before
            // showDialog(2). Each optional section (artist, album, year, stream status,
            // description) is shown with its heading and line when its text is non-empty, and
            // hidden as a group otherwise.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the content has no height, and the offset would be lost.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item type. Each path ends in
            // showTrackInfo, directly or through a callback or runnable, and that replaces dialog
            // 3 with dialog 2.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLiveStream()) {
                    // A live stream fetches stream metadata unless the same uri matches
                    // lastBadUrl, in which case empty metadata is shown at once.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio298845MetadataCallback(this, item));
                        trackInfoLoader = fetchTask;
                        String url = item.uri;
                        fetchTask.execute(url);
                    } else {
                        // No change from last attempt
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback completed = new Audio298845InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(completed);
                        trackInfoLoader = assetLoader;

                        try {
                            String filePath = item.uri;
                            // Asset paths are resolved inside the playlist folder when one is set.
                            // Example: folder m and uri a give m/a.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            assetLoader.execute(assetFd);

                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Just display the playlist values
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio298845ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileLoader = new FileMetadataTask(completed);
                        trackInfoLoader = fileLoader;
                        String url = item.uri;
                        fileLoader.execute(url);
                    }
                }
            } else {
                // Dialog 3 opened without a pending item; a runnable posted to the handler takes
                // over instead.
                if (handler != null) {
                    handler.post(new Audio298845ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Fill the track info fields from a playlist item and stream metadata for display in
     * a dialog.
     * @param item The playlist item to use in the information
     * @param metadata Metadata (may be null)
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Checked by reference against StreamMetadata.empty(). With metadata, the song title
        // follows the item title after two line breaks, and the status block lists online or
        // offline state, listeners, peak, maximum and bitrate. Example: title X and song Y give X,
        // a blank line, then Y.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String endl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            String onlineText = "";
            if (metadata.serverStatus != 0) {
                onlineText = getString(R.string.metadata_status_online);
            } else {
                onlineText = getString(R.string.metadata_status_offline);
            }
            this.trackInfoShoutcast = onlineText + endl
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + endl
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + endl
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + endl
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden; the
        // description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The track-info helpers call this once the request has ended: the
     * finished loader and its item are dropped, as showTrackInfo does. lastBadUrl stays.
     */
    void cancelTrackInfoRequest() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The controls show no track-info state, so nothing changes on them.
     */
    void updateControls() {
    }

    /**
     * Set dialog state to show after data is loaded
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The request fields are cleared at once on the calling thread, and the dialog work is
        // posted to the handler. showingTrackInfo must be set before showDialog(2), because
        // onPrepareDialog only fills the fields when it is true.
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
}
