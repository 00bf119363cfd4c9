/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and a context menu per track. The playlist is
 * either built at once from resource arrays or, when those arrays need expansion, loaded, expanded
 * and saved by the Audio515812_PlaylistManager service. That service's results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds AudioService for playback and
 * AudioCacheService for download states and registers the receivers; onStop saves the playlist and
 * undoes both. Playback commands go to the service as intents carrying its own action names, while
 * shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * playlist and the service's.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so user actions arrive in onClick, onTrackSelected,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio515812
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener
{
	// PRIVATE DATA MEMBERS --------------------------------------------------------------------------------------------

	private static final String ACTIVITY_ID = "Audio515812";
	/**
	 * Name of the cache index file given to AudioCacheService.loadIfNotFound, after the service
	 * has been switched to the shared "audio_cache.dat" file when the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = ACTIVITY_ID + "_cache.dat";
	/**
	 * The same file name goes into the load, expand and save requests to the playlist manager and
	 * into the load intent built for cache-and-play, so all of them work on one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = ACTIVITY_ID + "_playlist.json";

	/**
	 * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO starts the info lookup in
	 * onPrepareDialog; showTrackInfo removes it and shows DIALOG_TRACK_INFO with the collected
	 * fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending tone request.
	 */
	private static final int REQUEST_ACTIVITY_WRITE_SETTINGS = 50;

	/**
	 * These codes go both to requestPermissions and into pendingPermissionRequest;
	 * requestSetTonePermission and onRequestPermissionsResult map each one to the matching
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	// Context menu groups
	private static final int ITEM_RINGTONE = 1;
	/**
	 * Context menu group ids. Each menu item's id is the track position, so onContextItemSelected
	 * switches on the group and indexes the playlist with the item id.
	 */
	private static final int ITEM_NOTIFICATION = 2;
	private static final int ITEM_ALARM = 3;
	private static final int ITEM_SHARE = 4;
	private static final int ITEM_TRACK_INFO = 6;
	private static final int ITEM_CACHE_AND_PLAY = 11;
	private static final int ITEM_DOWNLOAD = 12;
	private static final int ITEM_CANCEL = 13;
	private static final int ITEM_PLAY = 14;
	private static final int ITEM_ACTIVE = 15;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_RESET = 18;
	private static final int ITEM_DELETE = 19;

	// Configuration
	private static boolean logEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Replaced when the manager broadcasts a loaded or expanded playlist, by the resource build in
	 * onCreate, and by the service's own copy in onServiceConnected when the two are the same
	 * playlist; null until one of these has run.
	 */
	private Playlist playlist;
	/**
	 * Set from Playlist.isExpandable on the resource arrays. When true, the playlist goes through
	 * the manager, refresh is offered, onRestart asks the manager again and onStop saves. Kept
	 * across recreation in the instance state.
	 */
	private boolean playlistExpandable;

	int appNameResId = -1;  // resId of application name; initialize lazily

	/**
	 * A pending tone request and the track position it concerns, carried under the name type; -1
	 * in either means nothing is pending. Both outlive the permission dialog and the settings
	 * screen so the later answer can finish the request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set when stopRefreshAnimation runs before the refresh menu item exists, so that
	 * onCreateOptionsMenu can repeat that call once the item has been found; saved in instance
	 * state.
	 */
	private boolean progressActive;
	private MenuItem refreshMenuItem;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
	 * read in onPrepareDialog, cleared by showTrackInfo, a cancel or onDestroy, and saved so a
	 * recreated activity can resume the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingTask;

	// *** COLORS *** ---------------------------------------

	private int toolbarColor;
	/**
	 * Tints for the controls; these starting values stand until applyToolbarTheme replaces them
	 * from the theme or from the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// *** MUSIC CACHE: see also SERVICE CONNECTIONS below ***

	private CacheSyncTask cacheTask;
	private CacheBinding cacheMonitor;

	// *** SERVICE CONNECTIONS ***

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding is set when bindService is
	 * called and stays set until onStop. Together they keep onStart from binding twice and let
	 * onStop unbind even before the connection callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so a failed bind is tried again on the next onStart and is
	 * never unbound.
	 */
	private boolean cacheBound;

	// *** RECYCLERVIEW AND ADAPTER ***

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// *** PLAYLIST AND SERVICE RECEIVERS ***

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart registers only null
	 * receivers, and onStop unregisters them and clears the fields.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	// *** MENU OPTIONS ***

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// *** MUSIC CONTROLS ***

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no_track string to decide whether a service title may
	 * overwrite what is shown.
	 */
	private String statusText;

	/**
	 * Screen rotation read in onCreate.
	 */
	private int displayRotation = -1;

	// *** TRACK INFO DIALOG DATA MEMBERS ***

	private View trackInfoView;  // the custom dialog view that displays all the info
	/**
	 * The track info dialog's content is kept in fields rather than read back from the dialog, so
	 * onPrepareDialog can fill a rebuilt dialog from what onSaveInstanceState stored.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	volatile String lastBadHtml;  // last URL for which no metadata could be retrieved

	/**
	 * Track index requested through the launch intent's "AutoPlayTrack" extra, read only on a
	 * fresh start; -1 when none. It is consumed by onServiceConnected or refreshPlaylistAdapter,
	 * whichever first finds both playlist and service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from track 0 when the activity starts fresh and not from the notification;
	 * cleared once either consumer has looked at it, whether or not anything played.
	 */
	private boolean autoPlayPending;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// UTILITY DATA MEMBERS

	private Toast toast = null;

	/**
	 * Blink phase for progressBlinker; false means the next tick hides the current time.
	 */
	private boolean timeVisible = false;

	// *** SHORT-LIVED COMPONENTS ***

	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time's visibility: with timeVisible false the tick hides
			// it and sets the flag, the next tick shows it again, and so on until stopBlinking
			// stops the timer and forces the time visible.
			if ( currentTimeView != null )
			{
				if ( timeVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				timeVisible = !timeVisible;
			}
		}
	} );

	/**
	 * Mirrors the service position into the seek bar and time text once per second while playing.
	 * refreshPlaybackUi posts it; it reposts itself only while the service reports playing, so
	 * pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();

					// -1 means the service has no position yet; the text then falls back to 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormat.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	// PRIVATE HELPER METHODS ------------------------------------------------------------------------------------------

	private void savePlaybackPosition()
	{
		// Stores the first fully visible row, 0 when no row is fully visible, plus the player
		// state name and current track index, in the activity's own preferences. In this class
		// only listIndex is read back, by refreshPlaylistAdapter to restore the scroll.
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if ( index == RecyclerView.NO_POSITION )
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences( 0 );

			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if ( editor != null )
				{
					editor.putInt( "listIndex", index );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file with the given age limit. The
	 * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes the receiver expand the playlist from resources instead. onCreate passes 0 while track
	 * info is shown or pending and one day otherwise.
	 */
	private void loadPlaylist( long maxAgeMillisecs )
	{
		Intent intent = new Intent( "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.LOAD",
				null,
				this,
				Audio515812_PlaylistManager.class );

		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
		startService( intent );
	}

	private void setTrackTitle( String s )
	{
		// statusText is updated first so it stays right even before the title view can be found.
		statusText = s;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText( s );
		}
	}

	private void setCurrentTimeText( String s )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( s );
		}
	}

	private void setTotalTimeText( String s )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( s );
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast( String s )
	{
		if ( s != null && s.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( s );
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only while the service plays this activity's playlist, so another
	 * playlist playing in the service leaves play visible here. When both buttons exist, exactly
	 * one is visible after each call.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( isPlaying )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( isPlaying )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Step before setAsTone: WRITE_EXTERNAL_STORAGE must be granted. With it granted the tone is
	 * set at once; otherwise a rationale dialog may come first, and the platform answer arrives in
	 * onRequestPermissionsResult, which uses the saved pending values. type carries the track
	 * position, not a tone type: an alarm request for row 3 arrives as (REQUEST_SET_ALARM, 3) and
	 * ends in setAsTone(3, TYPE_ALARM).
	 */
	private void requestSetTonePermission( int request, final int type )
	{
		pendingPermissionRequest = request;  // save this so we can get it in onRequestPermissionsResult()
		pendingPermissionType = type;  // save this so we can get it in onRequestPermissionsResult()

		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					// dialog OK handler
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:  // user tapped OK
								{
									// The listener runs after this method has returned, so it
									// reads the request saved in the field at the start.
									ActivityCompat.requestPermissions( Audio515812.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Declining drops the pending request, so no later permission
									// answer has anything to apply.
									pendingPermissionRequest = -1;  // reset
									pendingPermissionType = -1;  // reset
									break;
								}
								default:
								{
									pendingPermissionRequest = -1;  // reset
									pendingPermissionType = -1;  // reset
									break;
								}
							}
						}
					},
					// dialog Cancel listener
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingPermissionRequest = -1;  // reset
							pendingPermissionType = -1;  // reset
						}
					} );
			}
			else  // no explanation needed; request the permission
			{
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request );
			}
		}
		else  // granted; go ahead and perform the action
		{
			// Any other request code sets nothing and only clears the pending values below.
			switch ( request )
			{
				case REQUEST_SET_RINGTONE:
				{
					setAsTone( type, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case REQUEST_SET_NOTIFICATION:
				{
					setAsTone( type, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case REQUEST_SET_ALARM:
				{
					setAsTone( type, RingtoneManager.TYPE_ALARM );
					break;
				}
			}

			pendingPermissionRequest = -1;  // reset
			pendingPermissionType = -1;  // reset
		}
	}

	/**
	 * Write-settings is granted on the system settings screen. The pending values survive that
	 * trip; onActivityResult checks canWriteSettings and, when writing is allowed, passes them
	 * back through requestSetTonePermission for the storage permission step.
	 */
	private void requestWriteSettingsPermission( int request, final int type )
	{
		// Can't ask for the permission directly through the platform; go to settings

		pendingPermissionRequest = request;  // save this so we can get it in onActivityResult()
		pendingPermissionType = type;  // save this so we can get it in onActivityResult()

		// First show an explanatory dialog

		showPermissionDialog( getString( R.string.write_settings_permission_request ),
				// dialog OK handler
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;  // reset
								pendingPermissionType = -1;  // reset
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:  // user tapped OK
							{
								// Opens the Settings screen for modifying system settings for this app
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package URI opens the settings entry of this app's own
								// package.
								intent.setData( Uri.parse( "package:com.belsavia.full.ngono" ) );
								// OK keeps the pending values for onActivityResult; every other
								// outcome of the dialog clears them.
								startActivityForResult( intent, REQUEST_ACTIVITY_WRITE_SETTINGS );
								break;
							}
							default:
							{
								pendingPermissionRequest = -1;  // reset
								pendingPermissionType = -1;  // reset
								break;
							}
						}
					}
				},
				// dialog Cancel listener
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;  // reset
						pendingPermissionType = -1;  // reset
					}
				} );
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers dismissing with back or by touching outside.
	 */
	private void showPermissionDialog( String message,
									   DialogInterface.OnClickListener clickListener,
									   DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Checks run in this order, and each failure shows a long toast and stops: external storage
	 * not mounted, no playlist, no item at the index, a live stream, or a ringtone on a device
	 * without voice service. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the tone type.
	 */
	private void setAsTone( int index, int type )
	{
		AudioItem trackItem = null;

		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
					getToneTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( playlist != null )
		{
			if ( playlist.isValidIndex( index ) )
			{
				trackItem = playlist.getItem( index );
			}

			if ( trackItem != null )
			{
				if ( trackItem.source.isLive() )
				{
					Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
							getToneTypeName( type ) ), Toast.LENGTH_LONG ).show();
					return;  // can't set a live source as a tone
				}

				if ( !hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					return;  // can't set a ringtone on a device with no voice service, e.g. a tablet
				}

				Intent intent = new Intent( this, SetRingtoneService.class );
				intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", trackItem );
				intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type );
				startService( intent );
			}
			else  // could not get the selected item
			{
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
		}
		else  // no playlist
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws, and every caller in this class passes one of the three.
	 */
	private String getToneTypeName( int type )
	{
		String s;

		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				s = getString( R.string.ringtone );
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				s = getString( R.string.notification_sound );
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				s = getString( R.string.alarm_sound );
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}

		return s;
	}

	/**
	 * The manager takes the playlist to expand from a static slot, so a fresh expander carrying
	 * the stored modes is placed there before the request is sent; the intent itself carries only
	 * the resource array ids and the file name. The result comes back as PLAYLIST_EXPANDED or an
	 * ERROR broadcast, and SAVE_AFTER_EXPANDING asks the manager to save the result under
	 * PLAYLIST_FILENAME.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio515812_PlaylistManager.class );

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		// Same folder as the resource build in onCreate and the asset fallback in onPrepareDialog,
		// which prefixes asset file names with it.
		playlistExpander.folder = ACTIVITY_ID + "/playlist_954876_820323_515812";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		// The class name is the playlist id here and in onCreate; cache-and-play sends this id to
		// the service as PLAYLIST_ID.
		playlistExpander.id = getClass().getName();

		Audio515812_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515812_track_files );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515812_track_titles );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515812_track_descriptions );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515812_track_types );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// Expands the refresh item's action view while the manager works, or defers that until the
		// menu exists; startRefreshAnimation undoes it when the expansion ends or fails.
		stopRefreshAnimation();
	}

	/**
	 * Runs whenever a playlist becomes available. The adapter is created once and afterwards only
	 * handed the new playlist; the list then scrolls back to the saved row, and a pending
	 * auto-play is consumed if the service is already connected.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( playlistView == null )
		{
			return;
		}

		if ( playlistView.getAdapter() == null )
		{
			// The activity serves as context, track-selected listener and context-menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter( this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio515812 );
			playlistView.setAdapter( adapter );
		}
		else  // just refresh
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Scroll to the saved position from the last time the user used the app:

		SharedPreferences prefs = getPreferences( 0 );

		if ( prefs != null )
		{
			// The row stored by savePlaybackPosition; 0 scrolls to the top when nothing is stored.
			int position = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( position );
			}
		}

		// Start a pending auto-play request:

		if ( playlist != null && audioService != null )
		{
			boolean playingThisPlaylist;

			// Auto-play never interrupts playback: it starts only when the service is stopped, or
			// paused on a different playlist. With autoPlayTrack 2 and a stopped service, track 2
			// plays; if the service is playing anything, the request is dropped. Either way both
			// requests are cleared, so autoPlayTrack takes precedence over autoPlayPending.
			if ( autoPlayTrack >= 0 )
			{
				playingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );

				if ( audioService.isStopped() ||
						( audioService.isPaused() && !playingThisPlaylist ) )
				{
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				playingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );

				if ( audioService.isStopped() ||
						( audioService.isPaused() && !playingThisPlaylist ) )
				{
					playTrack( 0 );
				}

				autoPlayPending = false;
			}
		}
	}

	// Returns the stored shuffle mode, or SEQUENTIAL if none is stored

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins, and valueOf throws if it is not a ShuffleMode name. Because the
		// lookup supplies SEQUENTIAL's name as its default, the playlist and service fallbacks are
		// reached only when no preferences object comes back.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if ( prefs != null )
		{
			String s = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( s );
		}

		if ( mode == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}

			if ( audioService != null )
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	// Returns the stored repeat mode, or OFF if none is stored

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same precedence as getShuffleMode, with the REPEAT_MODE key and OFF as the default name.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();

		if ( prefs != null )
		{
			String s = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( s );
		}

		if ( mode == null )
		{
			if ( playlist != null )
			{
				return playlist.repeatMode;
			}

			if ( audioService != null )
			{
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * One preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
	 * setRepeatMode; unlike getPreferences(0), used for the list position, its name is not tied to
	 * this activity class.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences( "com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Rebuilds the control bar from the service. When it plays this playlist, the seek bar is
	 * enabled, scaled to the track duration and positioned, the times and buttons are set and the
	 * per-second updater starts if playing; otherwise everything reads as stopped with no track
	 * and the rows are redrawn. The seek bar is looked up on every call because onStop clears it.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled( true );

				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The service title replaces the shown text only when nothing meaningful is
					// shown, so a status or error message set earlier stays visible.
					if ( trackTitleView == null ||
							statusText == null ||
							statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getTrackTitle() );  // needed if returning to running app
					}

					String s;
					int position = audioService.getPosition();

					if ( position != -1 )
					{
						seekBar.setProgress( position );
						s = TimeFormat.format( position );
					}
					else
					{
						seekBar.setProgress( 0 );
						s = "0:00";
					}

					setCurrentTimeText( s );

					// The position variable is reused for the duration; -1 from either getter
					// shows 0:00.
					position = audioService.getDuration();

					if ( position != -1 )
					{
						s = TimeFormat.format( position );
					}
					else
					{
						s = "0:00";
					}

					setTotalTimeText( s );

					if ( audioService.isPlaying() )
					{
						// Restarts progressUpdater, which stops itself once playback stops.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// A new listener is attached on every refresh. Only drags by the user seek, and
				// only while the service still plays this playlist; the time text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
							{
								if ( fromUser && audioService != null )
								{
									if ( isPlayingThisPlaylist() )
									{
										audioService.seekTo( progress );
									}

									setCurrentTimeText( TimeFormat.format( progress ) );
								}
							}

							@Override
							public void onStartTrackingTouch( SeekBar seekBar )
							{
								// no op
							}

							@Override
							public void onStopTrackingTouch( SeekBar seekBar )
							{
								// no op
							}
						}
				);

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else  // no service or another playlist is playing
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();

				// playlistView is taken as set by onCreate.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null URL and for the one URL remembered as having no metadata, so the stream
	 * lookup is skipped for that station: with lastBadHtml equal to "a", the URL "a" gives false
	 * and "b" gives true.
	 */
	private boolean differsFromLastBadHtml( String url )
	{
		return url != null && !url.equals( lastBadHtml );
	}

	/**
	 * The playlist travels through the manager's static current playlist, not through the intent,
	 * so it is set before the save request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.SAVE",
				null,
				this,
				Audio515812_PlaylistManager.class );

		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		Audio515812_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	// Hands the given playlist to the audio service, keeping the current track if the service
	// is playing the same playlist

	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Hands newPlaylist to the service but keeps the service's current track. If the service
		// holds a different playlist (isSameAs false), it returns and leaves the service
		// alone. If the service has no playlist yet, newPlaylist is handed over unchanged and no
		// player state is copied.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				// When the service still holds the activity's current playlist object, the index
				// lookup is skipped and only the playback state below is carried over.
				if ( !servicePlaylist.equals( playlist ) )
				{
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}

					// The service's index is trusted only when its item there is the item the
					// service is playing; otherwise the playing item is looked up in newPlaylist,
					// first as an item and then by URL. Example: service index 4 points at X while
					// Y plays and Y sits at 6 in newPlaylist, so newPlaylist's current index
					// becomes 6. An index not valid in newPlaylist leaves its current index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();

					if ( index == -1 ||
							!AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );

							if ( index == -1 )
							{
								index = newPlaylist.indexOfUrl( currentItem.url );
							}
						}
						else
						{
							index = -1;
						}
					}

					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newPlaylist );
			// Every hand-over of a playlist to the service resets startIndex to 0, here as in
			// onClick, playTrack and onServiceConnected.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Called by the info task handlers or directly from onPrepareDialog. The dialog work is posted
	 * to handler, which was created with the activity, so dialogs are removed and shown on the
	 * main thread.
	 */
	private void showTrackInfo( final AudioItem trackItem, final ShoutcastInfo info, final TrackInfo tags )
	{
		// Clearing both marks the lookup as finished, so onSaveInstanceState stops saving the
		// item.
		pendingTask = null;

		pendingTrackItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					String s;

					removeDialog( DIALOG_GETTING_TRACK_INFO );

					// ShoutcastInfo.empty() is compared by identity: only that exact instance, or
					// null, counts as having no stream data, and then the track title is shown
					// alone.
					if ( info == null ||
							info == ShoutcastInfo.empty() )  // no valid Shoutcast info was returned
					{
						trackInfoTitle = trackItem.title;
						s = "";
					}
					else
					{
						String line = System.getProperty( "line.separator" );

						// The stream's song title goes two line breaks below the track title:
						// "Radio" with song "Tune" becomes "Radio", an empty line, then "Tune".
						if ( info.getSongTitle().length() > 0 )
						{
							trackInfoTitle = trackItem.title + line + line + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}

						// Stream text: online status, then current and unique listeners, peak
						// listeners, maximum listeners and bitrate, one per line.
						s = getString( info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline );

						s += line + getString(
								R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );

						s += line + getString(
								R.string.metadata_peak_listeners, info.peakListeners );

						s += line + getString(
								R.string.metadata_max_listeners, info.maxListeners );

						s += line + getString(
								R.string.metadata_bitrate, info.bitrate );
					}

					// Missing tags become empty strings, which onPrepareDialog hides together with
					// their headings; the scroll position starts at the top for new info.
					trackInfoShoutcast = s;
					trackInfoArtist = ( tags != null ) ? tags.artist : "";
					trackInfoAlbum = ( tags != null ) ? tags.album : "";
					trackInfoYear = ( tags != null ) ? tags.year : "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					differsFromLastBadHtml( trackItem.url );
				}
			} );
		}
	}

	/**
	 * Expands the refresh item's action view. Before onCreateOptionsMenu has found the item, it
	 * only sets progressActive, which onCreateOptionsMenu reads to call this again.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressActive = false;
		}
		else  // menu not ready yet; apply once it is
		{
			progressActive = true;
		}
	}

	/**
	 * Collapses the refresh item's action view and clears any deferred request; called when an
	 * expansion ends or fails and in onStop.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		progressActive = false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Updates the shuffle indicator

	private void updateShuffleIcon( Playlist.ShuffleMode newMode )
	{
		// Looked up on each call; nothing happens when findViewById returns null. SEQUENTIAL and
		// any unlisted mode set the shuffle icon with the inactive tint; SHUFFLE keeps the current
		// icon and uses the active tint.
		ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );

		if ( button != null )
		{
			int color;

			switch ( newMode )
			{
				default:
				case SEQUENTIAL:
				{
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
			}

			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	// Sets the current shuffle mode

	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage )
	{
		// The mode is applied to the activity's playlist and to the service's, persisted, then
		// announced.
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();  // regenerate a random order
			}
		}

		Playlist currentPlaylist = null;

		if ( audioService != null )
		{
			currentPlaylist = audioService.getPlaylist();
		}

		if ( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Skips the second shuffle when the service holds the same object, which was
				// already shuffled above.
				if ( playlist == null || !currentPlaylist.equals( playlist ) )
				{
					currentPlaylist.shuffle();  // regenerate a random order
				}
			}
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPlayerPreferences();

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			showToast( toastMessage );
		}
	}

	// Updates the repeat indicator

	private void updateRepeatIcon( Playlist.RepeatMode newMode )
	{
		// OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one
		// icon and ALL_TRACKS the plain icon, both ending in the active tint from the final
		// setColorFilter.
		ImageView button = (ImageView)findViewById( R.id.indicator_repeat );

		if ( button != null )
		{
			int color;

			switch ( newMode )
			{
				case OFF:
				{
					button.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					button.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					button.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
					button.setColorFilter( color );
					color = activeColor;
					break;
				}
				default:
				{
					button.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				}
			}

			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	// Sets the current repeat mode

	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
	{
		// The service receives the mode through its setter, the activity playlist's field is set
		// directly, and the preference keeps it across restarts.
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPlayerPreferences();

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( toastMessage != null && toastMessage.length() > 0 )
		{
			showToast( toastMessage );
		}
	}

	private void stopBlinking()
	{
		// The blinker may have left the time hidden, so it is made visible after stopping; nothing
		// happens before the time view has been looked up.
		if ( progressBlinker != null && currentTimeView != null )
		{
			progressBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );  // turn it on
		}
	}

	/**
	 * Builds "title (artist, album, year) url", dropping missing parts and dropping the
	 * parentheses when all three are missing, then wraps the result in the listening_to string.
	 * Example: title "Song", no artist, album "B", year "1999" and no URL give "Song (B, 1999)".
	 * Without a title only the URL is used, and with neither the result is empty so the caller can
	 * use the app name instead.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String s = "";

		if ( item != null )
		{
			if ( item.title != null &&
					item.title.length() > 0 )  // is the track title known?
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";

					if ( hasArtist )
					{
						title += artist;

						if ( hasAlbum )
						{
							title += ", " + album;
						}

						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						title += album;

						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}

					title += ")";
				}

				if ( item.hasUrl() )
				{
					if ( title.length() > 0 )
					{
						title += " ";
					}

					title += item.url;
				}

				s = title;
			}
			else  // track title is not known
			{
				if ( item.url != null &&
						item.url.length() > 0 )
				{
					s = item.url;
				}
			}
		}

		return s.length() > 0 ? getString( R.string.listening_to, s ) : "";
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; below that no runtime check is made and
		// true is returned.
		if ( Build.VERSION.SDK_INT >= 23 )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	// ABSTRACT ACTIVITY CALLBACKS -------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio515812_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent activity is reachable only under a theme matching "material".
		return parentChecker.matchesTheme( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int detailBackColor )
	{
		// -1 means no swatch color; a real one paints the control bar background. The tints are
		// then reapplied with detailBackColor, where -1 again means taking them from the toolbar
		// theme.
		if ( swatchColor != -1 )  // swatch color was retrieved
		{
			toolbarColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout)findViewById( R.id.music_controls );

			if ( controlLayout != null )
			{
				controlLayout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarTheme( detailBackColor );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Picks the active tint from detailBackColor or from the toolbar theme's text color, derives
	 * the inactive tint from the toolbar theme, and applies them: active to play, pause, previous,
	 * next and the three texts, inactive to the shuffle and repeat indicators. Those two are
	 * tinted again by updateShuffleIcon and updateRepeatIcon when the service connects or a mode
	 * changes.
	 */
	private void applyToolbarTheme( int detailBackColor )
	{
		if ( detailBackColor == -1 )  // no color given; take it from the toolbar theme
		{
			int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

			if ( toolbarTheme != 0 )
			{
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext( this, toolbarTheme ) );
			}
		}
		else
		{
			activeColor = detailBackColor;
		}

		// The inactive color is derived from the toolbar theme if there is one:

		inactiveColor = activeColor;

		// Without a toolbar theme the inactive tint equals the active one, so the indicators look
		// the same whether on or off.
		int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

		if ( toolbarTheme != 0 )
		{
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext( this, toolbarTheme ),
					activeColor );
		}

		// Set the indicator colors even though they may currently be invisible:

		ImageView imageView = (ImageView)findViewById( R.id.play );

		if ( imageView != null )
		{
			imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.pause );

		if ( imageView != null )
		{
			imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView)findViewById( R.id.track_title );

		if ( textView != null )
		{
			textView.setTextColor( activeColor );
		}

		textView = (TextView)findViewById( R.id.time_current );

		if ( textView != null )
		{
			textView.setTextColor( activeColor );
		}

		imageView = (ImageView)findViewById( R.id.prev );

		if ( imageView != null )
		{
			imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.next );

		if ( imageView != null )
		{
			imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_shuffle );

		if ( imageView != null )
		{
			imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_repeat );

		if ( imageView != null )
		{
			imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView)findViewById( R.id.time_total );

		if ( textView != null )
		{
			textView.setTextColor( activeColor );
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having voice service.
	 */
	private boolean hasVoiceService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// EXPOSED INSTANCE METHODS ----------------------------------------------------------------------------------------

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Order matters: the control bar stub is inflated before any control lookup, click
		// listeners are attached, the list is prepared before refreshPlaylistAdapter can run, and
		// saved state is restored before deciding how to obtain the playlist.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		// Initialize UI:

		setToolbarTitle( R.string.Audio515812_activity_title );

		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );

		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID makes the inflated layout keep its own root id instead of taking one from the
			// stub.
			stub.setInflatedId( ViewStub.NO_ID );

			View controlView = stub.inflate();

			if ( controlView == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// onCreate is the only place click handlers are attached, so a button not found here never
		// responds.
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton imageButton = (ImageButton)findViewById( R.id.prev );

		if ( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.next );

		if ( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );

		if ( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_repeat );

		if ( imageButton != null )
		{
			imageButton.setOnClickListener( this );
		}

		playlistView = (RecyclerView)findViewById( R.id.recycler );
		playlistView.setHasFixedSize( true );
		// The same layout manager is read by savePlaybackPosition and refreshPlaylistAdapter.
		layoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( layoutManager );

		// Resolved once and used for the fallback share text.
		if ( appNameResId == -1 )
		{
			appNameResId = AppLabels.getLabelId( this );
		}

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );

			// Restores the title text before any service state is known.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Restored so that an expansion running across a rotation shows again once the new
			// menu is built.
			progressActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean isNotificationFlagPresent = false;

		if ( intent != null )
		{
			if ( savedInstanceState == null )
			{
				// Read only on a fresh start, so recreation after a rotation does not replay the
				// requested track.
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			}
			isNotificationFlagPresent = intent.getBooleanExtra( "fromNotification", false );
		}

		// A launch from the playback notification returns to the player without starting anything.
		autoPlayPending = savedInstanceState == null && !isNotificationFlagPresent;

		// When the manager is idle, an expandable playlist is requested from it and a plain one is
		// built here at once. When it is still loading or expanding, no new request is sent and
		// the result is left to the receivers registered in onStart.
		if ( !Audio515812_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio515812_track_types,
					R.array.Audio515812_track_files );

			long maxAgeMsecs = 0L;

			if ( playlistExpandable )
			{
				needRefresh = true;  // make it possible for the user to refresh using the action bar

				// Reuse the existing file when track info is being shown or retrieved; otherwise
				// reload it if it is more than a day old:

				if ( showingTrackInfo || pendingTrackItem != null )
				{
					// Passed to loadPlaylist as the maximum age of the saved file.
					maxAgeMsecs = 0;
				}
				else
				{
					maxAgeMsecs = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist( maxAgeMsecs );
			}
			else  // build the playlist from resources and display it immediately
			{
				// Built synchronously from the four resource arrays, with the stored shuffle and
				// repeat modes and the same folder and id as expandPlaylist.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				playlistExpander.folder = ACTIVITY_ID + "/playlist_954876_820323_515812";
				playlistExpander = playlistExpander.withResources( this,
						R.array.Audio515812_track_files,
						R.array.Audio515812_track_titles,
						R.array.Audio515812_track_descriptions,
						R.array.Audio515812_track_types );
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else  // loading or expanding playlist
		{
			// A recreated instance keeps the restored flags; only a fresh one derives them here.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio515812_track_types,
						R.array.Audio515812_track_files );
				needRefresh = playlistExpandable;
			}

			// refreshMenuItem has not been found yet on this new instance, so this call only
			// records progressActive for onCreateOptionsMenu.
			if ( Audio515812_PlaylistManager.isExpanding( this ) )
			{
				stopRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Initialize ad banner, if requested:

		AdManager.attach( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// Theme colors first; a later toolbar swatch may replace them through
		// onToolbarSwatchReady.
		applyToolbarTheme( -1 );
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown, so choices made with the indicator buttons also appear in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		MenuItem submenuItem = menu.findItem( R.id.shuffle_mode );  // the SubMenu

		if ( submenuItem != null )
		{
			SubMenu subMenu = submenuItem.getSubMenu();

			if ( subMenu != null )
			{
				shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem( itemId );  // the MenuItem in the SubMenu

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		submenuItem = menu.findItem( R.id.repeat_mode );  // the SubMenu

		if ( submenuItem != null )
		{
			SubMenu subMenu = submenuItem.getSubMenu();

			if ( subMenu != null )
			{
				repeatMode = getRepeatMode();

				int itemId;

				switch ( repeatMode )
				{
					default:
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem item = subMenu.findItem( itemId );  // the MenuItem in the SubMenu

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved each time the activity leaves the foreground, so the next refreshPlaylistAdapter
		// scrolls back to this row.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, returning from the background refreshes the ad and asks the
		// manager again based on its last status: EXPANDED expands once more, SAVED reloads with a
		// one-day age limit, and any other status does nothing.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio515812_PlaylistManager.readStatus( this );

			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The share item is pinned to the action bar with its icon; the refresh item stays only when
	 * needRefresh is set, and a deferred expansion request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );

			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if ( needRefresh )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( progressActive )  // apply the state requested before the menu was ready
			{
				stopRefreshAnimation();
			}
		}
		else
		{
			// Clearing the field keeps stopRefreshAnimation away from a removed item; it then only
			// records progressActive.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Items handled here return true. The shuffle entries set their mode but leave itemIdentified
	 * false, so the base class is also given the item.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean itemIdentified = false;

		switch ( item.getItemId() )
		{
			case R.id.repeat_mode_off:
			{
				// Repeat entries need a playlist; without one they fall through to the base class.
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
					itemIdentified = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
					itemIdentified = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
					itemIdentified = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( shuffleMode, null );
				itemIdentified = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( shuffleMode, null );
				itemIdentified = false;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				itemIdentified = true;
				break;
			}
			case R.id.share:
			{
				String s = "";

				// Share text comes from the first source that has something: the service's current
				// track title plus its URL, then the activity playlist's current item, then
				// "listening to" with the app name.
				if ( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getTrackTitle();

					if ( title != null &&
							title.length() > 0 &&
							!title.equals( getString( R.string.no_track ) ) )
					{
						s = getString( R.string.listening_to, title );
					}

					AudioItem trackItem = audioService.getCurrentItem();

					if ( trackItem != null && trackItem.hasUrl() )
					{
						if ( s.length() > 0 )
						{
							s += " ";
						}

						s += trackItem.url;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					s = buildNowPlayingText( playlist.getCurrentItem() );
				}

				// Nothing is playing or selected; use the message "Listening to: [App Name]":

				if ( s.length() == 0 )
				{
					s = getString( R.string.listening_to,
							AppLabels.getLabel( this, appNameResId ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, s );
				startActivity( intent );
				itemIdentified = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first so the rebuilt list can scroll back to it.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemIdentified = true;
				break;
			}
			case R.id.stop:
			{
				if ( audioService != null )
				{
					// Stop is sent to the service as an intent carrying the service's own stop
					// action.
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}

				itemIdentified = true;
				break;
			}
		}

		// Falls back to the base class and returns its answer.
		if ( !itemIdentified )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Binds both services and registers the receivers on every start, skipping any already bound
	 * or registered, then draws the controls; until the player connects, that draw shows the
	 * stopped state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent( "com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Connect to AudioCacheService
		if ( !cacheBound )
		{
			// Stays false if the bind fails, so the next onStart tries again and onStop does not
			// unbind.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Register the audio service receiver:

		if ( audioServiceReceiver == null )
		{
			// Playback broadcasts for AudioServiceReceiver. All three receivers go through
			// LocalBroadcastManager, so only broadcasts sent inside this app's process reach them.
			IntentFilter filter = new IntentFilter( "com.belsavia.full.ngono.broadcast.STATE_CHANGED" );
			filter.addAction( "com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.belsavia.full.ngono.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.belsavia.full.ngono.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.belsavia.full.ngono.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();

			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver,
						filter );
			}
		}

		// Register the ringtone receiver:

		if ( setRingtoneReceiver == null )
		{
			// Outcome actions of SetRingtoneService.
			IntentFilter filter = new IntentFilter( "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.belsavia.full.ngono.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();

			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver,
						filter );
			}
		}

		// Register the playlist receiver:

		if ( playlistManagerReceiver == null )
		{
			// Playlist manager outcomes, handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver,
						filter );
			}
		}

		// Show the current status:

		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, stops the cache sync, unbinds both services, unregisters the receivers and
	 * collapses the refresh view.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it's not already being saved:

		if ( playlistExpandable && !Audio515812_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		// Cancelling stops the sync loop at its next item and keeps onPostExecute from redrawing.
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		// Unbinds also while still waiting for the connection, which serviceBinding tracks.
		if ( serviceBound || serviceBinding )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// Unsubscribe the receivers:

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		startRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled so no lookup outlives the activity.
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}

		pendingTrackItem = null;
		if ( progressBlinker != null )
		{
			progressBlinker.stop();
		}
		// Dropping the reference keeps the destroyed activity from holding the service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, the storage permission step runs next; otherwise the request is dropped.
		if ( requestCode == REQUEST_ACTIVITY_WRITE_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionRequest != -1 && pendingPermissionType != -1 )
				{
					requestSetTonePermission( pendingPermissionRequest, pendingPermissionType );
				}
			}
			else
			{
				pendingPermissionRequest = -1;  // reset
				pendingPermissionType = -1;  // reset
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// The saved position is used because the platform callback carries only the request code.
		// An empty grantResults, as after an interrupted request, counts as denied.
		switch ( requestCode )
		{
			case REQUEST_SET_RINGTONE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsTone( pendingPermissionType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsTone( pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsTone( pendingPermissionType, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		// Cleared after every answer, granted or not, including codes passed on to the base class.
		pendingPermissionRequest = -1;  // reset
		pendingPermissionType = -1;  // reset
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The item is saved only while a lookup runs; a recreated activity restores it and then
		// asks loadPlaylist for age 0.
		if ( pendingTrackItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The dialog's scroll offset is read from its scroll view only while it is showing;
		// otherwise the last stored value is not written.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );

			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressActive );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected Dialog onCreateDialog( final int id )
	{
		Dialog dialog;

		switch ( id )
		{
			// The view is inflated once per dialog and kept in trackInfoView for onPrepareDialog
			// and onSaveInstanceState; OK and cancel both mark the dialog as closed.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );  // filled in by onPrepareDialog()
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,  // dialog OK handler
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										showingTrackInfo = false;
									}
								} )
						.setOnCancelListener(  // dialog Cancel listener
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel( DialogInterface dialog )
									{
										showingTrackInfo = false;
									}
								} )
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog d = new ProgressDialog( this );
				d.setMessage( getString( R.string.getting_track_info ) );
				d.setIndeterminate( true );

				// Cancelling the progress dialog cancels the lookup, forgets the item and removes
				// the dialog so it is rebuilt next time.
				d.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								if ( pendingTask != null )
								{
									pendingTask.cancel( true );
									pendingTask = null;
									pendingTrackItem = null;
									removeDialog( DIALOG_GETTING_TRACK_INFO );
								}
							}
						}
				);

				dialog = d;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog( id );
				break;
			}
		}

		return dialog;
	}

	// Called by Android before showing the Dialog, including the first time:

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// The track info dialog is refilled from the saved fields; the progress dialog starts the
		// lookup for pendingTrackItem.
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section has a heading, a separator line and a text; all three show only
				// when the value is non-empty and are otherwise removed from the layout. A missing
				// title shows the no-title string instead.
				if ( showingTrackInfo &&
						trackInfoView != null )
				{
					TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( textView != null )
					{
						textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString( R.string.track_has_no_title ) );
					}

					View headingView = trackInfoView.findViewById( R.id.artist_heading );
					View separatorView = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );

					if ( trackInfoArtist != null &&
							trackInfoArtist.length() > 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					headingView = trackInfoView.findViewById( R.id.album_heading );
					separatorView = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView)trackInfoView.findViewById( R.id.album_text );

					if ( trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					headingView = trackInfoView.findViewById( R.id.year_heading );
					separatorView = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView)trackInfoView.findViewById( R.id.year_text );

					if ( trackInfoYear != null &&
							trackInfoYear.length() > 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					separatorView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

					if ( trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					headingView = trackInfoView.findViewById( R.id.description_heading );
					separatorView = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView)trackInfoView.findViewById( R.id.description_text );

					if ( trackInfoDescription != null &&
							trackInfoDescription.length() > 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.VISIBLE );
						}

						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );

							// Scroll the description to its previously saved position:

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );

							if ( scrollView != null )
							{
								// Posted so the scroll happens after the newly filled text has
								// been laid out.
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}

						if ( separatorView != null )
						{
							separatorView.setVisibility( View.GONE );
						}

						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Three lookups: a live source goes to StreamInfoTask unless its URL last gave no
				// metadata, an asset file to AssetInfoTask, and any other source to
				// RemoteInfoTask. Each reports to a handler that calls showTrackInfo.
				final AudioItem trackItem = pendingTrackItem;

				if ( trackItem != null )
				{
					if ( trackItem.source.isLive() )
					{
						// A URL remembered in lastBadHtml skips the network and shows the track
						// with empty stream info.
						if ( differsFromLastBadHtml( trackItem.url ) )
						{
							pendingTrackItem = trackItem;  // so we know what to retrieve
							StreamInfoTask.ResultListener infoHandler = new getInfoStreamHandler( trackItem );
							StreamInfoTask task = new StreamInfoTask( infoHandler );
							pendingTask = task;
							task.execute( new String[]{ trackItem.url } );
						}
						else  // no metadata was found for this URL last time
						{
							showTrackInfo( trackItem, ShoutcastInfo.empty(), null );
						}
					}
					else  // it's a regular stream or asset
					{
						pendingTrackItem = trackItem;  // so we know what to retrieve
						TrackInfoListener infoHandler = new getInfoAssetHandler( trackItem );

						if ( trackItem.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( infoHandler );
							pendingTask = task;

							try
							{
								String url = trackItem.url;
								// Asset paths are the playlist folder plus the track file name:
								// folder "Audio515812/playlist_954876_820323_515812" and file
								// "a.mp3" give "Audio515812/playlist_954876_820323_515812/a.mp3".
								// An empty folder leaves the name alone.
								String assetPath = ( playlist != null ) ? playlist.folder : ACTIVITY_ID + "/playlist_954876_820323_515812";

								if ( assetPath != null && !"".equals( assetPath ) )
								{
									url = assetPath + "/" + url;
								}

								// openFd throws IOException when the asset cannot be opened, for
								// example when it does not exist.
								task.execute( new AssetFileDescriptor[]{ getAssets().openFd( url ) } );
							}
							catch ( IOException exc )
							{
								// A failed open still shows the dialog, with the item's own title
								// and description and no tags.
								exc.printStackTrace();

								pendingTask = null;
								pendingTrackItem = null;

								if ( handler != null )
								{
									handler.post( new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo( trackItem, ShoutcastInfo.empty(), null );
										}
									} );
								}
							}
						}
						else  // it's a regular stream
						{
							RemoteInfoTask task = new RemoteInfoTask( infoHandler );
							pendingTask = task;
							task.execute( new String[]{ trackItem.url } );
						}
					}
				}
				else
				{
					// No item to look up, as after a cancel, so the progress dialog is removed
					// again.
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( DIALOG_GETTING_TRACK_INFO );
							}
						} );
					}
				}

				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags recreation for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			switch ( v.getId() )
			{
				// Play hands the whole playlist to the service and starts it at the playlist's
				// current index, or at 0 when there is no playlist.
				case R.id.play:
				{
					if ( audioService != null )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
						Intent playIntent = new Intent( audioService.getPlayAction(),
								null,
								this,
								audioService.getClass() );
						int position = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
						startService( playIntent );
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if ( audioService != null )
					{
						startService( new Intent( audioService.getPauseAction(),
								null,
								this,
								audioService.getClass() ) );
					}

					break;
				}
				case R.id.stop:
				{
					if ( audioService != null )
					{
						startService( new Intent( audioService.getStopAction(),
								null,
								this,
								audioService.getClass() ) );
					}

					break;
				}
				case R.id.prev:
				{
					// Previous and next go to the service only when it plays this playlist;
					// otherwise they move this playlist's selection without playing and redraw the
					// rows.
					boolean isActiveTrack = isPlayingThisPlaylist();

					if ( isActiveTrack )
					{
						startService( new Intent( audioService.getPrevAction(),
								null,
								Audio515812.this,
								audioService.getClass() ) );
					}
					else  // not currently playing; move the selection
					{
						if ( playlist != null )
						{
							playlist.previous();
							RecyclerView.Adapter adapter = playlistView.getAdapter();

							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
						else  // no playlist
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}

					break;
				}
				case R.id.next:
				{
					boolean isActiveTrack = isPlayingThisPlaylist();

					if ( isActiveTrack )
					{
						startService( new Intent( audioService.getNextAction(),
								null,
								Audio515812.this,
								audioService.getClass() ) );
					}
					else  // not currently playing; move the selection
					{
						if ( playlist != null )
						{
							// MANUAL is the reason given for a step taken by the user.
							playlist.advance( Playlist.AdvanceReason.MANUAL );
							RecyclerView.Adapter adapter = playlistView.getAdapter();

							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
						else  // no playlist
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}

					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between the two modes based on the stored mode and announces the new
					// one.
					if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					{
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
								getString( R.string.audio_shuffle_is_on ) );
					}
					else
					{
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
								getString( R.string.audio_shuffle_is_off ) );
					}

					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
					Playlist.RepeatMode mode = getRepeatMode();

					switch ( mode )
					{
						case OFF:
						{
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
									getString( R.string.repeating_current_song ) );
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
									getString( R.string.repeating_all_songs ) );
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode( Playlist.RepeatMode.OFF,
									getString( R.string.repeat_is_off ) );
							break;
						}
					}

					break;
				}
			}
		}
	}

	@Override
	public final void onTrackSelected( int position )
	{
		// Negative positions are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		// Invalid rows get no menu at all. Every entry uses the row position as its item id, which
		// onContextItemSelected reads back; the ringtone entry also needs voice service.
		if ( playlist == null ||
				!playlist.isValidIndex( position ) )
		{
			return;
		}

		// Track Info:

		AudioItem trackItem = playlist.getItem( position );

		if ( trackItem != null )
		{
			menu.setHeaderTitle( trackItem.title );
			menu.add( ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
		}
		else  // could not get audio item
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if ( ringtoneMenuEnabled &&
				hasVoiceService() )
		{
			menu.add( ITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
		}

		if ( notificationMenuEnabled )
		{
			menu.add( ITEM_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
		}

		if ( alarmMenuEnabled )
		{
			menu.add( ITEM_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
		}

		if ( shareMenuEnabled )
		{
			menu.add( ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Intent intent = null;

		int position = item.getItemId();

		// An id of -1 is handed to the base class unchanged.
		if ( position == -1 )  // not a playlist item; let the activity handle it
		{
			return super.onContextItemSelected( item );
		}

		switch ( item.getGroupId() )
		{
			// Track info stores the item and shows the progress dialog, whose onPrepareDialog
			// starts the lookup.
			case ITEM_TRACK_INFO:
			{
				if ( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( position );

					if ( trackItem != null )
					{
						trackItem.source.isLive();
						pendingTrackItem = trackItem;
						showDialog( DIALOG_GETTING_TRACK_INFO );  // calls onPrepareDialog()
					}
				}

				break;
			}
			case ITEM_RINGTONE:
			{
				if ( ringtoneMenuEnabled )
				{
					// Tone entries first need write-settings access: with it the
					// storage-permission step runs, without it the settings screen flow starts and
					// resumes in onActivityResult.
					if ( canWriteSettings() )
					{
						requestSetTonePermission( REQUEST_SET_RINGTONE, position );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_SET_RINGTONE, position );
					}
				}

				break;
			}
			case ITEM_ALARM:
			{
				if ( alarmMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						requestSetTonePermission( REQUEST_SET_ALARM, position );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_SET_ALARM, position );
					}
				}

				break;
			}
			case ITEM_NOTIFICATION:
			{
				if ( notificationMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						requestSetTonePermission( REQUEST_SET_NOTIFICATION, position );
					}
					else
					{
						requestWriteSettingsPermission( REQUEST_SET_NOTIFICATION, position );
					}
				}

				break;
			}
			case ITEM_SHARE:
			{
				if ( shareMenuEnabled )
				{
					if ( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );

						if ( trackItem != null )
						{
							String shareText = buildNowPlayingText( trackItem );

							if ( shareText.length() == 0 )
							{
								shareText = getString( R.string.listening_to,
										AppLabels.getLabel( this, appNameResId ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else  // could not get the selected item
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else  // no playlist
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
					{
						startActivity( intent );
					}
				}

				break;
			}
			case ITEM_PLAY:
			case ITEM_ACTIVE:
			{
				playTrack( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case ITEM_PAUSE:
			{
				// Pause and stop act only on the row that is current in this playlist while the
				// service holds it, so the entry on any other row does nothing.
				if ( audioService != null &&
						playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoStart( false );

					Intent pauseIntent = new Intent( audioService.getPauseAction(),
							null,
							Audio515812.this,
							audioService.getClass() );
					startService( pauseIntent );
				}

				break;
			}
			case ITEM_STOP:
			{
				if ( audioService != null &&
						playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoStart( false );

					Intent stopIntent = new Intent( audioService.getStopAction(),
							null,
							Audio515812.this,
							audioService.getClass() );
					startService( stopIntent );
				}

				break;
			}
			case ITEM_RESET:
			{
				if ( audioService != null &&
						playlist != null )
				{
					boolean resetPosition = false;

					// Reset rewinds the service when the row is the current track, and sets the
					// cache service's saved progress for that URL to 0 whenever that service is
					// bound; the rows are redrawn when either happened.
					if ( playlist.isSameAs( audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( position ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
						audioService.seekTo( 0 );

						if ( audioCacheService != null )
						{
							audioCacheService.setProgress2( playlist.getUrl( position ), 0 );
						}

						resetPosition = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setProgress2( playlist.getUrl( position ), 0 );
						resetPosition = true;
					}

					if ( resetPosition )
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Download and delete call the cache service directly when it is bound and otherwise
			// send it an intent; download needs a cacheable, non-live track.
			case ITEM_DOWNLOAD:
			{
				if ( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( position );

					if ( trackItem != null &&
							trackItem.isCacheable() &&
							!trackItem.source.isLive() )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.downloadFile( trackItem.url );
						}
						else  // not bound to the cache service; send it a request instead
						{
							Intent cacheIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							cacheIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", trackItem.url );
							cacheIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}
					}
				}

				break;
			}
			case ITEM_CANCEL:
			{
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem trackItem = playlist.getItem( position );

					if ( trackItem != null )
					{
						audioCacheService.cancelDownload( trackItem.url );
					}
				}

				break;
			}
			case ITEM_DELETE:
			{
				if ( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( position );

					if ( trackItem != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteFromCache( trackItem.url );
						}
						else  // not bound to the cache service; send it a request instead
						{
							Intent cacheIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							cacheIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", trackItem.url );
							startService( cacheIntent );
						}
					}
				}

				break;
			}
			case ITEM_CACHE_AND_PLAY:
			{
				if ( playlist != null )
				{
					AudioItem trackItem = playlist.getItem( position );

					// Cache-and-play builds a PendingIntent that starts AudioService playing this
					// row, carrying the playlist id, the manager's preferences name, the title and
					// a second PendingIntent that loads PLAYLIST_FILENAME, and passes it with the
					// download request with autoplay set.
					if ( trackItem != null &&
							trackItem.isCacheable() &&
							!trackItem.source.isLive() )
					{
						// Download the track and have the cache service start playback when done:

						int requestCode = IdGenerator.next();

						// The local variable holds the same object as the field.
						Playlist playlist = this.playlist;
						String title = trackItem.title;

						Intent autoplayIntent = new Intent( "com.belsavia.full.ngono.audio.action.PLAY",
								null,
								this,
								AudioService.class );
						autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", position );
						autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );

						if ( playlist != null )
						{
							autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_ID", playlist.id );
						}

						autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio515812_PlaylistManager.getPrefsName() );

						if ( title != null && !title.isEmpty() )
						{
							autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.TITLE", title );
						}

						Intent loadPlaylistIntent = Audio515812_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
						autoplayIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, 0 ) );

						// Distinct request codes from IdGenerator keep the platform from handing
						// back an earlier PendingIntent for an equal intent, whose extras would be
						// the old ones.
						PendingIntent autoplayPendingIntent = PendingIntent.getService( this, requestCode, autoplayIntent, 0 );

						if ( autoplayPendingIntent != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download( trackItem.url, false, true, autoplayPendingIntent );
							}
							else  // not bound to the cache service; send it a request instead
							{
								Intent cacheIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								cacheIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", trackItem.url );
								cacheIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY", true );
								cacheIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", autoplayPendingIntent );
								startService( cacheIntent );
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// No PendingIntent came back, so nothing is downloaded and an error
							// toast shows.
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected( item );
			}
		}

		return true;
	}

	private void playTrack( int index )
	{
		// Selects the row in the playlist, then plays it through the service when the adapter has
		// an item at that index and a service reference exists; otherwise only the selection
		// changes.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}

		AudioItem trackItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

		if ( adapter != null )
		{
			trackItem = adapter.getItem( index );
		}

		if ( trackItem != null && audioService != null )
		{
			// The service receives the playlist, startIndex 0 and auto-start off before the play
			// intent is sent.
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart( false );
			Intent playIntent = new Intent( audioService.getPlayAction(),
					null,
					this,
					audioService.getClass() );
			playIntent.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", index );
			startService( playIntent );

			trackTitleView = null;

			// While the connection has not arrived, the play intent doubles as the bind intent and
			// the UI refresh is left to onServiceConnected.
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( playIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE );
				return;
			}

			refreshPlaybackUi();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compared with isSameAs rather than ==.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs( audioService.getPlaylist() );
	}

	// SERVICE CONNECTIONS ---------------------------------------------------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Called after bindService. Order: store the service, draw the controls, start the blink
		// if paused on this playlist, settle which playlist object both sides use, consume any
		// pending auto-play, then tint the mode indicators from the stored modes.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ( audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( progressBlinker != null )
				{
					progressBlinker.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				// See if the service has its own playlist:

				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs ours replaces ours, so the rows show
				// the service's current track; a different non-empty one is left alone on both
				// sides; a missing or empty one is replaced by ours.
				if ( servicePlaylist != null &&
						servicePlaylist.size() != 0 )
				{
					if ( playlist.isSameAs( servicePlaylist ) )  // use the service's copy
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart( false );

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else  // no; let's give it this one
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}

				// Here a pending request is used whenever the list is already loaded. Without a list
				// it stays pending until refreshPlaylistAdapter runs after loading.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingThisPlaylist() ) )
					{
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat indicators:

			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The service is switched to the shared index file and loads this activity's file if
		// absent, then CacheSyncTask brings the rows' cache states in line with the files on disk.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile( "audio_cache.dat" );
			audioCacheService.loadIfNotFound( CACHE_FILENAME );

			// The rows' cache states are brought up to date with the cached files.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio515812.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			// Clearing the flag makes the next onStart bind again.
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	// HELPER CLASSES --------------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if ( !isPlayingThisPlaylist() )  // only react to broadcasts for this playlist
			{
				return;
			}

			if ( "com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.belsavia.full.ngono.extra.STATE" );
				intent.getIntExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );

				// valueOf throws if the state name is missing or unknown. Preparing and Playing
				// show pause, Stopped and Paused show play; Paused also starts the time blink
				// while the others stop it. Every state change ends with the rows being redrawn.
				switch ( AudioService.PlaybackState.valueOf( stateName ) )
				{
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getTrackTitle() );
						}

						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					}
					case Stopped:
					{
						if ( seekBar == null )
						{
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();

						// The title is blanked on stop unless it already reads "no track".
						if ( statusText != null &&
								!statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}

						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons( false );

						if ( progressBlinker != null )
						{
							progressBlinker.start();
						}

						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates apply only once refreshPlaybackUi or the Stopped branch has
				// found the seek bar.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.belsavia.full.ngono.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormat.format( position ) );
				}
			}
			else if ( "com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT" );

				// An empty text shows "no track"; while the service is stopped, a text arriving
				// over a real title is blanked instead.
				if ( text == null ||
						text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else if ( audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals( getString( R.string.no_track ) ) )
				{
					text = "";
				}

				setTrackTitle( text );
			}
			else if ( "com.belsavia.full.ngono.broadcast.ERROR".equals( action ) )
			{
				// Error messages from the service replace the title.
				String message = intent.getStringExtra( "com.belsavia.full.ngono.extra.ERROR_MESSAGE" );

				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.belsavia.full.ngono.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist becomes the activity's, a
	 * failed load falls back to expanding, and only an expansion error changes the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Decided against the old playlist: the new one goes to the service here only if
				// the service had none or held this same playlist, so another playlist playing
				// there is not replaced.
				boolean updateService = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs( playlist ) );

				// Get the shuffle and repeat modes before updating the playlist pointer:

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes come from the stored preferences, so they override whatever the loaded
				// file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio515812_PlaylistManager.getCurrentPlaylist();

				if ( playlist != null )
				{
					Audio515812.this.playlist = playlist;

					Audio515812.this.playlist.repeatMode = repeatMode;
					Audio515812.this.playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track and state into the
					// new list before the adapter shows it.
					syncServicePlaylist( Audio515812.this.playlist );

					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// The loaded list, now carrying the current modes, is saved back.
					savePlaylist();

					if ( updateService )
					{
						audioService.setPlaylist( Audio515812.this.playlist );
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A paused track of this playlist makes the time blink again.
					if ( audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						if ( progressBlinker != null )
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When nothing was loaded, the playlist is expanded from the resource arrays.
				expandPlaylist();  // the playlist couldn't be loaded from disk
			}
			else if ( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as a load, without saving here or refreshing the playback UI; the
				// refresh view is collapsed afterwards even when no playlist came back.
				boolean updateService = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs( playlist ) );

				// Get the shuffle and repeat modes before updating the playlist pointer:

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio515812_PlaylistManager.getCurrentPlaylist();

				if ( playlist != null )
				{
					Audio515812.this.playlist = playlist;

					Audio515812.this.playlist.repeatMode = repeatMode;
					Audio515812.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( Audio515812.this.playlist );

					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( updateService )
					{
						audioService.setPlaylist( Audio515812.this.playlist );
						audioService.startIndex = 0;
					}
				}

				startRefreshAnimation();
			}
			else if ( "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String s = intent.getStringExtra( "com.belsavia.full.ngono.PlaylistManager.extra.STATUS" );

				if ( s != null )
				{
					// valueOf throws for an unknown status name; saving and loading errors change
					// nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf( s );

					switch ( status )
					{
						case ERROR_EXPANDING:
						{
							startRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the track so the stream lookup's result can be shown with that track's title and
	 * description.
	 */
	private class getInfoStreamHandler implements StreamInfoTask.ResultListener
	{
		AudioItem trackItem;

		getInfoStreamHandler( AudioItem trackItem )
		{
			this.trackItem = trackItem;
		}

		@Override
		public void onResult( ShoutcastInfo info )
		{
			// showTrackInfo moves the dialog work onto the main thread.
			showTrackInfo( trackItem, info, null );
		}

		@Override
		public void onError( String url, int code )
		{
			// Remembered so the next request for the same URL skips the lookup. Only one URL is
			// kept, so another station's failure replaces it. -2 is a passing failure.
			if ( code == -1 || code == -3 )  // no metadata; don't ask again for this URL
			{
				lastBadHtml = url;
			}
		}
	}

	private class getInfoAssetHandler implements TrackInfoListener
	{
		AudioItem trackItem;

		getInfoAssetHandler( AudioItem trackItem )
		{
			this.trackItem = trackItem;
		}

		@Override
		public void onTrackInfo( TrackInfo info )
		{
			// Assets and non-live streams never show stream statistics; the dialog gets the file's
			// tags with the empty info.
			showTrackInfo( trackItem, ShoutcastInfo.empty(), info );
		}
	}

	// Brings the cache states of the playlist's tracks in line with the cached files and the player

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the task reads the activity's fields from
		 * its background thread.
		 */
		Audio515812 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean situationUpdated = false;
			Playlist playlist = activity.playlist;

			// Nothing is done until both the playlist and the cache service exist.
			if ( playlist != null &&
					activity.audioCacheService != null )
			{
				// With caching turned off, every available entry fails the file check below and is
				// marked unavailable.
				boolean newShouldCache = CacheSettings.isEnabled();
				// Queued downloads are started only when this flag is on.
				boolean isWifiOnly = CacheSettings.isQueueEnabled();

				if ( activity.audioService != null )
				{
					boolean gotCurrentItem;
					AudioItem currentItem;

					// The current item counts only when the service plays this playlist; otherwise
					// AudioItem.empty() is compared and gotCurrentItem keeps the status updates
					// below from running.
					gotCurrentItem = playlist.isSameAs( activity.audioService.getPlaylist() );

					if ( gotCurrentItem )
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					// The loop checks isCancelled on every item, so cancelling in onStop stops it
					// between items.
					for ( int i = 0, e = playlist.size(); i < e && !isCancelled(); i++ )
					{
						AudioItem item = playlist.getItem( i );

						if ( item != null )
						{
							String fromUriStr = item.url;
							boolean isAudioItemCurrent = item.isSameAs( currentItem );

							if ( activity.audioCacheService.isDownloaded( fromUriStr ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( fromUriStr );

								// An available entry whose file is gone is marked unavailable; a
								// DOWNLOADED entry not yet available becomes available when its
								// file exists and falls back to NONE when it does not.
								if ( cacheItem.available )
								{
									boolean fileFound = newShouldCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File( activity.audioCacheService.getPath( cacheItem.fileName ) ).exists();

									if ( !fileFound )
									{
										activity.audioCacheService.setAvailable( fromUriStr, false );
										situationUpdated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean fileFound = newShouldCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File( activity.audioCacheService.getPath( cacheItem.fileName ) ).exists();

									if ( fileFound )
									{
										activity.audioCacheService.setAvailable( fromUriStr, true );
									}
									else  // revert to NONE
									{
										activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.NONE );
									}

									situationUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading when the queue flag is on;
								// PLAYING or STREAMING marks on any row that is not the current
								// track become STOPPED.
								if ( isWifiOnly && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.source.isLive() )
									{
										activity.audioCacheService.downloadFile( item.url );
									}
								}
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
										( !gotCurrentItem || !isAudioItemCurrent ) )
								{
									activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.STOPPED );
									situationUpdated = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// it is.
							if ( gotCurrentItem && isAudioItemCurrent )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.PLAYING );
									}

									situationUpdated = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.PAUSED );
									situationUpdated = true;
								}
							}
						}
					}
				}
				else  // service is not yet running
				{
					// With no service reference only the file checks run; play states are not
					// touched.
					for ( int i = 0, e = playlist.size(); i < e && !isCancelled(); i++ )
					{
						AudioItem item = playlist.getItem( i );

						if ( item != null )
						{
							String fromUriStr = item.url;

							if ( activity.audioCacheService.isDownloaded( fromUriStr ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( fromUriStr );

								if ( cacheItem.available )
								{
									boolean fileFound = newShouldCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File( activity.audioCacheService.getPath( cacheItem.fileName ) ).exists();

									if ( !fileFound )
									{
										activity.audioCacheService.setAvailable( fromUriStr, false );
										situationUpdated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean fileFound = newShouldCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File( activity.audioCacheService.getPath( cacheItem.fileName ) ).exists();

									if ( fileFound )
									{
										activity.audioCacheService.setAvailable( fromUriStr, true );
									}
									else  // revert to NONE
									{
										activity.audioCacheService.setStatus( fromUriStr, CacheItem.CacheState.NONE );
									}

									situationUpdated = true;
								}
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask returns Object.
			return new Boolean( situationUpdated );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			boolean situationUpdated = ( (Boolean)result ).booleanValue();

			// Rows are redrawn only if something changed and the task was not cancelled.
			if ( !isCancelled() && situationUpdated && activity.playlistView != null )
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
