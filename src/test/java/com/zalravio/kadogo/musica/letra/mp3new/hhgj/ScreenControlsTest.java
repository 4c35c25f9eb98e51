/*
 * Checks the list and control views of the screens: a row tap reaches the player service, a long
 * press opens the row menu, and the shuffle and repeat indicators and menu items are stored in the
 * shared preferences. row gives the other test classes the view of a list row by position. The
 * stored modes are read back from the preference file that all screens share.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {
	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	static View row(Activity screen, int index) {
		// The titles are dropped; Host.rows runs first so the list has been through it before its
		// children are read. getChildAt only returns rows that are currently attached, so index is
		// a position among the visible rows.
		Host.rows(screen);
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	@Test
	public void aTappedRowIsPlayed() {
		Activity screen = new Host().open(Audio473134.class).get();
		row(screen, 1).performClick();
		// The tap starts the service with PLAY and the row's index in an extra, instead of playing
		// inside the screen.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra("com.zalravio.kadogo.musica.letra.mp3new.hhgj.extra.TRACK_INDEX", -1));
	}

	@Test
	public void aLongPressOpensTheScreensMenuForThatRow() {
		Activity screen = new Host().open(Audio473441.class).get();
		List<String> titles = Host.pickFromRowMenu(screen, 0, "Track info");
		// The menu lists every choice the screen offers for a row, in this order. pickFromRowMenu
		// returns these titles after picking "Track info".
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share",
				"Play", "Download and play", "Download"), titles);
		// The choice reaches the screen, which fetches that row's track info.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		Host host = new Host();
		Activity screen = host.open(Audio473146.class).get();
		// One shuffle tap turns shuffle on. Two repeat taps go from off through one track to all
		// tracks, which is the value checked next.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		// The menu item sets the repeat mode to one track directly, and the indicator switches to
		// the repeat-one icon.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)screen.findViewById(
				R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		// Reopening on the same host makes the screen read the modes from the shared preferences.
		// onPrepareOptionsMenu is called by hand so that the menu's check marks are set from those
		// values before they are read.
		Activity again = host.open(Audio473146.class).get();
		again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void goToCurrentTrackSaysSoOnlyWithoutOne() {
		Activity screen = new Host().open(Audio473134.class).get();
		// With no track played yet, the menu item only shows the no_current_track toast.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// After row 2 has been tapped there is a current track, so the same item shows no toast.
		row(screen, 2).performClick();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertNull(ShadowToast.getLatestToast());
	}

	private static android.content.SharedPreferences prefs() {
		// One preference file holds the modes for every screen, under the name AudioActivity.
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.zalravio.kadogo.musica.letra.mp3new.hhgj.AudioActivity", Context.MODE_PRIVATE);
	}
}
