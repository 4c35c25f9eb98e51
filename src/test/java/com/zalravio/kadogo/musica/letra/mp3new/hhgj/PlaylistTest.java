/*
 * Builds Playlist objects straight from Audio473134's resource arrays and checks their content and
 * how they move between tracks. The helper songs sets the id, repeat mode and order on a
 * PlaylistBuilder before build. The tests then drive setCurrentIndex, advance, previous and
 * shuffle and read currentIndex after each step. advance returns false only when playback should
 * stop, which the shuffle test uses to end its loop.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist songs(Playlist.RepeatMode mode, Playlist.PlaylistOrder order) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
				.withResources(RuntimeEnvironment.getApplication(), R.array.Audio473134_track_files,
						R.array.Audio473134_track_titles, R.array.Audio473134_track_descriptions,
						R.array.Audio473134_track_types);
		// The id is the screen's full class name; the folder asserted later is that class's simple
		// name, Audio473134.
		builder.id = Audio473134.class.getName();
		builder.repeatMode = mode;
		builder.order = order;
		return builder.build();
	}

	@Test
	public void isBuiltFromTheScreensArrays() {
		Playlist playlist = songs(Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL);
		assertEquals(3, playlist.size());
		// A freshly built playlist has no current track, which is index -1.
		assertEquals(-1, playlist.currentIndex());
		assertEquals("Audio473134", playlist.folder);
		assertTrue(playlist.itemAt(0).isLocal());
		assertTrue(playlist.itemAt(1).isDownloadable() && !playlist.itemAt(1).source.isLive());
		assertTrue(playlist.itemAt(2).source.isLive());
		// indexOf finds an item by its URL, and the live stream is the third item.
		assertEquals(2, playlist.indexOf("http://localhost:8765/stream"));
		// Audio473134's arrays name only fixed tracks, so they are not expandable, while
		// Audio473146's arrays describe a feed and are.
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio473134_track_types, R.array.Audio473134_track_files));
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio473146_track_types, R.array.Audio473146_track_files));
	}

	@Test
	public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
		Playlist off = songs(Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL);
		off.setCurrentIndex(2);
		// Under repeat off, a track that completes at the last index (2 of 3) ends the list:
		// advance returns false and the index stays at 2.
		assertFalse("the list ends after its last track", off.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, off.currentIndex());
		// A manual next still wraps from 2 to 0 even with repeat off, and previous from 0 then
		// stays at 0 while returning true.
		assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals("next wraps", 0, off.currentIndex());
		assertTrue(off.previous());
		assertEquals("previous stays on the first track", 0, off.currentIndex());

		Playlist one = songs(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistOrder.SEQUENTIAL);
		one.setCurrentIndex(1);
		// Under repeat one, only a completed track repeats its index; a manual advance still moves
		// from 1 to 2.
		assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals("the track repeats", 1, one.currentIndex());
		one.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.currentIndex());

		Playlist all = songs(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistOrder.SEQUENTIAL);
		all.setCurrentIndex(2);
		// Under repeat all, completion at index 2 wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, all.currentIndex());
		all.previous();
		assertEquals("previous wraps to the last track", 2, all.currentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = songs(Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SHUFFLE);
		playlist.setCurrentIndex(1);
		// Shuffling must keep index 1 as the current track.
		playlist.shuffle();
		assertEquals(1, playlist.currentIndex());
		Set<Integer> played = new HashSet<>();
		played.add(playlist.currentIndex());
		// Under repeat off, the loop ends when advance returns false, so the set holds each index
		// the shuffled order visited. If any index came twice, add would return false, and a final
		// size of 3 shows that all three tracks were reached.
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			assertTrue("no track twice", played.add(playlist.currentIndex()));
		}
		assertEquals(3, played.size());
	}
}
