/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. The playlist is built in one
 * of two ways. It comes straight from resource arrays, or, when those are expandable, through
 * Audio529461_PlaylistManager, which loads, expands and saves a JSON file and reports back with
 * local broadcasts; playlists pass between the two through the manager's static shared slot.
 * Receivers registered in onStart and removed in onStop keep the seek bar, transport buttons,
 * title and rows in step with the service, but only while the service plays this screen's
 * playlist. Shuffle and repeat modes are kept in a private preferences file and copied into both
 * the activity's and the service's playlist. Row context menus lead to a track-info dialog,
 * sharing, downloads, and setting a track as ringtone, notification or alarm sound behind a
 * write-settings and storage-permission flow.
 */
package com.belsavia.full.ngono;

import android.Manifest;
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
 * Acts as the click listener for the transport and mode buttons and as both PlaylistAdapter
 * callbacks. refreshPlaylistView builds the adapter with this activity passed in three argument
 * slots.
 */
public class Audio529461 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * A single static checker is shared by every instance. isParentReachable asks it whether the
	 * current theme is the "material" one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio529461_activity_title);
	}

	/**
	 * Lowercases the type name and appends "_event", so the result is always "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent screen is offered only when the activity runs under the
		// "material" theme.
		return themeChecker.matchesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Attaches the ad container once more after the base class's delayed ad load; onCreate
		// attaches it the first time.
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. Several
	 * branches compare it with the no_track string to tell whether the placeholder is showing, and
	 * it is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * The -1 sentinel makes onCreate look up the label id once. The share actions use it for their
	 * fallback text.
	 */
	int appLabelId = -1;
	private boolean playlistExpandable;

	private int toolbarColor;

	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed, and
	 * cleared, by whichever of onServiceConnected or refreshPlaylistView first finds both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * When set, it takes precedence over autoPlayPending and is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set when the activity is retained across a configuration change and cleared on every pause.
	 */
	private boolean configChanging;
	/**
	 * Bundle keys for the track-info state. The first holds the AudioItem whose info was still
	 * being fetched when the state was saved.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records that a refresh animation was requested while no refresh menu item existed yet.
	 * onCreateOptionsMenu replays the request once the item is created.
	 */
	private boolean showProgress;
	/**
	 * Decides whether the refresh action stays in the options menu. It becomes true when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingTask;
	/**
	 * Holds the pending SET_RINGTONE, SET_NOTIFICATION or SET_ALARM code while the write-settings
	 * or storage-permission flow is in progress; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the track waiting to be set as a
	 * sound, with -1 meaning none. It is always set and cleared together with pendingRequestCode.
	 */
	private int pendingRequestType = -1;

	/**
	 * Content and state of the track-info dialog. onSaveInstanceState stores these fields and
	 * onCreate restores them, so a recreated activity can show the same dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * The running info task, if any. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last stream URL whose info request failed with code -1 or -3. It is declared volatile so
	 * a write made on any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These three codes serve as pendingRequestCode values and as permission request codes, so
	 * onRequestPermissionsResult can map a result back to a sound type.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	/**
	 * Dialog ids passed to showDialog and removeDialog. They are a separate number space from the
	 * permission request codes above.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * One Toast is reused so that a new mode message replaces the one already showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Initial tint for active and inactive controls. applyToolbarColors replaces both values in
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * serviceBinding is true from bindService until the connection arrives. Together with
	 * serviceBound it stops onStart from binding twice, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the boolean returned by bindService for the cache service, so onStop only unbinds a
	 * binding that was made.
	 */
	private boolean cacheConnected;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Ignores every broadcast unless the service is playing the playlist this screen shows, so
	 * playback started from another screen does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
				intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
				// throws for null or for any other name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// While the next track is being prepared, the title is taken from the service,
					// the pause button is shown and the position resets to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(TIME_ZERO);
						break;

					case Stopped:
						// The seek bar field is dropped in onStop, so it is looked up again here
						// before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(TIME_ZERO);
						updatePlayPauseButtons(false);
						stopBlink();
						// Clears the title on stop unless it already shows the no-track
						// placeholder, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							// While paused, the blinker flashes the current-time label.
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows so that the row indicators follow the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which bindSeekBar
					// sets from the service's getDuration.
					int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}

			else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String musicTitle = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track placeholder. Non-empty text is blanked while the
				// service is stopped, unless the title currently shows the placeholder.
				if (musicTitle == null || musicTitle.length() == 0)
				{
					musicTitle = getString(R.string.no_track);
				}

				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						musicTitle = "";
					}
				}

				setTrackTitle(musicTitle);
			}

			else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives notifications from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before the playlist field is replaced below. After that
				// point, isSameAs() would compare against the new playlist and always pass.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				// Repeat and shuffle are read from preferences before the loaded playlist is
				// adopted, so it takes the user's current modes rather than any modes that came
				// with the loaded data.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

				// The manager hands over the loaded playlist through its static shared slot rather
				// than in the intent.
				Playlist loadedPlaylist = Audio529461_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					// applyPlaylistToService may carry the playing track's index and the playback
					// state into the new playlist before it replaces the one the service holds.
					applyPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves right after loading, so the stored file picks up the modes just
					// applied.
					savePlaylist();

					// updateService was decided before the field changed. It is true only when the
					// service exists and either holds no playlist or holds one matching the old
					// playlist.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refreshes the seek bar and title for the adopted playlist. The blinker then
					// restarts if the service is paused on it.
					bindSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through the manager.
				expandPlaylist();
			}
			else if ("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors the PLAYLIST_LOADED branch without a save of its own, because
				// expandPlaylist asks the manager to save after expanding.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio529461_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops even when no shared playlist was available.
				stopRefreshAnimation();
			}
			else if ("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expansion error affects this screen; it stops the refresh animation.
					// Loading and saving errors are left without effect.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_LOADING:

							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:

							break;

						default:
							break;
					}
				}
			}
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
	 * Reconciles each playlist row's cache record with the files on disk and with the service's
	 * playback state, on a worker thread. The activity field must be set before execute, because
	 * doInBackground reads the playlist and both services through it.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio529461 activity;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist taskPlaylist = activity.playlist;
			if (taskPlaylist == null || activity.cacheService == null)
			{
				return false;
			}

			AudioItem currentItem;
			int i, count;
			AudioItem audioItem;
			String uri;
			CacheItem.CacheState state;
			boolean isCurrentPlaylist;
			boolean isCurrentTrack;
			boolean changed = false;
			CacheItem cItem;
			// The cache settings are read once per pass, so a change made during the pass applies
			// to the next one.
			boolean cacheEnabled = CacheSettings.isEnabled();
			boolean downloadEnabled = CacheSettings.isQueueEnabled();

			// The pass runs one of two loops. With the playback service bound, it also syncs
			// playing, streaming and paused states; without it, only file availability is checked.
			if (activity.audioService != null)
			{
				isCurrentPlaylist = taskPlaylist.isSameAs(activity.audioService.getPlaylist());

				if (isCurrentPlaylist)
				{
					currentItem = activity.audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}

				for (i = 0, count = taskPlaylist.size(); i < count; i++)
				{
					// Cancellation is checked before each row, so the cancel(true) in onStop ends
					// the pass early with the changes made so far. AsyncTask then calls
					// onCancelled instead of onPostExecute.
					if (isCancelled())
					{
						return changed;
					}

					audioItem = taskPlaylist.getItem(i);
					if (audioItem != null)
					{
						uri = audioItem.url;
						isCurrentTrack = audioItem.isSameAs(currentItem);

						if (activity.cacheService.isDownloaded(uri))
						{
							cItem = activity.cacheService.getItem(uri);

							// A record marked available loses that mark when caching is off, it
							// has no file name, or its file no longer exists. For example, a
							// deleted file turns available=true into false and marks the pass as
							// changed.
							if (cItem.available)
							{
								if (!cacheEnabled || activity.cacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 ||
									!new File(activity.cacheService.getPath(cItem.fileName)).exists())
								{
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else
							{
								// A record that is not available but in the DOWNLOADED state is
								// reset to NONE when its file is missing or caching is off, and is
								// marked available again otherwise.
								if (cItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheEnabled || activity.cacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 ||
										!new File(activity.cacheService.getPath(cItem.fileName)).exists())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setAvailable(uri, true);
									}
									changed = true;
								}
							}

							state = cItem.state;
							// A queued download is restarted only when queueing is enabled and the
							// item is cacheable and not a live source.
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.source.isLive())
								{
									activity.cacheService.downloadFile(audioItem.url);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a row that is no longer the
								// service's current track is turned into STOPPED.
								if (!isCurrentPlaylist || !isCurrentTrack)
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's status is rewritten from the service on every pass.
						// While it plays or is paused this always counts as a change, so the rows
						// redraw.
						if (isCurrentPlaylist)
						{
							if (isCurrentTrack)
							{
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
			}

			else
			{
				// With no playback service bound, only the availability checks from the first loop
				// run. Playing states are left as they are.
				for (i = 0, count = taskPlaylist.size(); i < count; i++)
				{
					if (isCancelled())
					{
						return changed;
					}

					audioItem = taskPlaylist.getItem(i);
					if (audioItem != null)
					{
						uri = audioItem.url;

						if (activity.cacheService.isDownloaded(uri))
						{
							cItem = activity.cacheService.getItem(uri);

							if (cItem.available)
							{
								if (!cacheEnabled || activity.cacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 ||
									!new File(activity.cacheService.getPath(cItem.fileName)).exists())
								{
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							}
							else
							{
								if (cItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheEnabled || activity.cacheService == null || cItem.fileName == null || cItem.fileName.length() == 0 ||
										!new File(activity.cacheService.getPath(cItem.fileName)).exists())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setAvailable(uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Rows are redrawn only after an uncancelled pass that changed at least one record.
			if (!isCancelled() && changed)
			{
				RecyclerView.Adapter adapter;
				if (activity.recyclerView != null)
				{
					adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", album "A", artist "B", an empty
	 * year and a URL "x.mp3" give "Song (A, B) x.mp3", the URL being appended only when hasUrl()
	 * is true. An item with no title falls back to its URL alone, and an item with neither yields
	 * an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		boolean hasAlbum;
		boolean hasPerformer;
		boolean hasYear;
		String nowPlayingText;
		String album;
		String artist;
		String year;
		String stringToFormat;

		nowPlayingText = "";
		if (audioItem != null)
		{
			stringToFormat = audioItem.title;
			if (stringToFormat != null && stringToFormat.length() > 0)
			{
				nowPlayingText = stringToFormat;

				album = audioItem.album;
				artist = audioItem.artist;
				year = audioItem.year;

				hasAlbum = album != null && album.length() > 0;
				hasPerformer = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasPerformer || hasYear)
				{
					nowPlayingText += " (";
					if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasPerformer)
						{
							nowPlayingText += ", " + artist;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasPerformer)
					{
						nowPlayingText += artist;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (audioItem.hasUrl())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			}
			else
			{
				stringToFormat = audioItem.url;
				if (stringToFormat != null && stringToFormat.length() > 0)
				{
					nowPlayingText = audioItem.url;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to template. A null item yields an
		// empty string.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Stores the request before checking the storage permission, so that either the rationale
	 * dialog or the system prompt can resume it. The sound type is used as the permission request
	 * code, so onRequestPermissionsResult knows which sound to set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The positive button returns before the reset below, keeping the
								// pending values for onRequestPermissionsResult. Negative and
								// other buttons fall through and clear them.
								ActivityCompat
										.requestPermissions(Audio529461.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								return;

							default:
								break;
						}

						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}

		// With the permission already granted, each SET_* code maps to its RingtoneManager type;
		// any other code sets nothing. The pending values are cleared afterwards in every case.
		switch (ringtoneType)
		{
			case SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the manager service to load the playlist JSON no older than maxAgeMilliseconds. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.belsavia.full.ngono.Audio529461.PlaylistManager.action.LOAD", null, this,
				Audio529461_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529461_playlist.json");
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Clears the task references at once, then posts the dialog work to handler so it runs on the
	 * main thread whatever thread the info task reports from. With stream info present, the title
	 * gains the current song after a blank line; for example, "Radio" and song "X" give "Radio",
	 * two line separators, then "X". Status, listener counts and bitrate go into the stream
	 * section, one per line.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = java.lang.System.getProperty("line.separator");
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
								? audioItem.title + nl + nl + shoutcastInfo.getSongTitle() : audioItem.title;

						trackInfoShoutcast = getString(
								shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * The preferences file that holds the shuffle and repeat modes. It is separate from the
	 * activity-private file used by savePlaybackState.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf either returns a constant or throws, so the fallback chain below runs only when
	 * no preferences object was returned. The stored default is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sharedPreferences;
		Playlist.RepeatMode repeatMode = null;

		sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sharedPreferences;
		Playlist.ShuffleMode shuffleMode = null;

		sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist. When both are the
	 * same object by equals, the shuffle is done only once, so it is not applied twice. The mode
	 * is then committed to preferences synchronously, and a toast is shown only for non-empty
	 * text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		Playlist currentPlaylist = null;
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!currentPlaylist.equals(playlist))
					{
						currentPlaylist.shuffle();
					}
				}
				else
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Tints the shuffle button with activeColor while shuffling and inactiveColor otherwise.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Chooses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
	 * ALL_TRACKS get the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to this screen's playlist, the indicator and
	 * preferences. Each step is skipped when its target is missing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, carrying over the current track and player state
	 * when the service already plays an equivalent playlist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null)
			{
				// When the service already holds this screen's current playlist object, no index
				// is carried over and only the playback state is copied. When it holds an
				// unrelated playlist, the method returns without changing the service.
				if (!currentPlaylist.equals(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Uses the service playlist's current index if it still points at the item
					// being played. Otherwise the playing item is looked up in the new playlist,
					// first as an item and then by URL. Example: index 3 matching the playing item
					// makes track 3 current in the new playlist.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem selectedTrack = audioService.getCurrentItem();
						if (selectedTrack != null)
						{
							index = newPlaylist.indexOf(selectedTrack);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(selectedTrack.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the state lets the rows show playing or paused correctly for the
				// replacement playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id selects the action and its item id carries the row position;
	 * onContextItemSelected reads both. Track info is offered only for a non-null item, and the
	 * ringtone entry only on devices that report telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneCapable())
		{
			contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			contextMenu.add(GROUP_SET_SND_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			contextMenu.add(GROUP_SET_SND_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		boolean fromNotification;
		boolean trackInfoPending;
		Display display;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio529461_activity_title);

		// Set up music controls

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the transport controls into the stub. NO_ID leaves the inflated root with the
		// id from its own layout.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}

		// A saved trackInfoItem means the info fetch was still running, so it counts as pending
		// and the playlist load below is not limited to cached data.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			showProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		fromNotification = false;

		intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is read only on first creation, so a recreated activity does
			// not start the same track again.
			if (savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from the saved JSON. 86400000
		// milliseconds is one day; the limit drops to 0 while track info is showing or pending. A
		// non-expandable playlist is built synchronously from the resource arrays instead.
		if (!Audio529461_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio529461_track_types, R.array.Audio529461_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio529461/playlist_954876_820323_529461";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this, R.array.Audio529461_track_files,
						R.array.Audio529461_track_titles, R.array.Audio529461_track_descriptions,
						R.array.Audio529461_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// When the manager is busy, its broadcast delivers the playlist later. Only the menu
			// flags are set here, and the spinner starts if an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio529461_track_types, R.array.Audio529461_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio529461_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors derive the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	private int rotation = -1;

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to the playback service once per start. The flags keep a binding already in
		// progress from being doubled.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to AudioCacheService
		if (!cacheConnected)
		{
			cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers are registered once per start and unregistered in onStop. The null
		// checks stop a second registration.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belsavia.full.ngono.Audio529461.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the placeholder state until the service connects, at which point
		// onServiceConnected calls this again.
		bindSeekBar();
	}

	private static final String TIME_ZERO = "0:00";

	/**
	 * Looks the seek bar up on each call, because onStop drops the reference. Without a service
	 * playing this playlist, it resets everything to the no-track state. Otherwise it loads
	 * duration and position from the service, where -1 means unknown and shows 0:00. While
	 * playing, it starts the one-second progressRunnable.
	 */
	private void bindSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime(TIME_ZERO);
				setTotalTime(TIME_ZERO);

				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}

					else
					{
						seekBar.setProgress(0);
						setCurrentTime(TIME_ZERO);
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTime(TIME_ZERO);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					// Only user drags seek, and only while the service plays this playlist. The
					// time label follows the thumb even when no seek is sent.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service plays this playlist; the
	 * play button shows in every other case. Example: a broadcast saying playing for another
	 * screen's playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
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
		// Saves the scroll position and playback state on every pause, so they survive even if the
		// process is later killed.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's state and
	 * current index. These go in the activity-private preferences, and refreshPlaylistView reads
	 * the row index back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio529461_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancels the cache pass before the cache service is unbound, because the task reads that
		// service through the activity.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (cacheConnected)
		{
			unbindService(cacheConnection);
			cacheConnected = false;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached views so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Catches up with manager work that finished while the activity was stopped. An expanded
		// status re-runs the expansion, and a saved status reloads the file with a one-day age
		// limit.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio529461_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Takes the service from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			bindSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistsMatch;

				// When the service holds a non-empty playlist matching this one, the service's
				// object is adopted so both sides share one instance and its state. When the
				// service holds none or an empty one, this screen's playlist is handed to it.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					playlistsMatch = playlist.isSameAs(currentPlaylist);

					if (playlistsMatch)
					{
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent plays first. Otherwise a fresh
				// launch plays track 0 when the service is stopped, or paused on another playlist,
				// since && binds tighter than ||.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist())
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private CacheRefreshTask cacheRefreshTask;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Switches the service to the shared cache file, then loads the per-screen file if
			// nothing is found. Only then is the reconciling pass started.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio529461_cache.dat");

			// The rows' cache states are brought up to date with the cached files.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio529461.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			pendingTask = null;
		}
	};

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The saved scroll row is
	 * then restored, and any pending autoplay is resolved once both a playlist and a service
	 * exist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView
				.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529461));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex;
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			listIndex = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

				// Playback starts when the service is stopped, or when it is paused on a different
				// playlist. Example: paused on this same playlist means nothing starts.
				boolean performPlayback = audioService.isStopped();
				if (!performPlayback && audioService.isPaused())
				{
					performPlayback = !playlistsMatch;
				}

				if (performPlayback)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

				boolean performPlayback = audioService.isStopped();
				if (!performPlayback && audioService.isPaused())
				{
					performPlayback = !playlistsMatch;
				}

				if (performPlayback)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, the method returns early and autoPlayPending is not
				// touched.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Seeds the shared slot with a playlist built without track data, carrying only the folder,
	 * modes and id. The resource ids go in the intent for the manager to fill it, and the spinner
	 * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belsavia.full.ngono.Audio529461.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio529461_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio529461/playlist_954876_820323_529461";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio529461_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio529461_track_files);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio529461_track_titles);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio529461_track_descriptions);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio529461_track_types);

		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
				"Audio529461_playlist.json");
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The playlist travels to the manager through the static shared slot. Only the file name goes
	 * in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belsavia.full.ngono.Audio529461.PlaylistManager.action.SAVE", null, this,
				Audio529461_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529461_playlist.json");
		Audio529461_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the item from the adapter, so recyclerView must exist. It then hands the whole
	 * playlist to the service and starts playback of trackIndex. titleView is cleared so the next
	 * title update looks the view up again, and if the service is not bound yet the same intent is
	 * used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Compares with isSameAs, so an equivalent playlist object held by the service also
		// counts.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null)
		{
			bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
		}

		bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read live from the dialog, so reopening it restores where the
			// user had scrolled.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showProgress);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Created with the activity on the main thread. Info callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. The tick does nothing
	 * when the label has not been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so the
	 * chain ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			int i;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					i = audioService.getPosition();
					if (i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTime(TimeFormat.format(i));
					}
					else
					{
						seekBar.setProgress(i);
						setCurrentTime(TIME_ZERO);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Updates statusText even when no title view exists, so the comparisons with the no-track
	 * placeholder stay accurate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Visibility is restored only when the label was found, so the label does not stay hidden
	 * after a blink stops.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void applyToolbarColors(int swatchColor)
	{
		ImageView imageView;

		// -1 means no swatch color, so the active color comes from the toolbar theme's text color
		// when that attribute is set; otherwise the previous value stays. The inactive color
		// starts equal to it and is dimmed through ThemeUtils when a toolbar theme exists.
		if (swatchColor == -1)
		{
			// Derive the active color from the toolbar_theme attribute, if the theme defines one
			int tbColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tbColor != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbColor));
			}
		}
		else
		{
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;

		int typedValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (typedValue != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, typedValue), activeColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat buttons get the inactive tint here. The indicator update methods
		// re-tint them from the current modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types passed in this class, and throws for any other
	 * value.
	 */
	private String ringtoneTypeLabel(int ringtoneType)
	{
		int labelId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not live, and that a ringtone request comes from a phone-capable device. It
	 * then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
	 * check shows its own toast instead.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (!audioItem.source.isLive())
					{
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ignores empty text. The toast is created once and reused.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while needRefreshAction is set. An animation requested
		// before the menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the menu entries that match the stored modes. Every repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks the off item.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				eventHandled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				eventHandled = true;
				break;

			case R.id.share:
				String nowPlayingText, musicTitle;
				musicTitle = "";
				// Share text comes from the service's title and URL when it has a track, or from
				// this playlist's current item otherwise. It falls back to the app label when both
				// give nothing.
				if (audioService != null && audioService.hasTrack())
				{
					String serviceTitle = audioService.getTrackTitle();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
					{
						musicTitle = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem playingAudioItem = audioService.getCurrentItem();
					if (playingAudioItem != null && playingAudioItem.hasUrl())
					{
						if (musicTitle.length() > 0)
						{
							musicTitle += " ";
						}
						musicTitle += playingAudioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					musicTitle = buildNowPlayingText(playlist.getCurrentItem());
				}

				nowPlayingText = musicTitle.length() > 0 ? musicTitle : getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				eventHandled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				eventHandled = true;
				break;

			// The shuffle cases leave eventHandled false, so the base class also receives these
			// items.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				eventHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				eventHandled = false;
				break;

			// The repeat choices take effect only when a playlist is loaded. Otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;
		}

		if (!eventHandled)
		{
			return (super.onOptionsItemSelected(item));
		}

		return true;
	}

	/**
	 * onCreateTrackContextMenu adds items in groups 6, 1, 2, 3 and 4. The remaining groups are
	 * handled below for items that carry them.
	 */
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_SND_NOTIFICATION = 2;
	private static final int GROUP_SET_SND_ALARM = 3;
	private static final int GROUP_DELETE_CACHED_FILE = 19;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_PLAYLIST = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_SHARE = 4;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		// The item id carries the row position. An id of -1 goes straight to the base class.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case GROUP_SHOW_TRACK_INFO:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						trackInfoItem = audioItem;
						// Remembers the item and shows the progress dialog; onPrepareDialog starts
						// the fetch.
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case GROUP_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String listeningTo = buildNowPlayingText(audioItem);
							String nowPlayingText = listeningTo.length() > 0 ? listeningTo :
									getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case GROUP_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					// Setting a sound needs two grants in turn: the write-settings grant first,
					// then the storage permission inside setRingtoneWithPermission.
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_RINGTONE, trackIndex);
						return true;
					}

					setRingtoneWithPermission(SET_RINGTONE, trackIndex);
					return true;
				}
				break;

			case GROUP_SET_SND_NOTIFICATION:
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_NOTIFICATION, trackIndex);
						return true;
					}

					setRingtoneWithPermission(SET_NOTIFICATION, trackIndex);
					return true;
				}
				break;

			case GROUP_SET_SND_ALARM:
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(SET_ALARM, trackIndex);
						return true;
					}

					setRingtoneWithPermission(SET_ALARM, trackIndex);
					return true;
				}
				break;

			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null &&
							audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so one
						// download's play intent does not replace another's.
						int downloadId = IdGenerator.next();

						Playlist itemPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent audioServiceIntent =
								new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);

						audioServiceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

						if (itemPlaylist != null)
						{
							audioServiceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						audioServiceIntent.putExtra(
								"com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio529461_PlaylistManager.getPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							audioServiceIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", trackTitle);
						}

						// The play intent carries a PendingIntent that reloads this playlist file,
						// alongside the playlist id and manager prefix.
						Intent playlistLoadIntent = Audio529461_PlaylistManager
								.createLoadIntent(this, "Audio529461_playlist.json");
						audioServiceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						PendingIntent pendingIntent = PendingIntent
								.getService(this, downloadId, audioServiceIntent, 0);
						if (pendingIntent != null)
						{
							// With the cache service bound, the download goes through it directly;
							// otherwise it is started as a service intent carrying the same
							// autoplay PendingIntent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent cacheServiceIntent =
										new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
								cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheServiceIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case GROUP_DOWNLOAD:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null &&
							audioItem.isCacheable() && !audioItem.source.isLive())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.url);
						}
						else
						{
							Intent cacheServiceIntent =
									new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
							cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				return true;

			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;

			case GROUP_PLAY_PLAYLIST:
			case GROUP_PLAY_TRACK:
				playTrack(trackIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case GROUP_PAUSE:
			{
				boolean playlistsMatch = false;
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service plays this playlist and the row is
					// its current track. Other rows break out and still return true.
					playlistsMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				}

				if (playlistsMatch)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}
			}
			break;

			case GROUP_STOP:
			{
				boolean playlistsMatch = false;
				if (audioService != null && playlist != null)
				{
					playlistsMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				}

				if (playlistsMatch)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}
			}
			break;

			case GROUP_RESTART:
			{
				if (audioService != null && playlist != null)
				{
					boolean positionReset = false;

					// For the playing row, the service seeks to 0 and the stored progress resets.
					// For any other row, only the stored progress resets, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
						}

						positionReset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
						positionReset = true;
					}

					if (positionReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;

			case GROUP_DELETE_CACHED_FILE:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFromCache(audioItem.url);
						}
						else
						{
							Intent cacheServiceIntent =
									new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
											this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
							startService(cacheServiceIntent);
						}

						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Without the menu item, the request is kept in showProgress for onCreateOptionsMenu to
	 * replay.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}
		else
		{
			showProgress = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showProgress = false;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int i = view.getId();
		if (i == R.id.play)
		{
			// Play hands this screen's playlist to the service and starts its current index, or 0
			// when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (i == R.id.pause)
		{
			if (audioService != null)
			{
				startService(
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return;
			}
		}
		else if (i == R.id.stop)
		{
			if (audioService != null)
			{
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return;
			}
		}
		else if (i == R.id.prev)
		{
			// Previous and next go to the service only when it plays this playlist. Otherwise the
			// selection moves locally in the playlist and the rows redraw.
			boolean playlistsMatch = isPlayingCurrentPlaylist();
			if (playlistsMatch)
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		else if (i == R.id.next)
		{
			boolean playlistsMatch = isPlayingCurrentPlaylist();
			if (playlistsMatch)
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		else if (i == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		else if (i == R.id.indicator_repeat)
		{
			// Each click cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
			// again, with a toast for the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;

				default:
					return;
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		LinearLayout linearLayout;
		// -1 means no background swatch, so only the text color is applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// 50 is the request code requestWriteSettings uses. On return from the system
				// screen the grant is checked again, and the request continues to the storage step
				// only when both pending values are set.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestType != -1)
					{
						setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
					}
				}
				else
				{
					pendingRequestCode = pendingRequestType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the SET_* value, and pendingRequestType holds the track position.
		// Both pending values are cleared whatever the result.
		switch (requestCode)
		{
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = pendingRequestType = -1;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing telephony manager counts as capable; only PHONE_TYPE_NONE disables ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String html)
	{
		// Returns false for null or for the URL that last failed its info request, so that URL is
		// not asked for again.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. The request is cleared unless that screen is opened.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent;

				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
						startActivityForResult(intent, 50);
						return;

					default:
						break;
				}

				pendingRequestCode = pendingRequestType = -1;
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = pendingRequestType = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so writing is allowed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Check if we have write permission
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The inflated info
	 * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case GETTING_TRACK_INFO_DIALOG:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling cleans up and removes the dialog only while an info task
						// exists.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		TextView textView;
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Fills each section and hides its heading, rule and text when that text is empty.
				// A missing title shows a fixed string instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is applied after layout through post,
								// since scrolling before layout would have no effect.
								scrollView.post(new Runnable()
								{
									public void run()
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
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// Live sources fetch stream status, unless the URL failed before, in which case
				// the dialog opens without it. Asset items read tags from the packaged file, and
				// all other items from their URL.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						if (!isNewHtml(audioItem.url))
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
							return;
						}

						trackInfoItem = audioItem;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							public void onResult(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(audioItem, shoutcastInfo);
							}

							public void onError(String url, int code)
							{
								// -1 and -3 mean the url gives no status page, so it is not asked again.
								if (code == -1 || code == -3)
								{
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.url});
						return;
					}

					trackInfoItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener()
					{
						// Clears the task references, then posts the UI changes to handler.
						// Missing metadata leaves album, artist and year empty.
						public void onTrackInfo(final TrackInfo metadata)
						{
							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);

										trackInfoTitle = audioItem.title;
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;

										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try
						{
							String assetName = audioItem.url;
							// Asset paths are prefixed with the playlist folder when it is set;
							// for example, folder "F" and URL "a.mp3" give "F/a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch ends here: the progress
							// dialog is removed and an error toast names the track.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										Toast.makeText(Audio529461.this, getString(R.string.error_cannot_get_information_for,
												audioItem.title), Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] {audioItem.url});
					return;
				}

				// Reached when trackInfoItem is null. The progress dialog is removed and a generic
				// error is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio529461.this, R.string.error_cannot_get_information_for_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}
}
