package com.evderel.ayahkukirimkan.doa.music.remix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in bundles and intent extras, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, written in the track types array as the constant's name in lower case
	 * ("asset", "file", "stream", "feed").
	 */
	public enum TrackType {
		/** A file in the APK's assets, under the playlist's folder. */
		ASSET,
		/** A file at a web address, which may be downloaded to the cache. */
		FILE,
		/** A live stream at a web address; it is never downloaded. */
		STREAM,
		/** A podcast feed (RSS) whose enclosures become the tracks when the playlist is expanded. */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Surrounding spaces and case are ignored; an unknown word throws
		 * IllegalArgumentException, and a null word throws NullPointerException.
		 */
		static TrackType fromWord(String word) {
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(TrackType trackType, String uri, String title, String description) {
		this.trackType = trackType;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** A placeholder that matches no track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * Only web files go to the cache; streams, assets and feeds never do.
	 */
	public boolean isCacheable() {
		return trackType == TrackType.FILE;
	}

	/** True when the address is a web address, which share texts show. */
	public boolean hasUrl() {
		return trackType == TrackType.FILE || trackType == TrackType.STREAM;
	}

	/** Same address and kind; an item without an address matches no track. */
	public boolean isSameTrack(AudioItem other) {
		// Title and description play no part, so retitled copies of a track still match.
		return other != null && uri != null && uri.equals(other.uri)
				&& trackType == other.trackType;
	}

	/**
	 * Two nulls count as the same; one null never matches.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type goes as its name, null kept as null; the reads in CREATOR must follow this
		// order field by field.
		dest.writeString(trackType == null ? null : trackType.name());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String type = in.readString();
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in write order.
			AudioItem item = new AudioItem(type == null ? null : TrackType.valueOf(type),
					in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
