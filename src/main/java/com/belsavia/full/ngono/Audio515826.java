/*
 * An Android activity that lists a fixed set of audio tracks in a RecyclerView, with play, pause,
 * stop, previous, next, shuffle and repeat controls, a seek bar and per-track context menus.
 * Playback runs in a bound AudioService, which the activity drives by starting it with action
 * intents. Downloads go through a bound AudioCacheService. Audio515826_PlaylistManager loads,
 * expands and saves the playlist and answers through local broadcasts. onStart binds both services
 * and registers three receivers, and onStop undoes each of these. The playlist field is replaced
 * whenever the service or the manager offers a matching list, and the adapter is repointed each
 * time.
 */
package com.belsavia.full.ngono;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both adapter callbacks, so row taps and
 * row context menus come back to this class.
 */
public class Audio515826 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Returned as the analytics activity type, and lowercased by getEventName to build
	 * "audio_event".
	 */
	private static final String EVENT_CATEGORY = "Audio";

	/**
	 * Keys in the activity's own preferences (getPreferences) for scroll position and playback.
	 * The shuffle and repeat keys below are stored in the separate file returned by
	 * getAppPreferences instead.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_TRACK_INDEX = "currentTrack";
	private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so the track-info dialog contents, the title text and the refresh flags survive
	 * recreation.
	 */
	private static final String STATE_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_REFRESH_ACTION = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Unlike the keys above, these two are read as extras of the launching intent, not from the
	 * saved Bundle.
	 */
	private static final String STATE_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the playlist position of the tapped row, so every value here must stay distinct.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_AUDIO_RINGTONE = 1;
	private static final int MENU_AUDIO_NOTIFICATION = 2;
	private static final int MENU_AUDIO_ALARM = 3;
	private static final int MENU_AUDIO_SHARE = 4;
	private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CACHE_DOWNLOAD = 12;
	private static final int MENU_CACHE_PLAY = 14;
	private static final int MENU_CACHE_RESUME = 15;
	private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CACHE_DELETE_DOWNLOAD = 19;
	private static final int MENU_CACHE_PAUSE = 16;
	private static final int MENU_CACHE_STOP = 17;
	private static final int MENU_CACHE_REWIND = 18;

	/**
	 * Storage-permission request codes that also name the pending sound type held in
	 * permissionRequestCode. checkSoundPermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager type. PERMISSION_WRITE_SETTINGS is instead the activity-result code for the
	 * system write-settings screen.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * One file name is shared by loadPlaylist, savePlaylist and expandPlaylist, so all three
	 * operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio515826_playlist.json";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age to loadPlaylist. onCreate
	 * passes 0 instead while a track-info dialog is open or pending.
	 */
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000L; // 24 hours

	/**
	 * Static, so every instance shares one checker. isParentReachable uses it.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. updateControls
	 * and the receivers compare it with the no_track string to decide whether a real title is
	 * already shown.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcast;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * The inflated track-info dialog view and the values it displays. onPrepareDialog reads these
	 * fields, and onSaveInstanceState stores them.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the getting-info dialog is up and
	 * is saved as a Parcelable, so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once a result is shown.
	 */
	TrackInfoTask loadTask;
	/**
	 * Written in the StreamInfoTask error callback and read by hasNewHtml. Once a stream URL is
	 * stored here, later info requests for that stream skip the network query.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. This decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for fresh launches that did not come from the notification. playerConnection
	 * or refreshAdapter consumes it, starting track 0 when the service is idle.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the refresh menu entry, or null before the menu exists or when refresh is
	 * hidden. refreshProgress asks onCreateOptionsMenu to start the spinner later. needRefresh
	 * keeps the refresh entry in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgress;
	private boolean needRefresh;

	/**
	 * audioService is null until playerConnection connects. serviceBinding is true from
	 * bindService until onStop, and serviceBound from connection until onStop or a disconnect.
	 * Together they stop onStart from binding twice.
	 */
	private AudioService audioService;
	private boolean serviceBinding;
	private boolean serviceBound;
	private PlayerType playerType;

	/**
	 * The playlist shown in the list. It is replaced by the service's playlist or the manager's
	 * playlist when either matches or arrives.
	 */
	private Playlist playlist;
	boolean showingTrackInfo;
	private CacheSyncTask cacheTask;
	private CacheBinding stateHolder;

	/**
	 * cacheBound keeps bindService's return value, so onStop unbinds only when the bind was
	 * accepted.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no sound-setting request is pending. Otherwise these hold the action type and row
	 * to finish after a permission dialog or a trip to the settings screen. They are not saved in
	 * the Bundle.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	int appLabelId = -1;

	/**
	 * showToast reuses this one Toast, so a new message updates it instead of creating another.
	 */
	private Toast toast;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls. primaryColor tints active controls
	 * and secondaryColor tints inactive indicators.
	 */
	private int primaryColor;
	private int secondaryColor;
	private int toolbarColor;

	private boolean retaining;

	/**
	 * All five are set true in the constructor. They gate the context-menu entries and their
	 * handlers, and shareMenuEnabled decides whether the toolbar share action stays.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	/**
	 * The blinker flashes the elapsed time while the playlist is paused. handler is created with
	 * the activity on its thread and posts info-task results back to it.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible;
	private final Handler handler = new Handler();

	private int lastRotation;
	/**
	 * The track index from the launch intent's STATE_AUTOPLAY_TRACK extra. -1 means none. It is
	 * cleared after it has been played.
	 */
	private int autoPlayTrack;

	/**
	 * Sets every default. The colors and flags here hold until onCreate applies the theme.
	 */
	public Audio515826()
	{
		retaining = false;

		serviceBinding = false;
		serviceBound = false;
		playerType = PlayerType.STREAM;

		cacheBound = false;

		toast = null;
		primaryColor = -536870913;
		secondaryColor = -536870913;
		toolbarColor = Color.TRANSPARENT;

		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;

		showingTrackInfo = false;

		// Each tick shows or hides the elapsed-time view and flips blinkVisible. It does nothing
		// until setCurrentTime has looked up currentTimeView.
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		blinkVisible = false;

		lastRotation = -1;
		autoPlayTrack = -1;
	}

	//
	// Menu event handlers
	//

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions such as -1 are ignored, so only a real row starts playback.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the action as its group id and the row position as its item id.
		// onContextItemSelected reads both back. No menu is built for an invalid position.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices that hasTelephony accepts. setSoundFromItem checks
		// this again.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(MENU_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(MENU_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(MENU_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(MENU_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year
	 * "1999", url "u" gives "Song (A, 1999) u", wrapped in the listening_to string. With no title
	 * the URL alone is used, and with neither the result is "".
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String audioText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The extra fields are joined in the order artist, album, year inside one pair of
				// parentheses. Album without artist gives "(Album, Year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						title += year;
					}

					title += ")";
				}

				if (item.hasUrl())
				{
					// Append the URI
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}

				audioText = title;
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					audioText = item.url;
				}
			}
		}

		// An empty result stays empty rather than being wrapped, so callers can test the length
		// and fall back to the app label.
		return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		// The item id is the row position set in onCreateTrackContextMenu. -1 goes straight to
		// super, and any known group returns true even when its conditions skip the action.
		int position = mi.getItemId();
		if (position != -1)
		{
			switch (mi.getGroupId())
			{
				default:
					return super.onContextItemSelected(mi);

				// Downloads the track and plays it afterwards. A play intent for AudioService is
				// wrapped in a PendingIntent and handed to the cache service as the callback. Live
				// and non-cacheable items are skipped.
				case MENU_CACHE_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.source.isLive())
						{
							// Used as the request code of the callback PendingIntent. A fresh id
							// keeps separate PendingIntents, with their own extras, for different
							// downloads instead of reusing one.
							int notificationId = IdGenerator.next();

							Playlist currentPlaylist = playlist;

							final String trackUri = item.url;
							final String trackTitle = item.title;

							final Intent intent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null,
								this, AudioService.class);
							intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
							intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
								Audio515826_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								intent.putExtra("com.belsavia.full.ngono.extra.TITLE", trackTitle);
							}

							// A second PendingIntent, with its own fresh request code, asks the
							// playlist manager to load the saved playlist file. It travels inside
							// the play intent so the service can reload the list.
							Intent loadIntent = Audio515826_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);

							PendingIntent pi = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);

							intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", pi);
							PendingIntent callbackIntent = PendingIntent.getService(this,
								notificationId, intent, 0);
							// If no PendingIntent was produced, an error toast is shown and the
							// item still counts as handled.
							if (callbackIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// The bound service is called directly. Without a binding,
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI and autoplay callback.
							if (cacheService != null)
								cacheService.download(trackUri, false, true, callbackIntent);
							else
							{
								final Context context = getApplicationContext();
								Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
									null, context, AudioCacheService.class);
								downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", trackUri);
								downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", callbackIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Downloads without playing, only for cacheable items that are not live, through
				// the bound service or a started DOWNLOAD intent.
				case MENU_CACHE_DOWNLOAD:
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.source.isLive())
						{
							if (cacheService != null)
								cacheService.downloadFile(item.url);
							else
							{
								final Context context = getApplicationContext();
								Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
									context, AudioCacheService.class);
								intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
								intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MENU_CACHE_PLAY:
				case MENU_CACHE_RESUME:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Acts only when the tapped row is the current track of the playlist the service
				// is playing. startIndex is reset and auto-start turned off before the pause or
				// stop action is sent.
				case MENU_CACHE_PAUSE:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_CACHE_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				// For the service's current track, playback seeks to 0 and the cached progress is
				// cleared. For any other row only the cached progress is cleared. The rows are
				// refreshed when either happened.
				case MENU_CACHE_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
						boolean isValidIndex = (isCurrent && playlist.isCurrentIndex(position));
						if (isValidIndex)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress2(
										playlist.getUrl(position), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress2(
									playlist.getUrl(position), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Removes the cached file through the bound service, or by starting
				// AudioCacheService with a DELETE intent.
				case MENU_CACHE_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (cacheService != null)
								cacheService.deleteFromCache(item.url);
							else
							{
								final Context context = getApplicationContext();
								Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
									context, AudioCacheService.class);
								intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;

				case MENU_CACHE_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
							cacheService.cancelDownload(item.url);
					}
					break;

				// Stores the item and shows the progress dialog. onPrepareDialog starts the actual
				// fetch.
				case MENU_TRACK_INFO:
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							item.source.isLive();

							pendingItem = item;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;

				// On API 23 and later the system write-settings grant is needed first.
				// requestWriteSettingsPermission asks for it and onActivityResult resumes here.
				// Otherwise the flow goes straight to the storage permission check.
				case MENU_AUDIO_RINGTONE:
					if (!ringtoneEnabled)
						break;
					if (canWriteSettings())
						checkSoundPermission(PERMISSION_RINGTONE, position);
					else requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
					break;

				case MENU_AUDIO_NOTIFICATION:
					if (!notificationEnabled)
						break;
					if (canWriteSettings())
						checkSoundPermission(PERMISSION_NOTIFICATION, position);
					else requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
					break;

				case MENU_AUDIO_ALARM:
					if (!alarmEnabled)
						break;
					if (canWriteSettings())
						checkSoundPermission(PERMISSION_ALARM, position);
					else requestWriteSettingsPermission(PERMISSION_ALARM, position);
					break;

				// Shares the tapped row's formatted text. When formatNowPlaying returns "", the
				// app label is used in its place.
				case MENU_AUDIO_SHARE:
					if (!shareEnabled)
						break;

					String audioText = "";
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioText = formatNowPlaying(item);
							if (audioText.length() == 0)
							{
								String title = AppLabels.getLabel(this, appLabelId);
								audioText = getString(R.string.listening_to, title);
							}

							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, audioText);
							startActivity(i);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
			}
			return true;
		}

		return super.onContextItemSelected(mi);
	}

	/**
	 * Records the action and row, then ensures external-storage write permission. The sound type
	 * is passed as the request code, so onRequestPermissionsResult knows which sound to set. When
	 * permission is already held, the sound is set at once and the pending state is cleared.
	 */
	private void checkSoundPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog attaches this listener to both buttons. Only the positive
				// button requests the permission, using the code stored above, and any other
				// button clears the pending state.
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Show permission prompt
								String[] permissions = {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								ActivityCompat.requestPermissions(Audio515826.this,
										permissions, permissionRequestCode);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				// Back or outside-tap dismissal also clears the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Maps each request code to its RingtoneManager type. For example PERMISSION_ALARM (3)
			// becomes TYPE_ALARM.
			switch (type)
			{
				case PERMISSION_RINGTONE: setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
				case PERMISSION_NOTIFICATION: setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case PERMISSION_ALARM: setSoundFromItem(position, RingtoneManager.TYPE_ALARM); break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// The stored row index chooses the item. Pending state is cleared afterwards for every
		// request code, including codes passed on to super.
		switch (requestCode)
		{
			case PERMISSION_RINGTONE:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted, continue onwards
						setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case PERMISSION_NOTIFICATION:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted, continue onwards
						setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case PERMISSION_ALARM:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted, continue onwards
						setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				// Pass the call back up the chain
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs when the system write-settings screen returns. canWriteSettings is checked again
		// and the result code is not used. When granted, checkSoundPermission resumes with the
		// saved type and row. After recreation both fields are -1, so nothing resumes.
		switch (requestCode)
		{
			case PERMISSION_WRITE_SETTINGS:
				{
					if (canWriteSettings())
					{
						// Complete the requested action; now that we have permission
						if (permissionRequestCode != -1 &&
							pendingItemIndex != -1)
							checkSoundPermission(permissionRequestCode, pendingItemIndex);
					}
					else
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
				break;

			default:
				break;
		}

		// Pass the call up the chain
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	//
	// Player controls
	//

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		// Play gives the service this playlist and starts it at the playlist's current index, or
		// at 0 when there is no playlist.
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.prev)
		{
			// When the service is playing this playlist, the previous action goes to the service.
			// Otherwise only the local current index moves and the rows redraw, so the highlighted
			// row changes without playing.
			if (isServiceOnPlaylist())
			{
				String action = audioService.getPrevAction();
				Intent intent = new Intent(action, null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.next)
		{
			if (isServiceOnPlaylist())
			{
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new state
			// in a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * A private preferences file with a fixed name. It holds shuffle and repeat, separate from the
	 * per-activity preferences used for scroll and playback.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the mode name stored by setShuffleMode, defaulting to SEQUENTIAL when nothing is
	 * stored. Enum valueOf throws IllegalArgumentException for an unknown name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen. It then updates
	 * the service's playlist, shuffling it only when it is a different object, so a shared
	 * playlist is not shuffled twice. Last it updates the icon, commits the mode synchronously and
	 * shows the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
		{
			Playlist asvcPlaylist = audioService.getPlaylist();
			if (asvcPlaylist != null)
			{
				asvcPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
						(playlist == null || !asvcPlaylist.equals(playlist)))
				{
					asvcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
				ed.commit();
			}
		}

		// Show toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE is tinted primaryColor and keeps its current drawable. SEQUENTIAL resets the
	 * drawable and is tinted secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int color;
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * The service receives the mode through its setter, and the local playlist field is set
	 * directly. Then the icon is updated, the mode persisted and the toast shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(STATE_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		// Show toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable. OFF
	 * ends tinted secondaryColor, and ONE_TRACK and ALL_TRACKS primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int color;
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					color = primaryColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so the check simply
	 * passes.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// Android M+ (API 23) runtime permission check
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Records the pending action and explains the request. The positive button opens the system
	 * write-settings screen for this package with PERMISSION_WRITE_SETTINGS, so onActivityResult
	 * can finish the action.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		permissionRequestCode = type;
		pendingItemIndex = position;

		// Explain why the permission is needed before opening the system settings
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Send an intent to the Settings application
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Sets a row as ringtone, notification or alarm sound. External storage must be mounted, live
	 * streams are refused, and ringtones are refused on devices without telephony. Otherwise the
	 * item, playlist folder and type go to SetRingtoneService. An invalid index, -1 included, ends
	 * in the could-not-get-item toast.
	 */
	private void setSoundFromItem(final int itemIndex, final int type)
	{
		// Check if we're ready to deal with this now
		boolean externalStorageState = "mounted".equals(Environment.getExternalStorageState());
		if (externalStorageState)
		{
			if (playlist != null)
			{
				// Get the selected item
				AudioItem soundItem = null;
				if (playlist.isValidIndex(itemIndex))
					soundItem = playlist.getItem(itemIndex);

				if (soundItem != null)
				{
					// Don't allow live streams
					if (soundItem.source.isLive())
					{
						String soundTypeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							soundTypeName), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", soundItem);
					intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted. Anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}

		return getString(resId);
	}

	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no telephony.
	 * A missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = false;

		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			phoneType = tm.getPhoneType();

		hasTelephony = (tm == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);

		return hasTelephony;
	}

	/**
	 * The gate for sending transport actions to the service and for reacting to its broadcasts. It
	 * holds only when both objects exist and the service's playlist isSameAs the local one.
	 */
	private boolean isServiceOnPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The same click listener serves OK and Cancel, so it must branch on the button. The cancel
	 * listener covers back and outside-tap dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Starts the refresh animation when the menu item exists. Before the menu is created,
	 * refreshProgress is set instead, so onCreateOptionsMenu starts the animation later.
	 */
	private void showRefreshItem()
	{
		boolean show = true;
		if (refreshItem != null)
		{
			show = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		refreshProgress = show;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			// Stop animating the refresh icon
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshProgress = false;
	}

	/**
	 * Rebuilds the playlist from the resource arrays. A new playlist carrying the current modes is
	 * published to the manager, then its EXPAND action starts with the array ids and file name and
	 * asks it to save afterwards. The PLAYLIST_EXPANDED broadcast delivers the result and hides
	 * the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belsavia.full.ngono.Audio515826.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio515826_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same asset folder is set in onCreate, so expanded and directly built playlists
		// resolve files alike.
		expander.folder = "Audio515826/playlist_954876_820323_515826";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist playlist = expander.build();

		Audio515826_PlaylistManager.setCurrentPlaylist(playlist);

		String key = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID"; int value = R.array.Audio515826_track_files;
		intent.putExtra(key, value);

		key = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID"; value = R.array.Audio515826_track_titles;
		intent.putExtra(key, value);

		key = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; value = R.array.Audio515826_track_descriptions;
		intent.putExtra(key, value);

		key = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID"; value = R.array.Audio515826_track_types;
		intent.putExtra(key, value);

		key = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
		String fileName = PLAYLIST_FILENAME;
		intent.putExtra(key, fileName);

		// Save the playlist after expanding
		String extra = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		intent.putExtra(extra, true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * "Audio" becomes "audio_event".
	 */
	private static String getEventName()
	{
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * statusText is updated even when the view cannot be found, so later title checks still see
	 * the latest text.
	 */
	private void setTrackTitle(String trackText)
	{
		statusText = trackText;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackText);
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Stops the blinker and leaves the time visible. Nothing is done before currentTimeView has
	 * been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Pause shows only when playback is running on this activity's playlist. In every other case
	 * Play shows, including when another playlist is playing.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isOnList = (isPlaying && isServiceOnPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isOnList)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isOnList)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls()
	{
		// Set up the progress slider
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Without a service on this playlist the controls reset to zero, with a disabled
			// slider and the no_track title, and the rows redraw.
			if (audioService == null || !isServiceOnPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// Keeps a title already set by the receivers. It is replaced only when the view
				// was dropped, nothing was set, or the no_track text is showing.
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

				// Starts the one-second progressUpdater chain only while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser)
				{
					// Only user drags seek, and the service is moved only when it plays this
					// playlist. Programmatic setProgress calls arrive with fromUser false and are
					// ignored.
					if (fromUser && audioService != null)
					{
						if (isServiceOnPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Refreshes the slider and time once a second. It reschedules itself only while the service
	 * plays and the seek bar exists, so onStop setting seekBar to null ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Marks the row current, gives the service this playlist and starts the play action at that
	 * index. titleView is dropped so the next title update looks it up again. If the service is
	 * not yet bound, the same intent binds it; otherwise the controls refresh at once. Nothing is
	 * sent when audioService is still null.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updateControls();
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist is published to the manager
	 * first as its current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belsavia.full.ngono.Audio515826.PlaylistManager.action.SAVE", null,
			this, Audio515826_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Set the current playlist to the one we're saving
		Audio515826_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none is) for refreshAdapter to scroll back to.
	 * The playback state name and current track index are stored too. Nothing is saved before
	 * layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(STATE_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps its playlist afterwards, then restores the
	 * saved scroll row.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// Load the (possibly new) adapter to reflect the (possibly new) playlist
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio515826);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay applies only when both the playlist and the service exist; otherwise
		// playerConnection handles it later. An explicit autoPlayTrack wins over autoPlayPending.
		// Either plays only when the service is stopped, or paused on another playlist. Example:
		// extra 3 with a stopped service plays row 3 and resets autoPlayTrack to -1.
		boolean playlistsMatch = true;
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && playlistsMatch == false))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && playlistsMatch == false))
				{
					playTrack(0);
				}
			}
			else return;

			autoPlayPending = false;
		}
	}

	/**
	 * False for null or for the URL of the last failed stream query, so info for that stream is
	 * shown without querying again.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Resolves the cache key to a path through the cache service and checks that the file is on
	 * disk. With no service or an empty key the answer is false.
	 */
	private boolean cachedFileExists(String cacheKey)
	{
		return cacheService != null && cacheKey != null && cacheKey.length() > 0 &&
			new File(cacheService.getPath(cacheKey)).exists();
	}

	// Align the given playlist's current track and state with the service's playlist, then hand it over
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds a different object that isSameAs the new playlist, its current
		// track carries over. Its own index is used while that row still matches the playing item;
		// otherwise the item is found in the new list by identity, then by URL. A service playlist
		// that does not match leaves everything unchanged. When the service has no playlist, it
		// simply adopts the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
						audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							newIndex = newPlaylist.indexOf(serviceItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUrl(serviceItem.url);
						}
						else newIndex = -1;
					}

					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// Copies the service's playback state so the rows show the real play or pause
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Update the current audio service playlist to the current playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//
	// Activity overrides
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515826_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is inflated with NO_ID, so the inflated root keeps the id from its own
			// layout. onToolbarSwatchReady looks up the controls bar by that id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is used without a null check here and elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppLabels.getLabelId(this);

		boolean trackInfoPending;
		// Restores the dialog and refresh state. A saved pendingItem means an info fetch was in
		// progress, which counts as a pending track-info dialog.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgress = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}
		else trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The autoplay extra is read only on a fresh start, so recreating the activity does
			// not replay the track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra(STATE_AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		else fromNotification = false;

		// Launches from the notification or after recreation do not auto-start playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, its broadcast will deliver the playlist. Otherwise
		// an expandable playlist is loaded from file, and a fixed one is built straight from the
		// resource arrays and shown.
		if (!Audio515826_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515826_track_types,
				R.array.Audio515826_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A maximum age of 0 is passed instead of MAX_PLAYLIST_AGE when the track-info
				// dialog was open or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio515826/playlist_954876_820323_515826";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Audio515826_track_files,
					R.array.Audio515826_track_titles,
					R.array.Audio515826_track_descriptions,
					R.array.Audio515826_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			// During a manager load, expandability is worked out again only on fresh starts, since
			// after recreation the Bundle restored it. The spinner shows while the manager is
			// expanding.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio515826_track_types, R.array.Audio515826_track_files);
			}
			if (Audio515826_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Matches against "material" using the shared static checker.
		return parentChecker.matchesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Set the content layout
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio515826_activity_title);
	}

	/**
	 * DIALOG_TRACK_INFO keeps the inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a later recreation does
	 * not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			// Cancelling the progress dialog cancels the info task and removes the dialog, but
			// only while a task is running.
			case DIALOG_GETTING_INFO:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (loadTask != null)
							{
								loadTask.cancel(true);
								loadTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_INFO);
							}
						}
					});
					return dialog;
				}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider line and text are shown together when the value is
		// non-empty and hidden together otherwise. An empty title becomes the track_has_no_title
		// text.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved scroll offset is applied after the dialog has
							// been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					if (hasNewHtml(item.url))
					{
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// A failed query (-1, -3) records the URI, so hasNewHtml() returns
								// false for it from then on.
								if (code == -1 || code == -3)
									lastBadHtml = url;
							}
						});
						loadTask = task;
						task.execute(new String[] {item.url});
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A file that could not be read gives no tags.
						final String title = (info != null ? info.title : "");
						final String album = (info != null ? info.album : "");
						final String artist = (info != null ? info.artist : "");
						final String year = (info != null ? info.year : "");
						loadTask = null;
						pendingItem = null;

						// Results are posted through handler, so the dialogs and fields change on
						// the activity's thread.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_INFO);

									// An empty tag title falls back to the item's own title. The
									// stream section stays empty, and the description comes from
									// the item.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					loadTask = task;
					try
					{
						String uri = item.url;
						String folder = playlist.folder;
						// Example: folder "f" and url "a.mp3" open "f/a.mp3". With an empty or
						// null folder the url alone is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_INFO);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				loadTask = task;
				task.execute(new String[] {item.url});
				return;
			}

			// Without a pending item, the progress dialog is removed on the next turn of the
			// handler's loop.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retValue = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an always-visible action with the share icon, or removed from the menu
		// entirely.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed starts here.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// retValue is false at this point, so the result comes from the superclass's
		// three-argument variant.
		if (!retValue)
			retValue = super.onCreateOptionsMenu(inflater, menu, false);

		return retValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		boolean handled = false;

		int id = mi.getItemId();
		switch (id)
		{
			case R.id.share:
				{
					// Build either current audio status or URI sharing text
					String audioText = "";
					// The share text is built from the first source that has one: the service's
					// track title and URL, then the formatted current playlist item, then the app
					// label.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track)))
						{
							audioText = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasUrl())
						{
							// Append the URI
							if (audioText.length() > 0)
								audioText += " ";
							audioText += currentItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						audioText = formatNowPlaying(playlist.getCurrentItem());
					}

					if (audioText.length() == 0)
					{
						String title = AppLabels.getLabel(this, appLabelId);
						audioText = getString(R.string.listening_to, title);
					}

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, audioText);
					startActivity(i);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists. Otherwise they pass
				// to super unchanged.
				if (playlist != null)
				{
					handled = true;

					// Turn off repeat
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.shuffle_mode_off:
				{
					// handled stays false, so after the mode changes the item is still offered to
					// super.onOptionsItemSelected.
					handled = false;

					// Reset the shuffle mode
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;

			case R.id.shuffle_mode_on:
				{
					handled = false;

					// Turn on shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			// Saves scroll and playback first, then rebuilds the playlist from resources. The
			// spinner runs until the expanded broadcast arrives.
			case R.id.refresh:
				handled = true;

				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(mi))
			{
				return true;
			}

			// Action not handled
			return false;
		}

		// Handled
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Attaches the ad view again once the delayed ad load finishes.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);

		outState.putString(STATE_BAD_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the dialog's ScrollView only while the dialog is showing.
		// Otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_REFRESH_ACTION, refreshProgress);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		// Call superclass implementation
		super.onStart();

		// Binding happens only when neither bound nor already binding. The START action and player
		// type 0 describe the bind intent.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// Bind to the service
			serviceBinding = true;

			Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so a second onStart never registers twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
			filter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
			filter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
			filter.addAction("com.belsavia.full.ngono.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Resets the controls to their idle state until playerConnection reports the service.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio515826_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stops the cache reconciliation before the cache service is unbound, so the task can stop
		// between rows.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes later updates look them up again. A null seekBar also stops
		// the progressUpdater chain.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh here. A manager status of EXPANDED re-expands, SAVED
		// reloads from file with the maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio515826_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row and playback state are stored on every pause, so refreshAdapter can
		// restore them.
		savePlaybackState();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;

		// Call to super class implementation
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the info task and drops the pending item, so no result is shown after
		// destruction. The blinker is stopped and the service reference released.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;

		// Call superclass implementation
		super.onDestroy();
	}

	/**
	 * Fills the dialog fields for stream or fallback info. ShoutcastInfo.empty() is compared by
	 * identity and treated like null. With real info the title gains the song on its own
	 * paragraph, for example "Radio", blank line, "Tune". The stream text lists status, current
	 * and unique listeners, peak, maximum and bitrate, one per line. Tag fields are always
	 * cleared.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastInfo;
		if (info != null && info != ShoutcastInfo.empty())
		{
			final String newLine = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + newLine + newLine + info.getSongTitle() : item.title;

			shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline);
			shoutcastInfo += newLine + getString(R.string.metadata_current_listeners,
				info.currentListeners, info.uniqueListeners);
			shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners,
				info.peakListeners);
			shoutcastInfo += newLine + getString(R.string.metadata_max_listeners,
				info.maxListeners);
			shoutcastInfo += newLine + getString(R.string.metadata_bitrate,
				info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Task state is cleared at once. The dialog work is posted to the activity's thread.
		loadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismiss querying dialog
					removeDialog(DIALOG_GETTING_INFO);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Runs in the background to bring every row's cache record in line with the files on disk and
	 * with what the service is playing. It returns a Boolean telling whether anything changed.
	 * activity must be set before execute, as cacheConnection does. The loops stop between rows
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio515826 activity;

		@Override
		protected final Object doInBackground(Object[] parms)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.cacheService == null)
			{
				return new Boolean(changed);
			}

			boolean useCache = CacheSettings.isEnabled();
			boolean autoDownload = CacheSettings.isQueueEnabled();

			if (activity.audioService != null)
			{
				// Check if the audio service is playing this particular playlist
				boolean playlistsMatch = playlist.isSameAs(activity.audioService.getPlaylist());
				// For a different playlist, an empty item is used so that no row counts as
				// current.
				AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// Iterate through the complete list of audio items
				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						String uri = item.url;
						boolean updateCurrent = item.isSameAs(currentItem);

						// Check if the item is RECORDED in the cache table
						if (activity.cacheService.isDownloaded(uri))
						{
							CacheItem cachedItem = activity.cacheService.getItem(uri);

							// Check if the item is AVAILABLE to play
							if (cachedItem.available)
							{
								// Clear 'available' flag if the file is gone or caching is off
								if (!(useCache && activity.cachedFileExists(cachedItem.fileName)))
								{
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (useCache && activity.cachedFileExists(cachedItem.fileName))
									activity.cacheService.setAvailable(uri, true);
								else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// Check if the item requires any actions
							CacheItem.CacheState state = cachedItem.state;
							// With auto-download on, queued rows are requested now if they are
							// cacheable and not live.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// If we're autodownloading, request these downloads now
								if (item.isCacheable() && !item.source.isLive())
								{
									activity.cacheService.downloadFile(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!playlistsMatch || !updateCurrent))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current row takes STREAMING or PLAYING from the service while
						// playing, and PAUSED while paused.
						if (playlistsMatch && updateCurrent)
						{
							// Set the current status on the current item, if needed
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Iterate through the complete list of audio items
				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						String uri = item.url;

						// Check if the item is RECORDED in the cache table
						if (activity.cacheService.isDownloaded(uri))
						{
							CacheItem cachedItem = activity.cacheService.getItem(uri);

							// Check if the item is AVAILABLE to play
							if (cachedItem.available)
							{
								if (useCache && activity.cachedFileExists(cachedItem.fileName))
									continue;

								// Clear 'available' flag
								activity.cacheService.setAvailable(uri, false);
							}
							else
							{
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (useCache && activity.cachedFileExists(cachedItem.fileName))
									activity.cacheService.setAvailable(uri, true);
								else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		// -1 means no background swatch, which leaves the controls bar color unchanged.
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(foreground);
	}

	/**
	 * With -1, primaryColor becomes the text color of the toolbar theme, and stays unchanged if
	 * that theme attribute is missing. secondaryColor is derived from primaryColor as its inactive
	 * shade. Transport buttons and times use primaryColor. Shuffle and repeat start with
	 * secondaryColor until updateShuffleIcon and updateRepeatIcon tint active modes.
	 */
	private void applyThemeColors(int foreground)
	{
		// Init theme-dependent colors
		if (foreground == -1)
		{
			int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		}
		else primaryColor = foreground;

		// Init secondary colors
		secondaryColor = primaryColor;
		int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId),
				primaryColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView stopImage = (ImageView)findViewById(R.id.pause);
		if (stopImage != null)
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(primaryColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Load the playlist from disk
		Intent intent = new Intent("com.belsavia.full.ngono.Audio515826.PlaylistManager.action.LOAD", null,
			this, Audio515826_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	//
	// Service connections
	//

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, marks the cache bound and starts
		// CacheSyncTask to reconcile the rows.
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// Cast and assign background service
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio515826_cache.dat");

			// The rows' cache states are brought up to date with the cached files.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio515826.this;
			cacheTask.execute();
		}

		// Only the flags are reset. cacheService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			stateHolder = null;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Stores the service and refreshes the controls, blinking the time if this playlist is
		// paused. A matching service playlist replaces the local one so both share one object and
		// its current track. A service with no or an empty playlist is given the local one. Then
		// any pending autoplay runs and the mode icons are redrawn.
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// Cast and assign background service
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Update user controls
			updateControls();

			// Blink the elapsed time while this playlist is paused
			if (audioService != null && isServiceOnPlaylist() && audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launch intent always plays here. The fallback plays
				// track 0 only when the service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isServiceOnPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// serviceBound is cleared so the next onStart binds again. audioService keeps its last
		// reference.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service disconnects unexpectedly
			serviceBound = false;
		}
	};

	//
	// Broadcast receivers
	//

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the ringtone service's two result actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both the success and the error broadcast are accepted without further action
			String action = intent.getAction();
			if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist takes the stored
	 * shuffle and repeat modes and is synced with the service before the rows are refreshed.
	 * NOT_LOADED falls back to expanding from resources. ERROR_EXPANDING stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the broadcast message
			String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it has none or the same one
				boolean playlistsMatch = true;
				// Worked out against the previous playlist before it is replaced below. The
				// service gets the new list only if it had none or a matching one, and never when
				// the service is not bound.
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					playlistsMatch = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist retrievedPlaylist = Audio515826_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null)
				{
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back to the same file right away.
					savePlaylist();

					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// Blink the elapsed time while this playlist is paused
					if (audioService != null && isServiceOnPlaylist() && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded; expand the playlist from the resources instead
				expandPlaylist();
			}
			else if ("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsMatch = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					playlistsMatch = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedList = Audio515826_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null)
				{
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.belsavia.full.ngono.Audio515826.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String state = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
				if (state != null)
				{
					// Enum valueOf throws IllegalArgumentException for a status name it does not
					// know.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. The controls
	 * therefore follow only their own playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the broadcast message
			String action = intent.getAction();
			if (!isServiceOnPlaylist())
				return;

			if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
			{
					String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
					intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(state);

					// Preparing shows the new title and the pause button and resets the time.
					// Stopped resets everything and clears a real title. Playing redraws the
					// controls, which restarts the progress updater. Paused shows Play and starts
					// the blinker.
					switch (playbackState)
					{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							updatePlayButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");

							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayButtons(false);
							stopBlinking();

							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							updateControls();
							updatePlayButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinker != null)
								blinker.start();
							break;
					}

					// Rows redraw after every state change, so the playing row's status follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
			}
			else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra defaults to 0 when absent, moving the slider to the
						// start.
						int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
			else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
					// Empty text shows no_track. When the service is stopped and a real title is
					// showing, the title is cleared rather than replaced.
					String audioText = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");
					if (audioText == null || audioText.length() == 0)
						audioText = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						audioText = "";
					}

					setTrackTitle(audioText);
			}
			else if (!"com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action) &&
				"com.belsavia.full.ngono.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title line. A broadcast without a message
				// changes nothing.
				String error = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}
}
