/*
 * Drives the player end to end: a screen opened through Host, a bound AudioService and
 * Robolectric's MediaPlayer, with every track lasting 3000 ms. Each test clicks views or menu
 * items, then calls host.settle so the service's work and the screen's reply both run before the
 * assertions read the service state and the control views. Rows 0, 1 and 2 of Audio473134 are
 * Tone, Chime and Live radio. The end of a track is reached by moving the main looper's clock past
 * that 3000 ms length.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Replaced together with service and screen whenever open runs, so a test that switches
	 * screens also gets a fresh service.
	 */
	private Host host;
	private Activity screen;
	private AudioService service;

	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	@Before
	public void openSongs() {
		// Robolectric's MediaPlayer stands in for the decoder: every track lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		open(Audio473134.class);
	}

	/** A new host with its own player service, and the screen opened on it. */
	private void open(Class<? extends Activity> type) {
		this.host = new Host();
		// The service is made bindable before the screen opens, so the screen's bind during start
		// reaches this instance, which the assertions then read.
		this.service = this.host.bindable(AudioService.class);
		this.screen = this.host.open(type).get();
	}

	private void tap(int id) {
		this.screen.findViewById(id).performClick();
		// Without settling, the click's request to the service would still be queued and the
		// assertions would read the old state.
		this.host.settle();
	}

	private String text(int id) {
		return ((TextView)this.screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void playRow(int index) {
		ScreenControlsTest.row(this.screen, index).performClick();
		this.host.settle();
	}

	private void playToTheEnd() {
		// 3100 ms is 100 ms past the 3000 ms track length, so the completion of the track fires
		// within this idle.
		ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
		this.host.settle();
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollow() {
		playRow(1);
		assertTrue(this.service.isPlaying());
		assertEquals("Chime", this.service.getTrackTitle());
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// 3000 ms shows as 0:03 in minutes and seconds.
		assertEquals("0:03", text(R.id.time_total));
		// It plays in the foreground, and its notification reopens the screen.
		Notification notification = shadowOf(this.service).getLastForegroundNotification();
		// The notification's content intent is a PendingIntent, and the shadow returns the Intent
		// saved inside it, so its target component and extras can be checked.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio473134.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void playOnAFreshScreenPlaysTheFirstTrack() {
		tap(R.id.play);
		assertEquals("Tone", text(R.id.track_title));
		assertTrue(this.service.isPlaying() && shown(R.id.pause) && !shown(R.id.play));
		// With no row tapped, play starts index 0, and Audio473441's first row is Chime, as the
		// following assertion shows.
		open(Audio473441.class);
		tap(R.id.play);
		assertEquals("Chime", text(R.id.track_title));
		assertTrue(this.service.isPlaying());
	}

	@Test
	public void pausePlayAndStop() {
		playRow(0);
		tap(R.id.pause);
		assertTrue(this.service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		int before = this.screen.findViewById(R.id.time_current).getVisibility();
		// Idling one BlinkTicker period while paused toggles the current-time view once, so its
		// visibility must differ from the value read before.
		ShadowLooper.idleMainLooper(BlinkTicker.PERIOD_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotEquals("the time blinks while paused", before, this.screen.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertTrue(this.service.isPlaying());
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousAndTheSeekBar() {
		playRow(0);
		tap(R.id.next);
		assertEquals("Chime", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(0, this.service.getPlaylist().currentIndex());
		SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, standing for a drag to 2000 ms.
		// Settling lets the seek reach the service, which then reports 2000 ms and the screen
		// shows 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		this.host.settle();
		assertEquals(2000, this.service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// From the default of off, each tap on the repeat indicator moves one step: one track,
		// then all tracks, then off again. The three parts of this test rely on that order.
		tap(R.id.indicator_repeat);
		playRow(1);
		playToTheEnd();
		assertEquals("repeat one plays it again", 1, this.service.getPlaylist().currentIndex());
		assertTrue(this.service.isPlaying());
		tap(R.id.indicator_repeat);
		// Row 2 is the last row, so when it completes under repeat all, the index wraps to 0.
		playRow(2);
		playToTheEnd();
		assertEquals("repeat all starts over", 0, this.service.getPlaylist().currentIndex());
		tap(R.id.indicator_repeat);
		playRow(2);
		playToTheEnd();
		// With repeat off, completing the last row leaves the index at the end and playback stops.
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
	}

	@Test
	public void theOtherScreensPlayAndStopToo() {
		for (Class<? extends Activity> type : Arrays.asList(Audio473146.class, Audio473441.class)) {
			open(type);
			playRow(1);
			assertEquals("chime", text(R.id.track_title));
			tap(R.id.stop);
			assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		}
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() {
		// The screen is opened on the same host, so the service bound in openSongs stays in use,
		// while setPlaylist(null) makes the service hold no playlist when the play intent arrives.
		this.screen = this.host.open(Audio473146.class).get();
		this.service.setPlaylist(null);
		// The intent names Audio473146's playlist and carries a PendingIntent to the playlist
		// manager's load intent for its saved file. Because the service has no playlist, it has to
		// fire that load before it can play index 1, which is why the title is chime.
		Intent play = new Intent(this.service.getPlayAction(), null, this.screen, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio473146.class.getName())
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(this.screen, 7,
						Audio473146_PlaylistManager.createLoadIntent(this.screen, "Audio473146_playlist.json"),
						android.app.PendingIntent.FLAG_IMMUTABLE));
		this.host.run(play);
		this.host.settle();
		assertTrue(this.service.isPlaying());
		assertEquals("chime", this.service.getTrackTitle());
	}

	@Test
	public void stopFromTheOptionsMenu() {
		playRow(0);
		assertTrue(shadowOf(this.screen).clickMenuItem(R.id.stop));
		this.host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
	}

	@Test
	public void aTrackThatFailsToOpenShowsTheErrorAsTitle() {
		// Any later attempt to open this URL raises the IOException. Row 1 of Audio473134 uses
		// this URL, and the exception's message ends up as the track title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/chime.wav"),
				new IOException("no such track"));
		playRow(1);
		assertEquals("no such track", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
	}
}
