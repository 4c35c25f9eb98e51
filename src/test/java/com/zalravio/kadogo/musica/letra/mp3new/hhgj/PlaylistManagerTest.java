/*
 * Checks the per-screen playlist managers that turn a feed into a playlist, save it to a JSON file
 * and load that file again later. The tests read each manager's outcome from the STATUS key of a
 * preference file named after the screen. They count fetches through Host.hosts.feedRequests, so
 * the difference before and after shows whether the feed was fetched again or the saved file was
 * used. Audio473146 and Audio473441 expand from a feed. Audio473134's manager is driven through
 * its screen's private methods via reflection.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The two screens whose track arrays describe a feed to expand rather than a fixed list.
	 */
	private static final List<Class<? extends Activity>> EXPANDABLE = Arrays.asList(Audio473146.class, Audio473441.class);

	@Before
	public void hosts() throws Exception {
		Host.startHosts();
	}

	/**
	 * Returns null when the manager has written no STATUS yet.
	 */
	private static String status(String screen) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.zalravio.kadogo.musica.letra.mp3new.hhgj." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	private static File saved(Class<?> screen) {
		// The saved file lies in the app's private files folder as <Screen>_playlist.json, the
		// same name the load intent in PlaybackTest uses.
		return RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + "_playlist.json");
	}

	@Test
	public void theFirstStartExpandsAndSavesAndARestartLoadsTheFile() {
		for (Class<? extends Activity> type : EXPANDABLE) {
			int fetched = Host.hosts.feedRequests.get();
			Activity screen = new Host().open(type).get();
			assertEquals(fetched + 1, Host.hosts.feedRequests.get());
			assertEquals("chime", Host.rows(screen).get(1));
			assertEquals("SAVED", status(type.getSimpleName()));
			assertTrue(saved(type).exists());

			Activity again = new Host().open(type).get();
			// The second open finds the file saved by the first, so the fetch count stays at
			// fetched + 1.
			assertEquals("loaded from the file", fetched + 1, Host.hosts.feedRequests.get());
			assertEquals(Host.rows(screen), Host.rows(again));
		}
	}

	@Test
	public void aStaleFileIsExpandedAgain() throws Exception {
		new Host().open(Audio473146.class);
		File file = saved(Audio473146.class);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is set two full days back (2 × 86,400,000 ms). The test expects a file
		// that old to count as stale, so the next open fetches the feed again.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		int fetched = Host.hosts.feedRequests.get();
		new Host().open(Audio473146.class);
		assertEquals(fetched + 1, Host.hosts.feedRequests.get());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilTheResult() {
		for (Class<? extends Activity> type : EXPANDABLE) {
			Host host = new Host();
			Activity screen = host.open(type).get();
			int fetched = Host.hosts.feedRequests.get();
			MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
			screen.onOptionsItemSelected(refresh);
			// The refresh item's action view stays expanded as a spinner until the expansion's
			// result comes back in settle.
			assertTrue("spinning", refresh.isActionViewExpanded());
			host.settle();
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(fetched + 1, Host.hosts.feedRequests.get());
		}
	}

	@Test
	public void aFeedThatCannotBeFetchedStopsTheSpinnerAndKeepsTheList() throws Exception {
		for (Class<? extends Activity> type : EXPANDABLE) {
			Host host = new Host();
			Activity screen = host.open(type).get();
			List<String> rows = Host.rows(screen);
			MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
			// With the hosts stopped, the fetch fails. The finally block restarts them, so later
			// loop passes and later tests still find the feed.
			Host.stopHosts();
			try {
				screen.onOptionsItemSelected(refresh);
				host.settle();
			} finally {
				Host.startHosts();
			}
			assertEquals("ERROR_EXPANDING", status(type.getSimpleName()));
			assertFalse(refresh.isActionViewExpanded());
			// A failed expansion keeps the rows already on the screen.
			assertEquals(rows, Host.rows(screen));
		}
	}

	@Test
	public void anExpansionThatEndsWhileTheScreenIsAwayReachesThePlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		File episode = new File("stubs/standin/www/audio/zither.wav");
		for (Class<? extends Activity> type : EXPANDABLE) {
			Host host = new Host();
			AudioService player = host.bindable(AudioService.class);
			ActivityController<? extends Activity> controller = host.open(type);
			Activity screen = controller.get();
			ScreenControlsTest.row(screen, 1).performClick();
			host.settle();
			// The feed gains an episode; the refresh ends after the user has left the screen.
			Files.copy(new File("stubs/standin/www/audio/chime.wav").toPath(), episode.toPath());
			try {
				screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
				// The screen is paused and stopped before settle runs the refresh. The result
				// therefore arrives while the screen is away, and has to reach the bound service
				// without going through the visible screen.
				controller.pause().stop();
				host.settle();
			} finally {
				episode.delete();
			}
			assertEquals(3, player.getPlaylist().size());
			// The longer playlist replaces the old one in the player, yet the current index stays
			// on the track that was playing.
			assertEquals("still on the playing track", 1, player.getPlaylist().currentIndex());
			assertTrue(player.isPlaying());
		}
	}

	@Test
	public void theSongsManagerExpandsSavesLoadsAndCancelsAsItsScreenAsks() throws Exception {
		Host host = new Host();
		Audio473134 screen = host.open(Audio473134.class).get();
		// expandPlaylist is private to the screen, so it is reached through reflection, as is
		// loadPlaylist below.
		call(screen, "expandPlaylist");
		host.settle();
		assertEquals("SAVED", status("Audio473134"));
		assertEquals(3, Audio473134_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(saved(Audio473134.class).exists());
		Method load = Audio473134.class.getDeclaredMethod("loadPlaylist", long.class);
		load.setAccessible(true);
		load.invoke(screen, 0L);
		host.settle();
		assertEquals("SAVED", status("Audio473134"));
		// The CANCEL action, delivered to the manager through host.run, makes the load that
		// follows end as CANCELLED_LOADING instead of SAVED.
		host.run(new android.content.Intent("com.zalravio.kadogo.musica.letra.mp3new.hhgj.Audio473134.PlaylistManager.action.CANCEL")
				.setClass(screen, Audio473134_PlaylistManager.class));
		load.invoke(screen, 0L);
		host.settle();
		assertEquals("CANCELLED_LOADING", status("Audio473134"));
	}

	private static void call(Object target, String name) throws Exception {
		// getDeclaredMethod looks only at the runtime class itself, so the method has to be
		// declared there and not inherited, and it has to take no arguments.
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(target);
	}
}
