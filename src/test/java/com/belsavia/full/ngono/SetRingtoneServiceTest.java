/*
 * Drives SetRingtoneService directly with the intent a screen would build and checks its results:
 * the copied file in public storage, the row it inserts into the media store, the default sound it
 * sets, the one local broadcast it sends and the toast it shows. MediaStoreStandIn replaces the
 * media provider for each test so that inserted rows can be inspected.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();

	/**
	 * The media store as this app (target SDK 28) finds it: it takes the file's path in DATA.
	 * Robolectric's own media provider refuses DATA, as the store does for apps of SDK 30 and later.
	 */
	public static class MediaStoreStandIn extends ContentProvider
	{
		/**
		 * Inserted values in insert order; the entry at index i has id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			// Ids count from 1, so the first insert returns .../1, which the ringtone test expects
			// as the default ringtone URI.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri)
		{
			// Maps an id back to its row, for example id 1 to index 0, and answers with the MIME
			// type stored there.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Before
	public void registerMediaStore()
	{
		// Registered before each test so the service's inserts under MediaStore.AUTHORITY reach
		// mediaStore instead of Robolectric's provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	/**
	 * Starts the service with the intent a screen builds and returns the broadcast it sent.
	 */
	private String setSound(AudioItem item, int type)
	{
		// Listens for both outcomes, success and error, so the single recorded action shows which
		// one happened.
		IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction());
			}
		}, filter);

		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", "Audio515811/playlist_954876_820323_515811");
		intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the test thread after create, so the work is done
		// before this returns; idling the main looper then delivers the broadcast and the toast.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast is expected, so a service sending both or none fails here.
		assertEquals(1, actions.size());
		return actions.get(0);
	}

	@Test
	public void bundledTrackBecomesTheRingtone()
	{
		AudioItem item = new AudioItem("track1.wav", "Morning Tone", "", AudioItem.Source.ASSET);
		assertEquals("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET", setSound(item, RingtoneManager.TYPE_RINGTONE));

		// The copy is named after the title plus the asset's extension and sits in the public
		// Ringtones directory; the row's DATA holds its absolute path.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Morning Tone.wav");
		assertTrue(file.length() > 0);
		assertEquals(file.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
			RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Morning Tone is now your ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmTypeSetsTheAlarm()
	{
		AudioItem item = new AudioItem("track1.wav", "Morning Tone", "", AudioItem.Source.ASSET);
		assertEquals("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET", setSound(item, RingtoneManager.TYPE_ALARM));

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		// Setting the alarm must leave the ringtone default untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Morning Tone.wav").exists());
		assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void unreadableAssetEndsInError()
	{
		// An asset that does not exist ends in the error broadcast and a toast naming the title
		// and the sound type.
		AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
		assertEquals("com.belsavia.full.ngono.SetRingtoneService.ERROR", setSound(item, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Unable to set Missing as your notification sound", ShadowToast.getTextOfLatestToast());
	}
}
