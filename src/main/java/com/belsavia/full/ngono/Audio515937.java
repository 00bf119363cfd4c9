/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, seek and track choices to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of tracks. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes each of these, so every start is paired with
 * a stop. A playlist either comes from resource arrays built directly in onCreate or arrives later
 * through Audio515937_PlaylistManager broadcasts, and each broadcast arrival is reconciled with
 * the playlist the service already holds. Setting a track as a ringtone, notification or alarm
 * sound goes through a write-settings step and a storage-permission step, carried across callbacks
 * by pendingRequestCode and pendingTrackIndex.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio515937 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether this activity's
	 * theme matches "material".
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	private static boolean enabled = true;
	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it once from AppLabels, and
	 * both share paths use it to build fallback text naming the app when a track gives no text.
	 */
	int appLabelId = -1;
	/**
	 * Last text passed to setTrackTitle. refreshPlaybackUi and the stop and now-playing handlers
	 * compare it with the no_track string, and it is saved in and restored from the instance
	 * bundle.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Created anew on each cache-service connection and cancelled in onStop, so no sync outlives
	 * the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo once the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Strings shown by the track-info dialog. showTrackInfo writes them, onPrepareDialog renders
	 * them, and the bundle carries them across recreation; an empty or null value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is under way. onSaveInstanceState stores it, and on
	 * recreation its presence makes onCreate reload the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write made on one thread is seen by reads on another. isNewHtml
	 * compares a URL with it, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that needs expanding; it switches
	 * onCreate, onRestart and onStop onto the manager-service path.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification;
	 * onServiceConnected or refreshPlaylistView clears it after checking whether playback may
	 * start.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the activity hands over state for a configuration change and reset to false in
	 * each onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showRefreshProgress falls back to
	 * progressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
	 * replays it and hideRefreshProgress clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
	 * and survives recreation through the bundle.
	 */
	private boolean refreshNeeded;
	/**
	 * Both pending values are -1 when no set-as-sound request is waiting. They carry the request
	 * code and track across dialogs, the settings screen and the permission callback, which
	 * receives only the request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. It may be the same object the service holds after
	 * onServiceConnected adopts the service's copy, so position changes made here can reach the
	 * service too.
	 */
	private Playlist playlist;
	/**
	 * Dropped whenever the cache service disconnects.
	 */
	private CacheBinding pendingLoad;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new message updates the same toast's text.
	 */
	private Toast toast = null;
	/**
	 * Both colors start with the same value until applyThemeColors derives them from the toolbar
	 * theme or from the swatch callback.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound turns true in onServiceConnected; bindingInProgress stops onStart from binding
	 * a second time while a bind is pending. onStop unbinds when either is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Tracks which half of the blink cycle the elapsed-time view is in; each blink tick flips it.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Background info tasks and their callbacks post dialog work through this handler so it runs
	 * on the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * state; -1 means no explicit track was asked for.
	 */
	private int autoPlayTrackIndex = -1;
    /**
     * Bridges the bound AudioService to this activity. On connect it refreshes the playback views,
     * reconciles the two playlists, settles any pending autoplay, and then redraws the shuffle and
     * repeat indicators from the stored preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes out of a reference held by the binder, so the result is checked
            // for null before each use below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar, times and title show the
            // service's state at once.
            refreshPlaybackUi();
			// A service already paused on this playlist restarts the blinking elapsed time,
			// matching what a Paused broadcast would do.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
            }
			if (playlist != null) {
				if (audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						// When the service already holds an equivalent playlist, its instance
						// replaces the activity's and the adapter is pointed at it, so the rows
						// reflect the service's position and state.
						if (Audio515937.this.playlist.isSameAs(playlist)) {
							Audio515937.this.playlist = playlist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							
							PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
							if (pa != null) {
								pa.setPlaylist(playlist);
							}
						}
					} else {
						// Reached only when the service has no playlist or an empty one; a
						// different non-empty playlist is left in the service untouched.
						audioService.setPlaylist(Audio515937.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					// An explicit track index from the launch intent wins over plain autoplay.
					// Plain autoplay only starts when the service is stopped, or is paused on a different
					// playlist. Both flags are cleared once checked, so a later reconnect cannot
					// start playback a second time.
					final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (mayAutoPlay) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// Both icons follow the stored preferences rather than the service, so a user's last
			// choice is shown after every reconnect.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
    /**
     * Bridges the bound AudioCacheService. On connect it selects the cache file and starts a
     * CacheSyncTask; on disconnect it clears the bound flag and any pending load.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // Both file calls run on the main thread before the sync task is started, so the task
            // sees the cache after these calls.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio515937_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field rather than a constructor argument,
            // so it must be set before execute.
            cacheSyncTask.activity = Audio515937.this;
            cacheSyncTask.execute();
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};
	// Blinks the elapsed time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				final TextView textView;
				final int n;
				// The view alternates between VISIBLE (0) and INVISIBLE (4), so it keeps its space
				// in the layout while hidden.
				if (titleBlinkVisible) {
					textView = currentTimeView;
					n = 0;
				} else {
					textView = currentTimeView;
					n = 4;
				}
				textView.setVisibility(n);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling seek-bar updater. Each run copies the service's position to the bar and
	 * elapsed time, then posts itself again after 1000 ms only while the service is playing, so
	 * the chain stops on its own when playback pauses or ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed only when the theme check passes.
        return parentChecker.matchesTheme(this, "material");
    }

    /**
     * Builds the "listening to" share text. Example: title "Song", no album, artist "Band", year
     * "2000" gives "Song (Band, 2000)". Remote items add " " and their URL. Without a title, only
     * the URL is used.
     */
    private String describeTrack(final AudioItem item) {
        // Stays empty when the item is null or has neither title nor URL, which makes the method
        // return an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part joins the present fields with ", ". For example album "A"
                // and artist "B" without a year give "Song (A, B)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        // With no album and no artist, a year alone gives "Song (2000)"; an artist
                        // is used only when the album is absent.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // hasUrl decides whether the URL is appended, so a remote item "Song" with URL u
                // yields "Song u".
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                // Without a title the URL is used alone, and an empty URL leaves the text empty.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is wrapped in the listening_to string, and is empty when the text is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Final permission step before a sound is set. The request code and track are stored first so
     * that onRequestPermissionsResult, which only learns the code, can recover the track. With
     * permission already granted it maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and
     * clears the pending values; for example code 3 on track 5 calls setTrackAsSound(5, 4).
     */
    private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0, PERMISSION_GRANTED, means the storage permission still has to be
        // asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal a rationale dialog comes first, and the system request is
            // made only after the user accepts it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Button -1 is the positive button and re-requests with the stored code;
                        // -2, the negative button, and any other value discard the pending
                        // request.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio515937.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio515937.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio515937.this.pendingRequestCode = -1;
                                Audio515937.this.pendingTrackIndex = -1;
                                return;
                            }
                            default: {
                                Audio515937.this.pendingRequestCode = -1;
                                Audio515937.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio515937.this.pendingRequestCode = -1;
                        Audio515937.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with this same request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setTrackAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared only after a granted run; the dialog and permission paths clear them in their
        // own callbacks.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver. onCreate
     * passes 0 when track info was on screen and 86,400,000 ms (24 hours) otherwise, and onRestart
     * passes 24 hours.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.belsavia.full.ngono.Audio515937.PlaylistManager.action.LOAD", null, this, Audio515937_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515937_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills and shows the track-info dialog for an item, using stream statistics when they are
     * given. The task and item references are cleared first, so the state saved from now on no
     * longer marks a fetch as running and the progress dialog's cancel listener has nothing left
     * to cancel.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // UI work is posted to the handler so it runs on the handler's thread even when a
            // background task callback calls this method.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio515937.this.removeDialog(3);
                    // The empty marker is compared by identity with !=, so only the instance
                    // ShoutcastInfo.empty() returns is treated as having no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // A song title is placed below the item title after a blank line: title
                        // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        Audio515937.this.trackInfoTitle = trackInfoTitle;
                        final StringBuilder sb = new StringBuilder();
                        int statusResId;
                        // The statistics block is five lines: online status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        if (shoutcastInfo.online != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        sb.append(getString(statusResId));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
                        Audio515937.this.trackInfoShoutcast = sb.toString();
                    }
                    else {
                        Audio515937.this.trackInfoTitle = item.title;
                        Audio515937.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections.
                    Audio515937.this.trackInfoArtist = "";
                    Audio515937.this.trackInfoAlbum = "";
                    Audio515937.this.trackInfoYear = "";
                    Audio515937.this.trackInfoDescription = item.description;
                    Audio515937.this.trackInfoScrollY = 0;
                    Audio515937.this.showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set just above.
                    Audio515937.this.showDialog(2);
                    Audio515937.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator for a mode. SHUFFLE keeps the current drawable with the active
     * color; SEQUENTIAL and any other value reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows a toast when a message is given.
     * The options menu passes null, so it changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service playlist that equals the activity's was already shuffled just above, so it
            // is shuffled only when it differs or the activity has no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.equals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // returns.
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Chooses the repeat drawable and tint: OFF uses the plain repeat icon with the inactive
     * color, ONE_TRACK the repeat-one icon with the active color, ALL_TRACKS the plain icon with
     * the active color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity's playlist, redraws the indicator and
     * stores the mode under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never new, and while
     * lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which value: -1 for OK
     * and -2 for Cancel.
     */
    private void showConfirmDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause when both buttons exist. Pause appears only when the
     * service is playing and holds this activity's playlist, so playback of another playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // 8 is GONE and 0 is VISIBLE, so the hidden button takes no space in the controls row.
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Resolves a cache file name through the cache service and tests whether the file exists; an
     * unbound service or a null or empty name gives false.
     */
    private boolean cacheFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    /**
     * First step for setting a sound when the app may not yet write system settings. After the
     * user accepts, the system write-settings screen for this package opens with request code 50,
     * and onActivityResult continues with the storage step if the grant was given.
     */
    private void requestWriteSettingsAndSetSound(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        // 50 is the request code that onActivityResult checks to resume the chain.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                        Audio515937.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio515937.this.pendingRequestCode = -1;
                        Audio515937.this.pendingTrackIndex = -1;
                        return;
                    }
                    default: {
                        Audio515937.this.pendingRequestCode = -1;
                        Audio515937.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio515937.this.pendingRequestCode = -1;
                Audio515937.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's playlist position and state when a reloaded playlist replaces it
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new playlist nothing is handed over, so a reload before the bind
        // completes is left to onServiceConnected.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist equal to the activity's keeps its own position; only a
                // different but equivalent one has its position carried over.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing an unrelated playlist keeps it, and the reloaded playlist
                    // is not pushed to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when its item still matches what the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URL. For example index -1 with a playing item found at 5
                    // sets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 from a failed search,
                    // leaves the new list's own position alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, including the equal case, so the new
                // list always carries the service's current playback state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // From here the service holds the reloaded list, which the adapter shows after
            // refreshPlaylistView.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast; null or empty text shows nothing. The toast is made once with
     * LENGTH_SHORT (0) and then reused.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the total-time view up lazily and keeps it; onStop clears only the title view and seek
     * bar, not this one.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Derives the active and inactive control colors and tints the controls. -1 means take the
     * active color from the toolbar theme's text color; when the theme cannot be resolved the
     * previous active color stays. The inactive color is derived from the active one through the
     * toolbar theme, or equals it when there is none.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // then pick the tint that matches each mode.
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as a sound of the given type, after checking that
     * storage is mounted, a playlist exists, the index is valid and the track is not a live
     * stream. Each failed check shows a long toast (duration 1) instead. The type must be 1, 2 or
     * 4, because getSoundTypeName throws on any other value in the error paths.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Storage is checked before the playlist, so an unmounted card reports that problem first.
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item;
                // An invalid index is turned into a null item and reported as "could not get
                // selected item".
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                        return;
                    }
                    // Only a ringtone, type 1, needs a phone; notification and alarm sounds are
                    // set on devices without telephony.
                    if (this.hasTelephony() || soundType != 1) {
                        // The item, its folder and the type go to the service; the result comes
                        // back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
        }
    }

    /**
     * Looks the elapsed-time view up lazily and keeps it; the blink timer and the progress updater
     * write through the same reference.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

	/**
	 * Starts playback of one track. The activity's playlist moves to the index, the item is looked
	 * up through the adapter, and the playlist is handed to the service before a play intent
	 * carrying TRACK_INDEX is started. It needs recyclerView to exist, and it does nothing when
	 * the adapter returns no item or the service is not connected.
	 */
	private void playTrackAt(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			// startService runs the play action even while the service is unbound, and the bind
			// below then attaches to the same service.
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			// With no binding, the UI is refreshed later by onServiceConnected; with one, it is
			// refreshed at once.
			if (!this.serviceBound) {
				this.bindingInProgress = true;
				this.bindService(intent, this.audioServiceConnection, 1);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
	 * other value, including request code 3, throws IllegalArgumentException, so callers must
	 * translate request codes first.
	 */
	private String getSoundTypeName(final int soundType) {
		int nameResId = 0;
		switch (soundType) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
			case 1: {
				nameResId = R.string.ringtone;
				break;
			}
			case 2: {
				nameResId = R.string.notification_sound;
				break;
			}
			case 4: {
				nameResId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(nameResId);
	}

	/**
	 * Stores the text in statusText before touching the view, so the value survives in the bundle
	 * even when the view cannot be found.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterward. A skeleton playlist with the folder, modes and class-name id is published through
	 * setCurrentPlaylist before the request starts. The result arrives as PLAYLIST_EXPANDED, which
	 * hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.belsavia.full.ngono.Audio515937.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio515937_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio515937/playlist_954876_820323_515937";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio515937_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515937_track_files);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515937_track_titles);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515937_track_descriptions);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515937_track_types);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515937_playlist.json");
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Shows the activity's playlist in the list, creating the adapter the first time and swapping
	 * its playlist afterward. The scroll position is restored from "listIndex", which
	 * saveListPosition writes, with 0 by default. It then settles a pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio515937));
			} else {
				final PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (pa != null) {
					pa.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				final int i = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(i);
				}
			}
			// Autoplay only starts when the service is stopped, or is paused on a different
			// playlist, so a track the user paused in this playlist is not restarted. If the
			// service is not bound yet, nothing is cleared here and onServiceConnected handles the
			// pending request.
			if (playlist != null && audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}
					// The explicit index is discarded even when playback was not started, so it
					// can start at most once.
					autoPlayTrackIndex = -1;
				} else if (autoPlayPending) {
					final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat choices, kept apart from the
	 * activity-private file of getPreferences(0) that holds the list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
	}

	/**
	 * Reads the repeat mode from preferences with OFF as the default. Enum.valueOf never returns
	 * null, so the playlist and service fallbacks apply only when the preferences object is null;
	 * a stored string that names no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE" with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) saved as 0, and, when a
	 * playlist exists, its playback state name and current index. The write happens on each pause
	 * and before a manual refresh.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (n == -1) {
				n = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", n);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is connected, the activity has a playlist and the two playlists are
	 * equivalent by isSameAs; most playback controls and broadcasts check this first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so the write-settings step is skipped
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of 0,
	 * PHONE_TYPE_NONE, reports none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. When the menu is not built
	 * yet, the request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu creation does not start an indicator that was
	 * already cancelled.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Rebuilds the playback controls from the service. When the service holds this activity's
	 * playlist the seek bar is enabled, sized and positioned, times and title are set, the updater
	 * is started and a seek listener is attached; otherwise every control is reset to the no-track
	 * state and the rows are redrawn. The seek bar is looked up again on every call.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown yet, so text
					// from a now-playing or error broadcast is not overwritten.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}
					final int position = this.audioService.getPosition();
					String currentTime;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					final int duration = this.audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					} else {
						totalTime = "0:00";
					}
					this.setTotalTime(totalTime);
					// Starts the one-second updater chain only while playing; progressUpdater
					// keeps it going from there.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
						// Only changes made by the user seek; progress set by code arrives with
						// fromUser false and is ignored.
						if (b && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(n);
							}
							setCurrentTime(TimeFormat.format(n));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// Playback of another playlist, or no service, leaves the bar disabled at 0 with
				// "0:00" times and the no_track title.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to write the activity's playlist to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.belsavia.full.ngono.Audio515937.PlaylistManager.action.SAVE", null, this, Audio515937_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515937_playlist.json");
		// Published through the static setter before the SAVE request is started, so the playlist
		// is in place when the request is sent.
		Audio515937_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stops blinking and forces the elapsed time back to VISIBLE, since the blinker may stop
	 * during a hidden phase.
	 */
	private void stopTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(final int n) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (n < 0) {
			return;
		}
		this.playTrackAt(n);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, and its
     * group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected uses both values.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; the sound and share
                    // entries still depend only on their flags.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is left out on devices without telephony, matching the check
                // in setTrackAsSound.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio515937_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Resumes the set-as-sound chain after the write-settings screen with code 50. If writing is
	 * now allowed and both pending values are set, the storage step runs with them; if not, the
	 * pending request is dropped. Other codes go to the superclass untouched.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1) {
					if (this.pendingTrackIndex != -1) {
						this.requestStorageAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
					}
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Routes the control buttons. Play hands the activity's playlist to the service and starts its
	 * current index, or 0 without a playlist. Prev and next move the service when it holds this
	 * playlist and otherwise only move the local position and redraw the rows. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
					// PLAYER_TYPE 0 is sent with every play request made from this activity.
					intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// Without a service on this playlist, only the highlighted row changes and no
					// audio starts.
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches context-menu choices by group id, with the row position as item id; -1 means no
	 * track row and goes to the superclass. Groups 1 to 4 and 6 come from
	 * onCreateTrackContextMenu, and groups 11 to 19 handle download, cache, play, pause, stop and
	 * restart. A group whose guard fails breaks out of the switch and still returns true; only
	 * unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			Intent intent = null;
			switch (menuItem.getGroupId()) {

				default: {
					return super.onContextItemSelected(menuItem);
				}
				case 1: {
					// Each sound entry takes the write-settings step first when needed, then the
					// storage step, which ends in setTrackAsSound.
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSetSound(1, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(1, itemId);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSetSound(2, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(2, itemId);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageAndSetSound(3, itemId);
						} else {
							this.requestWriteSettingsAndSetSound(3, itemId);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (this.shareEnabled) {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String shareText;
								// An item that yields no share text falls back to the app's label
								// inside the same "listening to" string.
								if ((shareText = this.describeTrack(item)).length() == 0) {
									shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 1).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
						break;
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.source.isLive();
							// Storing the item is what drives the fetch: showDialog(3) leads to
							// onPrepareDialog, which reads trackInfoItem and starts the task.
							this.trackInfoItem = item;
							this.showDialog(3);
						}
					}
					break;
				}
				// Group 12 downloads a cacheable, non-live track without autoplay, through the
				// bound cache service or, when unbound, through a DOWNLOAD intent.
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item == null || !item.isCacheable() || item.source.isLive()) {
							break;
						}
						if (this.cacheService != null) {
							this.cacheService.downloadFile(item.url);
							return true;
						}
						(intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
						intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
						this.startService(intent);
						return true;
					}
					break;
				}
				// Group 11 downloads a cacheable, non-live track and plays it when done. A PLAY
				// PendingIntent carries the track index, player type, playlist id, manager prefix,
				// title and a second PendingIntent that reloads the playlist, and the cache
				// service fires it after the download.
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item == null || !item.isCacheable() || item.source.isLive()) {
							break;
						}
						// Request codes from IdGenerator keep these PendingIntents apart from
						// earlier ones, since PendingIntents of the same kind and intent that
						// share a request code are treated as the same.
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio515937_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
						}
						final Intent loadIntent = Audio515937_PlaylistManager.createLoadIntent(this, "Audio515937_playlist.json");
						playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// A null PendingIntent ends with an error toast instead of starting a
						// download.
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.download(item.url, false, true, autoplayIntent);
							} else {
								(intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
								intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
								intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(intent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
							return true;
						}
					}
					break;
				}
				// Group 13 cancels a download by URL; it needs the cache service to be bound.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.url);
							return true;
						}
						break;
					}
					break;
				}
				// Group 19 removes a track's cached copy, directly through the bound service or
				// otherwise with a DELETE intent.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteFromCache(item.url);
								return true;
							}
							(intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
							this.startService(intent);
							return true;
						}
					}
					break;
				}
				// Groups 14 and 15 both start the chosen track.
				case 15:
				case 14: {
					this.playTrackAt(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
				// Group 16 pauses only when the chosen row is the current track of the playlist
				// the service holds; other rows do nothing.
				case 16: {
					if (this.audioService != null && this.playlist != null) {
						final boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
						final boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(itemId);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break;
					}
					break;
				}
				// Group 18 restarts a track. For the current track the service seeks to 0 and the
				// cached progress is reset; for any other row only the cached progress is reset,
				// and that needs the cache service. Rows are redrawn when something changed.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
							}
							changed = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
						break;
					}
					break;
				}
				// Group 17 stops the service only when the chosen row is the current track of the
				// service's playlist.
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break;
					}
					break;
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up views and listeners, restores the saved dialog and refresh state, reads the launch
	 * extras, and then gets a playlist in one of three ways. It waits for a manager already
	 * loading, asks the manager to load an expandable playlist, or builds a fixed one at once from
	 * resource arrays. Service binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio515937_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			final View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is set here and used without null checks in playTrackAt, refreshPlaybackUi
		// and the receivers, so those rely on onCreate having run.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelId == -1) {
			this.appLabelId = AppLabels.getLabelId(this);
		}
		// True when a track-info fetch was in progress at save time; it forces a fresh load below
		// just as an open info dialog does.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			showingTrackInfo = (this.trackInfoItem != null);
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			if ((this.statusText = bundle.getString("StatusText")) != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The autoplay extra is read only on a fresh start, so recreation does not play the
			// track again.
			if (bundle == null) {
				this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification, or any recreation, never autoplays.
		this.autoPlayPending = (bundle == null && !fromNotification);
		// While the manager is already loading, no second load is requested; its broadcast will
		// deliver the playlist.
		if (!Audio515937_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515937_track_types, R.array.Audio515937_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				long maxAgeMillis;
				// A max age of 0 is passed while track info is shown or pending; otherwise
				// 86,400,000 ms, 24 hours.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = 86400000L;
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously with the stored shuffle and
				// repeat modes and shown at once, without the manager service.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio515937/playlist_954876_820323_515937";
				final Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio515937_track_files, R.array.Audio515937_track_titles, R.array.Audio515937_track_descriptions, R.array.Audio515937_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.id = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags here; after recreation the restored values
			// stand.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515937_track_types, R.array.Audio515937_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			// An expansion already running gets its refresh indicator back.
			if (Audio515937_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		// 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs: 2 shows track info and 3 shows progress while the info is
	 * fetched. Both are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			// Closing the info dialog with OK or by cancelling clears showingTrackInfo, so it is
			// not shown again after recreation.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio515937.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio515937.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the fetch and removes the dialog, so the next request creates
				// a new one and onPrepareDialog starts a new task.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}

	/**
	 * Inflates the options menu. The share item is pinned to the toolbar (showAsAction 2 is
	 * SHOW_AS_ACTION_ALWAYS) when share is shown and removed otherwise. The refresh item is kept
	 * only when refreshNeeded is set, and a deferred progress request is replayed once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, stops the blinker and drops the service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh stores the list position and expands the playlist again.
	 * The repeat items need a playlist. Share builds text from the service's current track or the
	 * playlist's current item, with the app label as a fallback. Stop sends a stop intent even
	 * when nothing is playing.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		int handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = 1;
				break;
			}
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = 1;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			}
			case R.id.share: {
				String s = "";
				// A service with a track gives "listening to" plus its title, unless that title is
				// the no_track text, then a space and the track URL when there is one.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackTitle = this.audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Without a service track, describeTrack formats the playlist's current item.
					s = this.describeTrack(this.playlist.getCurrentItem());
				}
				final String text = s.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId)) : s;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = 1;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = 0;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = 0;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = 1;
				break;
			}
			default: {
				handled = 0;
				break;
			}
		}
		if (handled == 0) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saving on each pause keeps the list position current for refreshPlaylistView after the
	 * activity returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainedForConfigChange = false;
	}

	/**
	 * Fills a managed dialog before each show. For dialog 2 each section shows heading, divider
	 * and text when its field has content and hides all three with GONE otherwise. For dialog 3 it
	 * starts the fetch that suits the item, and every path ends in showTrackInfo or in removing
	 * the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					CharSequence text;
					// An empty or null title shows the track_has_no_title text instead.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						text = this.trackInfoTitle;
					} else {
						text = this.getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text has its
							// full height and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio515937.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
			}
		} else if (id == 3) {
			// A null item means nothing to fetch, so the progress dialog is removed through the
			// handler below.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live stream queries stream statistics unless its URL equals lastBadHtml,
					// in which case the title is shown without statistics.
					if (this.isNewHtml(item.url)) {
						this.trackInfoItem = item;
						final StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				final LocalInfoCallback localInfoCallback = new LocalInfoCallback(this, item);
				// Asset tracks are read from the APK through a file descriptor; every other
				// non-live track is read by RemoteInfoTask from its URL.
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(localInfoCallback);
					this.trackInfoTask = assetInfoTask;
					try {
						final String url = item.url;
						final String folder = this.playlist.folder;
						// The asset path joins folder and URL: folder "f" with "a.mp3" gives
						// "f/a.mp3", and a null or empty folder leaves "a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						// When the asset cannot be opened, the fetch is abandoned and the dialog
						// shows only the item's title and description.
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(localInfoCallback);
				this.trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.url });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// OFF is the starting choice, so any mode other than ONE_TRACK or ALL_TRACKS
				// checks the off entry.
				int checkedId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem repeatChoice = repeatMenu.findItem(checkedId);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage-permission step. Codes 1, 2 and 3 set the pending track as sound type
	 * 1, 2 or 4 when the first result is 0 (PERMISSION_GRANTED); an empty result array, as after
	 * an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared for every code, whether or not the permission was granted.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides the next step:
	 * EXPANDED expands again and SAVED reloads with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus readStatus = Audio515937_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the coming destroy as part of a configuration change before the superclass hands over
	 * its state.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, title and refresh state under the keys onCreate reads back. The info item
	 * is stored only while a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The live scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START intent unless bound or binding, binds the cache
	 * service, registers the three local receivers, and refreshes the playback controls. onStop
	 * reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress = true;
			final Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, 1);
		}
		// Connect to AudioCacheService
		if (!this.cacheServiceBound) {
			// The bindService result is stored as the bound flag, so a failed bind is retried at
			// the next start.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so a receiver is never registered twice.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// Runs before the service connects, so the controls show the no-track state until
		// onServiceConnected refreshes them.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops the cached views, so onStart
	 * starts from a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio515937_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (this.serviceBound || this.bindingInProgress) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The title view and seek bar are looked up again after a restart rather than reused.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	/**
	 * A swatch color of -1 leaves the controls background unchanged; the text color is always
	 * passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results to the activity. LOADED and EXPANDED install the playlist from
	 * getCurrentPlaylist with the stored modes and reconcile it with the service; NOT_LOADED
	 * starts an expansion; an ERROR with status ERROR_EXPANDING hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service's playlist
				// with the previous one; the service takes the new list when it had none or an
				// equivalent one.
				final boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Audio515937.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio515937.this.getShuffleMode();
				final Playlist currentPlaylist = Audio515937_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only a loaded playlist is saved again right away; an expansion is already
					// saved by the manager because of its SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						final AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				if ("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
					return;
				}
				if ("com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					final boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					final Playlist.RepeatMode repeatMode = Audio515937.this.getRepeatMode();
					final Playlist.ShuffleMode shuffleMode = Audio515937.this.getShuffleMode();
					final Playlist expandedPlaylist = Audio515937_PlaylistManager.getCurrentPlaylist();
					if (expandedPlaylist != null) {
						playlist = expandedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());

						if (serviceTakesPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					hideRefreshProgress();
				} else if (!"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf needs the status string to name a PlaylistStatus constant.
						final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
							case ERROR_LOADING:
							case ERROR_SAVING: {
								break;
							}
							case ERROR_EXPANDING: {
								hideRefreshProgress();
								break;
							}
							default: {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Brings each row's cache state up to date in the background. It checks that cached files
	 * still exist, starts queued downloads, and marks the playing track as streaming, playing or
	 * paused. doInBackground returns whether any entry changed, and onPostExecute then redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the task reads the activity's playlist and
		 * services through it from the background thread.
		 */
		Audio515937 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.cacheService != null) {
				// Both cache settings are read once per run, so a change during the loop takes
				// effect on the next sync.
				final boolean storageAvailable = CacheSettings.isEnabled();
				final boolean downloadAllowed = CacheSettings.isQueueEnabled();
				if (this.activity.audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is the
					// item each entry is matched against.
					final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					// The cancel check runs on each row, so onStop's cancel ends the loop between
					// rows.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.cacheService.isDownloaded(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								// An entry marked available whose file is missing, or whose cache
								// setting is off, is marked unavailable.
								if (cacheItem.available) {
									if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setAvailable(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setAvailable(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries download only while the queue setting is on, and
								// only for cacheable, non-live items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										this.activity.cacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is taken from the service: STREAMING or
							// PLAYING while playing and PAUSED while paused. A stopped service
							// leaves it as it is.
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only file availability is checked; playing states are left
					// untouched.
					final int size = playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							if (this.activity.cacheService.isDownloaded(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.available) {
									if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setAvailable(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setAvailable(url, true);
									} else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean result = (Boolean) o;
			// Rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls. Every action is ignored unless the service
	 * holds this activity's playlist, so another playlist's playback leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
				intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and resets position and
					// time before audio starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Playing rebuilds the controls through refreshPlaybackUi, which also restarts
					// the one-second updater.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					// Paused shows the play button and starts the blinking elapsed time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
							break;
						}
						break;
					}
					// Stopped resets position and time, shows play and stops blinking, and blanks
					// the title unless it already shows no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
							break;
						}
						break;
					}
					default: {
						break;
					}
				}
				// Each state change redraws the rows so their play and cache states match the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else {
				if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText;
					// An empty now-playing text shows no_track; while the service is stopped and a
					// title other than no_track is shown, the text is blanked instead.
					if ((nowPlayingText = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
					return;
				}
				if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without one leaves the
					// title unchanged.
					final String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}
