package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand instead, so it can reach a job that is already running. Every status change is
 * also written to shared preferences, which the static queries read.
 */
public class Audio515811_PlaylistManager
extends IntentService
{
  /**
   * Static, so it outlives this service instance within the process. It is replaced only after a
   * load or an expansion succeeds.
   */
  private static Playlist currentPlaylist;
  /**
   * These three fields are volatile because onStartCommand writes them on the main thread while
   * the worker thread reads them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio515811_PlaylistManager()
  {
    super("Audio515811_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the age check off. When the extra is missing entirely, onHandleIntent
   * uses one day instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.LOAD", null, paramContext, Audio515811_PlaylistManager.class);
    localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the loader was cancelled or failed, or the file is stale, missing or
   * unreadable. A cancelled or failed loader sets no status here, so the status stays LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The clock is read before open, so age is measured from when the request started.
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge 86400000 (24 h) and a timestamp 90000000 ms old, the file counts
          // as STALE.
          long age = l - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the new playlist before the PLAYLIST_LOADED broadcast goes out.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException paramFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException paramIOException)
      {
        paramIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the persisted status, so callers need no service instance. It gives UNKNOWN if nothing
   * was stored yet. Enum valueOf throws if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.belsavia.full.ngono.Audio515811.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.belsavia.full.ngono.Audio515811.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast. A
   * null name leaves the FILENAME extra off that broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
    }
    catch (IOException paramIOException)
    {
      paramIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    Intent localIntent = new Intent();
    localIntent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * The field is set first because broadcastError reads it. commit() writes synchronously, so
   * getStatus sees the value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.belsavia.full.ngono.Audio515811.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the current field, so call setStatus before this. Null arguments
   * leave their extras out.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader is not cancelled during SAVING, so a save in progress is allowed to finish.
   */
  @Override
  public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
      // With no MAX_AGE extra, the default is 86400000 ms, one day.
      long maxAge = paramIntent.getLongExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist localPlaylist = loadPlaylist(fileName, maxAge);
        // The load result is dropped if CANCEL arrived or either worker was cancelled. The
        // cancelled flag is never cleared on this instance.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
          // LOADING.
          Intent localIntent = new Intent();
          localIntent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name is reported as a load error.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    // Builds a new playlist from the current one plus tracks from four string-array resources. All
    // four ids must be valid, since getStringArray throws Resources.NotFoundException otherwise.
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist != null)
      {
        String playlistId = localPlaylist.id;
        boolean saveAfterExpanding = false;
        int filesResId = paramIntent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = paramIntent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
        // A null file name passes this test. savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.expander != null)
            {
              String[] files = localResources.getStringArray(filesResId);
              String[] titles = localResources.getStringArray(titlesResId);
              String[] descriptions = localResources.getStringArray(descriptionsResId);
              String[] trackTypes = localResources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.folder = localPlaylist.folder;
              localExpander.description = localPlaylist.description;
              localExpander.author = localPlaylist.author;
              localExpander.imageUrl = localPlaylist.imageUrl;
              expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel seen after building discards even a completed expansion.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // This receives the playlist as it was before expansion. currentPlaylist is replaced
          // only below.
          AudioService.onPlaylistExpanded(localPlaylist);
          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          if (saveAfterExpanding)
          {
            // The save runs on the same worker thread before the next queued intent.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // EXPAND with no current playlist reports an error without a playlist id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves currentPlaylist. If it is null, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.belsavia.full.ngono.Audio515811.PlaylistManager.action.CANCEL".equals(action);
  }
  
  /**
   * This runs on the main thread when the intent is delivered, ahead of the worker queue. That is
   * why CANCEL can stop the running job.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf() without a start id ends the service even if other intents are still queued.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued. onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
