package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that the
 * navigation honours. The track order itself never changes: shuffle() makes a separate play
 * order, which advance and previous follow while the mode is SHUFFLE.
 */
public class Playlist {

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String folder;
	/**
	 * Both modes apply at once; for example, SHUFFLE with ALL_TRACKS wraps around the shuffled
	 * order.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player state copied from AudioService, for the rows' look; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String author;
	public String description;
	public String category;
	public String genre;
	public String artwork;
	/** When the tracks were built (ms); a re-save keeps it, so the manager's age rule holds. */
	long timestamp;

	/**
	 * Kept as given, not copied; build() and read() hand in lists that nothing else holds.
	 */
	private final List<AudioItem> items;
	/**
	 * Null until shuffle(); then each index from 0 to size()-1 appears exactly once.
	 */
	private List<Integer> order;
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** Debug hook; it has no effect. */
	public static void logState() {
	}

	/** True when a track types array holds an entry that the playlist manager must expand. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		String[] files = resources.getStringArray(trackFilesRes);
		// Only pairs present in both arrays count; extra entries in the longer array are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item (by reference), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, so an equal copy of a track is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches no track.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts at the current track. */
	public void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Moving the current track to the front lets shuffled play continue from it. With 4
		// tracks, current 2 and a shuffle of [3, 2, 0, 1], the order becomes [2, 3, 0, 1].
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private int indexAt(int position) {
		// In SHUFFLE mode, order must already exist; advance() and previous() call positionOf()
		// first, which builds it.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one sized for a different track count, is rebuilt and starts at
			// the current track.
			if (order == null || order.size() != items.size()) {
				shuffle();
			}
			// With no current track this is -1, in either mode, so advance() goes to the first
			// position.
			return order.indexOf(index);
		}
		return index;
	}

	/**
	 * Moves the current index to the next track of the play order. A track that ends on its own
	 * under ONE_TRACK stays current; past the end only ALL_TRACKS starts again. Returns false when
	 * the index did not change for lack of a next track.
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list has no next track under any mode.
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that ended on its own repeats; a MANUAL advance always moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		// With 5 tracks, position 5 is past the end. ALL_TRACKS wraps it to 0; any other mode
		// stops.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves the current index back one track of the play order; before the first only ALL_TRACKS wraps. */
	public boolean previous() {
		// With no current track there is nothing to step back from.
		if (!isValidIndex(currentIndex)) {
			return false;
		}
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps to the last position of the play order, not necessarily the last track.
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** The same logical playlist: equal ids. */
	public boolean isSameAs(Playlist other) {
		// Null ids never match, not even two null ids.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list: this instance, or the same playlist with the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(getItem(i), playlist.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when both lists play the same tracks in the same shuffle order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// A list that was never shuffled compares in track order, even if its mode is SHUFFLE.
			int mine = order != null ? order.get(i) : i;
			int theirs = other.order != null ? other.order.get(i) : i;
			if (!AudioItem.areSame(getItem(mine), other.getItem(theirs))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist: on an activity from the four track arrays, or on a playlist manager's
	 * worker thread, where feed entries are read from the network and their enclosures become
	 * tracks.
	 */
	public static class PlaylistExpander {
		enum State {
			PENDING, RUNNING, DONE, FAILED
		}

		public String id;
		public String title;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String description;
		public String category;
		public String genre;
		public String artwork;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Both are volatile because cancel() and the state checks run on another thread than
		 * expand().
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		/**
		 * This constructor sets nothing; id and title stay null until assigned.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one track per entry of the four parallel arrays (files, titles, descriptions, types). */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// Each of the other three arrays must be at least as long as files.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(AudioItem.TrackType.fromWord(types[i]), files[i],
						titles[i], descriptions[i]));
			}
			return this;
		}

		/**
		 * Adds the entries of the four parallel arrays; a feed entry is replaced by the items of
		 * the feed at its address. Slow: it runs on the manager's worker thread and stops when
		 * cancelled. A feed that cannot be read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			state = State.RUNNING;
			try {
				// Cancelling only stops the loop; state still becomes DONE, so build() returns the
				// tracks added so far.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					}
				}
				state = State.DONE;
			} catch (IOException ex) {
				ex.printStackTrace();
				state = State.FAILED;
			} catch (XmlPullParserException ex) {
				ex.printStackTrace();
				state = State.FAILED;
			}
			return this;
		}

		private void readFeed(String address) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				// The stream is closed before the connection is disconnected, by the order of the
				// finally blocks.
				InputStream in = connection.getInputStream();
				try {
					parseFeed(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/** Each RSS item with an enclosure becomes a web file track. */
		void parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the document.
			parser.setInput(in, null);
			AudioItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
					&& !cancelled; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						// Tags outside an item, such as the channel's own title, are ignored
						// because item is null there.
						item = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
					} else if (item != null && "title".equals(name)) {
						item.title = parser.nextText().trim();
					} else if (item != null && "description".equals(name)) {
						item.description = parser.nextText().trim();
					} else if (item != null && "enclosure".equals(name)) {
						// When an item has several enclosures, the last one's url wins.
						item.uri = parser.getAttributeValue(null, "url");
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					// An item without an enclosure url is dropped.
					if (item != null && item.uri != null) {
						items.add(item);
					}
					item = null;
				}
			}
		}

		/** The finished playlist, or null when expanding failed. */
		public Playlist build() {
			if (state == State.FAILED) {
				return null;
			}
			// A copy, so later calls on this expander do not change a playlist already built.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.genre = genre;
			playlist.artwork = artwork;
			// The build time, which the loader writes and the managers' age rule reads.
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files. The file keeps the
	 * playlist's build time as "timestamp", which the managers' age rule reads.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from the main thread while a read runs on the worker. */
		public volatile State state = State.PENDING;
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. Content that is not a
		 * playlist leaves isFailed() true.
		 */
		public void read(Context context, String filename) throws IOException {
			// A loader cancelled before reading never opens the file.
			if (state == State.CANCELLED) {
				return;
			}
			state = State.RUNNING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Cancellation is checked per line; returning here leaves state CANCELLED and
					// no playlist.
					if (state == State.CANCELLED) {
						return;
					}
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			try {
				// A missing tracks, trackType, uri, shuffleMode, repeatMode, currentIndex or
				// timestamp key throws JSONException. An unknown enum name throws
				// IllegalArgumentException. Either one sets FAILED.
				JSONObject json = new JSONObject(text.toString());
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(
							AudioItem.TrackType.valueOf(track.getString("trackType")),
							track.getString("uri"), track.optString("title", null),
							track.optString("description", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.author = json.optString("author", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.genre = json.optString("genre", null);
				result.artwork = json.optString("artwork", null);
				// May be -1, the value written for a playlist with no current track.
				result.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("timestamp");
				result.timestamp = timestamp;
				playlist = result;
				// A cancel that arrives during parsing keeps CANCELLED, so toPlaylist() returns
				// null.
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			} catch (JSONException ex) {
				state = State.FAILED;
			} catch (IllegalArgumentException ex) {
				state = State.FAILED;
			}
		}

		/** The playlist read last, or null when none was read. */
		public Playlist toPlaylist(Context context) {
			return state == State.DONE ? playlist : null;
		}

		public void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			JSONObject json = new JSONObject();
			try {
				JSONArray tracks = new JSONArray();
				// Only a loader constructed with a playlist can write.
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("trackType", item.trackType.name());
					track.put("uri", item.uri);
					// A null value leaves the key out, since org.json's put removes the mapping,
					// and read() turns the missing key back into null.
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("genre", playlist.genre);
				json.put("artwork", playlist.artwork);
				json.put("currentIndex", playlist.currentIndex);
				// The build time is kept, not the save time, so a re-save does not make the
				// playlist look newer to the age rule.
				json.put("timestamp", playlist.timestamp);
			} catch (JSONException ex) {
				state = State.FAILED;
				// Wrapped so callers handle a single exception type.
				throw new IOException(ex);
			}
			timestamp = playlist.timestamp;
			Writer writer = new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				writer.write(json.toString());
			} finally {
				writer.close();
			}
			// DONE is set only after the writer has closed.
			state = State.DONE;
		}
	}
}
