/*
 * Runs a music player screen. It loads or builds a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat commands to a bound AudioService. The
 * service's broadcasts flow back into the seek bar, time labels, title and play/pause buttons.
 * Playlist loading, expansion and saving go through Audio298847_PlaylistManager, which hands lists
 * back through its static current playlist and broadcasts that PlaylistManagerReceiver picks up. A
 * second bound AudioCacheService keeps per-url download state, and CacheStateTask brings that
 * state in line with the playing track. Services are bound and receivers registered in onStart and
 * released in onStop, so service and view fields may be null outside that window.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.evderel.ayahkukirimkan.doa.music.remix.AudioService.PlaybackState;
import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.PlaylistSource;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.RepeatMode;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks.
 * PlaylistAdapter reports row taps through onItemSelected and asks for row menus through
 * onCreateTrackContextMenu.
 */
public class Audio298847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean ready = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * style.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * -1 means the resource has not been resolved yet. onCreate looks it up once, and both share
     * actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Holds a set-sound request while a permission prompt is open: 1, 2 or 3 for ringtone,
     * notification or alarm, plus the playlist index. -1 means nothing is pending, and every
     * dialog outcome and permission result resets both values.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Starts as STREAM; onStart replaces it with the stored default play mode.
     */
    private PlayerType playerType = PLAYER_TYPE;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Only an initial tint; applyThemeColor overwrites both colors from the theme or the toolbar
     * swatch before the icons are tinted again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * serviceStarting is set as soon as bindService is called and is cleared only in onStop, so
     * onStart does not bind a second time while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags gate both the context-menu entries and the handling of their selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share item is shown with its icon or removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Blink phase: true means the next tick makes the label visible again.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time label on each tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so ticks that arrive before the first lookup change
            // nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Playlist shown by this screen. It may be the very object the service holds
     * (onServiceConnected adopts the service's list when they match) or a separate one, which is
     * why mode changes are written to both.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshAfterConnect;
    /**
     * True when the track resources must be expanded through the playlist manager instead of being
     * built directly; restored from saved state.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null exactly while registered; onStart creates it and onStop unregisters it and sets it
     * back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a now-playing update blanks the title.
     */
    private String statusText;
    /**
     * Null until a menu with a refresh item has been created, and whenever the refresh item has
     * been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it once the item is available.
     */
    private boolean progressOnAction;

    /**
     * Created while the activity is being constructed on the main thread, so posted runnables run
     * there; showTrackInfo and the asset-error path use it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every command checks it first
     * because it is null before the binding arrives.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running cache scan; onStop cancels it so no reconciliation runs after the screen is
     * stopped.
     */
    private CacheStateTask cacheTask;
    private CacheBinding cacheBinding;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Dialog content is kept in fields so that onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation. An empty string hides the matching
     * section.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured when state is saved and applied again
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Fetch in flight for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. A non-null value restored in onCreate marks the info flow
     * as still active.
     */
    AudioItem pendingTrack;
    /**
     * volatile, so any thread's write is seen by isNewUrl's read; saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    private int toolbarColor;


    /**
     * Builds the share text for one track: the title, any non-empty artist, album and year in
     * parentheses, then the uri when the item reports a url. A track with no title is described by
     * its uri alone. The result always passes through the listening_to format, so a null item
     * gives that string with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only album "B" it gives "Song (B)". The nested branches keep a leading
                // comma out when the artist is missing.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                description = title;
                // The uri is added only when hasUrl is true, so other items contribute only their
                // tag text.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The type (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult
     * can route the answer to the same sound type, using the saved pendingIndex for the row.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, an explanation dialog comes first. OK then
            // issues the request; Cancel, any other button or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingType, which equals the type
                                        // argument because it was saved at the top of the method.
                                        ActivityCompat.requestPermissions(Audio298847.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {
                // Without a rationale, the system prompt appears at once, with the type as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is applied at once and the pending pair is
            // cleared, because no callback will follow. A type outside 1 to 3 sets nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge along as
     * the max-age extra. onCreate passes 0 instead of the one-day constant while track info is
     * being restored. The answer comes back to PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION);
        intent.setClass(this, Audio298847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * The track-info helpers (Audio298847InfoCallback, Audio298847ShowInfoRunnable) call this once the request has ended: the
     * finished task and its track are dropped, as showTrackInfo does. lastBadUrl stays.
     */
    void cancelTrackInfoRequest() {
        metadataTask = null;
        pendingTrack = null;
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
     * Takes a fetch result that may come from a background callback and defers all dialog work to
     * the main-thread handler. Clearing metadataTask first means a later cancel of the progress
     * dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No metadata, or the shared empty instance that the repeat-failure path
                    // passes, shows only the item title and hides the server section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; // empty means don't show shoutcast section

                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just the item title.
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server block lists online or offline status (a nonzero serverStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast = ""
                                + (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // These sources fill no artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a dialog restored after recreation
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog once and calls onPrepareDialog before each
                    // show, and that call copies these fields into the view.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }


    /**
     * SHUFFLE only applies the active color and keeps whatever drawable is set. SEQUENTIAL and any
     * other mode restore the shuffle drawable and dim it.
     */
    private void applyShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle-on keeps the current drawable and only changes the tint.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, then
     * updates the icon, stores the mode and optionally shows a toast. The stored preference is
     * what getShuffleMode reads back first.
     */
    private void setShuffleMode(ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode so the next track it advances to follows the new
        // order.
        if (audioService != null) {

            Playlist current = audioService.getPlaylist();

            if (current != null) {
                current.shuffleMode = newMode;

                if (newMode == ShuffleMode.SHUFFLE) {
                    // If hasSameOrder says the service list already matches the freshly shuffled
                    // local list, it is left alone so the two stay in step. With no local
                    // playlist, the service list is always shuffled.
                    if (playlist != null ? !current.hasSameOrder(playlist) : true) {
                        current.shuffle();
                    }
                }
            }
        }

        applyShuffleIcon(newMode);

        // Modes go into the ACTIVITY_ID preferences file as enum names; commit writes
        // synchronously, before the toast is shown.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_PREFS, newMode.name());
                ed.commit();
            }
        }

        // Menu callers pass null to skip the toast; the indicator buttons pass a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active color. ALL_TRACKS keeps the
     * plain drawable with the active color. OFF and anything else dim the plain drawable.
     */
    private void applyRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only this mode changes the drawable itself; the others share the plain repeat
                // icon and differ in tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the local playlist field is set
     * directly; then the icon, the REPEAT_MODE preference and the optional toast follow, as in
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode newMode, String toast) {
        // With no service bound yet, only the local list and the preference change;
        // onServiceConnected reapplies the icons later.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        applyRepeatIcon(newMode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_PREFS, newMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onResult, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onResult)
                .setNegativeButton(android.R.string.cancel, onResult)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when playMode is
     * true and the service holds this screen's playlist; if another playlist is playing in the
     * service, Play still shows here.
     */
    private void updatePlayPauseButtons(boolean playMode) {

        // Whether the service is on this list decides the result too, so buttons do not show
        // another list's playback as this one's.
        boolean showPause = playMode && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null url, or for one equal to the last url the metadata fetch
     * rejected. This lets the track-info dialog skip a fetch that failed before.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Null or empty messages are ignored. One Toast is created with empty text and reused, so
     * rapid calls replace the text instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not yet write system settings. On OK, it opens that settings page for
     * this package; the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which
     * retries with the saved type and index.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri has to name this package so the settings page opens
                                // the toggle for this app.
                                intent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no toolbar text color is known yet, and the active color then comes from the
     * toolbar theme's primary color if such a theme exists. Otherwise the given text color is
     * used. The controls are then tinted, with shuffle and repeat starting dim until their
     * apply*Icon methods run.
     */
    private void applyThemeColor(int toolbarTextColor) {

        // If neither branch yields a color, activeColor keeps its previous value.
        if (toolbarTextColor == -1) {

            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }

        } else {
            activeColor = toolbarTextColor;
        }

        // The inactive color defaults to the active one and is replaced only when a toolbar theme
        // exists.
        inactiveColor = activeColor;

        // ThemeUtils.getSecondaryColor receives the active color, so it must be settled before
        // this point.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        // Each view is looked up again and null-checked, because the controls may be missing if
        // the stub did not inflate.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Reached only with a type other than the three RingtoneManager constants above.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has a phone. Each failure
     * shows a long toast naming its reason. Only when all pass does SetRingtoneService receive the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        // The storage check comes first so that even an invalid index reports the storage problem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file to assign, so it is refused with a message
                    // naming the sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a device without telephony;
                        // notification and alarm sounds still go ahead.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The actual file work happens in SetRingtoneService; its result
                            // broadcasts reach SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_RINGTONE_ITEM, item);
                            intent.putExtra(EXTRA_RINGTONE_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index. It moves the playlist cursor, gives the service this playlist
     * with start position 0 and autoplay off, then sends the play action with the index. The item
     * is looked up through the adapter, so without an adapter the cursor moves but nothing plays.
     */
    private void playTrackAt(int index) {
        // The cursor moves even if the service is missing, so the list highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Assumes recyclerView was set in onCreate; the adapter may still be null before the first
        // refreshTrackList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback starts from the beginning of the track.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction());
            intent.setClass(this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If the binding is not up yet, binding with the same intent lets onServiceConnected
            // refresh the controls; otherwise the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {

                updateSeekBar();
            }
        }
    }


    /**
     * Receives the player binding started in onStart or playTrackAt; after connecting, it syncs
     * the seek bar, the blink state, the shared playlist and both mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {

            // The binder exposes the service through serviceReference, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Paused playback makes the current time blink, as the Paused broadcast does.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // With no local playlist yet, the service's list is left untouched;
            // PlaylistManagerReceiver sorts things out when a list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this screen's playlist. When both describe the same list,
                // the screen adopts the service's instance so cursor and order are shared, and the
                // adapter is pointed at it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending auto-start plays the first track now that commands can reach the
                // service.
                if (refreshAfterConnect) {
                    playTrackAt(0);
                    refreshAfterConnect = false;
                }
            }
            // Icons are refreshed from the stored preferences after any playlist swap above.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceStarting stays set, so onStart will not rebind until onStop has cleared both
            // flags.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is told to load its cache file, and a CacheStateTask brings
     * the cache entries in line with this playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The load request goes out before the scan starts, so the scan sees whatever entries
            // the service has loaded by then.
            cacheService.requestLoad(CACHE_FILENAME);
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio298847.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; cacheService keeps its last reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };


    /**
     * Raw AsyncTask that walks the playlist off the main thread. It clears saved flags for files
     * that are gone or when caching is off, queues automatic downloads, and fixes PLAYING,
     * STREAMING and PAUSED marks so only the service's current track carries them. It returns
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the scan reads playlist, both services and
         * recyclerView through it.
         */
        Audio298847 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true on any flag or state write, and decides whether the list is redrawn.
            boolean changed = false;

            // Both must exist; a null playlist or cache service returns false and triggers no
            // redraw.
            if (activity.playlist != null && activity.cacheService != null) {

                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // A current item exists only while the service plays this same list; otherwise
                    // the rows are compared with AudioItem.empty().
                    boolean matching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = matching ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the walk
                    // between items.
                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.saved) {
                                    // A saved entry is kept only when caching is on and its file
                                    // still exists at the path the service reports. With caching
                                    // off, every saved flag is cleared.
                                    boolean keepFile = keepCached
                                            && activity.cacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only while automatic download
                                // is on, and only for cacheable, non-live items.
                                if (autoCache && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }

                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!(matching && currentTrack)) {
                                        activity.cacheService.setState(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the mark
                            // as it is.
                            if (matching && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // With no player bound, only the saved flags are checked; play-state marks are
                    // left alone because no current track is known.
                    int itemCount = activity.playlist.size();
                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.saved) {
                                    boolean keepFile = keepCached
                                            && activity.cacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxes the flag as the task's Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;
            // Skips the redraw after cancellation, and when nothing changed or the list view is
            // gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Registered for SetRingtoneService's result broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }


    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * screen's playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // This guard also makes sure audioService is non-null in every branch below.
            if (isPlayingCurrentPlaylist()) {

                if (STATE_CHANGED_ACTION.equals(intentAction)) {

                    String state = intent.getStringExtra(EXTRA_STATE);

                    // valueOf throws on a null or unknown name, so the service has to send an
                    // exact PlaybackState constant name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Stopped resets the bar and the time to 0:00, shows Play, stops the blink
                        // with the label visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // When the title reads no_track, or no text was set yet, it is kept
                            // instead of being blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Paused leaves the position on screen and makes it blink instead of
                        // resetting it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Preparing shows the new track's text and the Pause button at once,
                        // before any position is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar sets the bar's max and starts the one-second progress
                        // polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn so each row reflects the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (POSITION_CHANGED_ACTION.equals(intentAction)) {

                    // Applied only once the seek bar has been looked up by updateSeekBar or a
                    // Stopped broadcast.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if (NP_TEXT_CHANGED_ACTION.equals(intentAction)) {

                    String text = intent.getStringExtra(EXTRA_NP_TEXT);
                    // Empty text shows no_track. Non-empty text while the service is stopped
                    // blanks the title, unless the title is unset or already reads no_track, in
                    // which case the new text is shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitleText(text);

                } else if (TRACK_CHANGED_ACTION.equals(intentAction)) {

                } else if (ERROR_ACTION.equals(intentAction)) {

                    // Errors replace the title text; a missing message leaves the title as it is.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }


    /**
     * Applies the playlist manager's results. Loaded and expanded lists are read from
     * Audio298847_PlaylistManager's static current playlist, not from the intent, and get the
     * stored repeat and shuffle modes before they are shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {

                // Computed before the field is replaced: the service takes the new list only if it
                // had none or held the list this screen showed. It is false when no service is
                // bound.
                boolean samePlaylistRef = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static, so it must be read while
                // handling the broadcast.
                Playlist loaded = Audio298847_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's cursor onto the matching track before the list is shown.
                    replacedCurrentPlaylist(playlist);

                    refreshTrackList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back; expanded lists are saved by the
                    // manager itself, because expandPlaylist asks for save-after-expand.
                    savePlaylist();

                    // samePlaylistRef is false without a service, so this dereference runs only
                    // with one bound.
                    if (samePlaylistRef) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Resyncs the bar now that this screen and the service may share a list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {

                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {

                // No usable saved list means the track resources must be expanded again; that also
                // starts the spinner.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {

                // Same rule as for a loaded list: the service follows only if it had no list or
                // held this screen's list.
                final boolean samePlaylistRef = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio298847_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {

                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacedCurrentPlaylist(playlist);

                    refreshTrackList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    if (samePlaylistRef) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded list came back.
                hideRefreshItem();

            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {

            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {

                // Shadows the statusText field; valueOf needs an exact PlaylistStatus name, and
                // only ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusText = intent.getStringExtra(EXTRA_STATUS);
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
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

    /**
     * Hands a new list to the service while keeping it on the track it is playing. Both callers
     * set the playlist field to the new list first, so playlist and loaded are the same object
     * here. The service's playback state is copied onto the new list before it is handed over.
     */
    private void replacedCurrentPlaylist(Playlist loaded) {

        if (audioService != null && loaded != null) {

            Playlist currentList = audioService.getPlaylist();

            if (currentList != null) {

                Playlist.logState();

                // If the service's list is not equal to the new one and is not even the same list,
                // the method returns and the service keeps its own list.
                if (!currentList.isEqualTo(playlist)) {

                    // Reaching past this check means isSameAs held, so the current position is
                    // carried over.
                    if (!currentList.isSameAs(loaded)) {
                        return;
                    }

                    int index = currentList.getCurrentIndex();
                    // If the service list's cursor does not point at the service's current item,
                    // that item is searched for in the new list, first with indexOf and then by
                    // uri. With no current item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The new cursor is set only when isValidIndex accepts the index found.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Makes the new list report the service's playback state.
                loaded.playbackState = audioService.getState();
            }

            // This also runs when the service had no list at all, handing it the new one from
            // position 0.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
     * row that savePlaybackState stored under listIndex (0 if none).
     */
    private void refreshTrackList() {

        if (recyclerView != null) {

            // The adapter is built once with this activity as both listeners and the per-app row
            // layout.
            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio298847));

            } else {

                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            // These are the activity's own preferences, a separate file from the ACTIVITY_ID one
            // that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending auto-start plays track 0 only when the service is stopped, or paused on a
            // different list; a paused same list is left paused.
            if (refreshAfterConnect && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshAfterConnect = false;
            }
        }
    }

    /**
     * Publishes a playlist built with only id, source, modes and owner class as the manager's
     * current playlist, then asks the manager to fill it from the four track arrays and save the
     * result. The spinner starts here and stops when PlaylistManagerReceiver sees EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION);
        final Context appContext = getApplicationContext();

        intent.setClass(appContext, Audio298847_PlaylistManager.class);

        // The source is AUTOMATIC, and the modes come from the stored preferences so the expanded
        // list keeps the user's choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist current = builder.build();

        // Must be set before startService, since the manager reads the list to fill from this
        // static.
        Audio298847_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio298847_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio298847_track_titles);
        intent.putExtra(EXTRA_DESCS_RES_ID, R.array.Audio298847_track_descriptions);
        intent.putExtra(EXTRA_TYPES_RES_ID, R.array.Audio298847_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves the result itself, which is why the EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPAND, true);

        startService(intent);

        // If the menu is not built yet, showRefreshItem leaves a flag for onCreateOptionsMenu.
        showRefreshItem();
    }

    /**
     * The manager takes the list to save from its static current playlist, so the static is set
     * just before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION);
        intent.setClass(this, Audio298847_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        // Overwrites whatever list the manager held, so the save writes this screen's playlist.
        Audio298847_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The stored preference comes first, defaulting to OFF. valueOf never returns null, so mode is
     * set whenever preferences exist; the playlist and service fallbacks apply only if
     * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS, RepeatMode.OFF.name()));
        }

        // Fallback order is the local playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFS, ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Records the first fully visible row (0 when none is fully visible), which refreshTrackList
     * later scrolls back to, plus the playlist's playback state name and current index. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // These keys go into the activity's own preferences file, not the ACTIVITY_ID file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    /**
     * Compares lists only; it is true while the service holds a list that isSameAs this screen's,
     * whether or not audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android 6.0) the permission is granted at install, so only later versions
     * check Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298847_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is consulted with the "material" style name for every reachability
        // check.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative ids are ignored; any other id is used as a playlist index.
     */
    @Override
    public void onItemSelected(int id) {
        if (id >= 0) {
            playTrackAt(id);
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is how
     * onContextItemSelected recovers both. A null item still gets the sound and share entries,
     * just no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry appears only on devices with telephony, matching the check in
                // setAsSound.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                // Notification, alarm and share entries depend only on their enable flags.
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Coming back from the write-settings screen retries the pending set-sound request only if
     * writing is now allowed; otherwise the request is dropped. Every request code still reaches
     * the superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            // The retry goes through setRingtoneWithPermission, so the storage permission check
            // still follows.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; prev and next act on the service only while it holds this list,
     * and otherwise move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always hands this screen's playlist to the service again, at the playlist's
            // current index (0 with no playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, audioService.getClass());

                    // A playlist with no current track sends its current index as it is.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this list, prev and next go to it. Otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist index; -1 means the entry did not come from the track menu
     * and goes to the superclass. Groups handled here return true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int index = item.getItemId();

        // Each group below also checks its enable flag or the presence of a playlist and service
        // before acting.
        if (index != -1) {
            switch (item.getGroupId()) {

                // Ringtone, notification and alarm map to types 1, 2 and 3. With write-settings
                // access the storage check comes next; otherwise the settings screen is requested
                // first.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // fetch suited to the track type.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            boolean live = item1.trackType.isLiveStream();

                            if (live) {
                                pendingTrack = item1;
                                showDialog(DIALOG_GETTING_TRACK_INFO);

                            } else {

                                pendingTrack = item1;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Builds a plain-text share intent from describeTrack; a missing item or playlist
                // shows a toast and starts nothing.
                case CONTEXT_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String title = describeTrack(item1);

                                // Fallback share text with the app name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Play and replay both restart the row from position 0 through playTrackAt.
                case CONTEXT_GROUP_PLAY:
                    playTrackAt(index);
                    break;

                case CONTEXT_GROUP_REPLAY:
                    playTrackAt(index);
                    break;

                // Pause, stop and rewind act on the service only when this row is the service's
                // current track in the same list.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean selected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (selected) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean selected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (selected) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewind seeks the playing track to 0 and resets its cached progress. For any
                // other row only the cached progress is reset, which needs the cache service, and
                // otherwise nothing is redrawn.
                case CONTEXT_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Only cacheable, non-live tracks are downloaded. With the cache service bound it
                // is called directly; otherwise a started-service intent carries the uri and an
                // autoplay extra of false.
                case CONTEXT_GROUP_NOT_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                final Intent intent = new Intent(CACHE_DOWNLOAD_ACTION);
                                final Context appContext = getApplicationContext();
                                intent.setClass(appContext, AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item1.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the not-downloaded group, except the third download argument and the
                // autoplay extra are true.
                case CONTEXT_GROUP_PLAY_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                final Intent intent = new Intent(CACHE_DOWNLOAD_ACTION);
                                final Context appContext = getApplicationContext();
                                intent.setClass(appContext, AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item1.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case CONTEXT_GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                // Deletion uses the bound service when present and otherwise a started-service
                // intent with the uri.
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                final Intent intent = new Intent(CACHE_DELETE_FILE_ACTION);
                                final Context appContext = getApplicationContext();
                                intent.setClass(appContext, AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, item1.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Returning here skips the handled flag, so the superclass result is returned as
                // it is.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores the info-dialog and menu state, then gets the
     * playlist: through the manager for expandable lists, or built directly from the string arrays
     * for fixed ones. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio298847_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and the two indicators all report to onClick; a missing view is
        // simply skipped.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this list; setHasFixedSize tells RecyclerView the list's size
        // does not depend on its contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; share text uses it for the app name.
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }

        boolean trackInfo = false;

        // Key names must match those written in onSaveInstanceState. trackInfo becomes true when a
        // fetch was in flight or the info dialog was open.
        if (savedInstanceState != null) {
            boolean savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null pending track means the progress dialog was up when the state was saved.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfo = pendingTrack != null ? true : savedTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text right away, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // progressOnAction lets onCreateOptionsMenu bring the spinner back.
            progressOnAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }


        // Always cleared, so a new instance never starts playback on its own.
        refreshAfterConnect = false;


        // If the manager is still busy for an earlier instance, this one waits for its broadcast
        // instead of starting another load, and shows the spinner only while it is expanding.
        if (!Audio298847_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists are loaded from the saved file through the manager; fixed lists are
            // built straight from the four string arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio298847_track_types, R.array.Audio298847_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While info is being restored the max age is 0 instead of
                // PLAYLIST_MAX_AGE_MILLISECS.
                loadPlaylist(!showingTrackInfo && !trackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0);

            } else {

                // The same id, source, modes and owner are used as in expandPlaylist, so both
                // paths produce comparable lists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio298847_track_files, R.array.Audio298847_track_titles, R.array.Audio298847_track_descriptions, R.array.Audio298847_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshTrackList();
            }

        } else {
            // Without saved state these flags must be worked out again; with saved state they were
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio298847_track_types, R.array.Audio298847_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner; a load in progress does not.
            if (Audio298847_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints start from the theme; onToolbarSwatchReady may repaint them later with the toolbar
        // text color.
        applyThemeColor(-1);
    }

    /**
     * The progress dialog cancels the running fetch when cancelled and removes itself, so the next
     * showDialog builds a fresh one. The info dialog inflates its view and keeps it in
     * trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // Indeterminate, because the fetches report no progress.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once a result has arrived, metadataTask is null and cancelling here
                        // changes nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach the
            // sections and the scroll view.
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the saved
                                // state records the dialog as closed.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Swaps the refresh item for a progress view. If the menu does not exist yet, progressOnAction
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressOnAction = false;
        } else {
            progressOnAction = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any remembered request, including when the menu
     * does not exist.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressOnAction = false;
    }

    /**
     * Share is forced onto the toolbar with its icon when visible. Refresh is kept only when
     * needRefreshAction is set, and then tracked in refreshMenuItem so the spinner can be swapped
     * in.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Both checks use the same item; the second also sets the icon.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnAction) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch, stops the blink and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        // Stops the blink so no further ticks touch the label after destruction.
        blinker.stop();

        audioService = null;
    }

    /**
     * Shuffle items return false after acting, so the superclass also sees them; repeat items do
     * so only when there is no playlist. Any false result falls through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.refresh:
                // Saves the scroll position before the list is replaced, so refreshTrackList
                // scrolls back to the same row.
                savePlaybackState();
                expandPlaylist();
                break;

            // Menu mode changes pass null, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Without a playlist, the repeat items change nothing here and are passed to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Stop is sent only with a bound service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:

                // Prefers the service's live title and url. It falls back to the selected playlist
                // track, then to the listening_to text with the app name.
                String title = "";
                // isPrepared gates this branch, so a bound service with nothing prepared falls
                // through to the playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                // Used when neither the service nor the playlist gives any text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and play state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * Runs before each show. For the info dialog, it fills each section from the fields and hides
     * the heading, divider and text of every empty section. For the progress dialog, it starts the
     * metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_SHOW_TRACK_INFO:
                // Skipped when the dialog is not flagged as showing or the view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider and a text view, all shown or hidden
                    // together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // This section gets its text only from showTrackInfo's server block; an empty
                    // string hides it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only the description section restores the scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text's height
                            // is known.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingTrack; the result comes back through the callback
            // objects built here.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams get a network metadata fetch unless their url failed before, in
                    // which case empty metadata is shown at once. Other tracks read their tags
                    // from an asset descriptor or a file path.
                    if (item.trackType.isLiveStream()) {
                        // isNewUrl is false for a null uri too, so such a stream also goes
                        // straight to the empty result.
                        if (isNewUrl(item.uri)) {
                            pendingTrack = item;
                            final AudioItem pendingItem = pendingTrack;

                            final MetadataFetchTask.ResultCallback listener = new Audio298847MetadataCallback(this, pendingItem);

                            // Stored in metadataTask before execute so the progress dialog's
                            // cancel can reach it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {
                        // Non-live tracks use an InfoCallback instead of the metadata callback.
                        pendingTrack = item;
                        final AudioItem pendingItem = pendingTrack;

                        final InfoCallback listener = new Audio298847InfoCallback(this, pendingItem);

                        // Assets are opened through AssetManager, so the task receives a
                        // descriptor rather than a path.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist.folder;
                                // The playlist folder is prefixed unless it is null or equals
                                // ASSETS_FOLDER.
                                if (folder != null && !ASSETS_FOLDER.equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio298847ShowInfoRunnable(this, item));
                                }
                            }

                        } else {
                            // Other tracks pass their uri to the file task.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track, a toast runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Audio298847ToastRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        item = subMenu.findItem(R.id.shuffle_mode_off);
                        break;

                    // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                    default:
                        item = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Unknown repeat modes check the "off" entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission; a grant
     * applies that sound to pendingIndex. The pending pair is cleared afterwards in every case,
     * including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes outside 1 to 3 belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after setAsSound has read pendingIndex above.
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * Coming back to an expandable list brings it up to date: a list the manager left EXPANDED is
     * expanded again, and a SAVED one is reloaded with PLAYLIST_MAX_AGE_MILLISECS.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists are built once in onCreate and need no refresh.
        if (playlistExpandable) {
            AdBanner.update();

            // Any other status leaves the current list in place.
            PlaylistStatus status = Audio298847_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the handoff of a retained instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key strings must match those read in onCreate. The info dialog's scroll offset is written
     * only while the dialog shows and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is pending, so onCreate can tell the progress dialog was up.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Kept so a stream whose fetch failed is not fetched again after recreation.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view so the restored dialog reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All info fields are saved even when no dialog is open; empty ones simply hide their
        // sections later.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh flags survive so the menu can be rebuilt in the same state.
        outState.putBoolean("StartProgressWhenActionReady", progressOnAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a repeated
     * onStart without onStop does not bind or register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a changed default takes effect after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindService with BIND_AUTO_CREATE creates the player if needed; the START action and
        // player-type extra travel in the binding intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(START_SERVICE_ACTION, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Only cacheBound is checked, so a cache binding still pending could be requested again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Every receiver filter also adds CATEGORY_DEFAULT, so broadcasts must match the action
        // and carry no other category.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NP_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }


        // Runs before the player connection arrives, so the bar starts out disabled until
        // onServiceConnected calls this again.
        updateSeekBar();

    }

    /**
     * Looks up the seek bar again, then either enables it and syncs max, position, time labels,
     * title and buttons from the service, or disables it when the service does not hold this list.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another list leaves this screen's bar disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Until the service is prepared, the max and times stay as they were and only the
                // bar is reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00 with the bar at 0.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is shown as 0:00; the bar's max was already set from
                    // getDuration above.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling loop; progressUpdater posts itself again while
                    // the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener, replacing the last one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Drags seek the service only while it holds this
                        // list, but the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or Pause is chosen from the service's live state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled rather than hidden, so the last values stay visible.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it reports playing, and stops posting once it does
     * not; the Playing broadcast restarts it through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    // Posting only while playing keeps pause and stop from leaving a loop running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, unregisters the receivers, and drops cached views so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes of the playlist file do
        // not overlap.
        if (playlistExpandable && !Audio298847_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, so the scan stops making calls on it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting counts as well, because bindService was already called even if the
        // connection never arrived.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateSeekBar sets the title again and the bar is looked up afresh.
        trackTitleView = null;

        seekBar = null;

        hideRefreshItem();
    }


    /**
     * A toolbarColor of -1 leaves the controls' background as it is. The text color is passed on,
     * and -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even when the background was left alone, so tints always follow the latest swatch.
        applyThemeColor(toolbarTextColor);
    }


    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Also the name of the preferences file that holds the shuffle and repeat modes.
     */
    public static final String ACTIVITY_ID = "com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity";

    /**
     * Initial value of playerType, until onStart replaces it.
     */
    private static final PlayerType PLAYER_TYPE = PlayerType.STREAM;

    /**
     * Id given to playlists built both by expandPlaylist and from resources in onCreate.
     */
    public static final String PLAYLIST_KEY = "Audio298847/playlist_781195_697570_298847";

    /**
     * Saved-playlist file named in every load, expand and save request to the manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio298847_playlist.json";

    /**
     * Passed to the cache service's requestLoad once it is bound.
     */
    private static final String CACHE_FILENAME = "Audio298847_cache.dat";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range.
     */
    private static final int PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    private static final String ASSETS_FOLDER = "";

    /**
     * Activity request code for the write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preference keys in the ACTIVITY_ID file; the values are enum constant names.
     */
    private static final String REPEAT_MODE_PREFS = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS = "PLAYLIST_MODE";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: onContextItemSelected switches on them, while each item id carries
     * the row index.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_DOWNLOADED = 11;
    private static final int CONTEXT_GROUP_NOT_DOWNLOADED = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_REPLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Actions for Audio298847_PlaylistManager; the broadcast actions further down carry its
     * replies.
     */
    private static final String PLAYLIST_MANAGER_LOAD_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.action.SAVE";

    /**
     * Extras read by the playlist manager; the resource-id extras name the string arrays that
     * describe the tracks.
     */
    private static final String EXTRA_FILENAME = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS";

    /**
     * Replies from the playlist manager, handled by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.Audio298847.PlaylistManager.broadcast.ERROR";

    /**
     * Action on the intent used to bind the player service in onStart.
     */
    private static final String START_SERVICE_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START";

    /**
     * Broadcasts from the player service that AudioServiceReceiver listens for.
     */
    private static final String STATE_CHANGED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED";
    private static final String NP_TEXT_CHANGED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR";

    /**
     * Extras carried by player broadcasts and by play commands.
     */
    private static final String EXTRA_STATE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION";
    private static final String EXTRA_NP_TEXT = "com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY";

    /**
     * Result broadcasts and request extras for SetRingtoneService.
     */
    private static final String RINGTONE_SET_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_ITEM = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_FOLDER = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions sent to the cache service when it is not bound.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_FILE_ACTION = "com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE";

}
