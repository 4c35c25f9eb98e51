/*
 * Runs the row menu's "Set as" choices on Audio473134 and reads back the default sound that
 * RingtoneManager then holds. The set helper walks the whole flow in order: it picks the menu item
 * and confirms the dialog. The screen then asks for the write-settings screen, because the app op
 * starts as errored. The helper allows that op and returns RESULT_OK, grants storage permission
 * and hands the permission result to the screen. External storage is marked mounted before each
 * test.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The op code passed to AppOpsManager's shadow to allow or deny writing system settings for
	 * this app's uid and package.
	 */
	private static final int OP_WRITE_SETTINGS = 23;
	private Host host;
	private Audio473134 screen;

	@BeforeClass
	public static void hosts() throws Exception {
		Host.startHosts();
	}

	@Before
	public void openSongs() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The op starts denied, so the first attempt must send the user to
		// ACTION_MANAGE_WRITE_SETTINGS, which set asserts.
		allowWriteSettings(false);
		this.host = new Host();
		this.screen = this.host.open(Audio473134.class).get();
	}

	private static void allowWriteSettings(boolean allowed) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Picks the menu item, then goes through the write-settings and storage permission steps. */
	private Uri set(int row, String choice, int type) {
		Host.pickFromRowMenu(this.screen, row, choice);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.host.settle();
		Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		// The op is allowed before the result is delivered, so the screen finds the permission in
		// place when it handles RESULT_OK.
		shadowOf(this.screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code is the ringtone type itself for ringtone and notification, while alarm
		// uses 3.
		this.screen.onRequestPermissionsResult(type == RingtoneManager.TYPE_ALARM ? 3 : type,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		this.host.settle();
		// Returns null when the flow set nothing for that type.
		return RingtoneManager.getActualDefaultRingtoneUri(this.screen, type);
	}

	@Test
	public void anAssetTrackBecomesTheRingtone() {
		Uri uri = set(0, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
		assertNotNull(uri);
		assertTrue(uri.toString().startsWith("content://media/external/audio/media"));
	}

	@Test
	public void aRemoteTrackBecomesTheNotificationSound() {
		assertNotNull(set(1, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION));
		// Setting the notification sound leaves the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aTrackBecomesTheAlarm() {
		assertNotNull(set(0, "Set as alarm", RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefused() {
		// Row 2 is the live stream; nothing is written, and the toast names the ringtone as the
		// sound that could not be set.
		Uri uri = set(2, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
		assertNull(uri);
		assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}
}
