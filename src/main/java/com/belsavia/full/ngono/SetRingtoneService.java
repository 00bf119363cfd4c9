/*
 * onHandleIntent reads the item, its asset folder and the sound type from PREFIX-named extras. It
 * then runs its steps in order: drop any media-store entry for the target path, create the
 * directory, copy the bytes through openTrack, insert a new entry and make that entry the default.
 * Any IOException or RuntimeException ends the steps and turns the outcome into ERROR. Either
 * outcome is then broadcast and shown in a toast.
 */
package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms directory, adds it to the media
 * store and makes it the default sound of that type, on the IntentService worker thread. The result
 * is broadcast locally as RINGTONE_SET or ERROR, and shown to the user in a toast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra name and broadcast action starts with this, e.g. PREFIX + "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.belsavia.full.ngono.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action;
		int message;

		try
		{
			// With no extension in the url the file takes the bare title, and addToMediaStore then
			// looks up a MIME type for an empty extension.
			String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
			File directory = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
			File file = new File(directory, TextUtils.isEmpty(extension) ? item.title : item.title + "." + extension);
			// A track set before under the same name leaves the media store first, as the store
			// may delete the file along with its entry.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
				new String[] { file.getAbsolutePath() });
			// Its result is not checked; if the directory still does not exist, the
			// FileOutputStream in copyTrack throws and the outcome becomes ERROR.
			directory.mkdirs();
			copyTrack(item, folder, file);
			// The uri comes from the new media-store entry, so setting the default depends on the
			// copy and the insert having succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, extension, type));
			action = "RINGTONE_SET";
			message = R.string.sound_set_as;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			action = "ERROR";
			message = R.string.unable_to_set_sound;
		}

		Intent result = new Intent(PREFIX + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

		// The toast text is formatted with the track title and the sound type's name, for success
		// and failure alike.
		final String text = getString(message, item.title, getSoundTypeName(type));
		// Posted to the main looper so the toast is shown from the UI thread, which keeps running
		// after this worker's job ends.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
	}

	/**
	 * Where the track's bytes come from: the bundled asset, a downloaded copy, else the url.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// An empty folder means the asset path is the url alone; otherwise the asset sits
			// under folder, e.g. "tones/a.mp3".
			return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
		}
		String downloaded = AudioCacheMap.getDownloadedPath(item.url);
		// A null downloaded path means no local copy, so the bytes are streamed from the url.
		return (downloaded != null) ? new FileInputStream(downloaded) : new URL(item.url).openStream();
	}

	private void copyTrack(AudioItem item, String folder, File file) throws IOException
	{
		// try-with-resources closes both streams even when the read or the write throws.
		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
	}

	private Uri addToMediaStore(File file, String title, String extension, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The MIME type is null when the extension is unknown or empty.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// At most one of these three flags is true; a type outside the three sets none of them,
		// while getSoundDirectory still picks Ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null on failure; throwing here sends the outcome to ERROR instead of
		// setting a null default.
		if (uri == null)
		{
			throw new IOException("Could not add " + path + " to the media store");
		}
		return uri;
	}

	private static String getSoundDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				return getString(R.string.ringtone);
		}
	}
}
