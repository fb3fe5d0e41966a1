/*
 * Tests the context-menu path from the player screen to SetRingtoneService. A group and position
 * choose the sound type and the track. Depending on state, the screen shows a confirmation, asks
 * for storage permission or sends the user to the write-settings screen. The service copies the
 * track into a media folder, sets it as the default, and answers with RINGTONE_SET or ERROR, which
 * results collects. Each test starts with mounted storage, storage permission granted, and a
 * screen whose fourth row already resolved to the live stream.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/** Setting a track as ringtone, notification sound or alarm from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String PREFIX = "com.elrizo.ShreyaGhoshalSongs.SetRingtoneService.";
	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	private final List<Intent> results = new ArrayList<>();
	private Host host;
	private Audioplayer_1580672961_a863490f98 activity;

	@Before
	public void open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.host = new Host();
		shadowOf(this.host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		this.activity = Robolectric.setupActivity(Audioplayer_1580672961_a863490f98.class);
		// Row 3 ending in /live means the playlist has been expanded and links have been resolved.
		assertTrue(this.host.until(() -> this.track(3) != null && this.track(3).uri.endsWith("/live"), 10000));
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RingtoneTest.this.results.add(intent);
			}
		}, filter);
	}

	@After
	public void close() {
		this.host.close();
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws IOException {
		// Each job is {group, row, sound type}: row 0 as ringtone, row 2 as notification and row 1
		// as alarm.
		int[][] jobs = { { 1, 0, TYPE_RINGTONE }, { 2, 2, TYPE_NOTIFICATION }, { 3, 1, TYPE_ALARM } };
		String[] folders = { "Ringtones", "Notifications", "Alarms" };
		String[] columns = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int i = 0; i < jobs.length; i++) {
			this.choose(jobs[i][0], jobs[i][1]);
			Intent result = this.runService();
			assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
			Uri uri = getActualDefaultRingtoneUri(this.host.app, jobs[i][2]);
			assertEquals(result.getStringExtra(PREFIX + "URI"), String.valueOf(uri));
			AudioItem track = this.track(jobs[i][1]);
			try (Cursor cursor = this.host.app.getContentResolver().query(uri, null, null, null, null);
					InputStream source = track.isAsset() ? this.activity.getAssets().open("audio/" + track.uri) : new URL(track.uri).openStream()) {
				assertTrue(cursor.moveToFirst());
				assertEquals(1, cursor.getInt(cursor.getColumnIndex(columns[i])));
				// The DATA column holds the copied file's path. Its folder must match the sound
				// type and its bytes must equal the source.
				java.io.File file = new java.io.File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
				assertEquals(folders[i], file.getParentFile().getName());
				assertArrayEquals(source.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirst() {
		// With the write-settings operation refused, confirming must open
		// ACTION_MANAGE_WRITE_SETTINGS before anything is set.
		this.allowWriteSettings(AppOpsManager.MODE_ERRORED);
		this.choose(2, 0);
		this.confirm();
		assertTrue(this.host.until(() -> shadowOf(this.activity).peekNextStartedActivityForResult() != null, 2000));
		ShadowActivity.IntentForResult screen = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		this.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Once the operation is allowed, an OK result from the settings screen lets the service
		// run.
		shadowOf(this.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertEquals(PREFIX + "RINGTONE_SET", this.runService().getAction());
		assertNotNull(getActualDefaultRingtoneUri(this.host.app, TYPE_NOTIFICATION));
	}

	@Test
	public void deniedStoragePermissionSetsNothing() {
		shadowOf(this.host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(this.activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		this.choose(3, 0);
		this.confirm();
		assertTrue(this.host.until(() -> shadowOf(this.activity).getLastRequestedPermission() != null, 2000));
		ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		// When the storage request is denied, SetRingtoneService is never started.
		this.activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(this.nextRingtoneStart());
	}

	@Test
	public void guardsToastInsteadOfSetting() {
		// Row 3 is the live stream, which cannot become a notification sound.
		this.choose(2, 3);
		assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		shadowOf(this.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		this.choose(1, 0);
		// Without a phone, setting a ringtone is refused.
		assertEquals(this.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		this.choose(3, 0);
		assertEquals(this.activity.getString(R.string.unable_to_set_no_external_storage, this.activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// None of the refused choices started SetRingtoneService.
		assertNull(this.nextRingtoneStart());
	}

	@Test
	public void failedCopyBroadcastsError() {
		// Pointing row 2 at a missing file makes the copy fail, and the default notification sound
		// stays unset.
		this.track(2).uri = "http://localhost:8765/media/missing.wav";
		this.choose(2, 2);
		assertEquals(PREFIX + "ERROR", this.runService().getAction());
		assertNull(getActualDefaultRingtoneUri(this.host.app, TYPE_NOTIFICATION));
	}

	private AudioItem track(int position) {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter();
		return adapter == null ? null : ((PlaylistAdapter) adapter).getItem(position);
	}

	/**
	 * The menu item's id is the row position and its group is the sound type.
	 */
	private void choose(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void allowWriteSettings(int mode) {
		shadowOf(this.host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				this.host.app.getPackageName(), mode);
	}

	private Intent nextRingtoneStart() {
		// Drains started-service intents until one targets SetRingtoneService. Returns null when
		// none is left.
		for (Intent start; (start = shadowOf(this.host.app).getNextStartedService()) != null;) {
			if (start.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return start;
			}
		}
		return null;
	}

	/** Lets the host hand the start to the service and waits for its answer. */
	private Intent runService() {
		// Waits up to 10 s for a broadcast and takes the oldest one.
		assertTrue(this.host.until(() -> !this.results.isEmpty(), 10000));
		return this.results.remove(0);
	}
}
