/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls, a seek bar and
 * per-track context menus, while playback runs in AudioService and downloads in AudioCacheService.
 * Both services are bound in onStart and unbound in onStop. Their connections fill audioService
 * and cacheService, which nearly every handler checks for null. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio298842_PlaylistManager, which answers
 * through broadcasts that replace the playlist field and rebuild the list. Shuffle and repeat
 * modes live in shared preferences and are copied onto both the activity's and the service's
 * playlists. Ringtone, notification and alarm actions pass through a write-settings step and then
 * a storage permission step, carried between callbacks by pendingRequestCode and
 * pendingTrackIndex.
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

import com.evderel.ayahkukirimkan.doa.music.remix.CacheItem.CacheState;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.AdvanceReason;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.PlaylistExpander;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.PlaylistSource;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.RepeatMode;
import com.evderel.ayahkukirimkan.doa.music.remix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's selection and
 * context-menu listener, so every row tap and long press comes back to playTrackAt and
 * onContextItemSelected here.
 */
public class Audio298842 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemSelectListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	/**
	 * -1 means the resource has not been looked up yet; onCreate fills it from AppNameHelper, and
	 * the share paths use it for the fallback text.
	 */
	int appNameRes = -1;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	int swatchColor;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Request code of the ringtone action waiting for permission: 1 ringtone, 2 notification, 3
	 * alarm; -1 means nothing is pending. It is set together with pendingTrackIndex and both are
	 * reset together on denial, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending ringtone action applies to, or -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Filled by playerConnection once the bind completes and set to null in onDestroy; until then
	 * every caller checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Filled by cacheConnection. Paths that must work before the bind, such as delete and
	 * download, fall back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, which keeps any receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	
	/**
	 * Background reconciliation of cache states, started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it stays
	 * null until dialog 2 has been created once.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description in dialog 2. It is saved only while the dialog shows,
	 * restored in onCreate, and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 displays. fillTrackInfo writes them, and they
	 * round-trip through the instance state, so a recreated activity can show the dialog again
	 * without fetching.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null only while a fetch is pending. It is parcelled
	 * into the saved state, so a recreation restarts the fetch through dialog 3.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose metadata should not be requested again; isNewUrl compares against it. It is
	 * volatile, so a write on any thread becomes visible to the others.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes from the manager service (load, expand, save) rather than being
	 * built straight from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter setup starts track 0; onCreate resets it
	 * to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item of the options menu; null before the menu exists and when the refresh
	 * action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start the spinner later. It is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
	 * onPrepareDialog(2) fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. On connection it may be swapped for the service's own
	 * instance when both describe the same list, and the manager broadcasts replace it.
	 */
	private Playlist playlist;
	private CacheBinding cacheClient;
	/**
	 * Views cached on first lookup. onStop nulls trackTitleView and seekBar so they are looked up
	 * again, and updateSeekBar re-reads seekBar on every call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One reusable toast, so a quick series of mode changes replaces the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for control icons, recomputed by applyToolbarColors from the toolbar theme or the
	 * swatch accent; active and inactive states of the indicators use one or the other.
	 */
	private int activeTint = -0x20000001;
	private int inactiveTint = -0x20000001;
	/**
	 * serviceBound is set when playerConnection connects; serviceStarting marks a bind already
	 * requested. onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Feature switches checked both when building the track context menu and when handling its
	 * items.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the thread that built the activity;
	 * track-info results are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then or when there is no default display.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for one track as "title (artist, album, year) uri", leaving out empty
	 * parts. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
	 * 1999)", with the URI appended after a space when the item has one. With no title, only the
	 * URI is used, or an empty string when there is none.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String title = "";
		if (currentItem != null) {
			title = currentItem.title;
			if (title != null && title.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
				if (currentItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			} else {
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					title = currentItem.uri;
				} else {
					title = "";
				}
			}
		}
		// The result is always passed through the listening_to format, so even an empty title
		// yields that string's fixed text.
		return getString(R.string.listening_to, title);
	}


	/**
	 * Title and type strings reported to the analytics hooks of AndromoActivity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio298842_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //NON-NLS
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource, so navigation targets can
	 * change without code edits.
	 */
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

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with maxAge passed as the
	 * age limit in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent loadIntent = new Intent(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.LOAD",
				null,
				this,
				Audio298842_PlaylistManager.class);
		loadIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
				"Audio298842_playlist.json");
		loadIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);	
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses when opening the system
	 * write-settings screen. The result code is ignored and the permission is checked again
	 * instead. When it is now granted and a ringtone action is still pending, the flow goes on to
	 * the storage permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts its current index from position
	 * 0. Pause and stop only forward intents to the service. Prev and next go to the service while
	 * it plays this playlist, and otherwise just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets the playlist before the intent is sent, so the TRACK_INDEX
					// extra refers to this list; with no playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); //NON-NLS
					playIntent.putExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist being true also ensures audioService is non-null for the
				// intent below.
				boolean isPlayingPlaylist = isPlayingPlaylist();
				if (isPlayingPlaylist) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean isPlayingPlaylist = isPlayingPlaylist();
				if (isPlayingPlaylist) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean selected;
		int position;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();

			// Group ids come from onCreateTrackContextMenu or from the adapter's menu listener, and the
			// item id is always the track position. Group 19 deletes a cached file, 18 resets the
			// saved progress, 17, 16 stop or pause only if it is the current track, 15, 14 play,
			// 13 cancels a download, 12, 11 download without or with autoplay, 6 track info, 4
			// share, and 3, 2, 1 set alarm, notification or ringtone. Id -1 and unknown groups go
			// to the superclass.
			switch(groupId) {
			// Deletion goes straight to the bound cache service, or through a DELETE intent when
			// the service is not bound yet, so the action works before the connection completes.
			case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			selected = true;

			break;
			
			case 18:
				// When the track is the one loaded in the service, playback is also sought to 0
				// with autoplay off. In both branches the saved progress is set to 0 only if the
				// cache service is bound, and the list is redrawn only when something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean needRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(itemId),
									0);
						}
						needRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(itemId),
									0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				selected = true;
				
				break;

			case 17:
				// Stop and pause act only when this track is the current one of the service's
				// playlist; for any other row the selection is swallowed without effect.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
			selected = true;
			
			break;

			case 16:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
			selected = true;
			
			break;

			case 15:
				position = itemId;
				playTrackAt(position);
			selected = true;
			
			break;

			case 14:
				playTrackAt(itemId);
			selected = true;
			
			break;

			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			selected = true;
			
			break;

			// Live streams and non-cacheable items cannot be downloaded. Group 12 passes false and
			// group 11 passes true as the last download argument, matching the AUTOPLAY extra used
			// when the service is not bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isCacheable())
							&& (!audioItem.trackType.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
			selected = true;
			
			break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isCacheable())
							&& (!audioItem.trackType.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.evderel.ayahkukirimkan.doa.music.remix.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
			selected = true;
			
			break;

			// Storing the item and showing dialog 3 is all this does; onPrepareDialog(3) starts
			// the actual fetch for pendingTrackItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			selected = true;
			
			break;

			// The share text is built for the selected row, not for whatever is playing; a missing
			// playlist or item shows an error toast and sends nothing.
			case 4:
				if (shareMenuEnabled) {
					String nowPlayingText = "";
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText); //NON-NLS
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			selected = true;
			
			break;

			// Alarm, notification and ringtone share one flow: ask for write-settings access first
			// when it is missing, otherwise go to the storage permission check. The group id
			// doubles as the request code.
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
			selected = true;
			
			break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
			selected = true;
			
			break;

			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
			selected = true;
			
			break;

			default:
				selected = super.onContextItemSelected(item);
			}
		} else {
			selected = super.onContextItemSelected(item);
		}

		return selected;
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, because they live in the
	 * inflated layout. Saved state is read next. Then the playlist is sourced: left alone when the
	 * manager is already loading or expanding, loaded from the saved JSON when the playlist is
	 * expandable, or built at once from resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio298842_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Assumes the layout has the recycler view; setHasFixedSize lets the list skip
		// re-measuring when its adapter content changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppNameHelper.getAppNameRes(this);
		}
		boolean needRestoreState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A restore is needed when a fetch was in flight or dialog 2 was showing; either
			// forces a fresh playlist load below.
			needRestoreState = pendingTrackItem != null || showingTrackInfo;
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
			startProgressPending = 
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// A load or expansion started by an earlier instance is still running and its broadcast
		// will deliver the playlist, so none is started here. On a cold start the expandable flag
		// is still computed so the refresh item appears.
		if (Audio298842_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio298842_track_types,
								R.array.Audio298842_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio298842_PlaylistManager.isExpanding(this)) {
			    startRefreshAnimation();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio298842_track_types,
							R.array.Audio298842_track_files);
			if (playlistExpandable) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist younger than one day is
				// reused; a restore passes 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;
				needRefreshAction = true;
				if (showingTrackInfo || needRestoreState) {
					maxAge = 0;
				}
				this.loadPlaylistIfStale(maxAge);
			} else {
				// For non-expandable playlists the four resource arrays are turned into the
				// playlist synchronously, with the saved shuffle and repeat modes, and the adapter
				// is attached immediately.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio298842/playlist_781195_697570_298842";
				PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio298842_track_files,
						R.array.Audio298842_track_titles,
						R.array.Audio298842_track_descriptions,
						R.array.Audio298842_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				this.setupRecyclerAdapter();
			}
		}
		// Volume keys adjust the music stream while this screen is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.attach(
				this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take the active tint from the toolbar theme instead of a
		// swatch accent.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info. Its view is kept in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog whose
	 * cancel aborts the running fetch and removes the dialog, so the next showDialog(3) builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
        	LayoutInflater infl = LayoutInflater.from(this);
        	trackInfoView = infl.inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok,
        					new DialogInterface.OnClickListener() {
        						@Override
								public void onClick(DialogInterface dialog, int which) {
        							showingTrackInfo = false;
        						}
        					})
        			.setOnCancelListener(
        					new DialogInterface.OnCancelListener() {
        						@Override
								public void onCancel(DialogInterface dialog) {
        							showingTrackInfo = false;
        						}
        					})
        			.create();
            break;

        case 3:
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	progress.setOnCancelListener(
        			new DialogInterface.OnCancelListener() {
	        			@Override
						public void onCancel(DialogInterface dialog) {
	        				if (trackInfoTask != null) {
	        					trackInfoTask.cancel(true);
	        					trackInfoTask = null;
	        					pendingTrackItem = null;
	        					removeDialog(3);
	        				}
	        			}
	        		});
            break;

        default:
        	dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

	/**
	 * The refresh item is kept only for expandable playlists. A spinner requested before the menu
	 * existed is started here now that refreshMenuItem is known. The share item is forced into the
	 * toolbar with its icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!shareActionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				this.startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancelling the fetch and dropping pendingTrackItem keeps a late result from acting on a
	 * destroyed activity; the blink timer is stopped so it stops touching the time view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;
	}

	/**
	 * Refresh saves the list position before expanding, so the rebuilt list can scroll back to it.
	 * The repeat items report consumption only when a playlist exists. Share prefers the service's
	 * now-playing text while it is prepared and falls back to the playlist's current item, then to
	 * the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
		consumed = true;
		
		break;

		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
		consumed = true;
		
		break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		
		break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		
		break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
		
		break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
		break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;

		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				// The service's text is used only when it is real: empty text or the no_track
				// placeholder leaves nowPlayingText empty, and the URI may still be appended
				// alone.
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText); //NON-NLS
			startActivity(shareIntent);
		consumed = true;
		
		break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		consumed = true;
		
		break;

		default:
			consumed = false;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on every pause, so returning or recreating scrolls back to the
	 * same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each of the five info sections shows its heading, divider and text only when
	 * its string is non-empty, and hides all three otherwise. This runs only when showingTrackInfo
	 * is set and the view exists.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			boolean restored = this.showingTrackInfo;
			if (restored && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistheading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistheading != null) {
						artistheading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistheading != null) {
						artistheading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View headingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descheading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descheading != null) {
						descheading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling immediately would clamp to the old content height.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (descheading != null) {
						descheading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog, and preparing it starts the metadata fetch for
			// pendingTrackItem. Live streams are queried over the network unless their URL matches
			// lastBadUrl, in which case empty metadata is shown at once. Assets are read through
			// a file descriptor. Any other track is read as a file. Every path ends in
			// onTrackInfoReady, which swaps dialog 3 for dialog 2.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio298842MetadataCallback(this, audioItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						onTrackInfoReady(
								audioItem,
								StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					InfoCallback callback = new Audio298842InfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								callback);
						trackInfoTask = assetTask;
						try {
							String audioUri = audioItem.uri;
							// Asset paths are resolved against the playlist folder. Folder "audio"
							// and uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the
							// uri as is.
							String audioFolder = playlist.folder;
							String uri;
							if (audioFolder == null || "".equals(audioFolder)) {
								uri = audioUri;
							} else {
								uri = audioFolder + "/" + audioUri; 
							}
							AssetFileDescriptor afd = getAssets().openFd(
									uri);
							assetTask.execute(
									new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							// When the asset cannot be opened, the fetch state is cleared so a
							// recreation will not retry, and a runnable is posted instead of
							// showing info directly from inside dialog preparation.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio298842ShowInfoRunnable(this, audioItem));
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(
								callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// A null pending item occurs after recreation, once the fetch has been cancelled
				// or has finished. Dialog 2 is shown with whatever track-info fields were
				// restored; with none restored, Audio298842ToastRunnable says the info could not be got.
				if (handler != null) {
					handler.post(!showingTrackInfo ? new Audio298842ToastRunnable(this) :
							new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showDialog(2);
								}
							});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens, so the radio marks follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getPlaylistMode();
				int selection = shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(selection);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int selection;
				switch (repeatMode) {
				case OFF:
					selection = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					selection = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selection = R.id.repeat_mode_all;
					break;

				default:
					selection = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(selection);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A denied or empty result does nothing. Whatever the outcome, the pending request and index
	 * are cleared afterwards, also for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// Permission callbacks pass the RingtoneManager type value directly: request 1
                	// maps to type 1 (ringtone), request 2 to 2 (notification), request 3 to 4
                	// (alarm).
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
	 * expansion, and SAVED triggers a load that reuses the file when it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.update();
			PlaylistStatus playlistStatus = Audio298842_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match the reads in onCreate. The scroll offset is captured from the live view
	 * only while dialog 2 shows; otherwise the stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
						outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		IntentFilter filter;
		super.onStart();
		// The default play mode is re-read on every start so a change made in the preferences
		// applies without recreating the activity.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// serviceStarting stops onStart from binding twice while a bind is in flight. onStop
		// unbinds and resets both flags, also while a bind is still in flight.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent(
					"com.evderel.ayahkukirimkan.doa.music.remix.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra(
					"com.evderel.ayahkukirimkan.doa.music.remix.extra.PLAYER_TYPE",
					0);
			bindService(
					startIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Binding to the cache service triggers cacheConnection, which loads the cache file and
		// starts a CacheUpdateTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when their field is null, so a start following a start
		// without a stop does not register twice.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			filter = new IntentFilter(
					"com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before playerConnection reports, so the seek bar reflects whatever audioService
		// holds at this moment; the connection callback updates it again.
		this.updateSeekBar();
	}

	/**
	 * Saving is skipped while the manager is saving or expanding, to avoid racing it. After
	 * unbinding and unregistering, the title and seek bar references are dropped so the next start
	 * looks them up in the current layout.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio298842_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch color was found; the controls keep their background but the tints are
	 * still recomputed from the given accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int defaultAccentColor) {
		if (swatchRgb != -1) {
			swatchColor = swatchRgb;
			LinearLayout linearLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (linearLayout != null) {
					linearLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(defaultAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Remembers the action, then asks the user. Only the positive button opens the system
	 * write-settings screen for this package with request code 50, handled in onActivityResult;
	 * the negative button, any other button and cancel all drop the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String title = getString(
				R.string.write_settings_permission_request);
		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON1:
					Intent settingsIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.evderel.ayahkukirimkan.doa.music.remix"));
					startActivityForResult(settingsIntent, 50);
					break;

				case DialogInterface.BUTTON2:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(title, permissionListener, cancelListener);
	}

	/**
	 * With storage already granted, the ringtone action runs at once and the pending state is
	 * cleared. Otherwise a rationale dialog may come first. The permission is requested with the
	 * same request code, so onRequestPermissionsResult can map it back to a ringtone type.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	String title = getString(
	    				R.string.file_save_permission_request);
	    		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				switch (which) {
	    				case DialogInterface.BUTTON1:
	    		            // Uses the field rather than the parameter because the dialog may
	    		            // outlive this call; the field still holds the same code unless it was
	    		            // cleared.
	    		            ActivityCompat.requestPermissions(
	    		            		Audio298842.this,
	        		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        		                pendingRequestCode);
	    					break;

	    				case DialogInterface.BUTTON2:
	    					pendingRequestCode = -1;
	    					pendingTrackIndex = -1;
	    					break;

	    				default:
	    					pendingRequestCode = -1;
	    					pendingTrackIndex = -1;
	    					break;
	    				}
	    			}
	    		};
	    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				pendingRequestCode = -1;
	    				pendingTrackIndex = -1;
	    			}
	    		};
	    		showConfirmDialog(title, permissionListener, cancelListener);
	        } else {
	            ActivityCompat.requestPermissions(
	            		this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
	        }
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)
					findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's. Turning shuffle on shuffles
	 * the service playlist only when hasSameOrder says its order differs from the activity's, or
	 * when the activity has none. The mode is stored under PLAYLIST_MODE, which getPlaylistMode
	 * reads back as the source of truth.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs =
				getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores it
	 * under REPEAT_MODE. A null or empty message skips the toast, which is how the menu items
	 * change the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs =
				getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Null or empty metadata gives just the item title and a blank stream section. Otherwise the
	 * song title goes below the item title after two line separators, and the stream section lists
	 * five lines: online or offline (online when serverStatus is non-zero), current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem trackItem, StreamMetadata metadata) {
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		} else {
			String separator =
					System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle =
						trackItem.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			String statusText;
			if ((metadata.serverStatus != 0)) {
				statusText = getString(R.string.metadata_status_online);
			} else {
				statusText = getString(R.string.metadata_status_offline);
			}
			StringBuilder shoutcastBuilder = new StringBuilder()
					.append(statusText).append(separator).append(
							getString(
									R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners)).append(separator).append(
											getString(
													R.string.metadata_peak_listeners,
													metadata.peakListeners)).append(separator).append(
															getString(
																	R.string.metadata_max_listeners,
																	metadata.maxListeners)).append(separator).append(
																			getString(
																					R.string.metadata_bitrate,
																					metadata.bitrate));
			trackInfoShoutcast = shoutcastBuilder.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * The fetch fields are cleared at once so a recreation will not fetch again. The dialog swap
	 * is posted to the handler's thread, and the scroll resets to the top before dialog 2 is
	 * shown.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * The track-info helpers call this once the request has ended: the
	 * finished task and its item are forgotten, so a recreation does not fetch again. lastBadUrl
	 * is kept.
	 */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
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

	/**
	 * Only the three RingtoneManager types used by the menus are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; otherwise the device counts
	 * as a phone unless its phone type is PHONE_TYPE_NONE. This hides the ringtone item and blocks
	 * ringtone setting on devices without telephony.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony;
		if (telephonyManager == null) {
			hasTelephony = true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Static with an explicit activity so CacheUpdateTask can call it from its background thread.
	 * A track counts as cached only when the cache service is bound, the URL is non-empty and the
	 * file at the service's path exists.
	 */
	private static boolean isCachedFile(Audio298842 activity, String url) {
		return activity.cacheService != null
				&& url != null
				&& url.length() > 0
				&& new File(activity.cacheService.getFilePath(url)).exists();
	}

	/**
	 * A URL counts as new unless it equals lastBadUrl. A null URL is never new.
	 */
	private boolean isNewUrl(String url) {
		boolean retVal = false;
		if (url != null) {
			return !url.equals(lastBadUrl);
		}
		return retVal;
	}

	/**
	 * True only when the service is bound and is holding this same playlist; the transport
	 * controls, broadcasts and seek bar all use this to ignore a service busy with another list.
	 */
	private boolean isPlayingPlaylist() {
		return 
				audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The item comes from the adapter, so a position outside it does nothing beyond moving the
	 * playlist cursor. Autoplay is turned off before starting, and the title view is forgotten so
	 * updateSeekBar takes the new title. If the service is not bound yet, it is bound with the
	 * same play intent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.TRACK_INDEX", position); //NON-NLS
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(
							playIntent,
							playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					this.updateSeekBar();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so it survives recreation, even when the title view is not
	 * present.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone service. Each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					audioItem = currentPlaylist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && ringtoneType ==
								RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else{
							Intent setRingtoneIntent = new Intent(
									this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setRingtoneIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder);
							setRingtoneIntent.putExtra(
									"com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same click listener handles both buttons, so callers must switch on the button id.
	 */
	private void showConfirmDialog(
			String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
				this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Creates the toast once with empty text and then only swaps its text, so repeated messages
	 * replace each other.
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
	 * Stores the first fully visible row, or 0 when none is fully visible, under listIndex in the
	 * activity's private preferences, together with the playback state and current track.
	 * setupRecyclerAdapter scrolls back to listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;
			int bestIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (bestIndex != RecyclerView.NO_POSITION) {
				index = bestIndex;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Without a menu item yet, the request is recorded in startProgressPending and fulfilled by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Enabled only while the service plays this playlist. When the player is prepared, the bar
	 * gets the duration as maximum and the current position; a position or duration of -1 shows
	 * "0:00". The progress updater is scheduled each second while playing, and user drags seek the
	 * service only for this playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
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
						setCurrentTimeText("0:00"); //NON-NLS
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00"); //NON-NLS
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingPlaylist()) {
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
				// Play and pause are shown as a pair: exactly one of the two is visible after
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing this playlist; in every other case
	 * the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enablePlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the normal icon in the active tint,
	 * and OFF uses the normal icon in the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffle on only changes the tint, keeping whatever drawable is shown; sequential and unknown
	 * modes also reset the drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Polls the service position once a second. It reschedules itself only while the service is
	 * playing, and stops once audioService or seekBar becomes null, which onStop and onDestroy
	 * cause.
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
						setCurrentTimeText("0:00"); //NON-NLS
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The binder carries a reference to the service. If the service holds no playlist, or an empty
	 * one, it gets the activity's. If it holds the same playlist, the activity adopts the
	 * service's instance so the list shows its live index and state. A pending refresh then starts
	 * track 0, and the indicators are redrawn from the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				if (pendingRefresh == true) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its old reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Toggles the current-time view each tick to make it blink while playback is paused; the
	 * Paused state starts the timer and every other state stops it and makes the view visible.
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
				}
			});

	/**
	 * On connection, the service is asked to load this activity's cache file, and a
	 * CacheUpdateTask then reconciles every track's cache entry with the player's state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio298842_cache.dat");
			cacheTask = new CacheUpdateTask(Audio298842.this);
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * The saved preference wins and defaults to OFF, so the fallbacks to the playlist or the
	 * service apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, keyed PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.evderel.ayahkukirimkan.doa.music.remix.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its place. If the service's
	 * playlist differs from the activity's old one and is not the same list as the new one,
	 * nothing changes. Otherwise the current track is located in the new list: the service index
	 * if it still points at the playing item, else a search by item and then by URI. For example,
	 * a track at index 5 that moved to index 2 becomes current at index 2.
	 */
	private void applyPlaylistSelection(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever it holds a playlist, so
				// the list shows the right play or pause marker.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The playlist travels to the manager through its static setter, not as an intent extra; the
	 * intent only names the action and the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.SAVE",
				null,
				this,
				Audio298842_PlaylistManager.class);
		saveIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
				"Audio298842_playlist.json");
		Audio298842_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's id and saved modes, plus the
	 * resource ids it expands from. It asks for a save once done, and the result arrives as
	 * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an ERROR_EXPANDING status stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio298842_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio298842/playlist_781195_697570_298842";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio298842_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio298842_track_files);
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio298842_track_titles);
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio298842_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio298842_track_types);
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.FILENAME",
				"Audio298842_playlist.json");
		expandPlaylistIntent.putExtra(
				"com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * With -1, the active tint is the toolbar theme's primary color; otherwise it is the given
	 * accent. The inactive tint starts equal to the active one and becomes the theme's secondary
	 * color when a toolbar theme exists. The play, pause, prev and next buttons and the time texts
	 * get the active tint; the two indicators get the inactive one.
	 */
	private void applyToolbarColors(int defaultAccentColor) {
		if (defaultAccentColor == -1) {
			int resId = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(
						this,
						resId);
				activeTint = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		} else {
			activeTint = defaultAccentColor;
		}
		inactiveTint = activeTint;
		int resId = ThemeUtils.getThemeResId(
				this,
				R.attr.toolbar_theme);
				
		if (resId != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(
					this,
					resId);
			inactiveTint = ThemeUtils.getSecondaryColor(toolbarContext, activeTint);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * The adapter is created once and afterwards only has its playlist swapped, which keeps the
	 * list's views. The saved listIndex is scrolled to each time. A pending refresh plays track 0
	 * only if the service is stopped, or paused on a different playlist.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio298842));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int defaultIndex = 0;
				int startIndex = prefs.getInt("listIndex", defaultIndex);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(startIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Every item uses the row position as its id, which onContextItemSelected reads back. The
	 * ringtone entry appears only on devices with phone service, and an invalid position adds
	 * nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(
						6,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(
						1,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(
					2,
					position,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
					3,
					position,
					Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(
					4,
					position,
					Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist. A state change
	 * updates the buttons, seek bar and blink timer and then redraws the list. A stopped player
	 * clears the title unless it already shows no_track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist) {
				if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.STATE_CHANGED".equals(action)) {
					final String playerStateString = intent.getStringExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.extra.STATE");
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws for any other value or null.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
							playerStateString);
					switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //NON-NLS
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //NON-NLS
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.POSITION_CHANGED".equals(action)) {
					int position;
					if (seekBar != null) {
						position = intent.getIntExtra(
								"com.evderel.ayahkukirimkan.doa.music.remix.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String displayText =
							intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. Text arriving while the service
					// is stopped blanks the title instead, unless the placeholder is already
					// shown.
					if (displayText == null || displayText.length() == 0) {
						displayText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						displayText = "";
					}
					setTrackTitle(displayText);
				} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.evderel.ayahkukirimkan.doa.music.remix.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
							"com.evderel.ayahkukirimkan.doa.music.remix.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded playlists replace the activity's one, get the saved modes and go through
	 * applyPlaylistSelection before the adapter and indicators refresh. A failed load falls back
	 * to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean changeTrack;
			String action = intent.getAction();
			if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service is bound and
				// either holds no playlist or holds the same list as the old one. A service busy
				// with some other list is left alone.
				changeTrack = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio298842_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistSelection(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved right away; the expanded branch skips this
					// because its expansion intent already asked the manager to save.
					savePlaylist();
					if (changeTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				changeTrack = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio298842_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistSelection(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (changeTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evderel.ayahkukirimkan.doa.music.remix.Audio298842.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.evderel.ayahkukirimkan.doa.music.remix.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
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

	/**
	 * Walks the playlist on a background thread and brings each cache entry in line with the
	 * settings and the player. Saved flags are cleared when caching is off or the file is gone,
	 * queued tracks download when auto-download is on, and stale PLAYING or STREAMING marks become
	 * STOPPED. The current track gets STREAMING, PLAYING or PAUSED. The loop checks isCancelled on
	 * each track so onStop ends it early.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio298842 activity;

		CacheUpdateTask(Audio298842 activity) {
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheUpdated = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cachedFlagUpdated;
				AudioItem currentItem;
				String trackUrl;
				int i;
				AudioItem trackItem;
				boolean isCurrent;
				boolean saveCachedFiles = CacheSettings.isCacheEnabled();
				boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in as current,
					// so no track here matches it and all playing marks are reset.
					boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					if (playingPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int itemCount = this.activity.playlist.size();
					int i2 = 0;
					cachedFlagUpdated = false;
					while (i2 < itemCount && !isCancelled()) {
						trackItem = this.activity.playlist.getItem(i2);
						if (trackItem != null) {
							trackUrl = trackItem.uri;
							isCurrent = trackItem.isSameTrack(currentItem);
							if (this.activity.cacheService.contains(trackUrl)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(trackUrl);
								if (cacheItem.saved && !(saveCachedFiles && Audio298842.isCachedFile(this.activity, trackUrl))) {
									this.activity.cacheService.setSaved(trackUrl, false);
									cachedFlagUpdated = true;
								}
								CacheState state = cacheItem.state;
								if (downloadQueuedFiles && state == CacheState.QUEUED) {
									if (trackItem.isCacheable()) {
										if (!trackItem.trackType.isLiveStream()) {
											this.activity.cacheService.download(trackItem.uri, false, false);
										}
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!playingPlaylist || !isCurrent) {
										this.activity.cacheService.setState(trackUrl, CacheState.STOPPED);
										cachedFlagUpdated = true;
									}
								}
							}
							if (playingPlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(trackUrl, CacheState.STREAMING);
										cachedFlagUpdated = true;
									} else {
										this.activity.cacheService.setState(trackUrl, CacheState.PLAYING);
										cachedFlagUpdated = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setState(trackUrl, CacheState.PAUSED);
									cachedFlagUpdated = true;
								}
							}
						}
						i2++;
					}
				} else {
					// Without a bound player only the saved flags are reconciled; playback states
					// are left as they are.
					int trackCount = this.activity.playlist.size();
					cachedFlagUpdated = false;
					for (i = 0; i < trackCount && !isCancelled(); i++) {
						trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null) {
							trackUrl = trackItem.uri;
							if (this.activity.cacheService.contains(trackUrl) && this.activity.cacheService.getItem(trackUrl).saved && !(saveCachedFiles && Audio298842.isCachedFile(this.activity, trackUrl))) {
								this.activity.cacheService.setSaved(trackUrl, false);
								cachedFlagUpdated = true;
							}
						}
					}
				}
				cacheUpdated = cachedFlagUpdated;
			}
			return new Boolean(cacheUpdated);
		}

		/**
		 * The list is redrawn only when the task changed some entry and was not cancelled, which
		 * avoids needless rebinding of every row.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean cacheUpdated = (Boolean) result;
			if (!isCancelled() && cacheUpdated.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
