package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String CHIME = "http://localhost:8765/audio/chime.wav";
	private Host host;
	private Audio473134 screen;
	private AudioCacheService cache;
	private AudioService player;

	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	@Before
	public void openSongsOnWifi() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// Every source reports 3000 ms, so playback still has time left at the 1 s checkpoint of
		// the play-from-start test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		open();
		// Deleting the generated path means no test starts with the chime's bytes already on disk.
		new File(this.cache.cacheMap.generatePath(CHIME)).delete();
	}

	/**
	 * A new Host drops earlier broadcast receivers and cache maps before binding fresh services
	 * and launching the screen, so calling this again acts as a restart.
	 */
	private void open() {
		this.host = new Host();
		this.player = this.host.bindable(AudioService.class);
		this.cache = this.host.bindable(AudioCacheService.class);
		this.screen = this.host.open(Audio473134.class).get();
	}

	private void download(String choice) throws InterruptedException {
		Host.pickFromRowMenu(this.screen, 1, choice);
		// Waits for both the in-memory cached flag and the saved index file, so later steps can
		// rely on the index being on disk.
		this.host.await(() -> this.cache.isCached(CHIME) &&
				RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());
	}

	@Test
	public void aDownloadLandsInTheCacheAndItsIndexSurvivesARestart() throws Exception {
		download("Download");
		assertEquals(CacheItem.CacheState.DOWNLOADED, this.cache.getCacheItem(CHIME).state);
		assertEquals(new File("stubs/standin/www/audio/chime.wav").length(), new File(this.cache.getCachedPath(CHIME)).length());
		// The new Host emptied the static cache maps, so isCached can only become true again by
		// loading audio_cache.dat.
		open();
		this.host.await(() -> this.cache.isCached(CHIME));
		assertTrue("the index is loaded again", this.cache.isCached(CHIME));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFileWhenItIsThere() throws Exception {
		download("Download and play");
		this.host.await(() -> this.player.isPlaying());
		assertEquals("Chime", this.player.getTrackTitle());
		assertFalse("played from the cache", this.player.isStreaming());
	}

	@Test
	public void aDownloadInProgressCanBeCancelled() throws Exception {
		Host.pickFromRowMenu(this.screen, 1, "Download");
		// While the download runs, the row's menu offers Cancel download, and the returned titles
		// show it was there when picked.
		assertTrue(Host.pickFromRowMenu(this.screen, 1, "Cancel download").contains("Cancel download"));
		this.host.await(() -> this.cache.getCacheItem(CHIME).state == CacheItem.CacheState.CANCELLED);
		assertEquals(CacheItem.CacheState.CANCELLED, this.cache.getCacheItem(CHIME).state);
		assertFalse(this.cache.isCached(CHIME));
		assertFalse(new File(this.cache.getCachedPath(CHIME)).exists());
	}

	@Test
	public void theDownloadedFileCanBeDeleted() throws Exception {
		download("Download");
		String path = this.cache.getCachedPath(CHIME);
		Host.pickFromRowMenu(this.screen, 1, "Delete downloaded file");
		this.host.await(() -> !this.cache.isCached(CHIME));
		assertFalse(this.cache.isCached(CHIME));
		assertFalse(new File(path).exists());
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceHasGoneStillReachesTheIndex() throws Exception {
		download("Download");
		String path = this.cache.getCachedPath(CHIME);
		PausedExecutorService deleter = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(deleter);
		// The deletion task waits in a paused executor, so the service is destroyed first and the
		// task finishes afterwards, yet the static index must still lose the entry.
		assertTrue(this.cache.deleteCachedFile(CHIME));
		this.host.services.get(AudioCacheService.class).destroy();
		deleter.runAll();
		this.host.settle();
		assertFalse(new File(path).exists());
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").contains(CHIME));
	}

	@Test
	public void aDownloadThatNeedNotRunShowsNoDownloadingNotification() throws Exception {
		download("Download");
		// A URL already cached returns true and an offline queue returns false, and neither path
		// may leave the foreground notification running.
		assertTrue("already in the cache", this.cache.queueDownload(CHIME));
		assertTrue(shadowOf(this.cache).isForegroundStopped());
		shadowOf((ConnectivityManager)this.screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse("offline", this.cache.queueDownload("http://localhost:8765/audio/other.wav"));
		assertTrue(shadowOf(this.cache).isForegroundStopped());
	}

	@Test
	public void playFromStartForgetsTheKeptPosition() throws Exception {
		download("Download");
		Host.pickFromRowMenu(this.screen, 1, "Play");
		this.host.settle();
		// Advancing the main looper 1000 ms lets playback reach at least 1 s before pause stores
		// the position in the cache item.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		this.screen.findViewById(R.id.pause).performClick();
		this.host.settle();
		assertTrue("the cache keeps where it paused", this.cache.getCacheItem(CHIME).progress >= 1000);
		Host.pickFromRowMenu(this.screen, 1, "Play from start");
		this.host.settle();
		assertEquals(0, this.cache.getCacheItem(CHIME).progress);
		assertEquals(0, this.player.getPosition());
	}

	@Test
	public void anEarlierRunsScreenCacheIsMergedIntoTheGlobalOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioCacheMap earlier = new AudioCacheMap(null);
		earlier.setPath("http://localhost:8765/audio/old.wav", "/nowhere/old.wav");
		earlier.setState("http://localhost:8765/audio/old.wav", CacheItem.CacheState.DOWNLOADED);
		earlier.save(app, "Audio473134_cache.dat");
		// The screen opened by setUp found no such file, and that is remembered: a new install.
		app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
		open();
		// The merge deletes the per-screen file, so its disappearance marks the merge as finished.
		this.host.await(() -> !app.getFileStreamPath("Audio473134_cache.dat").exists());
		assertTrue(this.cache.hasEntry("http://localhost:8765/audio/old.wav"));
		assertFalse(app.getFileStreamPath("Audio473134_cache.dat").exists());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// An HTML page must end in ERROR, with no file left at the cached path.
		String page = "http://localhost:8765/7.html";
		this.cache.queueDownload(page);
		this.host.await(() -> this.cache.getCacheItem(page).state == CacheItem.CacheState.ERROR);
		assertEquals(CacheItem.CacheState.ERROR, this.cache.getCacheItem(page).state);
		assertFalse(new File(this.cache.getCachedPath(page)).exists());
	}

	@Test
	public void theIndexIsSavedAndLoadedWhole() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(CHIME, "/cache/chime.wav");
		// setCached(true) comes back as the item's keep flag after loading.
		map.setCached(CHIME, true);
		map.setState(CHIME, CacheItem.CacheState.DOWNLOADED);
		map.setProgress(CHIME, 1500);
		map.save(app, "index.dat");
		CacheItem item = AudioCacheMap.load(app, "index.dat").getItem(CHIME);
		assertEquals("/cache/chime.wav", item.filePath);
		assertTrue(item.keep);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(1500, item.progress);
	}
}
