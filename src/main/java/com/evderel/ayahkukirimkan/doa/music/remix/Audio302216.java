/*
 * Runs a music player screen that lists one playlist in a RecyclerView and drives playback through
 * a bound AudioService, while a bound AudioCacheService keeps download and cache state for each
 * track. An expandable playlist is loaded, expanded and saved by Audio302216_PlaylistManager,
 * which hands playlists back through a static slot and reports by broadcast; a plain one is built
 * from resource arrays inside onCreate. onStart binds both services and registers three receivers,
 * and onStop releases all of them, so most UI work waits for onServiceConnected or a later
 * broadcast. Context menu actions set a track as ringtone, notification or alarm after a
 * write-settings and then a storage permission step, share text, fetch track info for a dialog, or
 * manage cached downloads. Shuffle and repeat choices are kept in a named preferences file and
 * pushed to both the local and the service playlist.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.Manifest;
import android.app.AlertDialog;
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

public class Audio302216 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * List view
     */
    protected RecyclerView trackList;
    /**
     * Kept as a field so savePlaybackState can read the first fully visible row and
     * refreshTrackList can scroll back to the row it stored.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Title text view
     */
    private TextView titleView;

	/**
	 * Indicates if track info is currently being displayed
     * (passed to a Dialog to support screen rotation)
	 */
	boolean showingTrackInfo;

    /**
     * Resource used to build a fallback share title
     */
    int fallbackTitleId = -1;
	
	/**
	 * Track info shown in the track info dialog
	 */
	String trackInfoTitle;
    /**
     * applyTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides those
     * three rows; all six fields go into the saved instance state and onCreate reads them back.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
	
	/**
	 *  The audio item for which track info is being retrieved
	 */
	AudioItem pendingInfoItem;
	
	/**
	 * Task for getting track info
	 */
	TrackInfoTask infoTask;	
	
	/**
	 * Last stream uri checked for track info
	 */
	volatile String lastBadUrl;

    /**
     * The last vertical scroll position of the track info dialog
     */
    int infoScrollY;

    /**
     * View of the track info dialog
     */
    View infoView;

    /**
     * Indicates whether the playlist is expandable and handled by the playlist manager
     */
    private boolean playlistExpandable;

	/**
	 * Indicates if activity is currently being destroyed due to a configuration change
	 */
	private boolean retainingInstance;

    /**
     * Activity request codes for permissions requests
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values are also the requestCode given to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult maps each one back to a RingtoneManager type; the system
     * write-settings screen uses its own code 50, handled in onActivityResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Dialog ids
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog, which builds each dialog once through onCreateDialog and runs
     * onPrepareDialog every time it is shown; the progress dialog starts the info fetch and the
     * track info dialog shows the result.
     */
    private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Icon to animate while loading the playlist
	 */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner later; also written to the saved state so a recreated activity resumes the
     * spinner.
     */
    private boolean refreshAnimating;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise.
     */
    private boolean needsRefresh;

    /**
     * Styling
     */
    private int activeColor = -536870913;
    /**
     * Both colors start at the same fixed value; applyToolbarColor replaces them from the toolbar
     * theme or a palette swatch before the controls are tinted.
     */
    private int inactiveColor = -536870913;

	/**
	 * Seek bar, current and total time text views
	 */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Play and pause buttons
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Indicates the current status text
     */
    private String statusText;

	/**
	 * Audio service for playing audio
	 */
	private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested marks a
     * bindService call already made; onStart checks both so it does not bind twice while a
     * connection is pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	
	/**
	 * Cache service for caching audio
	 */
	private AudioCacheService cacheService;
    /**
     * Set once the cache connection arrives; onStart binds again only while this is false, and
     * onStop clears it after unbinding.
     */
    private boolean cacheBound;
	
	/**
	 * Cache binding, cleared when the cache service disconnects
	 */
	private CacheBinding cacheHandle;
	
	/**
	 * Task for determining cache state in the background
	 */
	private CacheStatusTask cacheTask;
	
	/**
	 * Receivers for catching broadcasts from the services
	 */
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Player type from the podcast preferences
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Used to show brief status messages to the user
	 */
	private Toast toast = null;

	/**
	 * Toggles the visibility of the current time while blinking
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Timer that makes the indicator for a paused track blink
	 */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // blinkVisible starts false, so the first run hides the time label and the next
                // shows it again; the flag flips after each change.
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Timer that updates the seek bar progress 
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// getPosition returns -1 when the service has no position; the bar then gets
					// -1, which ProgressBar clamps to its minimum, and the label reads 0:00 rather
					// than a formatted -1.
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
	
					// The updater reschedules itself once a second only while playing; after a
					// pause or stop the chain ends and setupSeekBar posts it again when playback
					// resumes.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
     * Holder for the currently playing playlist
     */
	private Playlist playlist;

    /**
     * Indicates if we are waiting for the playlist to load, and then we start playing
     */
    private boolean pendingPlay;

    /**
     * Controls visibility of the ringtone context menu item
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Controls visibility of the notification context menu item
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Controls visibility of the alarm context menu item
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Controls visibility of the share context menu item
     */
    private boolean shareMenuEnabled = true;

    /**
     * Controls visibility of the share toolbar item
     */
    private boolean shareActionEnabled = true;

	private static boolean firstLaunch = true;
	
	/**
	 * Posts UI updates to the main thread
	 */
	private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * The request code used to continue an operation when a permission
     * request requires an asynchronous click on an "ok" button.
     */
    private int pendingRequestCode = -1;

    /**
     * The track index used to continue an operation when a permission
     * request requires an asynchronous click on an "ok" button.
     */
    private int pendingTrackIndex = -1;

    /**
     * Background color of the music controls
     */
    private int toolbarColor;

    /**
	 * Navigation checker used to determine if the parent activity is reachable
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * Builds the share text for an audio item
     */
    private String buildNowPlayingTitle(AudioItem item)
    {
        // Builds "listening to" text. Example: title "Song", album "A", no artist, year "1999"
        // gives "Song (A, 1999)", plus " " and the uri when hasUrl() is true. With no title only
        // the uri is used, and a null uri becomes an empty string.
        String result = "";
        if(item != null)
        {
            // Filter out null or blank titles
            result = item.title;
            // A null or empty title takes the else branch, so album, artist and year are only ever
            // added after a title.
            if(result != null && result.length() > 0)
            {
                // For a good title, add album, artist and year, if available
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined in album, artist, year order with ", " between them and wrapped
                // in parentheses; for example artist "B" and year "2001" with no album give " (B,
                // 2001)" after the title.
                if(hasAlbum || hasArtist || hasYear)
                {
                    result += " (";
                    if(hasAlbum)
                    {
                        result += album;
                        if(hasArtist)
                            result += ", " + artist;
                        if(hasYear)
                            result += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        result += artist;
                        if(hasYear)
                            result += ", " + year;
                    }
                    else if(hasYear)
                        result += year;
                    result += ")";
                }

                // Add the uri, if it is appropriate
                if(item.hasUrl())
                {
                    // With a title present result is never empty here, so the uri is always
                    // separated by one space.
                    if(result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else
            {
                // Just use the uri, if there is no title
                result = item.uri;
                if(result == null || result.length() == 0)
                    result = "";
            }
        }
        // Whatever text was built, even an empty one, becomes the argument of the listening_to
        // format resource.
        return getString(R.string.listening_to, result);
    }

	/**
	 * The connection we will use to talk to the audio service
	 */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName servicePlayer, IBinder binder)
		{
            // The binder holds the service through serviceReference. The cast assumes AudioService is
            // the only service bound with playerConnection.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // serviceBound is what onStop and playTrackAt read to decide on unbinding and
            // rebinding; audioService must be set before setupSeekBar runs below, since it reads
            // the service.
            serviceBound = true;

			// Configure the UI now that we are connected to the audio service
			setupSeekBar();

            // Blink the current time, if the service is paused
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                    blinker.start();
            }

            // Check the current playlist, and play if pending is set
			if(playlist != null && audioService != null)
            {
                // Three cases: a service with no tracks takes this playlist without autoplay; a
                // service already holding the same playlist has its instance adopted here, so
                // current track and state are shared; a service playing another list is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Assign our playlist to the service immediately
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // Use the playlist of the service
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter, to show which track is being played, if any
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Start the first track, if requested
                if(pendingPlay)
                {
                    // A play request made before the connection existed is honoured here, from the
                    // first track, and the flag is cleared so it runs once.
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }

            // Refresh the shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override 
        public void onServiceDisconnected(ComponentName name)
		{ 
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName servicePlayer, IBinder binder)
        {
            // The binder exposes the service through serviceReference, and the cast assumes only
            // AudioCacheService is bound through this connection.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The cache service is told to load its data file before any status check reads its
            // records.
            cacheService.requestLoad("Audio302216_cache.dat");
            // A new CacheStatusTask starts on every connection; it reads this activity's fields
            // from a worker thread, so it can only start once cacheService is set.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio302216.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheHandle is cleared but cacheService keeps its reference, so later calls still
            // reach the old service object.
            cacheHandle = null;
        }
    };

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio302216_activity_title);
	}
	
	@Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302216_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout replaces the stub if the layout has one; a failed inflate hides the
        // stub rather than leaving an empty space.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up the control buttons
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up the track list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it for the app name when no track text
        // is available.
        if(fallbackTitleId == -1)
            fallbackTitleId = AppNameHelper.getAppNameRes(this);

        // Restore the saved state
        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            // showing holds the restored dialog flag, and restoringTrackInfo becomes true when
            // either a fetch was in flight (a saved pendingInfoItem) or the info dialog was open.
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingInfoItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view may not be found yet; setTrackTitle still stores statusText so it
            // survives to the next save.
            if(statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;
        // A new instance never starts with a play request; onServiceConnected and refreshTrackList
        // only start playback while this flag is set.
        pendingPlay = false;

        // Load the playlist
        if(!Audio302216_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file resource arrays; an expandable playlist goes
            // through the playlist manager service, while a plain one is built directly below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302216_track_types, R.array.Audio302216_track_files);
            if(playlistExpandable)
            {
                needsRefresh = true;
                // A max age of one day lets a saved playlist be
                // reused if it is under a day old. Passing 0 when a track info dialog is being
                // restored keeps that restore path from reusing a saved playlist.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The expander turns the four parallel resource arrays into a Playlist, tagged
                // with this id, the stored shuffle and repeat modes, the AUTOMATIC source and this
                // class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302216/playlist_781195_697570_302216";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio302216_track_files,
                    R.array.Audio302216_track_titles, R.array.Audio302216_track_descriptions, R.array.Audio302216_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // refreshTrackList then creates the adapter for the finished playlist and restores
                // the saved scroll row.
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // A load or expand is already running, for example after a rotation; the flags are
            // recomputed only on a fresh start, since a restore already brought them back, and the
            // spinner shows while an expand is under way.
            if(savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302216_track_types, R.array.Audio302216_track_files);
            if(Audio302216_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 means no palette swatch yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady can apply a swatch later.
        applyToolbarColor(-1);
    }
	
	@Override
	public void onItemSelected(int index)
	{
		// Negative indexes such as RecyclerView.NO_POSITION are ignored.
		if(index >= 0)
		{
			playTrackAt(index);
		}
	}
	
	/**
	 * Marks the index as current in the local playlist; if the adapter has an item there and the
	 * service is connected, the playlist is handed to the service and a play intent carries the
	 * index. Without a service or item only the local index changes.
	 */
	private void playTrackAt(int index)
	{
        // Update the playlist
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // Nothing starts unless the adapter returns an item for this index.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

		// If the service is available, start the new track now
        if(item != null && audioService != null)
		{
            // Update the service playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Playback commands travel as startService intents built from the action strings the
            // service reports, while the playlist and settings go through the bound object.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio302216.this, audioService.getClass());
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", index);
            startService(intent);

            // The service will notify us when the new track starts playing
            titleView = null;

            // Bind to the service again, if necessary
            if(!serviceBound)
            {
                // Note that we have explicitly requested to bind
                bindRequested = true;
                // The play intent is reused for binding; onServiceConnected will then rebuild the
                // seek bar, otherwise setupSeekBar runs at once for an already bound service.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                setupSeekBar();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
        // Each item carries the track index as its item id and the action as its group id, which
        // onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info. An invalid index adds nothing.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add the option to get more info on the track
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is left out on devices that report no phone radio.
            if(ringtoneMenuEnabled && hasPhoneRadio())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            
            if(notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				
			if(alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				
			if(shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Before Android M no runtime grant is needed to write system settings, so the answer is true;
     * from M on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Second step of the set-as chain: with WRITE_EXTERNAL_STORAGE granted it calls setTrackAs at
     * once, otherwise it requests the permission, maybe after an explanation dialog, and the grant
     * arrives in onRequestPermissionsResult. Example: notification on track 5 stores code 2 and
     * index 5, and a grant calls setTrackAs(5, TYPE_NOTIFICATION).
     */
    private void recordWithStoragePermission(int requestCode, int trackIndex)
    {
        // Save the passed parameters in case we have to start an asynchronous
        // permissions request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we have permission, then perform the requested operation
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The pending pair was stored first because the permission paths below finish
        // asynchronously and read it back later.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clear the pending info
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // Check the rationale flag
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored pendingRequestCode; the negative
                // button, back or an outside touch clears the pending pair so no request is made.
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                            {
                                // Request the permission. The result will be
                                // received in the onRequestPermissionsResult() callback method
                                ActivityCompat.requestPermissions(Audio302216.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear the pending info
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending info
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The stored pendingTrackIndex picks the track; an empty or denied result does nothing.
        // Codes not from this screen go to the superclass, and the pending pair is cleared in
        // every case.
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the pending info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when system settings cannot be written: after an explanation, OK opens the system
     * manage-write-settings page for this package with request code 50, and onActivityResult
     * continues the chain.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save the passed parameters in case we have to start an asynchronous
        // permissions request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                    {
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme makes the settings screen open directly on this
                        // app's entry.
                        requestIntent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    }
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                    {
                        // Clear the pending info
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending info
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons call okAction, which tells them apart by the which argument, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside touch calls cancelAction instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okAction)
            .setNegativeButton(android.R.string.cancel, okAction)
            .setOnCancelListener(cancelAction)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // The settings screen's result code is not used; canWriteSettings is asked again, and
            // if access was granted while a request is pending the chain moves on to the storage
            // permission step.
            case 50:
            {
                if(canWriteSettings())
                {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        recordWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }

                // Clear the pending info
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean succeeded;
		// The item id is the track index set in onCreateTrackContextMenu; an id of -1 goes
		// straight to the superclass.
		int index = item.getItemId();
		if(index != -1)
		{
			// Groups 1 to 3 first need write access to system settings, then the storage
			// permission, before setTrackAs runs.
			switch(item.getGroupId())
			{
				case 1:
					if(ringtoneMenuEnabled)
					{
                        // Check for permission to write settings
                        if(canWriteSettings())
                            recordWithStoragePermission(REQUEST_SET_RINGTONE, index);

                        // Ask the user to elevate permissions to write settings
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
					}
					break;
					
				case 2:
					if(notificationMenuEnabled)
					{
                        // Check for permission to write settings
                        if(canWriteSettings())
                            recordWithStoragePermission(REQUEST_SET_NOTIFICATION, index);

                        // Ask the user to elevate permissions to write settings
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
					}
					break;
					
				case 3:
					if(alarmMenuEnabled)
					{
                        // Check for permission to write settings
                        if(canWriteSettings())
                            recordWithStoragePermission(REQUEST_SET_ALARM, index);

                        // Ask the user to elevate permissions to write settings
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
					}
					break;
						
				case 4:
				{
					if(shareMenuEnabled)
					{
						Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(index);
                            if(currentItem != null)
                            {
                                // Build a nice title string
                                String nowPlaying = buildNowPlayingTitle(currentItem);
                                // When the built text is empty the app name fills the share text
                                // instead.
                                if(nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(Audio302216.this, fallbackTitleId));
                                
                                // ACTION_SEND with text/plain lets the user pick any app that
                                // accepts shared text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if(intent != null)
							startActivity(intent);
					}
					break;
				}
				
				case 6:
				{
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            // Get the track metadata and display it in a dialog
                            pendingInfoItem = audioItem;
                            // The progress dialog does the real work: onPrepareDialog reads
                            // pendingInfoItem and starts the matching metadata task.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
					break;
				}

                case 11:
                { // Download and play
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items not cacheable are never downloaded. A bound cache
                        // service is called directly; otherwise a DOWNLOAD intent starts the
                        // service, with AUTOPLAY true matching the true passed last to download.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12:
                { // Download only
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same path as the case above but with autoplay false, so the file is only
                        // fetched.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                { // Cancel the download
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                case 14:
                { // Play the track
                    playTrackAt(index);
                    break;
                }
                case 15:
                { // Play the track
                    playTrackAt(index);
                    break;
                }
				case 16:
				{ // Pause the current track
					// Pause and stop act only when the service holds this same playlist and the
					// chosen row is its current track, so other rows cannot affect playback.
					if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio302216.this, audioService.getClass());
						startService(intent);
					}
                    break;
				}
                case 17:
                { // Stop the current track
                    if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio302216.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18:
                { // Rewind the track to the beginning
                    if(audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean isCurrentTrack = false;
                        // For the playing track the service seeks to 0 and the cached progress is
                        // reset; for another track only the cached progress is reset, which needs
                        // the cache service. The list is redrawn only when something changed.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            isCurrentTrack = true;

                        if(isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // startPosition and autoplay are reset before seeking, matching the
                            // other commands sent to the service.
                            audioService.seekTo(0);

                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if(updated)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                { // Delete
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            // The cached copy is deleted through the bound service or, when not
                            // bound, by a DELETE intent that starts the cache service.
                            if(cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result directly, while handled groups
                    // report true even when their checks did nothing.
                    return super.onContextItemSelected(item);
			}
			succeeded = true;
		}
		else
			succeeded = super.onContextItemSelected(item);
		
		return succeeded;
	}

    /**
     * Writes the first completely visible row, or 0 if none, to this activity's private
     * preferences for refreshTrackList, plus the playlist's playback state name and current index.
     * commit writes synchronously, so the values are stored before the method returns.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is active and playing the current playlist
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean result = false;
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // True whenever the service holds the same playlist, whether it is playing, paused or
            // stopped.
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }
	
	// Handles item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean applied = false;

		switch(item.getItemId())
        {
            // Repeat choices apply only once a playlist exists; otherwise applied stays false and
            // the superclass receives the item.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    applied = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    applied = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    applied = true;
                }
                break;
            }

            // Shuffle choices leave applied false, so the item is also passed on to the
            // superclass.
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

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                applied = true;
                break;
            }

            // Stop sends the stop action without checking which playlist the service holds.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio302216.this, audioService.getClass());
                    startService(intent);
                }
                applied = true;
                break;
            }

            // Share option for this app
            case R.id.share:
            {
                String nowPlaying = "";
                // While the service has a prepared track its now-playing text is shared, unless it
                // equals the no-track text, followed by the current item's uri when it has one;
                // otherwise the playlist's current item gives the text.
                if(audioService != null && audioService.isPrepared())
                {
                    // Use whatever is coming from the media stream
                    String text = audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, text);

                    // Add the uri, if it is appropriate
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl())
                    {
                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Add the usual artist, title and album
                    nowPlaying = buildNowPlayingTitle(playlist.getCurrentItem());
                }

                // Build a nice title string
                if(nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(Audio302216.this, fallbackTitleId));

                // Launch the share activity
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                applied = true;
                break;
            }

            // savePlaybackState stores the scroll row and playback state first, so
            // refreshTrackList can restore the row once the expanded playlist arrives.
            case R.id.refresh:
            {
                // Save the playback state first, so we can restore it after
                savePlaybackState();

                // Handle request for refresh
                expandPlaylist();
                applied = true;
                break;
            }
        }
		
		// Items not handled above fall through to the superclass.
		if(!applied)
			applied = super.onOptionsItemSelected(item);
		
		return applied;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the basic options
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button on the toolbar, if it is enabled
        if(shareActionEnabled)
        {
            // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar rather than in the overflow menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Show the refresh button if the playlist can be refreshed
		if(needsRefresh)
		{
            // refreshMenuItem is kept so showRefreshAction can swap in the progress view; a
            // refresh started before the menu existed starts its spinner now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
                showRefreshAction();
        }
		else
        {
            // Remove the menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each display of the menu, so the checked shuffle and repeat entries follow
		// changes made with the control buttons.
		MenuItem current = null;
		
		// Update shuffle mode menu
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null)
		{
			SubMenu shuffle = shuffleMode.getSubMenu();
			if(shuffle != null)
			{
                // Get the current state
                current = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(current != null)
                    current.setChecked(true);
            }
		}

        // Update repeat mode menu
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null)
		{
			SubMenu repeat = repeatMode.getSubMenu();
			if(repeat != null)
			{
				// Current repeat mode
                int id;
                // Unknown modes fall back to checking the off entry.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
				switch(repeat_mode)
				{
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: id = R.id.repeat_mode_off; break;
				}				
				current = repeat.findItem(id);
				if(current != null)
					current.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from the background, an expandable playlist picks up what the manager
        // finished meanwhile: an EXPANDED status expands again, a SAVED status reloads the saved
        // file with a one-day max age.
        if(playlistExpandable)
        {
            AdBanner.update();
            // Other statuses leave the current playlist as it is.
            PlaylistStatus status = Audio302216_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a teardown for a configuration change; onPause, which runs before this in that
		// teardown, clears the flag, so it holds until the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        // Save the track info dialog information, if we are showing a dialog that we may need to restore
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        // A set pendingInfoItem tells the recreated activity a track info fetch was under way,
        // which onCreate turns into restoringTrackInfo.
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && infoView != null)
        {
            // Store the current scroll position, if we get around to showing the dialog again
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                infoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember whether or not the UI indicated that progress was still loading
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // needsRefresh and refreshAnimating let the recreated menu keep the refresh item and its
        // spinner.
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);

        // Remember whether the playlist was expandable, so we can sort out the UI
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember the title
        savedInstanceState.putString("StatusText", statusText);
	}

    @Override
	protected void onStart()
	{
		// The play mode preference is read again on every start.
		super.onStart();
		
		// Determine what type of player to use
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
        // Bind to the audio service
		if(!serviceBound && !bindRequested)
		{
			// Note that we have explicitly requested to bind
			bindRequested = true;
			
			// The START intent only serves the binding; BIND_AUTO_CREATE creates the service when
			// needed, and onServiceConnected finishes the setup later.
			Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START", null, Audio302216.this, AudioService.class);
            intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
        // The cache service is bound with a plain intent; cacheConnection loads its data and
        // starts the status task.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if(audioReceiver == null)
        {
            // Register a receiver that receives state information from the service
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED");
            // The filter lists the five service broadcasts that AudioServiceReceiver handles; each
            // receiver is created here once per start and removed in onStop.
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            // Register a receiver that receives results from the ringtone service
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            // Register a receiver that receives results from the playlist manager
            IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Load, not-loaded, saved, expanded and error results from the playlist manager all go
            // to PlaylistManagerReceiver.
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Update the display
		setupSeekBar();
	}

    @Override
	protected void onPause()
	{
		super.onPause();

        // Update the playback state fields
        savePlaybackState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
		// the teardown is for a configuration change.
		retainingInstance = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

        // Save the playlist if it is expandable
        if(playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding, since an
            // expand also saves afterwards.
            if(!Audio302216_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel the background task
        if(cacheTask != null)
        {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the list is
            // not redrawn from a stale check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio player before we let the activity shut down
        if(serviceBound || bindRequested)
        {
            // bindRequested also covers a bind that never connected, so the connection is released
            // in that case too.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for broadcasts
        if(audioReceiver != null)
        {
            // Receivers are unregistered in the same order they were registered and nulled so
            // onStart registers fresh ones.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset the UI items
		titleView = null;
        // Cached views are dropped so setupSeekBar and setTrackTitle look them up again after the
        // next start; the spinner is hidden because the menu may be rebuilt.
        seekBar = null;
        hideRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancel any track information task
        if(infoTask != null)
        {
            // A running info task is cancelled with interruption and forgotten, together with its
            // pending item.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        blinker.stop();

		// Only the reference is dropped; the service itself was unbound in onStop and may keep
		// playing.
		audioService = null;
	}

    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int textSwatch)
    {
        // -1 means no background swatch, so the controls keep their background; the text swatch is
        // applied either way, and -1 there makes applyToolbarColor use theme colors.
        if(bgSwatch != -1)
        {
            // Set the background color of the audio controls panel
            toolbarColor = bgSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
     * the oldest age it may accept. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which triggers an expand.
     */
    private void loadPlaylist(long maxAge)
    {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.action.LOAD", null, Audio302216.this, Audio302216_PlaylistManager.class);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio302216_playlist.json");
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty template with the id, source, modes and owner, passes it through the
     * manager's static slot, and sends the four resource array ids and the file name so the
     * manager can build and expand the tracks and then save them.
     */
    private void expandPlaylist()
    {
        // Refresh from the expandable playlist
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302216_PlaylistManager.class);

        // First we populate the folder and mode information
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio302216.this);
        // The same id as in onCreate, so a playlist built here and one built there describe the
        // same list.
        expander.id = "Audio302216/playlist_781195_697570_302216";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist manager receives the template through a static pending slot, not the
        // intent. The same slot carries the result back in getCurrentPlaylist, so only one request
        // can be in flight at a time.
        Audio302216_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids rather than arrays travel in the intent; the manager reads the arrays
        // itself.
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302216_track_files);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302216_track_titles);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302216_track_descriptions);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302216_track_types);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio302216_playlist.json");
        // Saving after the expand keeps the JSON file in step, which is why onStop skips its own
        // save while an expand runs.
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress icon, so we know it is working
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both selection and context menu
     * listener; later calls hand the existing adapter the current playlist.
     */
    private void refreshTrackList()
    {
        if(trackList != null)
        {
            // Create the adapter or hand it the current playlist
            if(trackList.getAdapter() == null)
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302216));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                // Scrolls back to the row stored by savePlaybackState, or the top when none was
                // stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start playing, if requested
            if(pendingPlay && playlist != null && audioService != null)
            {
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a service paused on this list stays paused.
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrackAt(0);
                pendingPlay = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Gives a newly loaded playlist to the service while keeping the service on the track it
        // is actually playing. If the service playlist equals the old local one nothing is
        // matched; if it is unrelated to the new list the method returns early.
        if(audioService != null && newPlaylist != null)
        {
            // A service without a playlist simply receives the new list below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.logState();
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's recorded index is missing or no longer points at its
                    // current item, the item is looked up in the new list, first with indexOf and
                    // then by uri. Example: the service plays X while its index 3 holds another
                    // item; X found at 5 makes 5 current.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so row highlights stay right
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // startPosition is reset so the swap itself does not move playback.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showRefreshAction()
    {
        // Swaps the refresh item's view for a progress layout; if the menu is not built yet,
        // refreshAnimating records the request for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Restores the plain refresh icon and clears any pending spinner request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

    /**
     * Called from onStart, on connection, on play, on a Playing broadcast and after a playlist
     * load; it looks the bar up each time and enables it only while the service holds this
     * playlist.
     */
    private void setupSeekBar()
    {
        // Attempt to find the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Seeking works only for the playlist the service holds, so any other state disables
            // the bar.
            if(audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                // The max is the track duration in the units getPosition uses, so a progress value
                // can be passed to seekTo as is.
                if(audioService.isPrepared())
                {
                    // Set the maximum
                    seekBar.setMax(audioService.getDuration());

                    // Make sure there is a title
                    if(titleView == null)
                    {
                        // A null titleView means the title has not been set since the last play
                        // request or stop, so the now-playing text is fetched here.
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Set the current position
                    int position = audioService.getPosition();
                    // -1 again means no position, shown as 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the duration
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Rearm the timer
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set each time; only user drags seek, and only for this
                // playlist, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update state of play button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when asked for and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean wantsPause)
    {
        // Only show the pause button for the playlist being played
        if(wantsPause && isCurrentPlaylistPlaying())
            wantsPause = true;
        else
            wantsPause = false;

        // Buttons are looked up lazily, since onStop does not keep them and the controls stub may
        // inflate late.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(wantsPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(wantsPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            // ONE_TRACK and ALL_TRACKS get the active tint with their own icons; OFF and any other
            // mode get the plain repeat icon in the inactive tint.
            switch(mode)
            {
                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(accentColor);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The mode is stored by enum name under REPEAT_MODE in a named preferences file shared
        // with setRepeatMode; a missing value reads as OFF.
        Playlist.RepeatMode result = null;

        // Get the settings state
        SharedPreferences nativePrefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        // The stored name must match a RepeatMode constant, since valueOf accepts only exact
        // names.
        if(nativePrefs != null)
            result = Playlist.RepeatMode.valueOf(nativePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Obtain the mode if we couldn't resolve it from preferences
        if(result == null)
        {
            if(playlist != null)
                result = playlist.repeatMode;
            else if(audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the preferences in that
     * order; a non-empty message also shows a toast, and the options menu passes null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Save the settings state
        SharedPreferences nativePrefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if(nativePrefs != null)
        {
            SharedPreferences.Editor editor = nativePrefs.edit();
            if(editor != null)
            {
                // commit stores the choice synchronously, so getRepeatMode reads it straight back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        // Shuffle button
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffle)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // Get the settings state
        SharedPreferences nativePrefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if(nativePrefs != null)
            result = Playlist.ShuffleMode.valueOf(nativePrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Obtain the mode if we couldn't resolve it from preferences
        if(result == null)
        {
            if(playlist != null)
                result = playlist.shuffleMode;
            else if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Shuffling reorders the local playlist first; the service list is shuffled too unless
     * hasSameOrder shows it already matches, as when both are the same instance after
     * onServiceConnected adopted the service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        // Apply to the playlist
        if(playlist != null)
        {
            // Choosing SEQUENTIAL only changes the mode field; the current order is not rebuilt
            // here.
            playlist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Apply to the service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            // The service playlist gets the same mode even when it is a different list from the
            // local one.
            servicePlaylist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't shuffle the same content twice
                boolean shouldShuffle = true;
                if(playlist != null)
                {
                    if(servicePlaylist.hasSameOrder(playlist))
                        shouldShuffle = false;
                }
                if(shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(shuffle);

        // Save the settings state
        SharedPreferences nativePrefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
        if(nativePrefs != null)
        {
            SharedPreferences.Editor editor = nativePrefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Only show a toast when a message is given
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A single Toast is reused, so quick changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText keeps the text even when no view exists, so onSaveInstanceState and the
     * stopped-state checks in AudioServiceReceiver can read it.
     */
    private void setTrackTitle(String title)
    {
        // Set the new status text
        statusText = title;

        // Update the view, if it is there
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * The view is looked up once and cached; the label stays unset if the controls have no total
     * time view.
     */
    private void setTotalTimeText(String time)
    {
        // Update the total time text view
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        // Update the current time text view
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Used in error toasts; any type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String result = null;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; when the telephony service is unavailable the
     * result stays true.
     */
    private boolean hasPhoneRadio()
    {
        // Get the phone type, and determine if calls are available on our phone
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(manager != null)
        {
            // Just enable the menu if it can't be determined
            int phoneType = manager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Returns true if the cached file for the uri exists
     */
    private boolean isCachedFilePresent(String uri)
    {
        // The short-circuit order keeps getFilePath from being called without a bound service or
        // with a null or empty uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Last step of set-as: needs mounted external storage, a playlist, a valid index, a track that
     * is not a live stream and, for ringtones, a phone radio. Then SetRingtoneService gets the
     * item, the playlist folder and the type; each failed check shows a toast instead.
     */
    private void setTrackAs(int index, int type)
    {
        // Verify that we have external storage
        boolean hasExternalStorage = false;
        // Any state other than MEDIA_MOUNTED, such as read-only media, counts as no storage.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            hasExternalStorage = true;

        if(hasExternalStorage)
        {
            // Make sure we have a playlist
            if (playlist != null)
            {
                // Make sure it has the index requested
                AudioItem item = null;
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null)
                {
                    // Check for a live stream
                    if(item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();

                    // Check for a wifi only device
                    else if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    // Spawn a service to download and save the selected track
                    else
                    {
                        // The item is sent as a parcelable extra together with the folder, since
                        // the service works on its own copy of the data.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes this playlist through the manager's static slot before starting the SAVE request;
     * PLAYLIST_SAVED then arrives with nothing left to do.
     */
    private void savePlaylist()
    {
        // Ask the playlist manager to save the playlist
        Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.action.SAVE", null, Audio302216.this, Audio302216_PlaylistManager.class);
        intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio302216_playlist.json");
        // The slot must be filled before startService, since the manager reads it when it handles
        // the request.
        Audio302216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * activeColor comes from the swatch or the toolbar theme's primary color, and inactiveColor
     * from the theme's secondary color derived from it. Play, pause, prev, next and the time and
     * title text get the active tint; shuffle and repeat start inactive until their update methods
     * run.
     */
    private void applyToolbarColor(int textSwatch)
    {
        // Set the requested text color
        if(textSwatch == -1)
        {
            // Get the color from the style
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme (0) activeColor keeps its previous value.
            if(theme != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
        }
        else
            activeColor = textSwatch;

        // Inactive color may require a little blending
        inactiveColor = activeColor;
        // Without a theme inactiveColor stays equal to activeColor.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);

        // Update the play and pause buttons
        ImageView icon = (ImageView) findViewById(R.id.play);
        if(icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Update the title text and time text
        TextView view = (TextView)findViewById(R.id.track_title);
        if(view != null)
            view.setTextColor(activeColor);
        view = (TextView)findViewById(R.id.time_current);
        if(view != null)
            view.setTextColor(activeColor);

        // Update the previous and next buttons
        icon = (ImageView) findViewById(R.id.prev);
        if(icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if(icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Update the repeat and shuffle indicators
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Update the total time text
        view = (TextView)findViewById(R.id.time_total);
        if(view != null)
            view.setTextColor(activeColor);
    }

    @Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Walks the playlist in the background to bring the cache service's records in line with
	 * reality: it clears saved flags for missing files, prefetches queued tracks when auto
	 * download is on, and sets PLAYING, STREAMING, PAUSED or STOPPED from the audio service. It
	 * returns whether anything changed, so onPostExecute can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set before execute; the task reads this activity's fields directly from its worker
		 * thread.
		 */
		Audio302216 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updatedStatus;
            
			// Ensure that we have both a playlist and a cache
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so changes made during the loop apply only
				// on the next run.
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean allowPrefetch = CacheSettings.isAutoDownloadEnabled();
				// Without an audio service only the saved flags can be checked, which the else
				// branch below does.
				if(activity.audioService != null)
				{
					// Match the current track, if the service has taken over the playlist
					boolean serviceActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is playing another playlist, so
                    // no track in this list counts as current.
                    AudioItem currentItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Now loop through and configure each track
					int count = activity.playlist.size();
					// isCancelled is checked on every step so a cancel from onStop ends the loop
					// early.
					updatedStatus = false;
					for(int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = activity.playlist.getItem(ii);
						if(item != null)
						{
							String uri = item.uri;
							// isSameTrack against the empty item matches no real track when the
							// service holds another list.
							boolean isCurrentItem = item.isSameTrack(currentItem);

							// Check to see if the file is in the cache
							if(activity.cacheService.contains(uri))
							{
								// Clear the saved flag if the cached file is gone
								CacheItem cachedItem = activity.cacheService.getItem(uri);
								// A saved entry stays saved only while caching is enabled and its
								// file exists on disk; otherwise the flag is cleared and counted
								// as a change.
								if(cachedItem.saved && !(cacheAvailable && activity.isCachedFilePresent(uri)))
								{
									activity.cacheService.setSaved(uri, false);
									updatedStatus = true;
								}

								// Check to see if we should prefetch music queued but not downloaded
								CacheItem.CacheState state = cachedItem.state;
								// Only queued entries are prefetched, and never live streams;
								// starting a prefetch does not count as a status change.
								if(allowPrefetch && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.trackType.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!serviceActive || !isCurrentItem))
								{
									// A track still marked PLAYING or STREAMING that is not the
									// service's current one is reset to STOPPED, for example after
									// the service moved to the next track.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updatedStatus = true;
								}
							}

							// Reflect the current state in the cache
							if(serviceActive && isCurrentItem)
							{
								// The current track's state is written after the checks above, so
								// it overrides a STOPPED set for it in the same pass.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										updatedStatus = true;
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										updatedStatus = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updatedStatus = true;
								}
							}
						}
					}
				}
				else
				{
					// Update saved status only
					int count = activity.playlist.size();
					// Same saved-flag rule as above, without any playback states.
					updatedStatus = false;
					for(int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = activity.playlist.getItem(ii);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                                && !(cacheAvailable && activity.isCachedFilePresent(uri)))
							{
								activity.cacheService.setSaved(uri, false);
								updatedStatus = true;
							}
						}
					}
				}
			}
			else
			{
				updatedStatus = false;
			}

			// The flag is boxed because the task's result type is Object; onPostExecute unboxes it
			// again.
			return Boolean.valueOf(updatedStatus);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the run was not cancelled, something changed and the
			// list still exists.
			Boolean updatedStatus = (Boolean)result; 

			// Refresh the download status, if not cancelled
			if(!isCancelled() && updatedStatus.booleanValue() && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override 
    protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Inflate the view
				LayoutInflater inflater = LayoutInflater.from(Audio302216.this);
				// The view is kept in infoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				infoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(Audio302216.this)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Closing by OK or by cancel clears the flag, so a rotation afterwards
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(Audio302216.this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling drops the running task and its pending item and removes the dialog,
				// so the next request builds it afresh; with no task running the dialog just
				// closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
                            pendingInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

            default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

    /**
     * True for any non-null uri other than lastBadUrl; a null uri counts as already checked.
     */
    private boolean hasNewUrl(String url)
	{
        return url != null && !url.equals(lastBadUrl);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);						
		
		// The progress case starts the fetch and the info case fills the views from the trackInfo
		// fields.
		switch(id)
		{
            case DIALOG_TRACK_INFO:
            {
                // Views are filled only while the dialog is meant to be showing and the view
                // exists.
                if(showingTrackInfo && infoView != null)
                {
                    TextView displayView;

                    // Update the title display
                    displayView = (TextView)infoView.findViewById(R.id.title_text);
                    if(displayView != null)
                    {
                        // An empty title shows the no-title text instead of a blank line.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            displayView.setText(trackInfoTitle);
                        else
                            displayView.setText(getString(R.string.track_has_no_title));
                    }

                    // Configure the artist heading and line
                    View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    View artistLineView = infoView.findViewById(R.id.artist_line);
                    displayView = (TextView)infoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text together when it has
                    // content and hides all three when empty; the same pattern repeats for album,
                    // year, Shoutcast and description.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if(artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if(displayView != null)
                        {
                            displayView.setText(trackInfoArtist);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if(artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if(displayView != null)
                            displayView.setVisibility(View.GONE);
                    }

                    // Configure the album heading and line
                    View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    View albumLineView = infoView.findViewById(R.id.album_line);
                    displayView = (TextView)infoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if(albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if(displayView != null)
                        {
                            displayView.setText(trackInfoAlbum);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if(albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if(displayView != null)
                            displayView.setVisibility(View.GONE);
                    }

                    // Configure the year heading and line
                    View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    View yearLineView = infoView.findViewById(R.id.year_line);
                    displayView = (TextView)infoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if(yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if(displayView != null)
                        {
                            displayView.setText(trackInfoYear);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if(yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if(displayView != null)
                            displayView.setVisibility(View.GONE);
                    }

                    // Configure the shoutcast heading and line
                    View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    displayView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if(shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if(displayView != null)
                        {
                            displayView.setText(trackInfoShoutcast);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if(shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if(displayView != null)
                            displayView.setVisibility(View.GONE);
                    }

                    // Configure the description heading and line
                    View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoView.findViewById(R.id.description_line);
                    displayView = (TextView)infoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if(descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if(displayView != null)
                        {
                            displayView.setText(trackInfoDescription);
                            displayView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted because the new text has not been laid out
                                // yet; scrolling at once would be limited to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });

                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if(descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if(displayView != null)
                            displayView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // onPrepareDialog runs each time the progress dialog is shown, which makes it the
                // point where the fetch starts.
                final AudioItem infoItem = pendingInfoItem;
				if(infoItem != null)
				{
                    // Live streams get server metadata from their uri, while files and assets have
                    // their own tags read.
                    if(infoItem.trackType.isLiveStream())
					{
						// Fetch the stream metadata, unless this stream was already checked
                        if(hasNewUrl(infoItem.uri))
						{
							// pendingInfoItem is set again so a recreation during the fetch can
							// restart it.
							pendingInfoItem = infoItem;
                            // The callback reports back to this activity, which later calls
                            // onTrackInfoLoaded or cancelTrackInfoRequest.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio302216MetadataCallback(this, infoItem));
							infoTask = metadataTask;
							metadataTask.execute(infoItem.uri);
						}
						else 
						{
							// Just use default information
                            onTrackInfoLoaded(infoItem, StreamMetadata.empty());
						}
					}
					else
					{
						// Read the tags of the track
						pendingInfoItem = infoItem;
                        InfoCallback listener = new Audio302216InfoCallback(this, infoItem);
                        // Assets are read through a file descriptor opened relative to the
                        // playlist folder; for example folder "music" and uri "a.mp3" open
                        // "music/a.mp3", and an empty folder uses the uri alone.
                        if(infoItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String path = infoItem.uri;
                                String folder = playlist.folder;
                                if(folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened the request is dropped, and the
                                // show-info runnable is posted to the main thread with the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio302216ShowInfoRunnable(this, infoItem));
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are read by uri with FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            infoTask = task;
						    task.execute(infoItem.uri);
                        }
					}
				}
				else if(handler != null)
				    handler.post(new Audio302216ToastRunnable(this));
                break;
            }
        }
    }

    /**
     * Fills the track info fields from the audio item and the stream metadata
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Compares against the shared empty instance by reference. With real metadata the stream's
        // song title goes under the item title after a blank line, and the Shoutcast text lists
        // status, listeners, peak, max and bitrate on separate lines.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            if(metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // serverStatus 0 reads as offline and any other value as online.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three fields are always emptied here, so their dialog rows stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream.
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog once the track info has been retrieved
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
    {
        // State is cleared at once, so a recreation does not restart the fetch; the dialog change
        // happens in the posted runnable.
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null)
        {
            // Switch back to the main thread to show the dialog
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so it is built anew on
                    // the next request.
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(item, metadata);
                    infoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The track-info helpers (Audio302216InfoCallback, Audio302216ShowInfoRunnable) call this once the request has ended: the
     * finished task and its item are forgotten, so a recreation does not fetch again. lastBadUrl is
     * kept.
     */
    void cancelTrackInfoRequest()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog; onPrepareDialog fills the views.
     */
    void refreshTrackInfo()
    {
        infoScrollY = 0;
    }

    /**
     * Called by the track-info helpers around showing the dialog. The playback controls do not
     * depend on the track info, so there is nothing to update.
     */
    void updateControls()
    {
    }

    @Override
	public void onClick(View view)
	{
		if(view != null)
		{
            // Ids are compared with if/else rather than a switch over R.id values.
            int viewId = view.getId();
            if(viewId == R.id.play)
			{
				if(audioService != null)
				{
                    // Assign our playlist to the service and start
                    audioService.setPlaylist(playlist);
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist.
                    audioService.startPosition = 0;

                    // Start right now
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio302216.this, audioService.getClass());
                    // The index extra tells the service which track to start, as in playTrackAt.
                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
                    startService(intent);
				}
			}
            else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio302216.this, audioService.getClass());
					startService(intent);
				}
			}
            else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio302216.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.prev)
			{
				// Trigger the previous action, if the audio service is currently playing
				// from the current list.
				if(isCurrentPlaylistPlaying())
				{
					// audioService is not null here, since isCurrentPlaylistPlaying returned true
					// only with a service.
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio302216.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
                {
                    // With this playlist not in the service, prev and next only move the local
                    // current index and redraw the highlight; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.next)
			{
				// Trigger the next action, if the audio service is currently playing
				// from the current list.
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio302216.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
                {
                    // MANUAL marks the move as a user action for the playlist's advance rules.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.indicator_shuffle)
			{
                // Shuffle toggles between its two modes, and each change shows a toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(viewId == R.id.indicator_repeat)
			{
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode= Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one,
     * keeps the stored modes, is merged into the service and refreshes the list; a not-loaded
     * result starts an expand; an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // serviceAndPlaylistMatch is computed before the playlist is replaced: true when the
            // service has no playlist or holds the old local one, in which case it receives the
            // new list after the merge.
            if("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the service is using the current playlist
                boolean serviceAndPlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save the existing playlist attributes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap and copied onto the loaded list, so the stored
                // user choice wins over whatever the file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Apply the loaded playlist, if we can get it
                Playlist newPlaylist = Audio302216_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // The loaded list comes from the manager's static slot, not from the intent.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs first so the service's current track is matched before
                    // refreshTrackList highlights rows.
                    mergeServicePlaylist(playlist);
                    refreshTrackList();

                    // Update the UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Match the service, if necessary
                    if(serviceAndPlaylistMatch)
                    {
                        // The service takes the new list directly when it had none or was using
                        // the old local one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the seek bar
                    setupSeekBar();

                    // Continue blinking, if the service is paused
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // A paused service on this playlist keeps the time label blinking after
                        // the swap.
                        if(blinker != null)
                            blinker.start();
                    }
                }
            }
            else if("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or rejected saved file falls back to building the playlist again from
                // resources.
                expandPlaylist();
            }
            else if("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the service is using the current playlist
                boolean serviceAndPlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save the existing playlist attributes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the playlist if we can get it
                Playlist newPlaylist = Audio302216_PlaylistManager.getCurrentPlaylist();
                // The same handling as a load, minus the extra save, since the manager already
                // saves after expanding.
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();

                    // Update the UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Match the service, if necessary
                    if(serviceAndPlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress action in the UI, if it is active
                hideRefreshAction();
            }
            else if("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if("com.evderel.ayahkukirimkan.doa.music.remix.Audio302216.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by stopping the spinner.
                String status = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // Update the status based on what happened
                    switch(PlaylistStatus.valueOf(status))
                    {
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
	 * The receiver that is listening for broadcasts from the audio service
	 */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts about any other playlist are ignored entirely.
			String action = intent.getAction();

            // Only update UI states if this is our playlist
            if(isCurrentPlaylistPlaying())
            {
                if("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");
                    // The state arrives as an enum name in the STATE extra.
                    switch(AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Preparing:
                            // Set the title text
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Preparing shows the pause button and resets the bar and time to the
                            // start of the new track.
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // setupSeekBar sets the new duration and rearms the progress updater
                            // once playback begins.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // The time label blinks while paused; every other state stops the
                            // blink and forces it visible.
                            updatePlayPauseButtons(false);
                            if(blinker != null)
                                blinker.start();
                            break;

                        case Stopped:
                            // The bar may have been dropped in onStop, so it is looked up again
                            // before being reset.
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            // Update the play buttons
                            updatePlayPauseButtons(false);
                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title text
                            if(statusText != null)
                            {
                                // The title is blanked on stop unless it already shows the
                                // no-track text.
                                if(!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the track list highlights
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    // The list is redrawn after every state change so the row highlights follow
                    // the service.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar and the current time text view
                    if(seekBar != null)
                    {
                        // The position in the extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // The text has changed, so update the title view.
                    String title = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track placeholder; while stopped, other text becomes
                    // an empty title unless the current title is the placeholder.
                    if(title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                    setTrackTitle(title);
                }
                else if("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update when the track changes
                }
                else if("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action))
                {
                    // A service error replaces the track title with its message.
                    String errorMessage = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
		}
	}
}
