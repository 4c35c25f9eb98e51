/*
 * Checks the track-info dialog that the row menu's "Track info" opens on a screen. Tags are set up
 * beforehand in the MediaMetadataRetriever shadow for each data source: assets are keyed by
 * "asset@" plus their start offset, and remote files by URL. info picks the menu item and waits
 * until the screen's showingTrackInfo flag turns true, then returns the latest dialog. Live
 * streams show statistics read from the running hosts. The screen's lastBadHtml and pendingTask
 * fields show when a stream's status query is skipped.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Host host;
	private Audio473134 screen;

	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	@Before
	public void openSongs() {
		// Robolectric's MediaMetadataRetriever gives the tags set up here for each data source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		this.host = new Host();
		this.screen = this.host.open(Audio473134.class).get();
	}

	private static void tags(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Asks for a row's track info and waits for the info dialog. */
	private Dialog info(int row) throws InterruptedException {
		Host.pickFromRowMenu(this.screen, row, "Track info");
		// The info is read in the background, so the test waits on the flag rather than settling
		// once.
		this.host.await(() -> this.screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void anAssetTracksTags() throws Exception {
		// The offset is taken from the same asset the screen opens for row 0, so the key matches
		// the one the transform produces.
		tags(DataSource.toDataSource("asset@" + this.screen.getAssets().openFd("Audio473134/tone.wav").getStartOffset()),
				"The Band", "First Album", "2001");
		Dialog dialog = info(0);
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals("The Band", text(dialog, R.id.artist_text));
		assertEquals("First Album", text(dialog, R.id.album_text));
		assertEquals("2001", text(dialog, R.id.year_text));
		assertEquals("A short tone in the app", text(dialog, R.id.description_text));
	}

	@Test
	public void aRemoteFilesTags() throws Exception {
		tags(DataSource.toDataSource("http://localhost:8765/audio/chime.wav"), "Bells", "Chimes", "1999");
		Dialog dialog = info(1);
		assertEquals("Chime", text(dialog, R.id.title_text));
		assertEquals("Bells", text(dialog, R.id.artist_text));
		assertEquals("1999", text(dialog, R.id.year_text));
	}

	@Test
	public void aLiveStreamsStatistics() throws Exception {
		// Row 2 is the live stream; the figures checked here come from the status page of the host
		// on port 8765.
		String stats = text(info(2), R.id.shoutcast_text);
		assertTrue(stats, stats.startsWith("Stream is online"));
		assertTrue(stats, stats.contains("0 listeners (0 unique)"));
		assertTrue(stats, stats.contains("Maximum: 32 listeners"));
		assertTrue(stats, stats.contains("Bitrate: 64 kbit/s"));
	}

	@Test
	public void aStreamWithABadStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws Exception {
		// A second host on port 8766 is begun with false and serves a stream whose status page the
		// screen cannot use, as the lastBadHtml check shows. It is stopped in finally so the port
		// is freed for later tests.
		StandInHosts noStatus = new StandInHosts(8766, false).begin();
		try {
			String url = "http://localhost:8766/stream";
			((AudioListAdapter)((android.support.v7.widget.RecyclerView)this.screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).url = url;
			Dialog dialog = info(2);
			assertEquals("Live radio", text(dialog, R.id.title_text));
			assertEquals(url, this.screen.lastBadHtml);
			dialog.dismiss();
			// The flag is reset so the second request can be seen to set it again.
			this.screen.showingTrackInfo = false;
			Host.pickFromRowMenu(this.screen, 2, "Track info");
			this.host.settle();
			// The URL is now recorded in lastBadHtml, so the basic info appears without a
			// background task, and pendingTask stays null.
			assertTrue("shown at once, without a query", this.screen.showingTrackInfo);
			assertNull(this.screen.pendingTask);
		} finally {
			noStatus.stop();
		}
	}

	@Test
	public void aRotationWhileAnAssetTracksInfoIsReadAsksAgainBeforeThePlaylistIsBack() throws Exception {
		// The read waits, so that the rotation comes while it runs.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		ActivityController<Audio473146> podcast = this.host.open(Audio473146.class);
		Host.pickFromRowMenu(podcast.get(), 0, "Track info");
		podcast.recreate();
		// Android prepares the progress dialog of the rotated screen again at once; Robolectric
		// keeps no managed dialogs, so the test shows it.
		podcast.get().showDialog(3);
		this.host.await(() -> podcast.get().showingTrackInfo);
		// The recreated screen asks again for row 0's info before its playlist is back, and still
		// shows Tone.
		assertEquals("Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void withoutATrackThereIsNoInfo() {
		// Opening the same dialog id on a screen with no chosen track shows the
		// unable_to_get_track_info toast.
		this.screen.showDialog(3);
		this.host.settle();
		assertEquals(this.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
