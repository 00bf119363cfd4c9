package com.belsavia.full.ngono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The screens' player. A screen binds to it, hands it its playlist with setPlaylist and sends it
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; the service plays the playlist's current item
 * with a MediaPlayer and tells of every change through local broadcasts. It stops itself once it
 * is stopped and no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.belsavia.full.ngono.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.belsavia.full.ngono.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.belsavia.full.ngono.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.belsavia.full.ngono.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.belsavia.full.ngono.audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The live instance, for the playlist managers' hooks; null while no service exists. */
	private static volatile AudioService instance;

	/** The track to start once a pending playlist arrives (see the PLAYLIST_ID path of PLAY). */
	public int startIndex;
	private boolean autoStart;
	private String pendingPlaylistId;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean streaming;
	private boolean bound;
	private PlaybackState state = PlaybackState.Stopped;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by a playlist manager on its worker thread after a load. When a PLAY for a playlist
	 * the service did not hold is waiting for this list, it is taken over and played.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if ((service != null) && (loaded != null))
		{
			service.handler.post(() -> service.playPending(loaded));
		}
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist as it was before
	 * expansion. Nothing to do: the screen hands the expanded list over with setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist source)
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this)
		{
			instance = null;
		}
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		bound = true;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent)
	{
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		bound = false;
		stopIfIdle();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			onPlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) && (playlist != null))
		{
			playlist.previous();
			playCurrent();
		}
		else if (ACTION_NEXT.equals(action) && (playlist != null))
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		}
		stopIfIdle();
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY naming a playlist the service does not hold (a download that finished with no screen
	 * open) loads that list through its manager first; onPlaylistLoaded then plays it.
	 */
	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT");
		if ((playlistId == null) || ((playlist != null) && playlistId.equals(playlist.id)))
		{
			play(index);
			return;
		}
		if (loadIntent == null)
		{
			return;
		}
		pendingPlaylistId = playlistId;
		startIndex = index;
		autoStart = true;
		String title = intent.getStringExtra("com.belsavia.full.ngono.extra.TITLE");
		if (title != null)
		{
			sendNowPlayingText(title);
		}
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			autoStart = false;
		}
	}

	private void playPending(Playlist loaded)
	{
		if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId))
		{
			autoStart = false;
			setPlaylist(loaded);
			play(startIndex);
			stopIfIdle();
		}
	}

	/**
	 * Plays the item at index from its start, or the current item when index is not valid (the
	 * first in play order when there is none). A paused item is resumed instead.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if ((state == PlaybackState.Paused) && (item != null) && item.isSameAs(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playCurrent();
	}

	private void playCurrent()
	{
		AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
		if (item == null)
		{
			stop();
			return;
		}
		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			player.reset();
		}
		currentItem = item;
		streaming = false;
		setState(PlaybackState.Preparing);
		sendNowPlayingText(item.title);
		Intent trackChanged = new Intent("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
		trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
		trackChanged.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist.getCurrentIndex());
		broadcastManager.sendBroadcast(trackChanged);
		try
		{
			streaming = setDataSource(player, item);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	/**
	 * Gives the player the item's data: a bundled file from the playlist's asset folder, a
	 * downloaded copy from the audio cache, else its address. Returns true when the item is played
	 * from the network.
	 */
	private boolean setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException
	{
		if (item.isAsset())
		{
			String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
			try (AssetFileDescriptor descriptor = getAssets().openFd(path))
			{
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
			return false;
		}
		String downloaded = AudioCacheMap.getDownloadedPath(item.url);
		mediaPlayer.setDataSource((downloaded != null) ? downloaded : item.url);
		return downloaded == null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Goes on as the playlist's repeat and shuffle say; stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		return true;
	}

	private void fail()
	{
		Intent intent = new Intent("com.belsavia.full.ngono.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track));
		broadcastManager.sendBroadcast(intent);
		stop();
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		currentItem = null;
		if (state != PlaybackState.Stopped)
		{
			setState(PlaybackState.Stopped);
		}
		stopIfIdle();
	}

	private void stopIfIdle()
	{
		if ((state == PlaybackState.Stopped) && !bound && !autoStart)
		{
			stopSelf();
		}
	}

	/**
	 * The playlist's state is set first: the screens redraw their rows from it on the broadcast.
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}
		Intent intent = new Intent("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belsavia.full.ngono.extra.STATE", newState.name());
		intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
		if (newState == PlaybackState.Stopped)
		{
			stopForeground(true);
		}
		else
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * A tap on the notification reopens the screen that owns the playlist; its id is the screen's
	 * class name.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackTitle()).setOngoing(true);
		if ((playlist != null) && (playlist.id != null))
		{
			Intent intent = new Intent().setClassName(getPackageName(), playlist.id);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void sendNowPlayingText(String text)
	{
		Intent intent = new Intent("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Swaps the list only: what is playing goes on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * False drops a PLAY that waits for its playlist to load.
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/** In ms; -1 when no track is loaded. */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown, as for a live stream. */
	public int getDuration()
	{
		return (hasTrack() && !currentItem.source.isLive()) ? player.getDuration() : -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean hasTrack()
	{
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	public String getTrackTitle()
	{
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	/** The item being played or paused, or null. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** A live stream can't seek. */
	public void seekTo(int position)
	{
		if (hasTrack() && !currentItem.source.isLive())
		{
			player.seekTo(position);
			Intent intent = new Intent("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/** True when the current track plays from the network. */
	public boolean isStreaming()
	{
		return hasTrack() && streaming;
	}
}
