/*
 * Exercises the Playlist model under Robolectric, building most lists through the playlist helper
 * so each test starts from the same shape of data. The tests cover navigation with advance and
 * previous under the repeat and shuffle modes, the index and lookup helpers at their bounds,
 * identity and content comparisons, AudioItem parceling, the JSON round trip through
 * PlaylistLoader in the app's private files, and PlaylistExpander's feed parsing. Each test builds
 * its own lists and shares no fields with the others.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Playlist's rules: navigation under the modes, index helpers, comparisons, JSON, feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list whose items are the given uris, each titled "Track " plus its uri and typed
     * "file"; the titles array is passed to expand twice. With no uris, as in playlist("p"), it
     * yields an empty list that still carries the id.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + uris[i];
            types[i] = "file";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "A list");
        return expander.expand(uris, titles, titles, types).build();
    }

    @Test
    public void sequentialNavigationHonoursRepeat() {
        Playlist list = playlist("p", "a", "b", "c");
        // A fresh list has no current item, so previous fails, and the first MANUAL advance lands
        // on index 0.
        assertFalse(list.previous());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        list.advance(Playlist.AdvanceReason.MANUAL);
        // At the last index with repeat OFF, advance returns false and leaves the index at 2.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK replays the same track only for AUTOMATIC advances; a MANUAL advance from the
        // last index still fails.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: advancing from 2 goes to 0, and previous from 0 goes back to
        // 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // With repeat OFF again, previous at index 0 fails and does not move.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffledNavigationPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        // Starting at index 3 ("d") and shuffling keeps d current; the MANUAL advances then visit
        // the other four indices once each before advance returns false.
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals("d", list.getCurrentItem().uri);
        List<Integer> visited = new ArrayList<Integer>();
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            visited.add(list.getCurrentIndex());
        }
        assertEquals(4, visited.size());
        assertEquals(4, new HashSet<Integer>(visited).size());
        assertFalse(visited.contains(3));
        // previous steps back through the shuffled order, so from the fourth visited track it
        // returns to the third, visited.get(2).
        list.previous();
        assertEquals((int) visited.get(2), list.getCurrentIndex());

        // Under ALL_TRACKS, advancing from the last shuffled track wraps to the first of the
        // shuffle, which is index 3 where shuffling began.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(visited.get(3));
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        // In SEQUENTIAL mode advance follows list order again, so 3 goes to 4.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void indexHelpersAtTheirEdges() {
        Playlist list = playlist("p", "a", "b");
        // With two items only indices 0 and 1 are valid; out-of-range lookups return null or false
        // rather than throwing.
        assertNull(list.getCurrentItem());
        assertFalse(list.isCurrentIndex(-1));
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        assertNull(list.getItem(2));
        assertNull(list.getUri(-1));
        assertEquals("b", list.getUri(1));
        AudioItem b = list.getItem(1);
        assertEquals(1, list.indexOf(b));
        // An item with b's type, uri and title but a null description is not found, so indexOf
        // does not match by uri alone; indexOfUri does.
        assertEquals(-1, list.indexOf(new AudioItem(b.trackType, "b", b.title, null)));
        assertEquals(1, list.indexOfUri("b"));
        assertEquals(-1, list.indexOfUri("z"));
    }

    @Test
    public void comparisons() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        Playlist copy = playlist("p", "a", "b", "c", "d", "e");
        // isSameAs compares ids: an empty list with id "p" counts as the same, identical tracks
        // under id "q" do not.
        assertTrue(list.isSameAs(playlist("p")));
        assertFalse(list.isSameAs(playlist("q", "a", "b", "c", "d", "e")));
        assertFalse(list.isSameAs(null));
        // isEqualTo compares contents: a list built from the same uris matches, one differing in
        // the last uri does not, and a non-Playlist argument gives false.
        assertTrue(list.isEqualTo(copy));
        assertFalse(list.isEqualTo(playlist("p", "a", "b", "c", "d", "x")));
        assertFalse(list.isEqualTo((Object) "p"));

        // Both lists start in build order. A shuffle can leave the order unchanged, so the loop
        // reshuffles up to ten times until hasSameOrder reports a difference.
        assertTrue(list.hasSameOrder(copy));
        for (int i = 0; i < 10 && list.hasSameOrder(copy); i++) {
            list.shuffle();
        }
        assertFalse(list.hasSameOrder(copy));
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.hasSameOrder(null));
    }

    @Test
    public void itemsMatchByAddressAndKindAndSurviveAParcel() {
        // areSame matches items on uri and track type; the parcel round trip must keep them the
        // same and also carry artist and year.
        AudioItem item = new AudioItem(AudioItem.TrackType.FILE, "http://h/a.mp3", "A", "d");
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
        assertEquals("2020", copy.year);
        assertFalse(AudioItem.areSame(null, item));
        // Same uri but STREAM instead of FILE is a different item, and two empty items never count
        // as the same track.
        assertFalse(AudioItem.areSame(item, new AudioItem(AudioItem.TrackType.STREAM, item.uri, null, null)));
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        // An http uri of type FILE has a url, is cacheable and is not an asset.
        assertTrue(item.hasUrl() && item.isCacheable() && !item.isAsset());
    }

    @Test
    public void loaderWritesAndReadsJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist list = playlist("p", "a", "b");
        // Each field set here differs from a fresh list, so reading list.json back with a new
        // loader shows that folder, author, repeat mode, index, album and timestamp are all
        // written.
        list.folder = "music";
        list.author = "Someone";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        list.getItem(0).album = "Album";
        list.timestamp = 1234L;
        new Playlist.PlaylistLoader(list).write(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "list.json");
        Playlist read = loader.toPlaylist(app);
        assertEquals(1234L, loader.timestamp);
        assertTrue(read.isEqualTo(list));
        assertEquals("music", read.folder);
        assertEquals("Someone", read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals("Album", read.getItem(0).album);
        // Only item 0 got an album, so item 1's album must read back as null rather than as an
        // empty string.
        assertNull(read.getItem(1).album);

        // A tracks value of 3 is JSON the loader cannot use: read does not throw but marks the
        // loader failed, and toPlaylist then returns null.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{\"tracks\": 3}".getBytes());
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.read(app, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.toPlaylist(app));
        // A missing file makes read throw FileNotFoundException instead of marking failure.
        try {
            new Playlist.PlaylistLoader().read(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedItemsWithEnclosuresBecomeWebFiles() throws Exception {
        // Of the three items, the one without an enclosure is dropped; the others keep feed order,
        // titles are trimmed, the description comes from description, and element order inside an
        // item does not matter.
        String feed = "<rss><channel><title>Show</title><item><title> One </title>"
                + "<description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><enclosure url=\"http://h/2.mp3\"/><title>Two</title></item></channel></rss>";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null);
        expander.parseFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")));
        Playlist list = expander.build();
        assertEquals(2, list.size());
        assertEquals("One", list.getItem(0).title);
        assertEquals("First", list.getItem(0).description);
        assertEquals("http://h/2.mp3", list.getUri(1));
        assertEquals("Two", list.getItem(1).title);
        // Feed tracks are web files, which count as cacheable.
        assertTrue(list.getItem(1).isCacheable());

        Application app = RuntimeEnvironment.getApplication();
        // isExpandable reads the track type and file arrays from resources: false under the
        // default configuration, true once the mcc999 qualifier selects another resource variant.
        assertFalse(Playlist.isExpandable(app, R.array.Audio298842_track_types, R.array.Audio298842_track_files));
        RuntimeEnvironment.setQualifiers("mcc999");
        assertTrue(Playlist.isExpandable(app, R.array.Audio298842_track_types, R.array.Audio298842_track_files));
    }
}
