/*
 * Runs a music screen that shows one playlist in a RecyclerView and controls AudioService through
 * start intents, while a binding gives direct reads of its state, position and playlist. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio298848_PlaylistManager. Results from that manager and state changes from the service arrive
 * through receivers registered in onStart and removed in onStop. A bound AudioCacheService and
 * CacheStatusTask match each row's cache record to the files on disk and to the track playing. Row
 * menus set a track as a ringtone, notification or alarm sound once permissions allow, share it,
 * or fetch its metadata into dialogs.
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
 * Row taps and long-press menus reach this activity through the two PlaylistAdapter listener
 * interfaces. All play bar buttons share the single onClick handler, which dispatches on the view
 * id.
 */
public class Audio298848 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Bundle key for lastBadUrl, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE_ERROR_HTML = "LastBad7Html";

	/**
	 * Managed-dialog ids: 2 shows the collected track info, and 3 is the spinner shown while that
	 * info is fetched. onPrepareDialog(3) starts the fetch, and its result opens 2.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to resume or
	 * drop the pending set-as request when that screen returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids: the group picks the action and the item id holds the track position.
	 * The ringtone, notification and alarm ids double as storage-permission request codes, which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private static final int CTX_MENU_RINGTONE = 1;
	private static final int CTX_MENU_NOTIFICATION = 2;
	private static final int CTX_MENU_ALARM = 3;
	private static final int CTX_MENU_SHARE = 4;
	private static final int CTX_MENU_TRACK_INFO = 6;
	/**
	 * Further actions handled by onContextItemSelected with the same group and position scheme.
	 * The download actions skip tracks that are not cacheable or are live streams.
	 */
	private static final int CTX_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_DOWNLOAD = 12;
	private static final int CTX_CANCEL_DOWNLOAD = 13;
	private static final int CTX_PLAY = 14;
	private static final int CTX_REPLAY = 15;
	private static final int CTX_PAUSE = 16;
	private static final int CTX_STOP = 17;
	private static final int CTX_RESET = 18;
	private static final int CTX_DELETE = 19;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	private int toolbarColor;
	private String trackTitle;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Most controls do nothing
	 * while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's connect callback until onStop or a disconnect. onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started once per cache connection and cancelled in onStop. The task checks isCancelled
	 * between tracks.
	 */
	private CacheStatusTask statusTask;
	/**
	 * The inflated layout of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content for dialog 2. These fields and trackInfoItem go into the saved state, so an open
	 * dialog or an unfinished fetch survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL compared by isNewUrl: a live stream that equals it gets empty metadata without a
	 * new query. Volatile, so a write from any thread is visible to the main thread.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays need Audio298848_PlaylistManager to expand them. In that case
	 * the playlist is loaded, saved and refreshed through that service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection plays track 0 and then clears it. onCreate
	 * sets it false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set true when the activity hands over a non-config instance and set false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once it does. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers clear it, and it is saved in the
	 * state bundle.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource for the app name used in share text. -1 means it has not been looked up yet,
	 * so onCreate resolves it once.
	 */
	int fallbackTextId = -1;
	/**
	 * A set-as request waiting on a permission: the CTX_MENU id and the track position, both -1
	 * when nothing is pending. They outlive the permission dialogs and the round trip to the
	 * settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control bar, replaced by applyToolbarTheme. The accent marks active controls
	 * and the inactive color marks modes that are off.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceStarting marks a bindService call whose connection has not arrived yet. This stops
	 * onStart from binding a second time and lets onStop still unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Connects the playback service. The play bar is first updated from the service's state, and
	 * then the activity's and the service's playlists are reconciled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object; get() yields the running
			// AudioService for direct calls.
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// If playback is already paused at bind time, the current time starts blinking right
			// away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Adopt the service's playlist if it matches ours, otherwise hand ours to the service
			if (playlist != null && audioService != null) {
				// This local shadows the field: it is the service's list, while
				// Audio298848.this.playlist is the activity's.
				Playlist playlist = audioService.getPlaylist();
				// The service has no tracks, so it takes the activity's list without autoplay,
				// starting from position 0.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio298848.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (Audio298848.this.playlist.isSameAs(playlist)) {
					Audio298848.this.playlist = playlist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(playlist);
					}
				}

				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connects the cache service, asks it to load its records from Audio298848_cache.dat, then
	 * runs CacheStatusTask against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sb.serviceReference.get();
			cacheServiceBound = true;

			cacheService.requestLoad("Audio298848_cache.dat");
			statusTask = new CacheStatusTask();
			statusTask.activity = Audio298848.this;
			statusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};
	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkVisible is the state applied on this tick and then flips, so successive
				// ticks alternate between visible and invisible. stopBlinking leaves the label
				// visible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second. Each run shows the position and schedules itself again only
	 * while the service is playing, so the loop ends by itself after a pause or stop.
	 * updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title, then the non-empty parts among artist, album and year in
	 * parentheses, then the URI when hasUrl, all wrapped in the listening_to string. Example:
	 * title "T", artist "A", year "Y", no album and no URL give "T (A, Y)". With no title only the
	 * URI is used, and with no item an empty string is formatted.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription;
		if (item != null) {
			trackDescription = item.title;
			if (trackDescription != null && trackDescription.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The first part present opens the parentheses, and each later part gets ", "
				// before it. For example, album "B" alone gives " (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.hasUrl()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				} else {
					trackDescription = "";
				}
			}
		} else {
			trackDescription = "";
		}
		trackDescription = getString(R.string.listening_to, trackDescription);
		return trackDescription;
	}

	/**
	 * Row taps; a negative position is ignored.
	 */
	@Override
	public void onItemSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Builds the long-press menu for a valid row only. Each entry puts the action in its group id
	 * and the row in its item id, which onContextItemSelected reads back. Ringtone is offered only
	 * on devices that report a phone type.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasPhoneService()) {
				menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(CTX_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(CTX_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio298848_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a pending set-as request continues if the
	 * permission is now held; that step may still ask for storage permission. Otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					handleSetAsRequest(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play bar buttons. Play, pause and stop go to the service as start intents. Prev and next
	 * also do when the service holds this playlist; otherwise they only move the local current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the activity's current index, or from 0 when there is no
					// playlist. The player type extra is 0 here.
					playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode goes to
				// SEQUENTIAL.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (repeatMode) {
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

	/**
	 * Context menu actions: the item id is the track position and the group id is the action.
	 * Handled groups return true, while unknown groups and a -1 position go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;
		final int position = menuItem.getItemId();
		if (position != -1) {
			int itemId = menuItem.getGroupId();
			switch (itemId) {
				// Setting a sound needs write-settings first. If it is held, handleSetAsRequest
				// goes on to storage permission; if not, the user is sent to the settings screen
				// and the request waits in the pending fields.
				case CTX_MENU_RINGTONE:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							handleSetAsRequest(CTX_MENU_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(CTX_MENU_RINGTONE, position);
						}
					}
				break;

				case CTX_MENU_NOTIFICATION:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							handleSetAsRequest(CTX_MENU_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(CTX_MENU_NOTIFICATION, position);
						}
					}
				break;

				case CTX_MENU_ALARM:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							handleSetAsRequest(CTX_MENU_ALARM, position);
						} else {
							requestWriteSettingsPermission(CTX_MENU_ALARM, position);
						}
					}
				break;

				// Shares the row's description as plain text through ACTION_SEND. A missing
				// playlist or item only shows a toast.
				case CTX_MENU_SHARE:
					if (showShareMenu) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedTrack = playlist.getItem(position);
							if (selectedTrack != null) {
								String trackDescription = describeTrack(selectedTrack);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackTextId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				break;

				// Stores the item, then shows dialog 3, whose onPrepareDialog picks the task that
				// reads the metadata.
				case CTX_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							trackInfoItem = selectedTrack;
							showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
					break;

				// A bound cache service downloads directly; otherwise the request goes out as a
				// DOWNLOAD intent that starts AudioCacheService.
				case CTX_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedTrack.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", selectedTrack.uri);
								// The download-and-play variant asks for autoplay (true). The
								// download-only variant below sends false, both directly and in the intent.
								downloadIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				break;

				case CTX_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedTrack.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", selectedTrack.uri);
								downloadIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				break;

				// Cancelling works only through the bound cache service.
				case CTX_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem selectedTrack = playlist.getItem(position);
							if (selectedTrack != null) {
								cacheService.cancelDownload(selectedTrack.uri);
							}
						}
					}
				break;

				case CTX_DELETE:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedTrack.uri);
							} else {
								Intent deleteIntent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI", selectedTrack.uri);
								startService(deleteIntent);
							}
						}
					}
				break;

				// Play and replay both send the same request through playTrackAt.
				case CTX_PLAY:
					playTrackAt(position);

				break;

				case CTX_REPLAY:
					playTrackAt(position);

				break;

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				case CTX_PAUSE:
					if (audioService != null && playlist != null) {
						boolean trackIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (trackIsLoaded) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				break;

				case CTX_STOP:
					if (audioService != null && playlist != null) {
						boolean trackIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (trackIsLoaded) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				break;

				// Reset seeks the loaded track to 0 and zeroes its stored cache progress. For a
				// track that is not loaded, only the stored progress is cleared, and only while
				// the cache service is bound.
				case CTX_RESET:
					if (audioService != null && playlist != null) {
						boolean trackIsLoaded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (trackIsLoaded) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				break;

				default:
					return super.onContextItemSelected(menuItem);

			}

			// Every handled group reports the item as consumed, even one whose checks failed.
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Sets up the control bar and the list, restores saved state, and then obtains a playlist. It
	 * waits for a busy playlist manager, starts a load for an expandable playlist, or builds a
	 * static one from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio298848_activity_title);

		// The controls come from a ViewStub; NO_ID lets the inflated root keep the id from its own
		// layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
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

		// The layout must contain R.id.recycler, since later code calls recyclerView without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTextId == -1) {
			fallbackTextId = AppNameHelper.getAppNameRes(this);
		}

		// Restore the saved state

		boolean trackInfoPending;
		// Restores the dialog 2 content, any fetch in progress, the title text and the menu flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			boolean wasShowingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(SAVED_STATE_ERROR_HTML);
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch counts as pending when an item was saved mid-fetch or dialog 2 was open. In
			// either case the playlist load below uses a max age of 0.
			trackInfoPending = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingRefresh = false;
		// Another load or expansion is already running. On a fresh start only the flags are set,
		// and the spinner starts if it is an expansion; the playlist arrives later by broadcast.
		if (Audio298848_PlaylistManager.isLoading(this)) {

			// Playlist manager is busy: wait for the broadcast receiver to tell us when it's done

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio298848_track_types, R.array.Audio298848_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio298848_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio298848_track_types, R.array.Audio298848_track_files);
			// An expandable playlist is requested from the manager's saved JSON. A
			// PLAYLIST_NOT_LOADED reply then triggers an expansion, and the list arrives by
			// broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Start playlist manager

				boolean refreshOnCreate = !showingTrackInfo && !trackInfoPending;
				// maxAge is in milliseconds. A saved playlist up to a day old is reused. 0 is passed
				// while track info is pending or showing.
				loadPlaylist(refreshOnCreate ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {

				// Create a static playlist from the values in res/arrays.xml

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must match the one used in expandPlaylist so that isSameAs comparisons
				// line up between static and expanded lists.
				expander.id = "Audio298848/playlist_781195_697570_298848";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio298848_track_files, R.array.Audio298848_track_titles, R.array.Audio298848_track_descriptions, R.array.Audio298848_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// The static playlist is ready now, so the adapter is created immediately.
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 is 0xffffffff, so the accent is the toolbar theme's primary color until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);

	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, and its OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case DIALOG_DOWNLOADING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the cached dialog, so the next showDialog(3)
						// creates a new one and onPrepareDialog starts a new fetch. Nothing
						// happens if no task was started.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Share shows as an action when showShareAction is set and is removed otherwise. Refresh stays
	 * only when needRefreshAction is set, and a spinner requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running fetch, stops the blinking and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();

		audioService = null;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;

				break;
			}
			case R.id.share: {
				String trackDescription = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the current item's URL. Otherwise it uses the local current
				// row, and finally the app name.
				if (audioService != null && audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppNameHelper.getAppName(this, fallbackTextId));
				}

				// Launch an intent to share what we are listening to

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// Saves the scroll position, then asks the manager to expand again; the spinner runs
			// until the result broadcast.
			case R.id.refresh: {
				savePreferences();

				expandPlaylist();

				result = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first visible row and the playlist's playback state and index to this activity's
	 * preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills dialog 2 from the trackInfo fields. Each optional section shows its heading,
			// divider and text only when the value is non-empty, and is set GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is restored only when a description is shown.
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
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_DOWNLOADING_TRACK_INFO) {
			// Dialog 3 starts the fetch that fits the item: stream metadata for live streams,
			// asset info for bundled assets, and file metadata otherwise. The task's callback
			// leads to showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream is queried only when its URL differs from lastBadUrl; otherwise
				// the dialog opens at once with empty metadata.
				if (item.trackType.isLiveStream()) {
					// Only query the stream again if it did not fail last time
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio298848MetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback callback = new Audio298848InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// Asset path: folder "f" and file "a.mp3" give "f/a.mp3", and a null
							// or empty folder gives "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio298848ShowInfoRunnable(this, item));
							}
						}
					} else {
						// Other non-stream tracks are read by FileMetadataTask from the item's
						// URI.
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch. Removal is posted because this runs
				// while the dialog is being prepared; Audio298848ToastRunnable also says so in a toast.
				if (handler != null) {
					handler.post(new Audio298848ToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeItemId;
				switch (shuffleMode) {
					case SEQUENTIAL:
						modeItemId = R.id.shuffle_mode_off;
					break;
					default:
						modeItemId = R.id.shuffle_mode_on;
					break;
				}

				menuItem = subMenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
					break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
					break;
					default:
						repeatItemId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(repeatItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission result. The request code is the CTX_MENU id passed by handleSetAsRequest,
	 * and the target row comes from pendingTrackPosition. A denial does nothing, and the pending
	 * pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CTX_MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CTX_MENU_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CTX_MENU_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * When a stopped screen returns, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED expands again, and SAVED reloads the file if it is under a day
	 * old; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdBanner.update();

			PlaylistStatus status = Audio298848_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(DateUtils.DAY_IN_MILLIS);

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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog 2 content and the flags. The scroll offset is read only while the dialog
	 * shows; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString(SAVED_STATE_ERROR_HTML, lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceStarting is set before binding, so a second onStart does not bind again and
		// onStop can unbind a connection that is still pending.
		if (!serviceBound && !serviceStarting) {

			// Bind to the playback service
			serviceStarting = true;
			Intent i = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);

		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so registrations stay paired with onStop.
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
			IntentFilter filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the play bar from whatever service reference is held; a fresh bind updates it
		// again on connect.
		updateSeekBar();

	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then stops the cache task,
	 * unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio298848_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel the cache status update, if any

		if (statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}

		// Disconnect from the playback service and receivers

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// The cached views are forgotten so they are looked up again. A null trackTitleView also
		// lets updateSeekBar reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A mutedColor of -1 means no swatch color, so the control bar keeps its background. The text
	 * color goes to applyToolbarTheme, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		if (mutedColor != -1) {
			this.toolbarColor = mutedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * 0xffffffff (-1) asks for the toolbar theme's primary color; any other value becomes the
	 * accent. The inactive tint comes from ThemeUtils.getSecondaryColor given the accent, or is
	 * the accent itself when no theme is found. Transport buttons and time labels take the accent,
	 * and the mode indicators take the inactive tint until updateModeIcons runs.
	 */
	private void applyToolbarTheme(int color) {
		if (color == 0xffffffff) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView) findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}
		labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView) findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}
	}

	/**
	 * Below Build.VERSION_CODES.M, WRITE_SETTINGS is granted at install, so no runtime check is
	 * made.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service maps the URI to.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Means the service holds a playlist isSameAs this one, not that audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to expand the resource arrays. A playlist with this screen's id,
	 * modes and owner, built without the arrays, is handed over through the static
	 * setCurrentPlaylist, while the array ids and file name go as extras. SAVE_AFTER_EXPANDING
	 * makes the manager write the file, and PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio298848_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio298848/playlist_781195_697570_298848";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio298848_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio298848_track_files);
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio298848_track_titles);
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio298848_track_descriptions);
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio298848_track_types);
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio298848_playlist.json");
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();

	}

	/**
	 * maxAge, in milliseconds, limits how old the saved file may be. The reply is PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.LOAD", null, this, Audio298848_PlaylistManager.class);
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio298848_playlist.json");
		intent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the row saved by savePreferences.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio298848));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int visibleIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(visibleIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// By operator precedence this is isStopped() || (isPaused() && !samePlaylist):
				// track 0 starts if the service is stopped, or paused on another list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}

		}
	}

	/**
	 * Marks the row current, then asks the service to play it. The play intent doubles as the bind
	 * intent when the connection is missing, and trackTitleView is cleared so updateSeekBar
	 * reloads the title.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Needs the list's adapter. If the adapter cannot resolve the index, playback is skipped,
		// although the playlist index was already set.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedTrack = adapter != null ? adapter.getItem(index) : null;

		if (selectedTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}

	}

	/**
	 * Second step of a set-as request: it records the request, then needs WRITE_EXTERNAL_STORAGE.
	 * If that is missing, the user may first see a rationale, and the CTX_MENU id becomes the
	 * permission request code. If it is held, the matching ringtone type is set at once and the
	 * pending pair is cleared.
	 */
	private void handleSetAsRequest(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio298848.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case CTX_MENU_RINGTONE:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
				case CTX_MENU_NOTIFICATION:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case CTX_MENU_ALARM:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Needs mounted external storage, a valid row and a track that is not a live stream; a
	 * ringtone also needs a phone. The item, the playlist folder and the type go to
	 * SetRingtoneService, and each failure is reported by a toast.
	 */
	private void startSetRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else item = null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio298848.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio298848.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(Audio298848.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(Audio298848.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio298848.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio298848.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First step of a set-as request: it records the request and explains the need. OK opens the
	 * system write-settings screen for this package, and any other choice or a cancel clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this package. Its result comes back to
						// onActivityResult as REQUEST_WRITE_SETTINGS.
						writeSettingsIntent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
					}
					break;
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Callers in this class pass only the three RingtoneManager types handled here; any other
	 * value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return result;
	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes; a missing key gives
	 * OFF. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 * The playlist, service and OFF fallbacks apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Applies the mode to both lists. The activity's list is reshuffled on SHUFFLE, and so is the
	 * service's list unless it already has the same order as the activity's or there is no
	 * activity list. Then the icon and the preference are updated, and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's list, updates the icon and stores
	 * REPEAT_MODE. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only changes the tint to the accent and keeps the current drawable. Other modes set
	 * the shuffle drawable in the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the accent,
	 * and OFF with the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The TextView is looked up once and cached; nothing happens if the layout lacks it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Also stores the text in trackTitle, which is saved as StatusText and which the receiver
	 * compares with the no_track placeholder.
	 */
	private void setTrackTitle(String title) {
		trackTitle = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing new toasts.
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
	 * Called when a fetch ends. The request is forgotten at once, and the dialog switch is posted
	 * to the handler so the view work runs on the main thread. Artist, album and year are cleared,
	 * so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);

					// Empty metadata is recognised by identity with StreamMetadata.empty(). In
					// that case the title stays the item's and the stream block is blank.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: item "Radio" and song "S" give "Radio", a blank line, then
							// "S".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero serverStatus reads as online. The block has five lines:
						// status, current with unique listeners, peak, max and bitrate.
						String statusString = metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusString
								+ lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * The track-info helpers (Audio298848InfoCallback, Audio298848ShowInfoRunnable) call this once the request has ended: the
	 * finished task and its item are forgotten, so a recreation does not fetch again. lastBadUrl
	 * is kept.
	 */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * New track info starts at the top of dialog 2; onPrepareDialog(2) fills the views.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track-info helpers around showing dialog 2. The playback controls do not
	 * depend on the track info, so there is nothing to update.
	 */
	void updateControls() {
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newList) {
		// Needs a service and a new list. When the service has no running list, the new list is
		// handed over directly.
		if (audioService != null && newList != null) {
			Playlist runningList = audioService.getPlaylist();
			if (runningList != null) {
				Playlist.logState();
				if (!runningList.isEqualTo(playlist)) {
					// The running list must be the same playlist as the new one (isSameAs). If the
					// service plays a different playlist, nothing is handed over.
					if (!runningList.isSameAs(newList)) {
						return;
					}
					// Finds the service's track in the new list. The running index is kept if it
					// still points at the service's current item; otherwise the item is searched
					// by identity, then by URI. Example: if the playing track moved from index 3
					// to 5 after a reload, newList's current index becomes 5. A result of -1 or an
					// invalid index leaves newList unchanged.
					int currentTrack = runningList.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(runningList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem runningTrack = audioService.getCurrentItem();
						if (runningTrack != null) {
							currentTrack = newList.indexOf(runningTrack);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(runningTrack.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}
				// The playback state is copied even when the early isEqualTo branch was skipped,
				// so the saved playerState follows the service whenever a running list exists.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			// startPosition is reset whenever the service receives a list from this activity;
			// every place that calls setPlaylist here follows the same rule.
			audioService.startPosition = 0;
		}
	}

	/**
	 * The list reaches the manager through the static setCurrentPlaylist before the SAVE intent
	 * goes out.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.action.SAVE", null, this, Audio298848_PlaylistManager.class);
		saveIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME", "Audio298848_playlist.json");
		Audio298848_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Runs only with a layout manager. When no row is fully visible (NO_POSITION), 0 is stored;
	 * refreshList later scrolls back to listIndex.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences viewState = getPreferences(MODE_PRIVATE);
			if (viewState != null) {
				SharedPreferences.Editor editor = viewState.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows a progress view in place of the refresh item. Before the menu exists, it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the current time view has been looked up. Otherwise it stops the blinker
	 * and leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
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
	 * OK and Cancel both go to onOk, which tells them apart by the which argument. Back or a tap
	 * outside goes to onCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onOk)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Looks up the seek bar again on every call. The bar is enabled only while the service holds
	 * this playlist. If the service is also prepared, the bar's max is the duration, the position
	 * and total labels are set, the title loads when its view is not cached, and progressUpdater
	 * runs while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the label follows the
						// thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only while this playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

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
	 * Reacts to the playlist manager. A loaded or expanded list becomes the activity's, takes the
	 * stored modes, is matched to the service and is shown. A failed load starts an expansion, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// "playing" is true when the service has no list or its list isSameAs ours. The
				// newly loaded list is handed to the service in exactly those cases.
				boolean playing = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// playing is computed before the field is replaced, so isSameAs is tested against
				// the previous list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedList = Audio298848_PlaylistManager.getCurrentPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is saved back. An expanded list is not saved here, because the
					// expand request asked the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved file, so the resource arrays are expanded instead.
				expandPlaylist();
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedList = Audio298848_PlaylistManager.getCurrentPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no list was published.
				stopRefreshAnimation();
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298848.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name it does not know.
					PlaylistStatus playlistState = PlaylistStatus.valueOf(status);
					switch (playlistState) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
	 * Mirrors the playback service in the play bar. Every broadcast is ignored unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");

				// The STATE extra is a PlaybackState name. Preparing shows the new title and the
				// pause button with the time at 0:00. Stopped resets the bar and blanks a real
				// title, Playing restarts the seek updates, and Paused starts the blinking.
				switch (AudioService.PlaybackState.valueOf(status)) {
					case Preparing:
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

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
					break;

					default:
					break;
				}

				// Rows are redrawn after every state change so their status marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no_track placeholder. Text that arrives while stopped
				// blanks a real title instead of showing it.
				String nowPlayingText = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED takes no action here; ERROR puts the service's message in the
				// title line.
				String errorText = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}

		}
	}

	/**
	 * Runs once per cache-service connection on a background thread. It walks the playlist and
	 * brings the cache service's records in line with the disk and with playback. It returns
	 * whether any record changed, and onPostExecute then redraws the rows unless the task was
	 * cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		Audio298848 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {

			boolean hasChanged;
			// Nothing is checked without a playlist or a bound cache service.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean restartQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list plays, AudioItem.empty() is used as the service track, so
					// isSameTrack matches no row.
					AudioItem serviceTrack = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					hasChanged = false;
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String itemUri = item.uri;
							boolean isServiceTrack = item.isSameTrack(serviceTrack);
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// A record marked saved is unmarked when its file is missing or
								// caching is off.
								if (cacheItem.saved) {
									boolean fileExists = cacheEnabled && activity.isCachedFile(itemUri);
									if (!fileExists) {
										activity.cacheService.setSaved(itemUri, false);
										hasChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks that are cacheable and not
								// live streams are downloaded again.
								if (restartQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record left PLAYING or STREAMING for a track that is not
									// the service's current one is reset to STOPPED.
									if (!isPlayingList || !isServiceTrack) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused. Each of these counts as a change,
							// even when the state was already set.
							if (isPlayingList && isServiceTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
										hasChanged = true;
									} else {
										activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
										hasChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the saved flags are checked.
					int trackCount = activity.playlist.size();
					hasChanged = false;
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.saved) {
									boolean fileExists = cacheEnabled && activity.isCachedFile(itemUri);
									if (!fileExists) {
										activity.cacheService.setSaved(itemUri, false);
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				hasChanged = false;
			}
			return new Boolean(hasChanged);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
