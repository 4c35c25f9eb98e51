/*
 * Checks that the launcher screens are exactly Audio473134, Audio473146 and Audio473441, in that
 * order, and that each one opens with its expected row titles.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	@Test
	public void eachLauncherScreenOpensWithItsTracks() throws Exception {
		List<Class<? extends Activity>> screens = Host.launcherScreens();
		// Launch writes a screenshot for each entry of this list, so an added or removed launcher
		// screen also changes its output.
		assertEquals(Arrays.asList(Audio473134.class, Audio473146.class, Audio473441.class), screens);
		assertEquals(Arrays.asList("Tone", "Chime", "Live radio"), Host.rows(new Host().open(Audio473134.class).get()));
		// The feeds of the other two are expanded into the stand-in host's episodes.
		assertEquals(Arrays.asList("Tone", "chime"), Host.rows(new Host().open(Audio473146.class).get()));
		assertEquals(Arrays.asList("Chime", "chime"), Host.rows(new Host().open(Audio473441.class).get()));
	}
}
