/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught early in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static is* helpers can
 * read progress from any context. Each outcome is announced by a local broadcast carrying the file
 * name, status or playlist id. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests work on, so a load or setCurrentPlaylist
 * must come first. The volatile loader, expander and cancelled fields are shared between the two
 * threads.
 */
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

public class Audio515811_PlaylistManager
extends IntentService
{
  /**
   * Shared by every instance and the static accessors; set after a successful load or expand, and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set it is not cleared, so any later LOAD or EXPAND handled by this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value setStatus writes to shared preferences; error broadcasts and onDestroy read
   * this field, while the static getters read the stored copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio515811_PlaylistManager()
  {
    super("Audio515811_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with maximum age 0, which turns off the age check in loadPlaylist so a
   * file of any date is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.LOAD", null, context, Audio515811_PlaylistManager.class);
    intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * On success the status becomes FRESH and AudioService is told; a stale file or an exception
   * sets STALE, NOT_FOUND or ERROR_LOADING and returns null; a cancelled or failed loader returns
   * null and leaves the status as LOADING, as set by the caller.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // The time is taken before loading, so a long load does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // With maxAge 86400000 and a file timestamp 172800000 ms before now, age is 172800000,
          // above the limit, so the file is STALE and null is returned.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is caught before IOException because it is a subclass, so a
        // missing file gets its own NOT_FOUND status.
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return playlist;
  }
  
  /**
   * Falls back to UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.belsavia.full.ngono.Audio515811.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.belsavia.full.ngono.Audio515811.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name ends as ERROR_SAVING with an error broadcast, and
   * an IOException does the same; success sets SAVED and broadcasts PLAYLIST_SAVED with the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    Intent intent = new Intent();
    intent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Updates the field first, then commits synchronously to shared preferences so that getStatus in
   * another context sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.belsavia.full.ngono.Audio515811.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name along with whichever of file name and playlist id are non-null,
   * so the status must be set before this is called.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this manager, so it must exist before any intent
    // is handled, which running it in onCreate ensures.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is busy saving is left alone so the save is not marked cancelled; any running
    // or pending load or expansion is cancelled as the service is torn down.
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
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.LOAD".equals(action))
    {
      // The status is set to LOADING before the file name is checked, so even an empty name passes
      // through LOADING before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
      // Intents without this extra get a maximum age of 86400000 ms, that is 24 hours;
      // createLoadIntent always passes 0 instead.
      long maxAge = intent.getLongExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation is checked three ways: the service flag, the loader state set by CANCEL or
        // onDestroy, and the expander state; any one of them turns the result into
        // CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The playlist becomes current only after the cancellation checks pass, so a
              // cancelled load does not replace it here.
              currentPlaylist = playlist;
              broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          // A null playlist that was not cancelled reports the status loadPlaylist left, such as
          // STALE or NOT_FOUND.
          Intent broadcast = new Intent();
          broadcast.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist; without one
      // it ends as ERROR_EXPANDING with no id.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // Each id must name a string-array resource, and the default 0 names none; the four arrays
        // are passed together to the expander.
        int filesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
        // A missing file name is null, not empty, so it passes this test; savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = this.expander;
              // Metadata other than id and title is copied from the current playlist onto the
              // expander before expanding, so the built playlist keeps it.
              currentExpander.folder = playlist.folder;
              currentExpander.description = playlist.description;
              currentExpander.author = playlist.author;
              currentExpander.imageUrl = playlist.imageUrl;
              expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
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
        // This is checked after expanding because CANCEL can flip the expander from the main
        // thread while expand runs; a cancelled result is dropped even if one was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.belsavia.full.ngono.Audio515811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one before the broadcast is sent, so
            // receivers calling getCurrentPlaylist see the new list.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // Saving runs on the same worker thread straight after expanding, so the status moves
            // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE stores whatever playlist is current; if there is none, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.belsavia.full.ngono.Audio515811.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
    // or EXPAND is still running on the worker thread rather than waiting behind it.
    if ((intent != null) && ("com.belsavia.full.ngono.Audio515811.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which also cancels any loader or expander still
      // running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
