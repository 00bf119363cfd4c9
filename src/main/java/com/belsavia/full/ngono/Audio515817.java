/*
 * Drives a playlist screen: it gets a Playlist built from resource arrays or from the playlist
 * manager service, lists it through PlaylistAdapter, and controls playback by binding AudioService
 * and sending it action intents. Local broadcasts feed AudioServiceReceiver, which updates seek
 * bar, buttons, title and blinking time, while PlaylistManagerReceiver adopts playlists the
 * manager loads or expands. A binding to AudioCacheService lets CacheSyncTask reconcile item cache
 * states off the main thread. Shuffle and repeat modes live in shared preferences and are copied
 * into both playlists. onStart binds and registers what onStop unbinds and unregisters.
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
 * Serves as its own button click listener and as the PlaylistAdapter's track-selection and
 * context-menu listener, so the control bar and every list row call back into this one instance.
 */
public class Audio515817
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Static, so one ThemeChecker is shared by all instances; isParentReachable asks it whether
	 * the current theme matches "material".
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Set in onCreate and used to register and unregister the three receivers, so only intents
	 * sent through LocalBroadcastManager in this process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last toolbar background from onToolbarSwatchReady, painted onto the music controls bar.
	 */
	private int toolbarColor;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheSyncTask cacheSyncTask;
	private static boolean initialized = true;
	private Playlist playlist;
	/**
	 * -1 means no specific track was requested; otherwise it holds the launching intent's
	 * AutoPlayTrack index, and whichever of onServiceConnected or refreshAdapter first has both a
	 * playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh creation that was not opened from the notification; cleared at the same
	 * point as autoPlayTrack, after possibly starting track 0.
	 */
	private boolean autoPlayPending;

	/**
	 * Together with pendingTrackIndex this carries a set-as-sound request across the
	 * write-settings screen and the storage permission prompt. Types 1, 2 and 3 mean ringtone,
	 * notification and alarm in checkPermissionAndSetSound and onRequestPermissionsResult; -1
	 * means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * True while the track info dialog (id 2) is up; onSaveInstanceState stores it and onCreate
	 * restores it.
	 */
	boolean showingTrackInfo;
	private boolean shareMenuEnabled = true;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	/**
	 * These track info fields are filled by buildTrackInfo, written into dialog 2 by
	 * onPrepareDialog and saved in onSaveInstanceState so a recreated activity shows the same text
	 * and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is showing; onPrepareDialog reads
	 * it to pick the fetch task, and showTrackInfo or a cancel clears it.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNotLastBadHtml before a live stream fetch; it is saved under the LastBad7Html
	 * key so a recreated activity still skips the same URL.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays; it chooses between the
	 * playlist manager path and building the list directly, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item. Saved under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Resolved once in onCreate; -1 means not yet looked up. The label feeds the fallback share
	 * text.
	 */
	private int appLabelId = -1;

	/**
	 * Always yields "audio_event": the literal is lowercased before the suffix is added.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getAppPreferences()
	{
		// Fixed file name, so every instance reads and writes the same PLAYLIST_MODE and
		// REPEAT_MODE entries; getPreferences, used for the list scroll position, is a separate
		// per-activity file.
		return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
	}

	/**
	 * Both start equal; applyThemeColors replaces them from the toolbar theme or a swatch before
	 * the icons are tinted.
	 */
	private int enabledIconColor = -536870913;
	private int disabledIconColor = -536870913;

	// Shuffle mode stored in the shared preferences, falling back to the playlist or the service.
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		// The stored string goes through valueOf, so a stored name that is no ShuffleMode constant
		// throws IllegalArgumentException; when nothing is stored the SEQUENTIAL default name is
		// parsed.
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Audio service details.
	private boolean serviceConnecting = false;
	private boolean serviceConnected = false;
	private AudioService audioService;
	/**
	 * Bound in onStart or playTrack. On connection it refreshes the controls, merges this
	 * activity's playlist with the one the service holds, then honours a pending auto-play
	 * request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the later null checks on
			// audioService cover a get() that returns null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;

			// Load buttons.
			updatePlaybackUi();

			// Resumes the blinking time display when the service is already paused on this
			// playlist, matching what a Paused broadcast would do.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Prepare to play.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as absent, so the service is given this
				// activity's playlist instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service holds an equivalent playlist the activity switches to the
					// service's own instance, so both see the same current index and playback
					// state, and the adapter is pointed at it.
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
					// There is no playlist in the service yet; set one up for it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// If the pending play request was for a specific track index, play that one.
				// Otherwise if a play request is pending, play the first track when the service is
				// stopped, or paused on another playlist.
				if (autoPlayTrack >= 0)
				{
					// A specific index plays here whatever the service is doing; refreshAdapter
					// handles the same request only when the service is stopped or paused on
					// another playlist.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Example: service stopped, track 0 starts; paused on this playlist, nothing
					// starts so the paused position survives; paused on another playlist, track 0
					// starts. The flag is cleared in every case.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat icons.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only this flag changes; serviceConnecting stays true, and onStart skips binding
			// while it is true, so rebinding waits until onStop clears both flags.
			serviceConnected = false;
		}
	};
	
	String statusText;
	private boolean cacheBound;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private Toast toast = null;
	private AudioCacheService audioCacheService;
	private CacheBinding pendingCacheUpdate;
	/**
	 * On connection it selects the cache data file, names this screen's own file for
	 * loadIfNotFound, then starts CacheSyncTask to bring item cache states in line with files on
	 * disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio515817_cache.dat");

			// Bring the items' cache states up to date with the cached files.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it is set
			// before execute.
			cacheSyncTask.activity = Audio515817.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The service reference itself is kept; cacheBound false lets onStart bind again, and
			// pendingCacheUpdate is dropped.
			cacheBound = false;
			pendingCacheUpdate = null;
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView's visibility; blinkVisible holds the state applied on the
	 * next tick, and stopBlinking forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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

	private final Handler handler = new Handler();
	/**
	 * Polls the service about once a second while playing. It reposts itself only while isPlaying
	 * is true, so a pause or stop ends the loop without removing the callback.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the time then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Inflates the controls, wires the buttons, restores saved dialog and refresh state, then
	 * either builds the playlist directly or asks the playlist manager for it, depending on
	 * whether it is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio515817_activity_title);

		// Load the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only before its first inflation, since inflating removes it from the
		// view tree; a null here skips inflation.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Button fields are filled only when null; every control uses this activity as listener
		// and onClick dispatches by view id.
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

		// Set up the controls.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppLabels.getLabelId(this);

		// Restore prior loading state.
		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when a track info dialog was showing or an info fetch was
		// pending; it selects max age 0 instead of 86400000 in the loadPlaylist call below.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key spelling LastBad7Html must stay identical to the one written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved status text back shows the last title before the service
			// reconnects and updatePlaybackUi runs.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		// Get the incoming intent.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Read only on a fresh creation, so a configuration change does not replay the launch
			// request.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first creation without the fromNotification extra gives true, so track 0 may
		// start once a service and playlist exist; a notification launch or a recreation after
		// rotation gives false.
		autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

		// While the manager is already loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver; otherwise this branch either starts that work or builds the
		// list locally.
		if (!Audio515817_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515817_track_types,
                    R.array.Audio515817_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The manager loads the saved JSON file and broadcasts the outcome; a
				// PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist directly, without starting the playlist manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio515817/playlist_954876_820323_515817";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio515817_track_files,
						R.array.Audio515817_track_titles,
						R.array.Audio515817_track_descriptions,
						R.array.Audio515817_track_types);
				// This direct build uses the same folder, saved modes and class-name id as
				// expandPlaylist.
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				// Set the adapter on the list view; also loads the list position from preferences.
				refreshAdapter();
			}
		}
		else
		{
			// On recreation these flags were restored from the bundle; on a fresh start they are
			// computed here, because the branch above that sets them was skipped.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515817_track_types,
                        R.array.Audio515817_track_files);
			}

			// startRefreshAnimation only marks the animation pending when the menu is not built
			// yet; onCreateOptionsMenu starts it later.
			if (Audio515817_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Make the volume keys control the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad support.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();		

		// Activate theme colors.
		applyThemeColors(-1);
	}

	/**
	 * Called with swatch colors for the toolbar. A background of -1 is ignored, the same value
	 * applyThemeColors treats as no color, and the icon colors are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(iconColor);
	}

	/**
	 * Reattaches ads to the same content layout after the base class reports a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets the enabled icon color from the accent or the toolbar theme, derives the inactive color
	 * from it, and tints every control; shuffle and repeat start in the inactive color until
	 * updateShuffleIcon and updateRepeatIcon recolor them by mode.
	 */
	private void applyThemeColors(int accentColor)
	{
		// Example: the applyThemeColors(-1) call from onCreate reads the toolbar theme's text
		// color; with no toolbar theme attribute the previous enabledIconColor stays.
		if (accentColor == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
				enabledIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
		{
			enabledIconColor = accentColor;
		}

		// Starts equal to the enabled color so it still has a value when the theme lookup below
		// finds nothing.
		disabledIconColor = this.enabledIconColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			disabledIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.enabledIconColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(enabledIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(enabledIconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(enabledIconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(enabledIconColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(enabledIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(enabledIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(enabledIconColor);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen. Request
	 * code 50 brings the outcome to onActivityResult, which resumes the request; declining or
	 * cancelling clears both pending fields.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI opens the settings page for this app rather than the
						// list of all apps.
						intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
		});
	}

	/**
	 * Request codes 1 to 3 are the type codes checkPermissionAndSetSound passed to
	 * requestPermissions. A grant continues with pendingTrackIndex; a denial does nothing further.
	 * Both pending fields are cleared afterwards for every code, including ones handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// grantResults may be empty when the request was cancelled, hence the length check.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen. Its result code is not used; canWrite is
	 * checked again instead, and on success the storage permission step follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				// Both fields must still be set; a cancelled dialog or an earlier completion
				// leaves them at -1.
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					checkPermissionAndSetSound(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws, and callers
	 * here pass only the three RingtoneManager constants.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live source, and
	 * for ringtones a phone; each failure shows its own toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					boolean proceed = true;
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						proceed = false;
					}
					if (proceed)
					{
						boolean isPhone = isPhone();
						// Example: on a device without telephony TYPE_ALARM proceeds while
						// TYPE_RINGTONE stops with the unable_to_set_ringtone_on_wifi toast.
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							proceed = false;
						}
					}
					if (proceed)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * A negative index, such as a row without a position, is ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Position is the index of the track in the playlist, and is used as the id of the menu item.
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Group ids select the action in onContextItemSelected: 6 is info, 1 ringtone, 2
			// notification, 3 alarm and 4 share.
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also depends on isPhone, matching the check in setAsSound.
			if (ringtoneAllowed && isPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item ids are track indexes and group ids select the action. Cases that finish their work
	 * return true directly; only cases 11, 14 and 15 break out to the trailing analytics calls.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3; onPrepareDialog for dialog 3 starts the
		// actual fetch from pendingTrackInfoItem.
		if (groupId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					selected.source.isLive();
					pendingTrackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case 1:
			if (ringtoneAllowed)
			{
				// With write-settings access the storage permission check follows at once;
				// otherwise the write-settings screen comes first and onActivityResult resumes
				// with the same type and index.
				if (canWriteSystemSettings())
					checkPermissionAndSetSound(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
				return true;
			}
			return true;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSystemSettings())
					checkPermissionAndSetSound(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
				return true;
			}
			return true;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSystemSettings())
					checkPermissionAndSetSound(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
				return true;
			}
			return true;
		case 4:
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						String text = describeItem(selected);
						// describeItem yields "" for an item without title or URL; the app label
						// sentence then takes its place.
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			return true;
		// Builds a PendingIntent for AudioService carrying the track index, playlist id, manager
		// prefix, title and a PendingIntent for reloading the saved playlist, and hands it to the
		// cache service as the autoplay intent of the download.
		case 11:
		{
			// Download and play.
			if (playlist == null)
				return true;
			AudioItem selected = playlist.getItem(itemId);
			if (selected == null || !selected.isCacheable() || selected.source.isLive())
				return true;
			// Each PendingIntent gets a fresh request code from IdGenerator, because a
			// PendingIntent with an equal intent and request code would be reused with its old
			// extras.
			int requestCode = IdGenerator.next();
			Playlist currentPlaylist = playlist;
			String title = selected.title;
			Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", itemId);
			playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null)
				playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
			playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio515817_PlaylistManager.getPrefix());
			if (title != null && !title.isEmpty())
				playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
			Intent loadIntent = Audio515817_PlaylistManager.createLoadIntent(this, "Audio515817_playlist.json");
			playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (service == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			// When bound the cache service is called directly; otherwise the same request goes as
			// a DOWNLOAD intent with the autoplay PendingIntent, which also starts the service.
			if (audioCacheService != null)
				audioCacheService.download(selected.url, false, true, service);
			else
			{
				Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selected.url);
				downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", service);
				startService(downloadIntent);
			}
			break;
		}
		case 12:
		{
			// Download only.
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isCacheable() && !selected.source.isLive())
				{
					// Same split as case 11, without an autoplay intent.
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(selected.url);
						return true;
					}
					Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selected.url);
					downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		}
		case 13:
			// Cancelling needs the bound cache service; without it the item is consumed and
			// nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					audioCacheService.cancelDownload(selected.url);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(itemId);
			break;
		// Pause and stop act only when the row is the current track of the service's playlist;
		// otherwise the item is still consumed.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			return true;
		// Resets a track's saved progress to 0: the service's current track is also sought to the
		// start, while another track only has its cache progress reset, which needs the bound
		// cache service. Rows are redrawn when something changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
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
			return true;
		case 19:
			// Delete the cached file.
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					// The bound service is used first; without it a DELETE intent carrying the URL
					// goes to AudioCacheService.
					if (audioCacheService != null)
					{
						audioCacheService.deleteFromCache(selected.url);
						return true;
					}
					Intent deleteIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selected.url);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * For title "Song", album "A", no artist and year "2001" this gives "Song (A, 2001)". A web
	 * URL item also gets " " plus its uri. Without a title the uri is used, and a null uri becomes
	 * "". A non-empty result is wrapped in listening_to; an empty one is returned as "".
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;
				// The parenthesis lists album, artist and year in that order, comma-separated and
				// only when non-empty; example: title "Song", artist "B", year "2001" gives "Song
				// (B, 2001)".
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += item.album;
						if (haveArtist)
							title += ", " + item.artist;
						if (haveYear)
							title += ", " + item.year;
					}
					else if (haveArtist)
					{
						title += item.artist;
						if (haveYear)
							title += ", " + item.year;
					}
					else if (haveYear)
					{
						title += item.year;
					}
					title += ")";
				}
				if (item.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
			}
			else
			{
				title = item.url;
				if (title == null || title.length() == 0)
					title = "";
				else
					title = item.url;
			}
			text = title;
		}
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Returns true for items handled here; unhandled ones go to super, whose true result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.share:
		{
			handled = true;
			String text = "";
			// The service's view wins when it has a track: its title unless it equals the no_track
			// placeholder, then the current item's URL. Example: title "Song" and URL u give the
			// listening_to sentence for "Song" followed by " u".
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += current.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track the playlist's current item is described instead, when
				// one is selected.
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
	    	break;
		}
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; the shuffle items leave
			// handled false, so super still sees them after the mode change.
			if (playlist != null)
			{
				handled = true;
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
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.refresh:
		{
			handled = true;
			// The scroll position and current track are saved before expansion replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// This entry shows the no_current_track toast and does nothing else.
		case R.id.goto_current_track:
        {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        }
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		return handled;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.matchesTheme(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Compares playlists only: true whenever the service's playlist isSameAs this one, whether the
	 * service is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Rebuilds the control bar from the service. When the service holds this playlist the seek bar
	 * is enabled, sized and positioned, the title possibly updated and the seek listener set;
	 * otherwise everything is reset to the no_track state and rows are redrawn.
	 */
	private void updatePlaybackUi()
	{
		// Looked up again on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the displayed text only when no title view is
					// cached, no status exists or the status is the no_track placeholder, so
					// now-playing and error text set by broadcasts stay; playTrack clears
					// trackTitleView to force a replacement.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
				    int position = audioService.getPosition();
				    // A position of -1 means none is known and shows as 0 and 0:00; the duration
				    // gets the same fallback.
				    if (position != -1)
				    {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				    else
				    {
				    	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
				    }
				    int duration = audioService.getDuration();
				    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the progressRunnable loop, which ends by itself once playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			    else
			    	seekBar.setProgress(0);
				// A user drag seeks only when the service holds this playlist; the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				// Without a service, or with a service on another playlist, the bar shows the
				// no_track state and the rows are redrawn.
				seekBar.setEnabled(false);
			    seekBar.setProgress(0);
				updatePlayPauseButtons(false);
			    setCurrentTimeText("0:00");
			    setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of the two buttons is visible: pause only when isPlaying is true and the
		// service holds this playlist, play otherwise.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dispatches control bar buttons by view id; playback actions go to AudioService as intents
	 * built from the service's own action strings and class.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service receives this playlist and plays its current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist prev and next go to the service; otherwise
				// only the playlist's cursor moves and rows are redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					// Manual request.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					// Manual request.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current value from
				// preferences rather than from the playlist.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Receives AudioService's local broadcasts while registered between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist matches this one, so
			// playback of any other playlist leaves these controls alone.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
				intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// Preparing shows the pause button early and resets the time before a position is
				// known.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
    				updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
				    setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// After a stop a real title is cleared to empty, while the no_track
					// placeholder is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Playing rebuilds the whole bar through updatePlaybackUi, which also restarts the
				// progress loop.
				case Playing:
					updatePlaybackUi();
    				updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				// Rows are redrawn after each state change so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");
				// Blank text becomes the no_track placeholder; with a stopped service a real
				// status is cleared to empty instead of showing the new text.
				boolean blank = text == null || text.length() == 0;
				if (blank)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message is ignored.
				String message = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	/**
	 * Background pass over the playlist that reconciles each item's cache record with its file on
	 * disk and with what the service is playing; onPostExecute redraws the rows only when
	 * something changed. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio515817 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Update the cache states of the playlist items from the shared cache.
			boolean changed = false;
			Playlist list = activity.playlist;
			if (list != null && activity.audioCacheService != null)
			{
				// When check is false the file test is skipped: every available download is marked
				// unavailable and every other DOWNLOADED record is reset to NONE.
				boolean check = CacheSettings.isEnabled();
				// allowCaching gates restarting downloads for QUEUED items.
				boolean allowCaching = CacheSettings.isQueueEnabled();

				if (activity.audioService != null)
				{
					AudioItem currentItem = null;
					// For another playlist the item from AudioItem.empty() stands in for the
					// current item, and samePlaylist false keeps the current-track branch below
					// from running.
					boolean samePlaylist = list.isSameAs(activity.audioService.getPlaylist());
					if (samePlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int size = list.size();
					for (int i = 0; i < size; i++)
					{
						// The cancellation check runs per item, so a cancel from onStop ends the
						// loop at the next item.
						if (!isCancelled())
						{
							AudioItem item = list.getItem(i);
							if (item != null)
							{
								String path = item.url;
								boolean isCurrent = item.isSameAs(currentItem);
								if (activity.audioCacheService.isDownloaded(path))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(path);
									// Example: available but file gone, marked unavailable;
									// DOWNLOADED and not available with the file present,
									// available again; DOWNLOADED with no file, reset to NONE.
									if (cacheItem.available)
									{
										if (!check || !activity.isCachedFileValid(cacheItem.fileName))
										{
											activity.audioCacheService.setAvailable(path, false);
											changed = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (check && activity.isCachedFileValid(cacheItem.fileName))
											activity.audioCacheService.setAvailable(path, true);
										else
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
										changed = true;
									}
									CacheItem.CacheState state = cacheItem.state;
									// A queued item resumes downloading only when queueing is
									// enabled and the item is cacheable and not live.
									if (allowCaching && state == CacheItem.CacheState.QUEUED)
									{
										if (item.isCacheable() && !item.source.isLive())
											activity.audioCacheService.downloadFile(item.url);
									}
									else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
										// A PLAYING or STREAMING mark left on a track the service
										// is not playing becomes STOPPED.
										if (!samePlaylist || !isCurrent)
										{
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								// The current track gets STREAMING, PLAYING or PAUSED from the
								// service, whether or not it was downloaded.
								if (samePlaylist && isCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										else
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
						else
							break;
					}
				}
				else
				{
					// Without a service only the availability checks run; continue skips the
					// changed flag for records left as they were.
					int size = list.size();
					for (int i = 0; i < size; i++)
					{
						if (!isCancelled())
						{
							AudioItem item = list.getItem(i);
							if (item != null)
							{
								String path = item.url;
								if (activity.audioCacheService.isDownloaded(path))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(path);
									if (cacheItem.available)
									{
										if (!check || !activity.isCachedFileValid(cacheItem.fileName))
											activity.audioCacheService.setAvailable(path, false);
										else
											continue;
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (check && activity.isCachedFileValid(cacheItem.fileName))
											activity.audioCacheService.setAvailable(path, true);
										else
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									else
										continue;
									changed = true;
								}
							}
						}
						else
							break;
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
		protected final void onPostExecute(Boolean changed)
		{
			// Skips the redraw after cancellation or when nothing changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Valid means the cache service is bound, the name is non-empty and a file exists at the path
	 * the service builds from it.
	 */
	private boolean isCachedFileValid(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Selects the index in the playlist, then asks AudioService to play it. The item is read
	 * through the adapter, so nothing starts when the adapter is missing or returns no item for
	 * the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi take the service's title
			// again.
			trackTitleView = null;
			// When not yet connected the same intent is used to bind; onServiceConnected then
			// refreshes the controls, so the refresh below is skipped.
			if (!serviceConnected)
			{
				serviceConnecting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();			
		}
	}	

	/**
	 * Writes the mode into this playlist and the service's, shuffling each on SHUFFLE, stores it
	 * as PLAYLIST_MODE and shows the message when one is given; menu items pass null and get no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Update the current playlist's shuffle mode.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Also update the playlist of the audio service.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled separately only when it does not equal this
			// playlist, so a single instance shared after onServiceConnected is shuffled once.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		// Save new value to shared preferences.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created lazily and reused, so quick toggles replace its text instead of
			// queueing several toasts.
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
	 * SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the drawable and
	 * uses the enabled color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			int color;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = disabledIconColor;
				break;
			case SHUFFLE:
				color = enabledIconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Same lookup as getSavedShuffleMode with key REPEAT_MODE and default OFF; an unknown stored
	 * name throws from valueOf.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Unlike the shuffle mode, the repeat mode reaches the service through its setter rather than
	 * through its playlist; it is also stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update the repeat mode for the audio service.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Update the current playlist's repeat mode attribute.
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF uses the inactive color and the other two
	 * the enabled color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = disabledIconColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = enabledIconColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = enabledIconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the largest
	 * acceptable age; a PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long time)
	{
		Intent loadIntent = new Intent("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.LOAD",
				null,
				this,
				Audio515817_PlaylistManager.class);
		loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515817_playlist.json");
		loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
		startService(loadIntent);

		// Note: Playlist loaded in BroadcastReceiver.
	}
	
	/**
	 * Gives the manager a playlist carrying folder, saved modes and id, then starts expansion from
	 * the resource arrays and shows the refresh animation until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status ends it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio515817_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio515817/playlist_954876_820323_515817";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		// The playlist goes into the manager's shared slot before the intent is sent, so the
		// manager already holds it when the EXPAND action arrives.
		Audio515817_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515817_track_files);
		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515817_track_titles);
		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515817_track_descriptions);
		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515817_track_types);
		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515817_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself, unlike the PLAYLIST_LOADED handler.
		expandIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.SAVE",
				null,
				this,
				Audio515817_PlaylistManager.class);
		saveIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515817_playlist.json");
		// The playlist is published before startService so the manager finds it when the SAVE
		// action runs.
		Audio515817_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Attaches a PlaylistAdapter or repoints the existing one, restores the scroll position saved
	 * by savePlaybackState, then honours a pending auto-play request if a service is bound.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio515817));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Play immediately?
		if (playlist != null && audioService != null)
		{
			// Example: a requested track 3 plays when the service is stopped or paused on another
			// playlist; paused on this playlist, nothing starts. The request is consumed either
			// way.
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

 	/**
 	 * Stores the first fully visible row as listIndex, read back in refreshAdapter, plus the
 	 * playlist's playback state and current index.
 	 */
 	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is saved as 0.
			if (topPosition == RecyclerView.NO_POSITION)
				topPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Cancels a running info fetch, stops the blink timer and drops the service reference before
	 * the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is read from the dialog only
	 * while it is showing; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setTrackTitle(String text)
	{
		// statusText follows every title change even without a view, because updatePlaybackUi and
		// the receivers compare it with the no_track text and it is saved across recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Binds AudioService and AudioCacheService, registers the three local receivers and refreshes
	 * the controls; onStop reverses each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get player type (stream or download).
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceConnecting prevents a second bind while the first is pending, and stays true
		// after connection until onStop.
		if (!serviceConnected && !serviceConnecting)
		{
			// Bind the audio service.
			serviceConnecting = true;
			Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the audio cache service.
		if (!cacheBound)
		{
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts.
		if (audioServiceReceiver == null)
		{
			// Receivers are created only when null; onStop unregisters and nulls them so each
			// start registers afresh.
			IntentFilter audioServiceFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		// Listen for ringtone broadcasts.
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		// Listen for playlist manager loading, expanding, saving and error broadcasts.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// Refresh player buttons.
		updatePlaybackUi();
	}
	
	/**
	 * Handles the playlist manager's replies: loaded or expanded playlists replace this one, a
	 * failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// change is true when a service is bound and holds either no playlist or one
				// matching the old playlist; it is computed before the swap. Example: a service
				// holding a non-matching playlist gives false, so the setPlaylist call below is
				// skipped.
				boolean change = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager keeps the loaded playlist in a shared slot that is read here.
				Playlist updatedPlaylist = Audio515817_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					// The modes saved in preferences override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is written back through the manager with the modes just
					// applied.
					savePlaylist();
					if (change)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
	        }
	        else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
				// A PLAYLIST_NOT_LOADED reply falls back to expanding from the resource arrays.
				expandPlaylist();
	        }
			else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean change = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist updatedPlaylist = Audio515817_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (change)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when no playlist came back.
				stopRefreshAnimation();
			}
	        else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
	        	if (status != null)
	        	{
	        		// valueOf throws for a status name that is no PlaylistStatus constant; only
	        		// ERROR_EXPANDING changes anything here.
	        		PlaylistStatus e = PlaylistStatus.valueOf(status);
	        		switch (e)
	        		{
	        			case ERROR_SAVING:
	        			case ERROR_LOADING:
		        			break;
	        			case ERROR_EXPANDING:
	    					stopRefreshAnimation();
	        				break;
	        			default:
	        				break;
	        		}
	        	}
	        }
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views that the
	 * lazy lookups find again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist via the playlist manager.
		if (playlistExpandable && !Audio515817_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel cache sync task.
		if (cacheSyncTask != null)
		{
			// cancel(true) makes isCancelled true, which the background loop checks for each item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio cache service.
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unbind audio service.
		if (serviceConnected || serviceConnecting)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceConnecting = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver.
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager receiver.
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * setAsSound needs WRITE_EXTERNAL_STORAGE. When granted it runs at once and the pending fields
	 * are cleared; otherwise a rationale dialog or the system prompt follows, with requestCode 1,
	 * 2 or 3 reused as the permission request code so onRequestPermissionsResult knows the sound
	 * type.
	 */
	private void checkPermissionAndSetSound(final int requestCode, final int index)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = index;

		// Check if we have write permission.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			boolean deny = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// A rationale is due after an earlier denial; the dialog's OK requests the permission
			// with the stored pending type, and any other outcome clears the request.
			if (deny)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
							    case DialogInterface.BUTTON_NEGATIVE:
							    	pendingRequestType = -1;
									pendingTrackIndex = -1;
							    	break;
							    case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio515817.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							    	break;
							    default:
							    	pendingRequestType = -1;
									pendingTrackIndex = -1;
							    	break;
								}
							}
						},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
				    	pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Permission has already been granted.
		switch (requestCode)
		{
		// These three codes mirror those in onRequestPermissionsResult; any other code does
		// nothing.
		case 1:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private boolean isPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one click callback, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; cancelling the dialog goes to the cancel callback.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickCallback, final DialogInterface.OnCancelListener onCancelCallback)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickCallback)
				.setNegativeButton(android.R.string.cancel, onClickCallback)
				.setOnCancelListener(onCancelCallback)
				.create()
				.show();
	}

	/**
	 * Pins the share action, keeps the refresh item only when needRefreshAction is set, and
	 * replays an animation that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			// The item is kept so the refresh animation can expand and collapse its action view
			// later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			// Hide the refresh button.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the modes saved in preferences, so the menu reflects
	 * toggles made with the control bar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubMenuItem != null)
		{
			SubMenu submenu = shuffleSubMenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubMenuItem != null)
		{
			SubMenu submenu = repeatSubMenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = submenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs: 2 shows the info layout, 3 is the indeterminate progress dialog shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		switch (dialogType)
		{
		case 2: // Track info.
			// The layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, which onSaveInstanceState stores.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();

		case 3: // Progress while getting track info.
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the managed dialog, so the next
					// showDialog(3) creates a new one; with no task running the cancel only closes
					// the dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(dialogType);
		}
	}

	/**
	 * Runs on every showDialog, so each showing of dialog 2 refreshes its text and each showing of
	 * dialog 3 starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog)
	{
		super.onPrepareDialog(dialogType, dialog);
		if (dialogType == 2)
		{
			// Each section is shown only when its text is non-empty; an empty title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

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
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out; the
							// offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
		else if (dialogType == 3)
		{
			// Picks the fetch by source: live streams use StreamInfoTask, assets AssetInfoTask,
			// everything else RemoteInfoTask. Each result ends in showTrackInfo, which closes
			// dialog 3.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A URL that failed last time, or a null URL, skips the fetch and shows the
					// dialog with empty stream info.
					if (isNotLastBadHtml(item.url))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo result)
							{
								showTrackInfo(item, result, null);
							}

							@Override
							public void onError(String url, int code)
							{
								// Codes -1 and -3 record this URI as bad, so the next request for
								// it skips the fetch.
								if (code == -1 || code == -3)
									lastBadHtml = url;
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty(), null);
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(item, ShoutcastInfo.empty(), info);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(tagListener);
					trackInfoTask = task;
					try
					{
						String uri = item.url;
						// Example: folder F and url u open F/u from the assets; a null or empty
						// folder opens u itself.
						String folder = playlist != null ? playlist.folder : "Audio515817/playlist_954876_820323_515817";
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the fetch is abandoned and the progress
						// dialog is removed by a posted call, after onPrepareDialog has returned.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(tagListener);
				trackInfoTask = task;
				task.execute(new String[] { item.url });
				return;
			}
			// With no pending item, for example after a cancel, the progress dialog is closed
			// through the handler.
			if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	private boolean isNotLastBadHtml(String uri)
	{
		// A null uri gives false, so live items without a URL are not fetched.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * When the song title is not empty, the shown title is the item title, two line separators,
	 * then the song title. Artist, album and year come from a file's tags; without them they are
	 * cleared, so their rows are hidden.
	 * ShoutcastInfo.empty() is compared by identity.
	 */
	private void buildTrackInfo(AudioItem item, ShoutcastInfo result, TrackInfo tags)
	{
		String shoutcastText;
		if (result != null && result != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
			// The listener figures are joined with the line separator; an online value of 0
			// selects the offline status text.
			shoutcastText = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = (tags != null) ? tags.artist : "";
		trackInfoAlbum = (tags != null) ? tags.album : "";
		trackInfoYear = (tags != null) ? tags.year : "";
		// The description comes from the playlist item, not from the fetched info.
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch listeners. Task and item are cleared at once; the dialog work is
	 * posted to the handler, which was created on the main thread along with the activity.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final TrackInfo tags)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					buildTrackInfo(item, result, tags);
					trackInfoScrollY = 0;
					// The scroll offset is reset so a new description starts at the top, and the
					// flag is set before showDialog(2) because onPrepareDialog fills the view only
					// when it is true.
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise
	 * refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		refreshAnimating = pending;
	}

	/**
	 * Collapses the action view and clears any pending request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On restart an expandable playlist is refreshed by the manager's last stored status: EXPANDED
	 * expands again, SAVED reloads the JSON file, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus cachedPlaylistStatus = Audio515817_PlaylistManager.readStatus(this);
			if (cachedPlaylistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (cachedPlaylistStatus == PlaylistStatus.SAVED)
			{
				// Reload the playlist.
				loadPlaylist(86400000L);
			}
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Acts only when the time view is known, and forces it visible so a blink does not leave it
	 * hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a new playlist to the bound service. A service playlist that neither equals this one
	 * nor matches the new one stops the handover; otherwise the current track and playback state
	 * are carried over first.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service's playlist equals this activity's playlist field no index
				// mapping is done, only the playback state copy.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Keep the service's current track selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service's index 2 holds its current item, index 2 is kept.
					// Otherwise the current item is searched in the new list by item, then by URL;
					// not found gives -1 and the new list's selection stays as it was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copied whenever the service holds any playlist that passed the checks above.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// startIndex is reset to 0 with each handover, as at every other setPlaylist call in
			// this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the screen's title string, the same one set on the toolbar in
		// onCreate.
		return getString(R.string.Audio515817_activity_title);
	}
}
