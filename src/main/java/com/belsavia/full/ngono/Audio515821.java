/*
 * Shows a playlist of audio tracks in a RecyclerView and controls a bound player service and a
 * bound cache service. It talks to them through start intents and direct calls. onStart binds both
 * services and registers local broadcast receivers for player state, ringtone results and
 * playlist-manager results; onStop unbinds them and unregisters the receivers. The playlist is
 * either built directly from resource arrays or loaded or expanded by a playlist manager service,
 * which answers by broadcast; the activity then adopts the new playlist and hands it to the
 * player. Shuffle and repeat modes are kept in shared preferences and copied onto playlists, while
 * track info is fetched by background tasks and shown in dialogs.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio515821 extends AndromoActivity 
implements 
	View.OnClickListener, 
	PlaylistAdapter.OnTrackSelectedListener, 
	PlaylistAdapter.OnTrackContextMenuListener 
{
	/**
	 *  
	 */
	@Override
	protected void setContentView()
	{
		// Supplies the activity layout; onCreate later expects the recycler, the music_controls
		// stub and the contentAdLayout in it, and calls recyclerView methods without a null check.
		setContentView( R.layout.audio_main );
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	protected boolean isParentReachable() 
	{
		// Up navigation is offered only when the shared static theme checker reports the material
		// theme for this activity.
		return themeChecker.matchesTheme( this, "material" );
	}

	/**
	 * 
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// The base class's delayed-ad work runs first, then ads are attached to contentAdLayout,
		// the same layout onCreate attaches to.
		super.onDelayedAdLoad();
		
		//Load the delayed ads.
		AdManager.attach( this, (LinearLayout) findViewById( R.id.contentAdLayout ));
	}

	//--------------------------------------------------------------------------
	
	/**
	 *  
	 */
	private static boolean enabled = true;
	
	/**
	 * 
	 * @see AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
	
	/**
	 * 
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * 
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * 
     */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int defaultTrackColor )
	{
		// A swatch of -1 means no toolbar color was found, so the stored toolbar color and the
		// controls background stay as they were; applyThemeColors still runs with the track color,
		// where -1 means the color is taken from the toolbar theme instead.
		if( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			
			// The controls bar comes from the stub inflated in onCreate and may be missing, so it
			// is checked before being tinted.
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if( musicControls != null )
				musicControls.setBackgroundColor( toolbarColor );
		}

		applyThemeColors( defaultTrackColor ); 
	}
	
    /**
     * Gets the name for tracking the activity in analytics.
     */
	@Override
    protected String getActivityTitleForAnalytics()
    {
    	// The activity title string doubles as the analytics name, so renaming the title resource
    	// also changes what analytics records.
    	return getString( R.string.Audio515821_activity_title );
    }

   /**
     *
     */
    private static String getEventName()
    {
    	// Lower-casing the literal "Audio" and appending "_event" gives "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Last usable swatch color from onToolbarSwatchReady; it is only read back to color the music
     * controls bar.
     */
    private int toolbarColor; 
    
	//--------------------------------------------------------------------------
	// Configuration changes

	@Override
    protected void onUserLeaveHint()
	{
	}
    
    /**
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
	protected void onPause()
    {
    	// Runs on every trip out of the foreground, so the list scroll position and the playlist's
    	// playback state and current track are on disk before the activity can be stopped or
    	// killed.
    	super.onPause();

    	savePlaybackState();
    	// onRetainCustomNonConfigurationInstance sets this flag during a configuration change; it
    	// is cleared again at the next pause.
    	configChanging = false;
    }

    /**
     * 
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    /**
     * 
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) 
    {
    	super.onRestoreInstanceState( savedInstanceState );
    }
    
    /**
     * 
     */
    @Override
    public void onSaveInstanceState( Bundle bundle ) 
    {
    	// Every key written here is read back in onCreate under the same string, so a key renamed
    	// in one place must be renamed in the other.
    	super.onSaveInstanceState( bundle );

		// The item whose info was being fetched is saved so onCreate can treat the info flow as
		// still being restored even if the info dialog itself was not showing.
		if( gettingTrackInfo != null )
			bundle.putParcelable( "GettingTrackInfo", gettingTrackInfo );
		
		// Holds the last stream url whose status page was reported as unavailable, so after
		// recreation the same url is not asked again.
		bundle.putString( "LastBad7Html", lastBadHtml );

        bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null )
        {
        	//Record the position the user was at.
        	final View scrollView = trackInfoView.findViewById( R.id.scrollview );
        	if( scrollView != null )
        	{
        		trackInfoScrollY = scrollView.getScrollY();
        		bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
        	}
        }
        
        // Dialog texts are saved as plain strings so onPrepareDialog can refill the info dialog
        // after recreation without starting another fetch.
        bundle.putString( "TrackInfoTitle", trackInfoTitle );
        bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
        bundle.putString( "TrackInfoArtist", trackInfoArtist );
        bundle.putString( "TrackInfoYear", trackInfoYear );
        bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        bundle.putString( "TrackInfoDescription", trackInfoDescription );
        // The refresh flags survive recreation so onCreateOptionsMenu can show the refresh spinner
        // once the new menu exists.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Restored in onCreate through setTrackTitle, which puts the text back into the title
        // view.
        bundle.putString("StatusText", statusText);
    }

    /**
     * 
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	// Only the write-settings screen result is handled; the result code is ignored and the
    	// permission is checked again with canWriteSettings, so the outcome depends on the real
    	// setting and not on what the screen returns.
    	switch( requestCode )
    	{
	    	case REQUEST_WRITE_SETTINGS:
	    		// On success the flow goes on to the storage-permission step with the request and
	    		// track saved before the settings screen opened; a -1 in either means nothing is
	    		// pending. On refusal the pending request is dropped.
	    		if( canWriteSettings() )
	    		{
	    			//Successful; handle the write settings permission.
	    			if( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
	    				handleStoragePermission( pendingPermissionRequest, pendingTrackIndex );
	    		}
	    		else
	    		{
	    			pendingPermissionRequest = -1;
	    			pendingTrackIndex = -1;
	    		}
	    		break;
    	}

    	// The base class receives every result, including the write-settings one handled above.
    	super.onActivityResult( requestCode, resultCode, data );
    }
    
    /**
     * 
     */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; the flag stays
        // set until the next onPause.
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * 
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
	@Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) 
    {
        // The request codes are the SET_*_REQUEST values passed to requestPermissions in
        // handleStoragePermission, and each one maps to a single RingtoneManager type. An empty
        // grantResults array, as in an interrupted request, is treated as a refusal.
        switch( requestCode )
        {
            case SET_RINGTONE_REQUEST:
            	if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            		setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
                
            case SET_NOTIFICATION_REQUEST:
            	if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            		setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
                
            case SET_ALARM_REQUEST:
            	if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            		setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
                
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // The pending request and track are cleared after any permission result, including codes
        // handed to the base class, so a later request starts from -1.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

	//--------------------------------------------------------------------------
	// Orientation handling
	
    private int displayRotation = -1;

	/**
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() 
	{
		// The player type is read from preferences again on each start, so a changed setting takes
		// effect the next time the activity becomes visible.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType( this );

		// bindRequested stops a second bind while the first is still connecting, because
		// playerBound only becomes true later in onServiceConnected; onStop clears both flags.
		if( !playerBound && !bindRequested )
		{
			bindRequested = true;
			
			//Bind to the audio player.
			final Intent player = new Intent( "com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class ); 
			// The bind intent carries player type 0, whatever value was read from preferences
			// above.
			player.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
			
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
			// arrives later on the main thread and does the real setup.
			bindService( player, playerConnection, Context.BIND_AUTO_CREATE );  
		}
		
		//Bind to the audio cache.
		if( !cacheBound && !cacheBindRequested )
		{
			// Uses the same two-flag guard as the player binding; once connected, the cache
			// connection starts a task that brings the row cache states up to date.
			cacheBindRequested = true;
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		
		//Register to receive broadcasts from the audio player.
		if( audioServiceReceiver == null )
		{
			// The receiver is created only when none is registered, and onStop unregisters it and
			// sets it to null, so each start and stop pair registers it exactly once. Local
			// broadcasts reach only receivers inside this app process.
			final IntentFilter receiverFilter = new IntentFilter( "com.belsavia.full.ngono.broadcast.STATE_CHANGED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.broadcast.POSITION_CHANGED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.broadcast.TRACK_CHANGED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, receiverFilter );
		}

		// Catches the results that SetRingtoneService broadcasts after setRingtone starts it.
		if( ringtoneReceiver == null )
		{
			final IntentFilter receiverFilter = new IntentFilter( "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET" );
			receiverFilter.addAction( "com.belsavia.full.ngono.SetRingtoneService.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, receiverFilter );
		}

		if( playlistReceiver == null )
		{
			// These actions are the answers from the playlist manager to the load, save and expand
			// requests sent by loadPlaylist, savePlaylist and expandPlaylist.
			final IntentFilter receiverFilter = new IntentFilter( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			receiverFilter.addAction( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, receiverFilter );
		}

		// Runs before any service connection has arrived on a first start, so the screen may show
		// the no-track state until onServiceConnected calls updatePlayerUi again.
		updatePlayerUi();
	}

	/**
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() 
	{
		// Only an expandable playlist is saved, and only when the manager is not already saving or
		// expanding, so a running job is not overlapped.
		super.onStop();
		
		//If the playlist can be expanded, save it now (but don't stop playback).
		if( playlistExpandable && !Audio515821_PlaylistManager.isSavingOrExpanding( this ))
			savePlaylist();
		
		// The cache refresh task holds its own reference to the cache service, so it is cancelled
		// before that service is unbound.
		if( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		
		// A binding that was requested but has not connected yet is also released, which keeps the
		// next onStart free to bind again.
		if( cacheBound || cacheBindRequested )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBindRequested = false;
		}
		
		if( playerBound || bindRequested )
		{
			unbindService( playerConnection );
			playerBound = false;
			bindRequested = false;
		}
		
		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		
		if( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the next start; a null
		// seekBar also makes any queued progressUpdater run return without rescheduling.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the refresh spinner and clears startProgressWhenReady so a stopped screen does
		// not restore a stale spinner.
		hideRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		// Only an expandable playlist is re-checked. An EXPANDED status expands again, and a SAVED
		// status reloads the file if it is at most 86400000 ms old (24 × 60 × 60 × 1000, one day).
		super.onRestart();
		
		if( playlistExpandable )
		{
			AdManager.refresh();
			
			final PlaylistStatus status = Audio515821_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				// The return keeps an already expanded list from also being loaded from the saved
				// file.
				return;
			}
			
			if( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	protected void onDestroy()
	{
		//Cancel running tasks.
		if( trackInfoTask != null )
		{
			// The info task is cancelled and its item cleared so a late result does not try to
			// show dialogs on a destroyed activity.
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		
		if( blinker != null )
		{
			// Stopping the blinker keeps its runnable from toggling the time view after the
			// activity is gone.
			blinker.stop();
		}
		audioService = null;
		
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	// Broadcast Receivers
	
	/**
	 * 
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			
			if( "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals( action ))
			{
			}
			else if( "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals( action ))
			{
			}
		}
	}
	
	/**
	 * 
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{			
		/**
		 * The main receiver that handles all messages broadcast from 
		 * the playlist manager.
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Messages arrive on the main thread through the local broadcast manager, so the
			// playlist field, the adapter and the service can be touched directly. A loaded or
			// expanded playlist replaces the current one, while a NOT_LOADED answer triggers an
			// expansion.
			final String action = intent.getAction();
			
			// The "same playlist" test is taken before the playlist field is replaced; a service
			// with no playlist counts as the same, so it is given the new list too.
			if( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				//If the audio service is already playing the playlist, try to continue where it left off.
				final boolean playingSamePlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
	
				//Save the shuffle mode and repeat mode from the playlist that is being replaced (if any).
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read from preferences before the swap and written onto the incoming
				// playlist, so a saved or expanded file cannot override the user's current shuffle
				// and repeat choice.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				//Update from the loaded playlist.
				final Playlist loadedPlaylist = Audio515821_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					// From here on, the playlist field is the loaded list, so
					// syncServicePlaylist's equals(playlist) test compares the service list with
					// this list itself.
					playlist = loadedPlaylist;
					
					//Restore the modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hands the loaded list to the service, carrying over the index of the track
					// the service is playing when the lists match.
					syncServicePlaylist( playlist );
					
					//Update the UI.
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
	
					// The loaded list is written back through the manager, now with the modes
					// applied above.
					savePlaylist(); 
					
					//If the audio player is already playing this playlist, set its reference.
					if( playingSamePlaylist )
					{
						audioService.setPlaylist( playlist );
						// A startIndex of 0 goes to the service together with the list, as in
						// every other place this activity sets the service playlist.
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					
					//If the service is paused, reestablish the blinking.
			        if( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			        {
			    		// A paused service is shown by a blinking elapsed time; the blink is
			    		// restarted after the list swap because updatePlayerUi may have stopped
			    		// it.
			    		if( blinker != null )
			    			blinker.start();
			        }
				}
			}
			else if( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				//The playlist was not already expanded and saved, so it must be expanded.
				expandPlaylist();	
			}
			else if( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				//If the audio service is already playing the playlist, try to continue where it left off.
				final boolean playingSamePlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
	
				//Save the shuffle mode and repeat mode from the playlist that is being replaced (if any).
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Works like the loaded branch, except the list is not saved here, since the
				// expand request already asks the manager to save after expanding.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				//Update from the expanded playlist.
				final Playlist loadedPlaylist = Audio515821_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					
					//Restore the modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist( playlist );
					
					//Update the UI.
					refreshPlaylistView(); 
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
		
					//If the audio player is already playing this playlist, set its reference.
					if( playingSamePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				
				// The spinner started by expandPlaylist is hidden even if the manager returned no
				// playlist.
				hideRefreshProgress();
			}
			else if( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
			}
			else if( "com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				// The status extra holds a PlaylistStatus name, and valueOf throws for a name that
				// is not a constant. Only an expansion error needs action: it hides the spinner
				// that expandPlaylist started.
				final String extra = intent.getStringExtra( "com.belsavia.full.ngono.PlaylistManager.extra.STATUS" );
				if( extra != null )
				{
					final PlaylistStatus status = PlaylistStatus.valueOf( extra );
					
					switch( status )
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * The main receiver that handles all messages broadcast from the audio player.
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Player broadcasts are dropped entirely unless the service is playing this screen's
			// list, so a service playing another list never moves this seek bar or title.
			final String action = intent.getAction();
			
			if( !isPlayingCurrentPlaylist() ) 
				return;
			
			if( "com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals( action ))
			{
				final String extra = intent.getStringExtra( "com.belsavia.full.ngono.extra.STATE" );
				intent.getIntExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
				// The state extra is a PlaybackState name; Enum.valueOf throws on null or on an
				// unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( extra );
				
				switch( state )
				{
				case Stopped:
		            // onStop sets seekBar to null, so it is looked up again before it is reset to
		            // zero.
		            if( seekBar == null )
		            	seekBar = (SeekBar) findViewById( R.id.seekbar ); 
		            
		            if( seekBar != null )
		                seekBar.setProgress( 0 );
		            
		            setCurrentTimeText( "0:00" );
		            
					//Indicate that there is no current track.
					updatePlayPauseButtons( false );
					stopBlinking();
					
					// On stop the title is blanked unless it already shows the no-track text.
					if( statusText != null && !statusText.equals( getString( R.string.no_track )))
						setTrackTitle( "" );
					break;
				// Preparing shows the new title and the pause button, stops any blink and resets
				// the bar and time to zero.
				case Preparing:
					if( audioService != null )
						setTrackTitle( audioService.getTrackTitle() );
					updatePlayPauseButtons( true );
					stopBlinking();

		            if( seekBar != null )
		                seekBar.setProgress( 0 );
		            setCurrentTimeText( "0:00" );
					break;
				case Playing:
					// updatePlayerUi refreshes the bar, the times and the title, and starts
					// progressUpdater again, which ticks once a second while playing.
					updatePlayerUi();
					updatePlayPauseButtons( true );
					stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and starts blinking the elapsed time; the
					// Playing and Preparing states stop the blink.
					updatePlayPauseButtons( false );
					
            		if( blinker != null )
            			blinker.start();
					break;
				default:
					break;
				}
				
	        	// Rows are redrawn after every state change so per-row play indicators follow the
	        	// service.
	        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if( adapter != null )
	        		adapter.notifyDataSetChanged();
			}
			else if( "com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals( action ))
			{
		        if( seekBar != null )
		        {
		        	// The position uses the same unit as the bar's maximum, which updatePlayerUi
		        	// takes from getDuration, and TimeFormat turns it into the elapsed label.
		        	final int position = intent.getIntExtra( "com.belsavia.full.ngono.extra.SEEK_POSITION", 0 );
		        	
		            seekBar.setProgress( position );
		            setCurrentTimeText( TimeFormat.format( position ));
		        }
			}
			else if( "com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String extra = intent.getStringExtra( "com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT" );
				
				// An empty text becomes the no-track string. A non-empty text is blanked while the
				// service is stopped, unless the title already shows no-track, which matches the
				// Stopped branch above.
				if( extra == null || extra.length() == 0 )
					extra = getString( R.string.no_track );
				else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track )))
					extra = "";
				
				setTrackTitle( extra );  
			}
			else if( "com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals( action ))
			{
			}
			else if( "com.belsavia.full.ngono.broadcast.ERROR".equals( action ))
			{
				// A player error message replaces the title; a missing message leaves the title as
				// it was.
				final String extra = intent.getStringExtra( "com.belsavia.full.ngono.extra.ERROR_MESSAGE" );
				if( extra != null )
					setTrackTitle( extra );  
			}
		}
	}
	
	/**
	 * 
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{			
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	//--------------------------------------------------------------------------
	// Permissions
	
	private int pendingPermissionRequest = -1;
	
	/**
	 * The request code and track index are held across the dialogs, the settings screen and the
	 * permission callback; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	
    /**
     * 
     */
    private void requestWriteSettingsPermission( final int settingPermissionRequest, final int trackIndex )
    {
    	// The pending request is stored first because the work resumes in onActivityResult after
    	// the system settings screen returns, not in this method.
    	pendingPermissionRequest = settingPermissionRequest;
    	pendingTrackIndex = trackIndex;
    	
        showConfirmDialog(
			getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{				
				@Override
	            public void onClick( DialogInterface dialog, int which )
	            {
	            	switch( which )
	            	{
		                // OK opens the system write-settings screen for this package, and
		                // onActivityResult handles the result under REQUEST_WRITE_SETTINGS.
		                case DialogInterface.BUTTON_POSITIVE:
		                {
							//Request permission.
			    			final Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
			    			settingsIntent.setData( Uri.parse( "package:com.belsavia.full.ngono" ));
			    			startActivityForResult( settingsIntent, REQUEST_WRITE_SETTINGS );
							break;
		                }
		                
		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		        			// Cancel, and any other button value, drops the pending request so a
		        			// later grant does not set an old track.
		        			pendingPermissionRequest = -1;
		        			pendingTrackIndex = -1;
		                	break;
	            	}
	            }
			},
			new DialogInterface.OnCancelListener()
			{				
				@Override
	            public void onCancel( DialogInterface dialog )
	            {
        			// Dismissing with back or by touching outside also clears the pending request.
        			pendingPermissionRequest = -1;
        			pendingTrackIndex = -1;
	            }
			}
        );
    }
	
    /**
     * 
     */
    private void handleStoragePermission( int settingPermissionRequest, int trackIndex )
    {
    	// Entered once write-settings is available. If storage write is already granted, the sound
    	// is set at once. Otherwise permission is requested, with a rationale dialog first when
    	// the system asks for one, and the flow ends in onRequestPermissionsResult.
    	pendingPermissionRequest = settingPermissionRequest;
    	pendingTrackIndex = trackIndex;
    	
    	//Check if the app has permission to write to the external storage.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
        	//Permission has not been granted; explain to the user if needed and then request permission from the user.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                showConfirmDialog(
                	getString( R.string.file_save_permission_request ),
        			new DialogInterface.OnClickListener()
        			{				
        				@Override
        	            public void onClick( DialogInterface dialog, int which )
        	            {
        	            	switch( which )
        	            	{
	        	                case DialogInterface.BUTTON_POSITIVE:
	        	                    // The stored pending code is used as the request code, so
	        	                    // onRequestPermissionsResult maps it back to the same sound
	        	                    // type.
	        	                    ActivityCompat.requestPermissions( Audio515821.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
	        						break;
	        	                
	        	                case DialogInterface.BUTTON_NEGATIVE:
	        	                default:
	                    			pendingPermissionRequest = -1;
	                    			pendingTrackIndex = -1;
	        	                	break;
        	            	}
        	            }
        			},
        			new DialogInterface.OnCancelListener()
        			{				
        				@Override
        	            public void onCancel( DialogInterface dialog )
        	            {
                			pendingPermissionRequest = -1;
                			pendingTrackIndex = -1;
        	            }
        			}
                );
            }
            else
                //Request permission. The result is received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, settingPermissionRequest );
        }
        else
        {
        	//Run the method to set the ringtone or notification sound.
        	switch( settingPermissionRequest )
        	{
	        	// Each request code matches one RingtoneManager type; an unknown code does nothing
	        	// but still clears the pending state below.
	        	case SET_RINGTONE_REQUEST:
	        		setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
	        		break;
	        		
	        	case SET_NOTIFICATION_REQUEST:
	        		setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
	        		break;
	        		
	        	case SET_ALARM_REQUEST:
	        		setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
	        		break;
	        		
	        	default:
	        		break;
        	}
        	
			// The request has been carried out, so nothing is left pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
    	}
    }

    /**
     * 
     */
    private void showConfirmDialog( final String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
    	// One click listener serves both buttons and tells them apart by the which argument; the
    	// cancel listener covers back presses and touches outside the dialog.
    	final AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	
    	builder
        	.setMessage( prompt )
        	.setPositiveButton( android.R.string.ok, clickListener )
        	.setNegativeButton( android.R.string.cancel, clickListener )
        	.setOnCancelListener( cancelListener );

		builder.create().show();
    }
	
	//--------------------------------------------------------------------------
	// Services
	
	private boolean playerBound = false, bindRequested = false;
	
	/**
	 * Set at the start of onCreate and needed by onStart and onStop to register and unregister the
	 * three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	//--------------------------------------------------------------------------
	// Broadcast Receivers

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which onStart and
	 * onStop rely on to avoid registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	//--------------------------------------------------------------------------
	// Bound Services

	private AudioService audioService;
	/**
	 * Set when the cache connection arrives; the context-menu cache actions fall back to start
	 * intents while it is null.
	 */
	private AudioCacheService cacheService;
	
	private CacheBinding pendingTask;
	
	/**
	 * Both start as the same translucent white until applyThemeColors sets them: activeColor tints
	 * the enabled controls, and inactiveColor tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	
	/**
	 * Connects to the player service
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName source, IBinder service )
		{
			// The service is reached through the reference carried by the binder; audioService may
			// still be null afterwards, and the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) service ).serviceRef.get();
			playerBound = true;
			
	        // The seek bar, times and title are refreshed now that the service state can be read.
	        updatePlayerUi();
			
			//If the player is paused on the current playlist, blink the time text.
			if( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
        		if( blinker != null )
        			blinker.start();
			}
			
			//Initialize player with a playlist if it hasn't been initialized.
			if( playlist != null && audioService != null )
			{
				// A service with no tracks gets this activity's list without autostart. A service
				// already holding an equivalent list keeps its own instance, and the activity and
				// adapter adopt that object so both sides share one list.
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}
				else if( playlist.isSameAs( servicePlaylist ))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
					
					//Update the adapter's track list.
			        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if( adapter != null )
						adapter.setPlaylist( servicePlaylist );
				}

				// An explicit AutoPlayTrack from the launch intent comes first. Otherwise
				// autoPlayPending, set on a fresh launch that did not come from the notification,
				// starts track 0.
				if( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					// This parses as isStopped() || (isPaused() && !isPlayingCurrentPlaylist()):
					// track 0 starts when the service is stopped, or paused on another list, but
					// not when it is paused on this one.
					if( audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist() )
						playTrack( 0 );
					autoPlayPending = false;
				}
			}
			
			// The indicators are redrawn from preferences, which hold the user's modes whatever
			// the service reports.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName source )
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			playerBound = false;
		}
	};

	/**
	 * Connects to the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName source, IBinder service )
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service ).serviceRef.get();
			cacheBound = true;

			// The cache is switched to its shared data file before loadIfNotFound is called with
			// this screen's own file name.
			cacheService.switchFile( "audio_cache.dat" );
			
			cacheService.loadIfNotFound( "Audio515821_cache.dat" );
			
			// The rows' cache states are brought up to date with the cached files.
			cacheTask = new RefreshCacheTask();
			// The task copies the playlist and both services when it is created on the main
			// thread, and is kept in cacheTask so onStop can cancel it.
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName source )
		{
			//The service will only be disconnected unexpectedly by the system (freeing resources or crashing).
			cacheBound = false;
			
			// A system disconnect leaves no cache connection, so the pending binding task is
			// dropped with it.
			pendingTask = null;
		}
	};

    /**
     * 
     */
    private boolean cacheBound, cacheBindRequested;
	
    /**
     * Feature switches for the context and options menus; they start true and nothing in this
     * class changes them. The ringtone item is shown only when the device also has telephony.
     */
    private boolean 
		ringtoneEnabled = true, 
		notificationEnabled = true, 
		alarmEnabled = true, 
		shareEnabled = true,
		shareMenuEnabled = true;

	//--------------------------------------------------------------------------
	// Private class instances
	
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run() 
		{
			// Each tick flips the elapsed-time view between visible and invisible; stopBlinking
			// makes it visible again.
			if( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Visibility that the next blink tick will apply, flipped after each tick.
	 */
	private boolean blinkState = false;
	
	/**
	 * Create a handler to handle posting runnables from background threads to the UI thread
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Reschedules itself once a second through the seek bar while the service plays, and stops on
	 * its own when playback stops, the service is gone, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Updates the UI using information from the player service.
		 */
		@Override
		public void run()
		{
			if( audioService == null )
				return;
			
            if( seekBar == null )
            	return;
            
        	int pos = audioService.getPosition();
        	// A position of -1 means the service has none, so the label reads 0:00 instead of a
        	// formatted time.
        	if( pos != -1 )
        	{
        		seekBar.setProgress( pos );
        		setCurrentTimeText( TimeFormat.format( pos ));
        	}
        	else
        	{
        		seekBar.setProgress( pos );
        		setCurrentTimeText( "0:00" );
        	}
        			
        	//If the service is playing, keep updating the seek bar every second.
        	if( audioService.isPlaying() )
        		seekBar.postDelayed( this, 1000 );
		}
	};

	/**
	 * Brings the cache states of the playlist items up to date.
	 */
	final class RefreshCacheTask extends AsyncTask< Object, Void, Object >
	{
		// Taken on the UI thread when the task is created, so the loop works on one consistent set.
		private final Playlist playlist = Audio515821.this.playlist;
		private final AudioCacheService cacheService = Audio515821.this.cacheService;
		private final AudioService audioService = Audio515821.this.audioService;
		
		@Override
		protected Object doInBackground( Object[] params )
		{
			// Becomes true when any row's cache state changes, so onPostExecute redraws the list
			// only when needed.
			boolean refresh = false;
			
			if( playlist != null && cacheService != null )
			{
				// keepFiles decides whether cached files count at all; autoDownload decides
				// whether queued entries are started here.
				final boolean keepFiles = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isQueueEnabled();
				
				if( audioService != null )
				{
					//Check every item, taking the currently playing track into account.
					final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
					// When the service plays another list, the empty item is used for now-playing,
					// so isSameAs matches no row.
					final AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					// The loop checks isCancelled on each step, so onStop's cancel ends it early.
					for( int i = 0, size = playlist.size(); i < size && !isCancelled(); ++i )
					{
						final AudioItem item = playlist.getItem( i );
						
						if( item == null )
							continue;
						
						// The track url is the key for every cache lookup and update.
						final String key = item.url;
                        final boolean isNowPlaying = item.isSameAs( nowPlaying );
						
						if( cacheService.isDownloaded( key ))
						{
							final CacheItem cache = cacheService.getItem( key );
							
							if( cache.available )
							{
								// A row marked available loses that mark when caching is off or
								// its file is gone, for example after the user cleared storage.
								if( !( keepFiles && isCachedFileAvailable( cache.fileName )))
								{
									cacheService.setAvailable( key, false );
									refresh = true;
								}
							}
							else if( cache.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A downloaded row not marked available becomes available again if
								// caching is on and the file exists; otherwise it falls back to
								// NONE.
								if( keepFiles && isCachedFileAvailable( cache.fileName ))
									cacheService.setAvailable( key, true );
								else
									cacheService.setStatus( key, CacheItem.CacheState.NONE );
								
								refresh = true;
							}

							// dbState comes from the CacheItem fetched at the start of this row.
							final CacheItem.CacheState dbState = cache.state;
							
							// Queued rows are downloaded only when queueing is enabled and the
							// track is cacheable and not live.
							if( autoDownload && dbState == CacheItem.CacheState.QUEUED )
							{
								if( item.isCacheable() && !item.source.isLive() )
									cacheService.downloadFile( item.url );
							}
							else if(( dbState == CacheItem.CacheState.PLAYING || dbState == CacheItem.CacheState.STREAMING ) && ( !samePlaylist || !isNowPlaying ))
							{
								// A PLAYING or STREAMING mark on a row that is not the now-playing
								// track is left over from earlier playback, so it is reset to
								// STOPPED.
								cacheService.setStatus( key, CacheItem.CacheState.STOPPED );
								refresh = true;
							}
						}
						
						// The now-playing row gets STREAMING or PLAYING while playing, or PAUSED
						// while paused; in any other state it is skipped and its status is not
						// changed.
						if( samePlaylist && isNowPlaying )
						{
							if( audioService.isPlaying() )
							{
								cacheService.setStatus( key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
							}
							else
							{
								if( !audioService.isPaused() )
									continue;
								
								cacheService.setStatus( key, CacheItem.CacheState.PAUSED );
							}
							
							refresh = true;
						}
					}
				}
				else
				{
					//Check every item in the playlist using the cache DB.
					for( int i = 0, size = playlist.size(); i < size && !isCancelled(); ++i )
					{
						final AudioItem item = playlist.getItem( i );
						
						if( item == null )
							continue;
						
						final String key = item.url;
						if( cacheService.isDownloaded( key ))
						{
							final CacheItem cache = cacheService.getItem( key );
							
							if( cache.available )
							{
								// With no player service there is no now-playing row; only file
								// availability is reconciled, and rows that are already consistent
								// are skipped.
								if( keepFiles && isCachedFileAvailable( cache.fileName ))
									continue;
								
								cacheService.setAvailable( key, false );
							}
							else
							{
								// A row that is neither available nor DOWNLOADED has nothing to
								// reconcile.
								if( cache.state != CacheItem.CacheState.DOWNLOADED )
									continue;
								
								if( keepFiles && isCachedFileAvailable( cache.fileName ))
									cacheService.setAvailable( key, true );
								else
									cacheService.setStatus( key, CacheItem.CacheState.NONE );
							}
							
							refresh = true;
						}
					}
				}
			}
			else if( playlist != null )
			{
			}
			
			// The flag is boxed for the Object result and unboxed again in onPostExecute.
			return new Boolean( refresh );
		}

		@Override
		protected void onPostExecute( Object result ) 
		{
			final Boolean reload = (Boolean)result;
			// The list is redrawn only when a row changed and the recycler still exists.
			if( !isCancelled() && reload && recyclerView != null )
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

	private RefreshCacheTask cacheTask;
	
	/**
	 * Checks whether the cached file with the given name exists.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		// A null or empty name, or a missing cache service, counts as no file; otherwise the cache
		// service supplies the full path that is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File( cacheService.getPath( fileName )).exists();
	}
	
	//--------------------------------------------------------------------------
	// Layout Elements

    protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; savePlaybackState and refreshPlaylistView use it to save and restore
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null until the menu is built, or when refresh is not offered, in
	 * which case showRefreshProgress only records startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady asks onCreateOptionsMenu to expand the spinner once the menu exists;
	 * needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
    private TextView trackTitleView;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

	//Store whether the playlist could possibly be expanded.
	private boolean playlistExpandable, autoPlayPending;
	
	//--------------------------------------------------------------------------
	// Popups

	/**
	 * 
	 */
	View trackInfoView;
	
	/**
	 * 
	 */
	int trackInfoScrollY;
	
    /**
     * Contents of the info dialog, written by showTrackInfo on the main thread, read by
     * onPrepareDialog, and saved across recreation.
     */
    String 
		trackInfoTitle,
    	trackInfoAlbum, 
    	trackInfoArtist, 
    	trackInfoYear, 
    	trackInfoShoutcast, 
    	trackInfoDescription;
	
    /**
     * Last text given to setTrackTitle; it is compared with the no_track string to tell whether a
     * real title is showing.
     */
    private String statusText;
    
    /**
     * 
     */
    boolean showingTrackInfo;
    
    /**
     * Item whose info is being fetched; it is set from the context menu and cleared by
     * showTrackInfo, by a failed asset open or by cancelling the wait dialog.
     */
    AudioItem gettingTrackInfo;

	/**
	 * 
	 */
	volatile String lastBadHtml;
	
	/**
	 * 
	 */
	TrackInfoTask trackInfoTask;
	
	//--------------------------------------------------------------------------

	/**
	 * 
	 */
	private static final int
		//Ringtone setting permissions
		SET_RINGTONE_REQUEST = 1,
		SET_NOTIFICATION_REQUEST = 2,
		SET_ALARM_REQUEST = 3,
		
		REQUEST_WRITE_SETTINGS = 50,
		
		//Context menu groups
		RINGTONE_ID = 1,
		NOTIFICATION_ID = 2,
		ALARM_ID = 3,
		SHARE_ID = 4,
		TRACK_INFO_ID = 6,
		DOWNLOAD_ID = 11,
		QUEUE_DOWNLOAD_ID = 12,
		CANCEL_ID = 13,
		PLAY_ID = 14,
		PLAY_LOCAL_ID = 15,
		PAUSE_ID = 16,
		STOP_ID = 17,
		RESET_PROGRESS_ID = 18,
		DELETE_ID = 19
	;

	/**
	 * Label id for the default share text, resolved once in onCreate while it is still -1.
	 */
	private int fallbackId = -1;
	
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once per id
	 * until it is removed, and onPrepareDialog runs before each show.
	 */
	final static private int 
		DIALOG_TRACK_INFO = 2, 
		DIALOG_WAIT_FOR_TRACK_INFO = 3; 

	/**
	 * List shown by the adapter. It is replaced by manager broadcasts and may be swapped for the
	 * service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * View fields are looked up lazily, and seekBar and trackTitleView are also cleared in onStop
	 * and playTrack.
	 */
	private SeekBar seekBar;  
	private ImageButton playButton,  pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView; 
	   
    /**
     * Stores whether the app is playing back with the internal player or an external app.
     */
    private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Stores the track index that should be played when the player service is ready.
	 */
	private int autoPlayTrack = -1;

    /**
     * 
     */
    private boolean canWriteSettings()
    {
    	boolean hasPermission = true;
    	
        // Before API 23 the write-settings permission is granted at install time, so only newer
        // systems need the runtime check.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
        	hasPermission = Settings.System.canWrite( this );
        
        return hasPermission;
    }

    /**
     * 
     */
    private boolean hasTelephony()
    {
    	final TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    	// A missing telephony manager counts as having telephony; otherwise any phone type other
    	// than NONE does.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * 
     */
    private void showRefreshProgress()
    {
    	// The refresh action view is expanded to act as a spinner; before the menu exists, the
    	// request is remembered for onCreateOptionsMenu.
    	if( refreshItem != null )
    	{
    		MenuItemCompat.expandActionView( refreshItem );
    		startProgressWhenReady = false;
    	}
    	else
    		startProgressWhenReady = true;
    }
    
    private void hideRefreshProgress()
    {
    	if( refreshItem != null )
    		MenuItemCompat.collapseActionView( refreshItem );
    	// Cleared in either case so a menu built later does not show the spinner again.
    	startProgressWhenReady = false;
    }
    
    private void updatePlayerUi()
    {
        // The seek bar is looked up on each call because onStop may have cleared it.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            // The controls are live only when the service is playing this screen's list; otherwise
            // everything resets to the no-track state.
            if( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
            	
            	if( audioService.hasTrack() )
            	{
            		// The bar's maximum is the track duration, so seek and position values share
            		// its unit.
            		seekBar.setMax( audioService.getDuration() );
                
            		//Avoid changing the status text if it already has the correct value.
            		if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track )))
            			setTrackTitle( audioService.getTrackTitle() );
                	
                	// A position of -1 means none, which shows as 0 on the bar and as "0:00" in
                	// the label.
                	int elapsed = audioService.getPosition();
                	String elapsedText;
                	
                	if( elapsed != -1 )
                	{
                		seekBar.setProgress( elapsed );
                		elapsedText = TimeFormat.format( elapsed );
                	}
                	else
                	{
                		seekBar.setProgress( 0 );
      					elapsedText = "0:00";
                	}

                	setCurrentTimeText( elapsedText );
                	
                	int duration = audioService.getDuration();
                	// A duration of -1 also shows as "0:00".
                	String durationText = ( duration != -1 ) ? TimeFormat.format( duration ) : "0:00";
                	setTotalTimeText( durationText );
                	
                	//If the service is playing, keep updating the seek bar every second.
                	if( audioService.isPlaying() )
                		seekBar.postDelayed( progressUpdater, 1000 );
            	}
            	else
            		seekBar.setProgress( 0 );
    			
                // A new listener replaces the old one on each refresh; it captures nothing but the
                // activity.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
			        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek the player; the code's own setProgress calls come
                        // in with fromUser false and are ignored.
                        if( !fromUser || audioService == null )
                        	return;
                        
                        // If the service has switched lists since the bar was set up, only the
                        // label follows the drag.
                        if( isPlayingCurrentPlaylist() )
                            audioService.seekTo( progress );

                        setCurrentTimeText( TimeFormat.format( progress ));
                    }
                    
                    @Override
			        public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
			        public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                });
                
                // The play and pause buttons follow the service's current playing state.
                final boolean playing = audioService.isPlaying(); 
                updatePlayPauseButtons( playing );
            }
            else
            {
            	seekBar.setEnabled( false );  
            	seekBar.setProgress( 0 );
    			
            	updatePlayPauseButtons( false );
            	setCurrentTimeText( "0:00" );
            	setTotalTimeText( "0:00" );
            	setTrackTitle( getString( R.string.no_track ));
            	
            	stopBlinking();
            	
            	// Rows are redrawn so per-row indicators also drop the playing state.
            	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if( adapter != null )
            		adapter.notifyDataSetChanged();
            }
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so quick repeated mode changes replace the shown text instead of
     * stacking messages; null or empty messages are ignored.
     */
    private void showToast( String message )
    {
        if( message != null && message.length() > 0 )
        {
        	if( toast == null )
        		toast = Toast.makeText( this, "", Toast.LENGTH_SHORT ); 
        	
        	if( toast != null )
        	{
        		toast.setText( message );
        		toast.show();
        	}
        }
    }
    
	//--------------------------------------------------------------------------

    /**
     * 
     */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * 
     */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of parent activities come from a string array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

    /**
     * 
     */
    private void setCurrentTimeText( String s )
    {
    	// The time view is looked up once and cached; the blinker and stopBlinking use the same
    	// field.
    	if( currentTimeView == null )
    		currentTimeView = (TextView) findViewById( R.id.time_current );
    	
    	if( currentTimeView != null )
    		currentTimeView.setText( s );
    }

    /**
     * 
     */
    private void setTotalTimeText( String s )
    {
    	if( totalTimeView == null )
    		totalTimeView = (TextView) findViewById( R.id.time_total );
    	
    	if( totalTimeView != null )
    		totalTimeView.setText( s );
    }

    /**
     * Stores and shows the status text in the track title view.
     */
    private void setTrackTitle( String s )
    {
    	// The text is stored even when no view is found, so onSaveInstanceState and the title
    	// comparisons still see it.
    	statusText = s;
    	
    	if( trackTitleView == null )
    		trackTitleView = (TextView) findViewById( R.id.track_title );
    	
    	if( trackTitleView != null )
    		trackTitleView.setText( s );
    }

    /**
     * A defaultTrackColor of -1 takes the text color of the toolbar theme, and a theme id of 0
     * means the attribute is unset, which keeps the previous activeColor. inactiveColor is then
     * derived from activeColor through the same theme.
     */
    private void applyThemeColors( int defaultTrackColor )
    {
    	//Track colors; -1 means the color comes from the toolbar theme.
    	if( defaultTrackColor == -1 )
    	{
    		final int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
    		if( themeResId != 0 )
    			activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ));
    	}
    	else
    		activeColor = defaultTrackColor;
    		
		// inactiveColor starts equal to activeColor and keeps that value when the toolbar theme
		// attribute is unset.
		inactiveColor = activeColor;
		
		final int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if( themeResId != 0 )
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeResId ), activeColor );
    	
    	// Play, pause, previous, next, the title and both time labels are tinted with the active
    	// color.
    	final ImageView play = (ImageView) findViewById( R.id.play );
    	if( play != null )
    		play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    	
    	final ImageView pause = (ImageView) findViewById( R.id.pause );
    	if( pause != null )
    		pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    	
    	final TextView playText = (TextView) findViewById( R.id.track_title );
    	if( playText != null )
    		playText.setTextColor( activeColor );
    	
    	final TextView currentText = (TextView) findViewById( R.id.time_current );
    	if( currentText != null )
    		currentText.setTextColor( activeColor );

    	final ImageView prev = (ImageView) findViewById( R.id.prev );
    	if( prev != null )
    		prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    	
    	final ImageView next = (ImageView) findViewById( R.id.next );
    	if( next != null )
    		next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    	
    	// Shuffle and repeat start tinted as inactive; updateShuffleIndicator and
    	// updateRepeatIndicator apply the active color when a mode is on.
    	final ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
    	if( shuffleIndicator != null )
    	{
    		shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    	}

    	final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
    	if( repeatIndicator != null )
    	{
    		repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    	}

    	final TextView totalText = (TextView) findViewById( R.id.time_total );
    	if( totalText != null )
    		totalText.setTextColor( activeColor );
    }
    
	//--------------------------------------------------------------------------
	// Events
    
    /**
     * 
     */
	@Override
    public void onClick( View v )
    {
    	if( v == null )
    		return;
    	
        // Clicks reach here from the listeners set in onCreate, and each branch is chosen by view
        // id.
        switch( v.getId() )
        {
        	case R.id.play:
                if( audioService != null )
                {
                	// Play hands this activity's list to the service and asks it to play the
                	// list's current index, or index 0 when there is no list.
                	audioService.setPlaylist( playlist );
		            audioService.startIndex = 0;
                	
                    //Send a play command to the player service.
                    final Intent command = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    command.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
    	        	command.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
                    startService( command );
                    
                	getEventName();
                	getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause and stop are sent as start intents to the bound service's class; nothing
                // is sent while it is unbound.
                if( audioService != null )
                {
                    //Send a pause command to the player service.
	                final Intent command = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
	                startService( command );
                }
                
                break;

            case R.id.stop:
                if( audioService != null )
                {
                    //Send a stop command to the player service.
	                final Intent command = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
	                startService( command );
                }
                
                break;

            case R.id.prev:
                // When the service plays this list it steps back itself; otherwise only the list's
                // cursor moves and the rows redraw, so the next play starts from the new position.
                if( isPlayingCurrentPlaylist() )
                {
	                final Intent command = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
	                startService( command );
                }
                else if( playlist != null )
                {
                	playlist.previous();
                	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if( adapter != null )
                		adapter.notifyDataSetChanged();
                }
                else
    				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                break;

            case R.id.next:
                // Mirrors prev: the service advances when it plays this list, otherwise the list's
                // own cursor advances as a manual step.
                if( isPlayingCurrentPlaylist() )
                {
	                final Intent command = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
	                startService( command );
                }
                else if( playlist != null )
                {
                	playlist.advance( Playlist.AdvanceReason.MANUAL );
                	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if( adapter != null )
                		adapter.notifyDataSetChanged();
                }
                else
    				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                break;

            case R.id.indicator_shuffle:
            {
            	// Toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
            	if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            		setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
            	else
            		setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
            	break;
            }

            case R.id.indicator_repeat:
            {
            	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast with each
            	// step.
            	final Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch( repeatMode )
            	{
            		case OFF:
            			setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
            			break;
            		case ONE_TRACK:
            			setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
            			break;
            		case ALL_TRACKS:
            			setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
            			break;
            		default:
            			break;
            	}
            	break;
            }
        }
    }

	//--------------------------------------------------------------------------
	// Shuffle/repeat modes in preferences and application
	
	/**
	 * 
	 * @return
	 */
	private SharedPreferences getPrefs()
	{
		// Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names.
		return getSharedPreferences( "com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * 
	 * @return
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		//Restore the shuffle state from the saved preferences.
		final SharedPreferences settings = getPrefs();
		if( settings != null )
		{
			// With no stored value the default SEQUENTIAL is used; Enum.valueOf throws if the
			// stored name is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ));
		}

		// The fallback takes the playlist's mode, then the service's, then SEQUENTIAL, and is used
		// only when the preferences could not be read.
		if( shuffleMode == null )
		{
			//If the shuffle mode can't be retrieved, use the current mode from the playlist or the service.
			if( playlist != null ) 
				shuffleMode = playlist.shuffleMode;
			else if( audioService != null ) 
				shuffleMode = audioService.getShuffleMode();
			else 
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * 
	 * @param shuffleMode
	 * @param message
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		if( playlist != null )
		{
			// Choosing SHUFFLE shuffles the activity list again each time, even if it was already
			// shuffled.
			playlist.shuffleMode = shuffleMode;

			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			// The service list gets the mode too, but is shuffled here only when there is no
			// activity list or it is not the same list as the activity's.
			servicePlaylist.shuffleMode = shuffleMode;

			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if( playlist == null || !servicePlaylist.isSameAs( playlist ))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( shuffleMode );

		final SharedPreferences settings = getPrefs();
		if( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * 
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		final ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
    	if( shuffleIndicator != null )
    	{
    		// SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any
    		// other value reset the drawable and apply the inactive tint.
    		switch( shuffleMode )
    		{
    			case SHUFFLE:
    				shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    				break;
    			
    			case SEQUENTIAL:
        			shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
    				shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    				break;
    			
        		default:
        			shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
    				shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    				break;
    		}
    	}
	}

	/**
	 * 
	 * @return
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		//Restore the repeat state from the saved preferences.
		final SharedPreferences settings = getPrefs();
		if( settings != null )
		{
			// The default is OFF; a stored name that is not a RepeatMode constant makes valueOf
			// throw.
			repeatMode = Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ));
		}

		if( repeatMode == null )
		{
			//If the repeat mode can't be retrieved, use the current mode from the playlist or the service.
			if( playlist != null ) 
				repeatMode = playlist.repeatMode;
			else if( audioService != null ) 
				repeatMode = audioService.getRepeatMode();
			else 
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * 
	 * @param repeatMode
	 * @param message
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
    	// Repeat is given to the service itself and to the activity list, and then stored under
    	// REPEAT_MODE.
    	if( audioService != null )
    		audioService.setRepeatMode( repeatMode );

		if( playlist != null )
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator( repeatMode );
		
		final SharedPreferences settings = getPrefs();
		if( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * 
	 * @param repeatMode
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
    	final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
    	if( repeatIndicator != null )
    	{
    		// ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the repeat icon
    		// in the active color, and OFF or any other value the repeat icon in the inactive
    		// color.
    		switch( repeatMode )
    		{
    			case ONE_TRACK:
		    		repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
    				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    				break;
    			
    			case ALL_TRACKS:
        			repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
    				repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
    				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    				break;
    			
    			case OFF:
        			repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
    				repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    				break;
    			
        		default:
        			repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
        			repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    				break;
    		}
    	}
	}
	
    //--------------------------------------------------------------------------
	// Service indicators

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service exists and holds a list that isSameAs this activity's list;
		// many handlers use it as the gate for talking to the player.
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}
	
	private void updatePlayPauseButtons( boolean playing )
	{
    	// Pause replaces Play only when playing and the service holds this list, so a service
    	// playing another list still shows Play here.
    	final boolean samePlaylist = playing && isPlayingCurrentPlaylist(); 
    	
        if( playButton == null )
        	playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
    	{
        	//Hide the play button while the current playlist is playing.
        	if( samePlaylist )
        		playButton.setVisibility( View.GONE );
        	else
        		playButton.setVisibility( View.VISIBLE );
    	}
    	
        if( pauseButton == null )
        	pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null )
       	{
        	if( samePlaylist )
        		pauseButton.setVisibility( View.VISIBLE );
        	else
            	pauseButton.setVisibility( View.GONE );
       	}
	}
	
	//--------------------------------------------------------------------------
	// Logic

	/**
	 * Hands the given playlist to the player service, keeping its current track where possible.
	 */
	private void syncServicePlaylist( Playlist loadedPlaylist )
	{
		// Nothing happens without a service or without a list to give it.
		if( audioService != null && loadedPlaylist != null )
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				// If the service list is the same object as the activity's list, its cursor is
				// already right, so only the playback state is copied.
				if( !servicePlaylist.equals( playlist ))
				{
					// A service playing a different list is left alone, and the new list is not
					// handed over.
					if( !servicePlaylist.isSameAs( loadedPlaylist ))
						return;
					
			        int newIndex = servicePlaylist.getCurrentIndex();
			        // The service list's cursor is kept if it still points at the playing item;
			        // otherwise the playing item is searched in the loaded list, by item first and
			        // then by url. For example, with the cursor at 3 but the playing track now at
			        // 5, indexOf returns 5.
			        if( newIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( newIndex ), audioService.getCurrentItem() ))
			        {
			        	final AudioItem item = audioService.getCurrentItem(); 
			        	if( item != null )
			        	{
			        		newIndex = loadedPlaylist.indexOf( item );
			        		if( newIndex == -1 )
			        			newIndex = loadedPlaylist.indexOfUrl( item.url );
			        	}
			        	else
			        		newIndex = -1;
			        }
			        
			        // An index of -1, from no item or no match, leaves the loaded list's own
			        // cursor unchanged.
			        if( loadedPlaylist.isValidIndex( newIndex ))
			        	loadedPlaylist.setCurrentIndex( newIndex );
				}
		        
				// The loaded list takes the service's playback state, which savePlaybackState
				// later stores.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// When the service had no list, it receives the loaded list directly.
			audioService.setPlaylist( loadedPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts playback, loading the track first as necessary.
	 */
	private void playTrack( int trackIndex )
	{
		// The cursor moves even if playback cannot start, so a later Play uses this track.
		if( playlist != null )
			playlist.setCurrentIndex( trackIndex );
		
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter item confirms that the index has a track; with no adapter or no item,
		// nothing is sent to the service.
		final AudioItem item = adapter != null ? adapter.getItem( trackIndex ) : null;
    	if( item != null && audioService != null )
    	{
        	audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoStart( false );
            
            final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            // The index goes with the play action so the service starts this track rather than the
            // list's current one.
            intent.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            
            // The title view is looked up again on the next setTrackTitle call.
            trackTitleView = null;
            
            // If not bound yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if( !playerBound )
            {
                bindRequested = true;
            	
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            	updatePlayerUi();
    	}
	}
	
    private String getSoundTypeName( int ringtoneType )
    {
    	final String soundTypeName; 
    	
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString( R.string.alarm_sound );
				break;
			default:
				// Only the three RingtoneManager types used in this class are accepted; any other
				// value throws.
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		
		return soundTypeName;
    }

    /**
     * Set ringtone/notification/alarm
     * Must ensure WRITE_EXTERNAL_STORAGE permission was granted.
     * @param ringtoneType one of RingtoneManager.TYPE_*
     */
    private void setRingtone( int savedTrack, int ringtoneType )
    {
        // Setting a sound needs mounted external storage; the toast names the sound type being
        // set.
        if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ))
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType )), Toast.LENGTH_LONG ).show();
            return;
        }
        
        final AudioItem audioItem;
        // No playlist gives a no-playlist toast, while an invalid index or a null item gives a
        // could-not-get-item toast.
        if( playlist != null )
        	if( playlist.isValidIndex( savedTrack ))
        		audioItem = playlist.getItem( savedTrack );
        	else
        		audioItem = null;
        else
        {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
            
        if( audioItem == null )
        {
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
        }

        //If the selected item is a live stream, show an error that the type can't be set because it is a stream.
        if( audioItem.source.isLive() )
        {
            // Live streams have no fixed file, so they cannot be set as a sound.
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType )), Toast.LENGTH_LONG ).show();
            return;
        }

        //If the device does not have telephone services, show an error if the selected type is ringtone.
		if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) 
		{
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
		}
		
    	// SetRingtoneService does the work and reports back through the RINGTONE_SET or ERROR
    	// broadcasts that SetRingtoneReceiver listens for; the item and the playlist folder travel
    	// as extras.
    	final Intent intent = new Intent( this, SetRingtoneService.class );
    	intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", audioItem );
    	intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

    	intent.putExtra( "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
        startService( intent );
   }
    
	/**
	 * The manager saves and loads under PLAYLIST_FILENAME, while PLAYLIST_KEY is used as the
	 * expander's folder.
	 */
	private final static String 
		PLAYLIST_FILENAME = "Audio515821_playlist.json",
		PLAYLIST_KEY = "Audio515821/playlist_954876_820323_515821"
	    ;
		
    /**
     * 
     */
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Audio";
	}
	
	private void savePlaybackState()
	{
		if( layoutManager == null )
            return;

		// The first fully visible row is saved; -1, when no row is fully visible, is stored as 0,
		// and refreshPlaylistView scrolls back to it.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if( listIndex == -1 )
			listIndex = 0;
		
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs == null )
			return;
		
		final SharedPreferences.Editor editor = prefs.edit();
		if( editor == null )
			return;
			
		editor.putInt( "listIndex", listIndex );
		
		if( playlist != null )
		{
			// The playback state is stored by enum name, with the current index beside it.
			editor.putString( "playerState", playlist.playbackState.name() );
			editor.putInt( "currentTrack", playlist.getCurrentIndex() );
		}
		
		editor.commit();
	}
	
	/**
	 * Starts the playlist expander service.
	 */
	private void expandPlaylist()
	{
		// The intent uses the application context so the manager is not tied to this activity
		// instance.
		final Intent intent = new Intent( "com.belsavia.full.ngono.Audio515821.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515821_PlaylistManager.class );

		// The expander carries only id, folder and modes, since the four resource arrays go to the
		// manager as extras; its result becomes the manager's current playlist until the expansion
		// replaces it.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.folder = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio515821_PlaylistManager.setCurrentPlaylist( expander.build() );
		
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515821_track_files );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515821_track_titles );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515821_track_descriptions );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515821_track_types );
		
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
		// call savePlaylist.
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		
		startService( intent );
		
		// The spinner stays up until a PLAYLIST_EXPANDED or expansion ERROR broadcast hides it.
		showRefreshProgress();
	}
	
	private void savePlaylist()
	{
		final Intent intent = new Intent( "com.belsavia.full.ngono.Audio515821.PlaylistManager.action.SAVE", null, this, Audio515821_PlaylistManager.class );
		intent.putExtra( "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		// The intent carries only the file name, so the playlist is handed over through the
		// manager's current-playlist slot before the service starts.
		Audio515821_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( intent );
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		final Intent intent = new Intent("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.LOAD", null, this, Audio515821_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead; onCreate passes 0 while the info dialog is being restored.
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService( intent );
	}

	/**
	 * 
	 */
	private void refreshPlaylistView()
	{	
		// The recycler is created in onCreate; the guard covers calls made before that.
		if( recyclerView == null )
			return;

		//Set or update the adapter.
		if( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio515821 ));
		else
		{
			// An existing adapter gets the new list instead of being rebuilt.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist( playlist );
		}
		
		//Restore the list position.
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs != null )
		{
			// Scrolls back to the row saved by savePlaybackState, or row 0 if none was saved.
			final int listIndex = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	    
		if( playlist != null && audioService != null )
		{
			// Auto-play runs here only once a service exists; otherwise onServiceConnected handles
			// it.
			if( autoPlayTrack >= 0 )
			{
				final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				
				// This parses as isStopped() || (isPaused() && !samePlaylist), because && binds
				// tighter than ||.
				if( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( autoPlayTrack );
				
				// The requested track is consumed even when the service was busy and did not start
				// it.
				autoPlayTrack = -1;
			}
			else
		    {
				// The early return leaves autoPlayPending set, so onServiceConnected can still
				// start track 0.
				if( !autoPlayPending )
					return;
				
	    		final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				
				if( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( 0 );
		    }
			
			autoPlayPending = false;
		}
	}

	private void stopBlinking()
	{
		// Without a known time view the blinker is left running, and the view is made visible only
		// when it is known.
		if( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Builds the "listening to" text for the given track.
	 */
	private String describeTrack( AudioItem item )
	{
		// Builds "title (artist, album, year)" from the non-empty parts: artist "A" and year "Y"
		// give "T (A, Y)", and an album "B" alone gives "T (B)". A url is appended after a space,
		// and with no title the url is used alone.
		String description = "";
		
		if( item != null )
		{
			String title = item.title;
			if( title != null && title.length() > 0 )
			{
				final boolean hasArtist = item.artist != null && item.artist.length() > 0;
				final boolean hasAlbum = item.album != null && item.album.length() > 0;
				final boolean hasYear = item.year != null && item.year.length() > 0;
				
				if( hasArtist || hasAlbum || hasYear )
				{
					String details = title + " (";
					
					if( hasArtist )
					{
						details = details + item.artist;
						if( hasAlbum )
							details = details + ", " + item.album;
						if( hasYear )
							details = details + ", " + item.year;
					}
					else if( !hasAlbum )
					{
						if( hasYear )
							details = details + item.year;
					}
					else
					{
						details = details + item.album;
						if( hasYear )
							details = details + ", " + item.year;
					}
					
					title = details + ")";
				}
				
				// The url follows the title after a single space when the item has one.
				description = item.hasUrl() ? ( title.length() > 0 ? title + " " : title ) + item.url : title;
			}
			else if( item.url != null && item.url.length() > 0 )
				description = item.url;
		}
		
		// The text is wrapped in the listening_to string, and is empty when description is empty.
		return description.length() > 0 ? getString( R.string.listening_to, description ) : "";
	}
    
    /**
     * 
     */
	@Override
	public void onTrackSelected( int position  )
	{
		//Return if the index is invalid.
		if( position < 0 )
			return;
		
		//Play the selected track.
		playTrack( position );

    	getEventName();
    	getActivityTitleForAnalytics();  
	}
	
	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		// Each item's id is the track position and its group is the action, which
		// onContextItemSelected reads back.
		if( playlist == null || !playlist.isValidIndex( position ))
			return;
		
		final AudioItem item = playlist.getItem( position );
		
		if( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info );
		}
		else
			//The item could not be retrieved.
			menu.setHeaderTitle( R.string.audio_context_menu_title ); 
		
		// The ringtone item appears only on devices with telephony, matching the check in
		// setRingtone.
		if( ringtoneEnabled && hasTelephony() )
			menu.add( RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone );

		if( notificationEnabled ) 
			menu.add( NOTIFICATION_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound );

		if( alarmEnabled )
			menu.add( ALARM_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );

		if( shareEnabled )
			menu.add( SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share );
	}

	/**
	 * 
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch( id )
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The info view is inflated once per dialog creation and kept in trackInfoView, so
				// onPrepareDialog and onSaveInstanceState can find its fields.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				
				final AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder
					.setView( trackInfoView )
					
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							// Both OK and cancel clear showingTrackInfo so a rotation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
	
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						//Stop showing the info as though the OK button was pressed.
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					});
				
				return builder.create();

			case DIALOG_WAIT_FOR_TRACK_INFO:
				//Display a progress indicator.
				final ProgressDialog progress = new ProgressDialog(this);
				
				// An indeterminate wait dialog; onPrepareDialog starts the actual fetch when it is
				// shown.
				progress.setMessage( getString( R.string.getting_track_info ));
				progress.setIndeterminate( true );
				
				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{			
					@Override
					public void onCancel(DialogInterface dialog)
					{
						//Cancel the task and exit this popup.
				    	if( trackInfoTask != null )
				    	{
				    		// Cancelling stops the task, forgets the item and removes the dialog,
				    		// so the next request builds a fresh one.
				    		trackInfoTask.cancel( true );
				    		trackInfoTask = null;
				    		gettingTrackInfo = null;
				    		
				    		removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
				    	}
					}
				});
				
				return progress;

			default:
				return super.onCreateDialog( id );
		}
	}

	private boolean isDifferentFromLastHtml( String html )
	{
		// A null url counts as not different, so no fetch is started for it.
		return ( html != null && !html.equals( lastBadHtml ));
	}
	
	/**
	 * 
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		switch( id )
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if( !showingTrackInfo || trackInfoView == null )
					break;
				
        		//TITLE - Always visible
        		{
    	        	// The title is always shown, falling back to a no-title string.
    	        	TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
    	        	if( titleText != null )
    	        		titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
        		}
    	        
    	        //ARTIST - Only visible when set
    	        {
    	        	// Artist, album, year, shoutcast and description each hide their heading,
    	        	// divider line and text together when the value is empty.
    	        	final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
    	        	final View artistLine = trackInfoView.findViewById( R.id.artist_line );
    	        	final TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
    	        	if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
    	        	{
    	        		if( artistHeading != null )
    	        			artistHeading.setVisibility( View.VISIBLE );
    	        		if( artistLine != null )
    	        			artistLine.setVisibility( View.VISIBLE );
    	        		if( artistText != null )
    	        		{
    	    	        	artistText.setText( trackInfoArtist );
    	        			artistText.setVisibility( View.VISIBLE );
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( artistHeading != null )
    	        			artistHeading.setVisibility( View.GONE );
    	        		if( artistLine != null )
    	        			artistLine.setVisibility( View.GONE );
    	        		if( artistText != null )
    	        			artistText.setVisibility( View.GONE );
    	        	}
    	        }
    	        
    	        //ALBUM - Only visible when set
    	        {
    	        	final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
    	        	final View albumLine = trackInfoView.findViewById( R.id.album_line );
    	        	final TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
    	        	if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
    	        	{
    	        		if( albumHeading != null )
    	        			albumHeading.setVisibility( View.VISIBLE );
    	        		if( albumLine != null )
    	        			albumLine.setVisibility( View.VISIBLE );
    	        		if( albumText != null )
    	        		{
    	    	        	albumText.setText( trackInfoAlbum );
    	        			albumText.setVisibility( View.VISIBLE );
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( albumHeading != null )
    	        			albumHeading.setVisibility( View.GONE );
    	        		if( albumLine != null )
    	        			albumLine.setVisibility( View.GONE );
    	        		if( albumText != null )
    	        			albumText.setVisibility( View.GONE );
    	        	}
    	        }
    	        
    	        //YEAR - Only visible when set
    	        {
    	        	final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
    	        	final View yearLine = trackInfoView.findViewById( R.id.year_line );
    	        	final TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
    	        	if( trackInfoYear != null && trackInfoYear.length() > 0 )
    	        	{
    	        		if( yearHeading != null )
    	        			yearHeading.setVisibility( View.VISIBLE );
    	        		if( yearLine != null )
    	        			yearLine.setVisibility( View.VISIBLE );
    	        		if( yearText != null )
    	        		{
    	    	        	yearText.setText( trackInfoYear );
    	        			yearText.setVisibility( View.VISIBLE );
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( yearHeading != null )
    	        			yearHeading.setVisibility( View.GONE );
    	        		if( yearLine != null )
    	        			yearLine.setVisibility( View.GONE );
    	        		if( yearText != null )
    	        			yearText.setVisibility( View.GONE );
    	        	}
    	        }
    	        
    	        //SHOUTCAST - Only visible when set
    	        {
    	        	final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
    	        	final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
    	        	final TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
    	        	if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
    	        	{
    	        		if( shoutcastHeading != null )
    	        			shoutcastHeading.setVisibility( View.VISIBLE );
    	        		if( shoutcastLine != null )
    	        			shoutcastLine.setVisibility( View.VISIBLE );
    	        		if( shoutcastText != null )
    	        		{
    	    	        	shoutcastText.setText( trackInfoShoutcast );
    	        			shoutcastText.setVisibility( View.VISIBLE );
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( shoutcastHeading != null )
    	        			shoutcastHeading.setVisibility( View.GONE );
    	        		if( shoutcastLine != null )
    	        			shoutcastLine.setVisibility( View.GONE );
    	        		if( shoutcastText != null )
    	        			shoutcastText.setVisibility( View.GONE );
    	        	}
    	        }
    	        
    	        //DESCRIPTION - Only visible when set
    	        {
    	        	final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
    	        	final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
    	        	final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
    	        	if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
    	        	{
    	        		if( descriptionHeading != null )
    	        			descriptionHeading.setVisibility( View.VISIBLE );
    	        		if( descriptionLine != null )
    	        			descriptionLine.setVisibility( View.VISIBLE );
    	        		if( descriptionText != null )
    	        		{
    	    	        	descriptionText.setText( trackInfoDescription );
    	        			descriptionText.setVisibility( View.VISIBLE );

    	    	        	//Scroll to the last position in the dialog.
    	        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
    	        			// The scroll is posted so it runs after layout has measured the new
    	        			// text; the offset was restored in onCreate or reset to 0 by
    	        			// showTrackInfo.
    	        			if( scrollView != null )
    	        			{
    	        				scrollView.post( new Runnable() 
    	        				{ 
    	        					@Override
    	        					public void run() 
    	        					{ 
    	        						scrollView.scrollTo( 0, trackInfoScrollY );
    	        					} 
    	        				}); 
    	        			}
    	        		}
    	        	}
    	        	else
    	        	{
    	        		if( descriptionHeading != null )
    	        			descriptionHeading.setVisibility( View.GONE );
    	        		if( descriptionLine != null )
    	        			descriptionLine.setVisibility( View.GONE );
    	        		if( descriptionText != null )
    	        			descriptionText.setVisibility( View.GONE );
    	        	}
    	        }
				
				return;
				
			case DIALOG_WAIT_FOR_TRACK_INFO:
			{
				// Showing the wait dialog starts the fetch for the chosen item, sending live
				// streams, assets and remote files down separate paths.
				final AudioItem item = gettingTrackInfo;
				
				if( item == null )
				{
					// Without an item there is nothing to wait for; the removal is posted so it
					// runs after this preparation returns.
					if( handler != null )
						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
							}
						});
					return;
				}
				
				if( item.source.isLive() )
				{
					// A stream url already reported as giving no status page is not asked again
					// and goes straight to an empty result.
					if( isDifferentFromLastHtml( item.url ))
					{
						gettingTrackInfo = item;
						
				    	//Get the shoutcast info.
						final StreamInfoTask streamTask = new StreamInfoTask( new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult( final ShoutcastInfo info )
							{
								// Live streams pass no tags, so only the stream status appears.
								showTrackInfo( item, info, null );
							}

							@Override
							public void onError( String url, int code )
							{
								// -1 and -3 mean the url gives no status page, so it is not asked again.
								if( code == -1 || code == -3 )
									lastBadHtml = url;
							}
						});
						// Stored so cancelling the wait dialog or onDestroy can cancel this task.
						trackInfoTask = streamTask;
						
						streamTask.execute( new String[]{ item.url } );
						return;
					}
					
					//No info can be retrieved for this stream.
					showTrackInfo( item, ShoutcastInfo.empty(), null );
					// Shows the dialog with only the track's own title and description.
					return;
				}
				
		        // Non-live tracks read tags from the file itself, through an asset task or a
		        // remote task.
		        gettingTrackInfo = item;
		        
		        final TrackInfoListener listener = new TrackInfoListener()
		        {
		        	@Override
		        	public void onTrackInfo( final TrackInfo info )
		        	{
		        		// The dialog gets the title, the description and the file's tags.
		        		showTrackInfo( item, ShoutcastInfo.empty(), info );
		        	}
		        };
				
		        //Handle asset files in a separate path.
		        if( item.isAsset() )
		        {
		        	final AssetInfoTask assetTask = new AssetInfoTask( listener );
		        	trackInfoTask = assetTask;
		        	
			        try
			        {
			        	final String url = item.url;
			        	final String folder = playlist.folder;
			        	
			        	// A non-empty folder is joined with a slash, so folder "f" and url "a.mp3"
			        	// give "f/a.mp3"; otherwise the url is used alone.
			        	final String fileName = folder != null && !"".equals( folder )
			        		? folder + "/" + url
			        		: url;
			        	
			        	// openFd throws IOException when the asset cannot be opened as a file
			        	// descriptor, which leads to the failure path below.
			        	assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( fileName ) } );
			        	return;
		        	}
		        	catch( IOException ioe )
		        	{
		        		ioe.printStackTrace();
		        		
		        		trackInfoTask = null;
						gettingTrackInfo = null;
						
						// The dialog removal and the toast are posted to the main-thread handler.
						if( handler != null )
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
									final String message = getString( R.string.retrieve_track_info_failed_from_asset, item.url );
									Toast.makeText( Audio515821.this, message, Toast.LENGTH_LONG ).show();
								}
							});
						return;
		        	}
		        }
		        
				// Any track that is neither live nor an asset is read remotely from its url.
				final RemoteInfoTask remoteTask = new RemoteInfoTask( listener );
				trackInfoTask = remoteTask;
	        	
				remoteTask.execute( new String[]{ item.url } );
				return;
			}
			
			default:
				break;
		}
	}

	/**
	 * 
	 * @param track
	 * @param info
	 */
	private void showTrackInfo( final AudioItem track, final ShoutcastInfo info, final TrackInfo tags )
	{
		// Task callbacks can call this, so only the fields are cleared here, and the dialog work
		// is posted to the handler that the activity created on the main thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if( handler != null )
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
					
					String shoutcastInfo;
					
					//Make sure the shoutcast info was loaded.
					if( info == null || info == ShoutcastInfo.empty() )
					{
						// Without stream info, the dialog title is the track title and the
						// shoutcast section stays empty, which hides it.
						shoutcastInfo = "";
						trackInfoTitle = track.title;
					}
					else
					{
						final String endl = System.getProperty( "line.separator" );
						
						// A non-empty song title is appended after a blank line. For example, "T" plus
						// song title "G" becomes T, an empty line, then G.
						trackInfoTitle = info.getSongTitle().length() > 0
							? track.title + endl + endl + info.getSongTitle()
								: track.title;
						
						// A non-zero online value counts as online.
						final String statusString = info.online != 0 
							? getString( R.string.metadata_status_online )
								: getString( R.string.metadata_status_offline );
						
						// Five lines follow: status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						shoutcastInfo = 
							statusString + endl +
				        	getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners )) + endl +
							getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners )) + endl +
				        	getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners )) + endl + 
				        	getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ));
					}
					
					trackInfoShoutcast = shoutcastInfo;
					
					//Don't use other metadata from the Shoutcast stream.
			        trackInfoArtist = ( tags != null ) ? tags.artist : "";
			        // Artist, album and year come only from file tags; without tags they are empty
			        // and hidden.
			        trackInfoAlbum = ( tags != null ) ? tags.album : "";
			        trackInfoYear = ( tags != null ) ? tags.year : "";
						
			        // The description always comes from the playlist item.
			        trackInfoDescription = track.description;
			        
			        //Scroll back to the top for each new dialog.
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        
			        // showingTrackInfo is set before showDialog because onPrepareDialog fills the
			        // fields only while it is true.
			        showDialog( DIALOG_TRACK_INFO );
			        
			        isDifferentFromLastHtml( track.url );
				}
			});
	}
	
	//--------------------------------------------------------------------------
    
	/**
	 * Initializes the views, restores state variables from the saved state and
	 * loads or builds the playlist.
	 * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate( savedInstanceState );
    	
    	// Set before onStart, which uses it to register the receivers.
    	broadcastManager = LocalBroadcastManager.getInstance( this );

    	setToolbarTitle( R.string.Audio515821_activity_title );

    	//Inflate the media controls.
    	final ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
    	if( controlsStub != null )
    	{
    		// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
    		// own layout; a failed inflation hides the stub.
    		controlsStub.setLayoutResource( R.layout.music_controls );
    		controlsStub.setInflatedId( -1 );
    		if( controlsStub.inflate() == null )
    			controlsStub.setVisibility( View.GONE );
    	}
    	
    	if( playButton == null )
    		playButton = (ImageButton) findViewById( R.id.play );
    	if( playButton != null )
    		playButton.setOnClickListener( this );
    	
    	if( pauseButton == null )
    		pauseButton = (ImageButton) findViewById( R.id.pause );
    	if( pauseButton != null )
    		pauseButton.setOnClickListener( this );
    	
    	final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
    	if( prevButton != null )
    		prevButton.setOnClickListener( this );
    	
    	final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
    	if( nextButton != null )
    		nextButton.setOnClickListener( this );
    	
    	final ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
    	if( shuffleButton != null )
    		shuffleButton.setOnClickListener( this );
    	
    	final ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
    	if( repeatButton != null )
    		repeatButton.setOnClickListener( this );
        
		//Find the view that displays the list of tracks.
    	recyclerView = (RecyclerView) findViewById( R.id.recycler );
    	// The recycler must exist in the layout, since it is used here without a null check.
    	recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        
        // The fallback label is resolved only once per instance.
        if( fallbackId == -1 )
        	fallbackId = AppLabels.getLabelId( this );
        
        boolean restoringTrackInfo = false;
        
    	if( savedInstanceState != null )
    	{
			// A restored info dialog or an unfinished fetch both count as restoring, which later
			// sets the playlist load age to 0.
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( gettingTrackInfo != null )
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			
	        trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
	        
	        statusText = savedInstanceState.getString( "StatusText" );

			// The restored status text is put back into the title view straight away.
			if( statusText != null )
				setTrackTitle( statusText );

			//Set restore variables.
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" ); 
			// Restored flags can be overwritten below when the manager is idle and expandability
			// is checked again.
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    	}
    	
    	//Get options that were included in the intent.
    	boolean fromNotification = false; 
    	final Intent intent = getIntent();
		if( intent != null )
		{
			// AutoPlayTrack is read only on first creation, so a rotation does not restart the
			// requested track.
			if( savedInstanceState == null )
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
    	
		//Don't auto play if this activity is being restored or was opened from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from file while a fixed list is
		// built at once from resources; when it is busy, its broadcast delivers the list later.
		if( !Audio515821_PlaylistManager.isLoadingOrExpanding( this ))
		{
			//Check whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio515821_track_types, R.array.Audio515821_track_files );

			if( playlistExpandable )
			{
				needRefreshAction = true;
				
				// The file is accepted if at most one day old (86400000 ms); when an info dialog
				// is showing or being restored, the age limit is 0.
				loadPlaylist( !showingTrackInfo && !restoringTrackInfo
					? 86400000L 
					: 0L );
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.folder = PLAYLIST_KEY;
				
				// The fixed list is built with the same folder, modes and id as the expander used
				// by expandPlaylist, plus the four resource arrays.
				final Playlist.PlaylistExpander resourceExpander = expander.withResources( this, 
            		R.array.Audio515821_track_files, R.array.Audio515821_track_titles, R.array.Audio515821_track_descriptions, 
            		R.array.Audio515821_track_types );
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				
	        	playlist = resourceExpander.build();
	        			
	    		refreshPlaylistView();
			}
		}
		//Otherwise loading or expanding is running in the background.
		else
		{
			// On first creation while the manager is busy, expandability is computed so the
			// refresh item and save-on-stop behave as usual.
			if( savedInstanceState == null )
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio515821_track_types, R.array.Audio515821_track_files );
			
			// The spinner is shown only when an expansion, not just a load, is running.
			if( Audio515821_PlaylistManager.isExpanding( this ))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		//Load the ads.
		AdManager.attach( this, (LinearLayout) findViewById( R.id.contentAdLayout ));
		
		//Get the current display and store the rotation it is using.
		final WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		final Display display = windowManager.getDefaultDisplay();
		// The display rotation at creation is stored in displayRotation.
		if( display != null )
			displayRotation = display.getRotation();

		// -1 takes the track colors from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyThemeColors( -1 );
    }
    
    /**
     * 
     */
	@Override
    public boolean onCreateOptionsMenu( Menu menu ) 
    {
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share action is forced into the toolbar with its own icon, or removed when sharing
        // is off.
        if( shareMenuEnabled ) 
        {
            final MenuItem shareItem = menu.findItem( R.id.share );
        	if( shareItem != null )
        	{
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
        	}
        }
        else
        {
        	menu.removeItem( R.id.share );
        }
        
        // Refresh is kept only for expandable lists, and a spinner request made before the menu
        // existed is carried out now.
        if( needRefreshAction )
        {
	        refreshItem = menu.findItem( R.id.refresh );
	        if( startProgressWhenReady )
				showRefreshProgress();
        }
        else
        {
        	refreshItem = null;
        	
        	menu.removeItem( R.id.refresh );
        }

        // The base class gets the inflater and menu with an extra false argument to finish the
        // menu.
        return super.onCreateOptionsMenu( inflater, menu, false );  
    }

	/**
	 * 
	 * @param menu
	 * @return
	 */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) 
    {
    	//Determine the checked state of the shuffle and repeat modes.
		final MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if( shuffleItem != null )
		{
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if( subMenu != null )
			{
				// The checked shuffle item follows the stored mode: SEQUENTIAL checks "off",
				// anything else checks "on".
				final Playlist.ShuffleMode mode = getShuffleMode();
				
				final MenuItem checkedShuffleItem = mode == Playlist.ShuffleMode.SEQUENTIAL 
					? subMenu.findItem( R.id.shuffle_mode_off )
					: subMenu.findItem( R.id.shuffle_mode_on );
				if( checkedShuffleItem != null )
					checkedShuffleItem.setChecked( true );
			}
		}

		final MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if( repeatItem != null )
		{
			final SubMenu subMenu = repeatItem.getSubMenu();
			if( subMenu != null )
			{
				final Playlist.RepeatMode mode = getRepeatMode();
				
				// Repeat defaults to the off item, and ONE_TRACK and ALL_TRACKS select their own
				// items.
				int id = R.id.repeat_mode_off;
				switch( mode )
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
				
				final MenuItem checkedRepeatItem = subMenu.findItem( id );
				if( checkedRepeatItem != null )
					checkedRepeatItem.setChecked( true );
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
    }
    
    /**
     * 
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	boolean processed = false;

    	switch( item.getItemId() )
    	{
	    	case R.id.goto_current_track:
	    		// Shows only a no-current-track toast and does not scroll the list.
	    		Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
	    		processed = true;
	    		break;
    		
    		case R.id.refresh:
    		{
    			// The scroll position is saved before expanding so the rebuilt list can return to
    			// it.
    			savePlaybackState();
    			expandPlaylist();

		    	getEventName();
		    	getActivityTitleForAnalytics();
    			
    			processed = true;
    			break;
    		}
    		
	    	case R.id.shuffle_mode_on:
    			// The shuffle items return false, so the base class also handles the selection.
    			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
    			processed = false;
    			break;

	    	case R.id.shuffle_mode_off:
    			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
    			processed = false;
    			break;

	    	case R.id.repeat_mode_off:
	    		// Repeat items take effect only when a playlist exists; otherwise the selection
	    		// goes on to the base class.
	    		if( playlist != null )
	    		{
	    			setRepeatMode( Playlist.RepeatMode.OFF, null );
	    			processed = true;
	    		}
    			break;
	    	
	    	case R.id.repeat_mode_single:
	    		if( playlist != null )
	    		{
	    			setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
	    			processed = true;
	    		}
    			break;
	    	
	    	case R.id.repeat_mode_all:
	    		if( playlist != null )
	    		{
	    			setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
	    			processed = true;
	    		}
    			break;
	    	
	    	case R.id.stop:
                if( audioService != null )
                {
                    //Send a stop command to the player service.
	                final Intent command = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
	                startService( command );
                }
	    		processed = true;
    			break;

	    	case R.id.share:
	        	//If the service has a track, ask it for the track info.
	    		String description = "";
	    		// A track from the service is shared as "listening to" with its title, unless the
	    		// title is the no-track text, followed by the url after a space; with no service
	    		// track, the list's current item is described instead.
	    		if( audioService != null && audioService.hasTrack() )
	    		{
	    			final String title = audioService.getTrackTitle();
	    			if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track )))
	    				description = getString( R.string.listening_to, title );
	    			
	    			final AudioItem currentItem = audioService.getCurrentItem();
	    			if( currentItem != null && currentItem.hasUrl() )
	    			{
	    				//Don't place a space before the URI if there is no title.
	    				if( description.length() > 0 )
	    					description = description + " ";
	    				
	    				description = description + currentItem.url;
	    			}
	    		}
	    		else if( playlist != null && playlist.getCurrentIndex() != -1 )
	    			description = describeTrack( playlist.getCurrentItem() );
	    		
	    		// With nothing to describe, the share text falls back to the app label.
	    		if( description.length() == 0 )
		    		description = getString( R.string.listening_to, AppLabels.getLabel( this, fallbackId ));
	    		
	    		final Intent sharingIntent = new Intent( Intent.ACTION_SEND );
	    		sharingIntent.setType( "text/plain" ); 
	    		sharingIntent.putExtra( Intent.EXTRA_TEXT, description ); 
	    		startActivity( sharingIntent );  

	    		processed = true;
	    		break;
	    		
	    	default:
	    		processed = false;
	    		break;
    	}
    	
    	// Items not handled here go to the base class.
    	return processed ? true : super.onOptionsItemSelected( item );
    }
    
    /**
     * 
     */
    @Override
	public boolean onContextItemSelected( MenuItem item )
	{
        // The item id holds the track position set in onCreateTrackContextMenu. -1 marks an item that
        // doesn't belong to a playlist.
        final int trackIndex = item.getItemId();
        
        //Return if a non-playlist item was selected.
        if( trackIndex == -1 )
        	return super.onContextItemSelected( item );

        // trackEvent marks actions whose analytics calls run after the switch.
        boolean trackEvent = false;
        
		switch( item.getGroupId() )
		{
			// Showing the wait dialog makes onPrepareDialog start the fetch for gettingTrackInfo.
			case TRACK_INFO_ID:
				if( playlist != null )
				{
					final AudioItem track = playlist.getItem( trackIndex );
					if( track != null )
					{
						track.source.isLive();
						
						gettingTrackInfo = track;
						showDialog( DIALOG_WAIT_FOR_TRACK_INFO );
					}
				}
				break;
				
			case RINGTONE_ID:
				// Each sound type first needs write-settings; when it is missing, the user is sent
				// to the settings screen, and the flow resumes in onActivityResult.
				if( ringtoneEnabled )
				{
					if( canWriteSettings() )
			    		handleStoragePermission( SET_RINGTONE_REQUEST, trackIndex );
					else
						requestWriteSettingsPermission( SET_RINGTONE_REQUEST, trackIndex );
				}
				break;
				
			case NOTIFICATION_ID:
				if( notificationEnabled )
				{
					if( canWriteSettings() )
			    		handleStoragePermission( SET_NOTIFICATION_REQUEST, trackIndex );
					else
						requestWriteSettingsPermission( SET_NOTIFICATION_REQUEST, trackIndex );
				}
				break;
				
			case ALARM_ID:
				if( alarmEnabled )
				{
					if( canWriteSettings() )
			    		handleStoragePermission( SET_ALARM_REQUEST, trackIndex );
					else
						requestWriteSettingsPermission( SET_ALARM_REQUEST, trackIndex );
				}
				break;
				
			// The shared text comes from describeTrack, with the app-label fallback when the track
			// has nothing to describe.
			case SHARE_ID:
				if( shareEnabled )
				{
					Intent sharingIntent = null;
					if( playlist != null )
					{
						final AudioItem track = playlist.getItem( trackIndex );
						if( track != null )
						{
							String description = describeTrack( track );
							
				    		//If there is no info, just send the default: "Listening to <app name>"
				    		if( description.length() == 0 )
					    		description = getString( R.string.listening_to, AppLabels.getLabel( this, fallbackId ));
				    		
				    		sharingIntent = new Intent( Intent.ACTION_SEND );
				    		sharingIntent.setType( "text/plain" );
				    		sharingIntent.putExtra( Intent.EXTRA_TEXT, description ); 
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					
		    		if( sharingIntent != null )
						startActivity( sharingIntent );
				}
				break;
				
			case DOWNLOAD_ID:
		    	if( playlist != null )
		    	{
					final AudioItem track = playlist.getItem( trackIndex );
					if( track != null && track.isCacheable() && !track.source.isLive() )
					{
						// The play and load PendingIntents get separate request codes, so neither
						// replaces the other or an earlier download's intent.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = track.title;
						
						//Intent that starts playback once the download completes.
						final Intent playIntent = new Intent( "com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYER_TYPE", 0 );
						if( currentPlaylist != null )
							playIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id );
						playIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio515821_PlaylistManager.getActionPrefix() );
						if( title != null && !title.isEmpty() )
							playIntent.putExtra( "com.belsavia.full.ngono.extra.TITLE", title );
						
						final Intent loadIntent = Audio515821_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
						playIntent.putExtra( "com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ));
						
						final PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if( pendingIntent != null )
						{
					    	// A bound cache service downloads directly; otherwise the same request
					    	// goes to the cache service as a start intent.
					    	if( cacheService != null )
					    		cacheService.download( track.url, false, true, pendingIntent );
					    	else
					    	{
								final Intent downloadIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", track.url );
								downloadIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pendingIntent );
					    		startService( downloadIntent );
					    	}
					    	
					    	trackEvent = true;
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
					}
				}
				break;
				
			// Queues a download without autoplay, directly when bound or through a start intent
			// when not.
			case QUEUE_DOWNLOAD_ID:
		    	if( playlist != null )
		    	{
					final AudioItem track = playlist.getItem( trackIndex );
					if( track != null && track.isCacheable() && !track.source.isLive() )
					{
						if( cacheService != null )
						{
							cacheService.downloadFile( track.url );
							return true;
						}
						
						final Intent downloadIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", track.url );
						downloadIntent.putExtra( "com.belsavia.full.ngono.extra.AUTOPLAY", false );
						startService( downloadIntent );
						return true;
					}
		    	}
				break;
				
			case CANCEL_ID:
		    	// Cancelling a download needs the bound cache service; without it the item falls
		    	// through to return true.
		    	if( playlist != null && cacheService != null )
		    	{
					final AudioItem track = playlist.getItem( trackIndex );
					if( track != null )
					{
						cacheService.cancelDownload( track.url );
						return true;
					}
		    	}
		    	break;
				
			case PLAY_ID:
			case PLAY_LOCAL_ID:
				// Both play variants start the track through playTrack.
				playTrack( trackIndex );
				trackEvent = true;
				break;
				
			case PAUSE_ID:
				// Pause and stop act only when the service plays this list and the chosen row is
				// the current track.
				if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
				{
			        audioService.startIndex = 0;
			        audioService.setAutoStart( false );
			        
					//Pause the song.
	                final Intent command = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
	                startService( command );
	                return true;
				}
				break;
			
			case STOP_ID:
				if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
				{
			        audioService.startIndex = 0;
			        audioService.setAutoStart( false );
					
					//Stop playing the song.
	                final Intent command = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
	                startService( command );
	                return true;
				}
				break;
				
			// The current track is reset by seeking to 0 and its saved progress is cleared; for
			// another track only the saved progress in the cache is cleared.
			case RESET_PROGRESS_ID:
				if( audioService != null && playlist != null )
				{
					boolean changed = false;
					
					if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
					{
						//Reset the service.
				    	audioService.startIndex = 0;
				        audioService.setAutoStart( false );
						audioService.seekTo( 0 );
				        
						//Persist the updated time.
				        if( cacheService != null )
				        	cacheService.setProgress2( playlist.getUrl( trackIndex ), 0 );
						
						changed = true;
					}
			        else if( cacheService != null )
			        {
			        	cacheService.setProgress2( playlist.getUrl( trackIndex ), 0 );
						changed = true;
			        }

			        //Update the track display.
			        if( changed )
			        {
			        	// Rows are redrawn so the reset progress shows.
			        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if( adapter != null )
			        	{
			        		adapter.notifyDataSetChanged(); 
							return true;
			        	}
			        }
				}
				break;
    		
			case DELETE_ID:
				if( playlist != null )
				{
					final AudioItem track = playlist.getItem( trackIndex );
					if( track != null )
					{
				    	// Deleting from the cache uses the bound service when present, otherwise a
				    	// DELETE start intent.
				    	if( cacheService != null )
				    	{
				    		cacheService.deleteFromCache( track.url );
				    		return true;
				    	}
			    		
						final Intent deleteIntent = new Intent( "com.belsavia.full.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				    	deleteIntent.putExtra( "com.belsavia.full.ngono.extra.FROM_URI", track.url );
				    	startService( deleteIntent );

						return true;
					}
				}
				break;
				
			default:
				return super.onContextItemSelected( item );
		}
		
		// Only the download and play actions run the analytics calls; every handled branch returns
		// true.
		if( trackEvent )
		{
	    	getEventName();
	    	getActivityTitleForAnalytics();
		}
		
		return true;
    }
}
