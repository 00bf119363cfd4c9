/*
 * Drives one audio playlist screen. It loads or rebuilds a track list through a playlist manager
 * service, shows it in a RecyclerView, and sends play, pause, stop, previous and next commands to
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies. Results come
 * back as local broadcasts: PlaylistManagerReceiver swaps in a new Playlist and hands it to the
 * service, and AudioServiceReceiver updates the seek bar, times, title and play/pause buttons.
 * Shuffle and repeat modes live in shared preferences and are copied onto both this screen's
 * playlist and the service's. Bindings and receivers are set up in onStart and released in onStop,
 * and row context-menu items set sounds, share tracks, manage cached files or open a track info
 * dialog filled by background tasks.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus, so the adapter must be built with this activity passed as both
 * listeners.
 */
public class Audio529455
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Starts at -1 meaning not resolved; onCreate fills it from AppLabels once, and the share
     * actions use it for the fallback "listening to" text when a track has nothing to describe.
     */
    int appLabelId = -1;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the current theme
     * matches "material" before allowing up navigation.
     */
    private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();

    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) that also serves as the runtime
     * permission request code; -1 means nothing is pending. It is set together with
     * pendingPermissionAction and both are cleared together whenever a request finishes, is
     * refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index the pending ringtone, notification or alarm request applies to, read back in
     * onRequestPermissionsResult and onActivityResult; -1 means none.
     */
    private int pendingPermissionAction = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Tint for active controls and selected mode icons; both tints start at the same value and
     * applyAccentColor replaces them once the theme or toolbar swatch is known.
     */
    private int selectedTint = -536870913;
    /**
     * Tint for inactive mode icons; applyAccentColor derives it from selectedTint, so it must be
     * set after selectedTint.
     */
    private int unselectedTint = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; almost every use
     * checks it for null because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Last text handed to setTrackTitle, kept even if the title view is missing. Several handlers
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * is saved across recreation.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, or by the service's own object when onServiceConnected finds the service
     * already holds an equivalent list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only set when needRefresh is true; startRefreshAnimation and stopRefreshAnimation act on it
     * only while it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; true once the track resources are
     * found to need expanding.
     */
    private boolean needRefresh;

    /**
     * True when the track resource arrays need expanding by the playlist manager rather than being
     * built inline; onRestart and onStop only reload or save the playlist file when this is set.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first moment both a
     * playlist and a bound service exist, track 0 is played if the service is idle, and the flag
     * is then cleared.
     */
    private boolean autoPlayPending;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and it is saved so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * URL of a live stream whose status request last failed; hasNewHtml compares against it so
     * that stream is not queried again. Marked volatile because the task's error callback may
     * write it off the main thread.
     */
    volatile String lastHtml;
    private int lastRotation = -1;
    private boolean retainingInstance;

    /**
     * Feature switches for the row context menu; each one both adds the entry in
     * onCreateTrackContextMenu and gates its action in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Looks the view up lazily and caches it; when the layout has no such view the call silently
     * does nothing, which is why every text setter here null-checks twice.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup so the remembered title stays correct even while
     * the view is missing or not yet inflated.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when the caller says
     * playback is running and the service holds this screen's list, so a service busy with another
     * list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service is playing a different playlist, so playing is true but
        // isPlayingCurrentPlaylist is false, showPause is false, play is shown and pause is
        // hidden.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle drawable and use the inactive tint;
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = unselectedTint;
                    break;
                case SHUFFLE:
                    tint = selectedTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = unselectedTint;
                    break;
            }

            // The tint is applied with SRC_IN, so the drawable's own colours are replaced by the
            // tint wherever the icon is opaque.
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable while OFF and ALL_TRACKS use the plain repeat
     * drawable; OFF gets the inactive tint and both repeating modes get the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int tint;

            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = unselectedTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = selectedTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = selectedTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = unselectedTint;
                    break;
            }

            // This filter is set last in every branch, so it decides the colour the icon finally
            // shows.
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read through the getters, so the icons follow the stored preferences rather
     * than whatever the playlist or service currently hold.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so updateAdapter can
     * scroll back to it. The playback state name and current index are stored only when a playlist
     * exists. Nothing is saved at all before the layout manager is created.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // getPreferences is private to this activity class, so this file is separate from the
            // shared audio preferences used for shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE, which is what
     * keeps the chosen modes across playlist reloads and restarts.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.belsavia.full.ngono." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks below
     * are reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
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
     * Same lookup as getShuffleMode for the repeat mode: a missing key gives OFF, an unknown
     * stored name makes valueOf throw, and the fallbacks run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Applies the mode to this screen's playlist, then to the service's playlist, then updates the
     * icon, persists the mode, and toasts when a non-empty message is given. Choosing SHUFFLE
     * reshuffles immediately; choosing SEQUENTIAL only changes the flag, leaving the order to the
     * Playlist class.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service list is fetched separately because it may be a different object from ours,
        // for example when the service is playing another playlist.
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it is not the same object as ours. This
                // avoids shuffling a list already reshuffled above.
                if (playlist == null || !servicePlaylist.equals(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the screen's list gets the field
     * set directly; both are updated before the icon and the stored preference so the three stay
     * in step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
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
        {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to Audio529455_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, which stops the refresh spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529455_PlaylistManager.class);

        // The expander is built here and parked in the manager's static slot before the service
        // starts, because the intent carries only resource ids and options, not the Playlist
        // object. The current shuffle and repeat modes come from preferences so the rebuilt list
        // keeps the user's choice.
        Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(this);
        info.folder = "Audio529455/playlist_954876_820323_529455";
        info.expandMode = Playlist.ExpandMode.AUTOMATIC;
        info.shuffleMode = getShuffleMode();
        info.repeatMode = getRepeatMode();
        info.id = getClass().getName();

        Audio529455_PlaylistManager.setCurrentPlaylist(info.build());

        // Each extra names one of four parallel resource arrays; entries at the same position in
        // files, titles, descriptions and types describe one track.
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529455_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529455_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529455_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529455_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529455_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Writes the current list to the playlist file through the manager service. The Playlist
     * travels through the static setCurrentPlaylist slot, so that must be set before startService
     * is called.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529455.PlaylistManager.action.SAVE", null, this, Audio529455_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529455_playlist.json");

        Audio529455_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the playlist file if it is newer than ageLimit milliseconds. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
     * fall back to expandPlaylist. onCreate passes 24*3600*1000 = 86,400,000 ms, one day.
     */
    private void startPlaylistLoad(long ageLimit)
    {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529455.PlaylistManager.action.LOAD", null, this, Audio529455_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529455_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

        startService(intent);
    }

    /**
     * Sets the track at index as ringtone (type 1), notification (2) or alarm (3) once external
     * storage write permission is held. The pending fields are filled first so the dialog
     * callbacks and onRequestPermissionsResult can find the request after the system permission
     * prompt returns.
     */
    private void setTrackAsSoundWithPermission(int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionAction = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // With a rationale shown first, the runtime request only happens if the user taps
                // yes; no or cancel drops the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type doubles as the request code, so
                                        // onRequestPermissionsResult can tell from the code alone
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio529455.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        }
        else
        {
            // Permission is already held, so the work starts at once and the pending fields are
            // cleared straight after; a type outside 1 to 3 does nothing but still clears them.
            switch (type)
            {
                case 1:
                    startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no separate write-settings permission, so the answer is
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a device that reports
     * PHONE_TYPE_NONE counts as having no phone. This hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Stores the pending sound request and, after the user agrees, opens the system screen for
     * this package's write-settings permission with request code 50; onActivityResult picks the
     * request up again on return.
     */
    private void requestWriteSettings(int requestType, int index)
    {
        pendingPermissionRequest = requestType;
        pendingPermissionAction = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen straight at this app
                                // instead of the full app list.
                                intent.setData(Uri.parse("package:" + "com.belsavia.full.ngono"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                }
        );
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, it continues to the storage permission step; if not, the
     * pending request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1)
                {
                    setTrackAsSoundWithPermission(pendingPermissionRequest, pendingPermissionAction);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the refresh menu item does not exist yet, the flag stays true so onCreateOptionsMenu
     * starts the spinner later; once the item is expanded the flag is cleared because no later
     * start is needed.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a request made before the menu existed is
     * cancelled too.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass only the alarm, notification or ringtone
     * constants.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeNameResId = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeNameResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is not set on a device without phone
     * service. Each failure shows a long toast; when all pass, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void startSetSoundService(int index, int type)
    {
        String message = "";

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // A live stream has no fixed file to copy, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.source.isLive())
                    {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on the thread that builds the activity, the main thread; background info-task
     * callbacks post through it so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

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

    /**
     * Gives "audio_event": the lower-cased activity type with an "_event" suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio529455_activity_title);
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

    /**
     * Up navigation is offered only when the shared ThemeChecker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.matchesTheme(this, "material");
    }

    /**
     * The parent screens are listed by class name in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * serviceBound becomes true when the connection arrives and serviceBinding when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Reconciles the screen with the audio service each time it connects, and may then auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service object, so this screen calls
            // AudioService methods directly instead of going through intents.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the seek bar and buttons reflect the service before the
            // playlists are reconciled below.
            refreshPlayerState();

            // A service already paused on this list makes the elapsed time blink straight away,
            // matching what the Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // See if we need to tell the service to replace its playlist with ours...
            if (playlist != null && audioService != null)
            {
                Playlist bgPlaylist = audioService.getPlaylist();
                if (bgPlaylist != null && bgPlaylist.size() != 0)
                {
                    // When the lists are equivalent the service's object is adopted so its shuffle
                    // order and current index are shown; when the service holds a different
                    // non-empty list nothing is replaced, leaving it to keep playing.
                    if (playlist.isSameAs(bgPlaylist))
                    {
                        // Service has same playlist. Use it instead (shuffle order, etc.)
                        playlist = bgPlaylist;

                        // startIndex 0 and autostart off stop the service from playing on its own
                        // because of the playlist handed over here; playback only starts from an
                        // explicit play command.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must show the same object the screen now uses, or row
                        // highlighting would follow the old list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(bgPlaylist);
                        }
                    }
                }
                else
                {
                    // Service playlist empty. Use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play and
                // consumes both requests.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Parsed as isStopped() || (isPaused() && !isPlayingCurrentPlaylist()): a
                    // stopped service starts track 0, and so does one paused on another list, but
                    // one paused on this list is left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist())
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn here because the service's list may carry different modes from
            // the ones shown before binding.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };


    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheSession;

    /**
     * On each connection the cache service is pointed at its shared file and loads this screen's
     * cache file through loadIfNotFound, then a background sync brings each row's cache state up
     * to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio529455_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches activity state through this field instead of as an inner class, so
            // it must be set before execute; the task is kept so onStop can cancel it.
            cacheSyncTask.activity = Audio529455.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the cache
     * service maps the stored file name to a full path and the file's existence is checked. It
     * does file I/O, which is why CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Walks the playlist in the background, brings each downloaded item's availability and status
     * in line with the files on disk and with the player, and reports whether anything changed so
     * the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio529455 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Any status or availability update sets this, and only then does onPostExecute redraw
            // the rows.
            boolean changed = false;

            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null)
            {
                // Both cache switches are read once per run, so a settings change made during the
                // walk takes effect on the next sync.
                boolean keepCache = CacheSettings.isEnabled();
                boolean queueDownloads = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    // Only when the service holds this list does its current item count; otherwise
                    // an empty item is used so that no row matches as the current track.
                    boolean isCurrentPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    // isCancelled is checked on each step so cancelling the task in onStop ends
                    // the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(current);

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cItem = activity.audioCacheService.getItem(url);

                                // A row marked available is demoted when caching is off or its
                                // file is gone. Example: keepCache is false, so setAvailable(url,
                                // false) runs and changed becomes true.
                                if (cItem.available)
                                {
                                    if (!(keepCache && activity.isCachedFileAvailable(cItem.fileName)))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCache && activity.isCachedFileAvailable(cItem.fileName))
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the same CacheItem object fetched above,
                                // after any updates made in the branches before.
                                CacheItem.CacheState state = cItem.state;

                                // Queued items start downloading only when queueing is enabled,
                                // and only for cacheable, non-live tracks.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status is set from the service each pass even
                            // when unchanged, so changed is true whenever that track is playing or
                            // paused and the rows are redrawn.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cItem = activity.audioCacheService.getItem(url);

                                if (cItem.available)
                                {
                                    if (keepCache && activity.isCachedFileAvailable(cItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setAvailable(url, false);
                                }
                                else
                                {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (keepCache && activity.isCachedFileAvailable(cItem.fileName))
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask deals in Object; onPostExecute unboxes
            // it again.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground; it redraws the list only if the run was
         * not cancelled and reported a change, and needs the adapter to exist.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Obtained in onCreate; all three receivers are registered through it, so they receive only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcast;
    private Audio529455.CacheSyncTask cacheSyncTask;
    /**
     * Index passed as "AutoPlayTrack" in the launching intent on a fresh start, -1 when absent; it
     * is consumed once by updateAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // blinkOn starts false, so the first tick hides the time and each later tick flips it;
            // nothing happens until the current time view has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the timer alone could leave the time hidden mid-blink, so the view is forced
     * visible afterwards. Nothing happens while currentTimeView has not been looked up yet.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar and elapsed text to the start, looking the bar up if it is not cached yet.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Started from refreshPlayerState; it updates the bar and elapsed text once and re-posts
     * itself every 1000 ms only while the service reports playing, so a pause or stop ends the
     * loop by itself.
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

                    // The service reports -1 when there is no position; the text then shows
                    // "0:00".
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
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays the track at index through the service. The index is applied to the list first, and
     * the item is taken from the adapter, so nothing plays before updateAdapter has installed one.
     * Without a bound service only the current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this screen's list before the play command, so the index is
                // resolved against the same list the user tapped.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);

                // The play command goes through startService so the service keeps running after
                // this screen unbinds.
                startService(intent);

                // Dropping the cached title view forces the next title update to look the view up
                // again.
                titleView = null;

                // When not bound yet the same intent is used to bind, and the connection callback
                // then refreshes the controls; when already bound they are refreshed here
                // directly.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Not rebinding, so update stuff manually.
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * Redraws the transport area from the service. When the service holds this list the bar,
     * times, title and buttons follow it; otherwise everything is reset to the idle no_track
     * state. The seek bar is always looked up again because onStop drops the cached view.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when none is shown yet or it is the no_track
                    // placeholder, so text already set by a now-playing broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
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
                    // Example: a duration of 185000 ms is formatted by TimeFormat for the total; a
                    // duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. User drags only seek the service when
                // it holds this list, but the elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // Redrawing the rows clears any playing highlight left from the service's previous
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whatever its playback state;
     * false while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
       return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list, so a service playing
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While preparing, pause is already shown so the user can stop a slow start,
                    // and the bar and time restart from zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The placeholder is left alone; any other title is blanked once playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // A full refresh also restarts the progress updater, which stopped re-posting
                    // while playback was not running.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's indicator matches
                // the new state.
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
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no_track placeholder, while a non-empty text
                // arriving after playback has stopped blanks the title, unless the placeholder is
                // already showing.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Installs or refreshes the adapter for the current playlist, scrolls back to the saved row,
     * and then runs any pending auto-play. Auto-play only happens once both a playlist and a bound
     * service exist; otherwise the flags stay set for onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first adapter is built with this activity as context, track selection listener
            // and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529455));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the row saved by savePlaylistState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // The condition below is parsed as isStopped() || (isPaused() && !same). A service
                // paused on this same list is therefore left paused.
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                // Play unless the service is paused on this same playlist
                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit track request is consumed even when the service was left paused, so
                // it is not replayed later.
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so the method returns here and the auto-play flags are left
                // as they are.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * accentColor -1 means no swatch colour: the active tint is then the toolbar theme's text
     * colour, and stays unchanged if no toolbar theme is set. The inactive tint is derived from
     * the active one through the toolbar context, or equals it without a theme.
     */
    private void applyAccentColor(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleResId);
                selectedTint = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
        {
            selectedTint = accentColor;
        }

        unselectedTint = selectedTint;

        int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleResId);
            unselectedTint = ThemeUtils.getInactiveColor(toolbarContext, selectedTint);
        }

        // Transport buttons, title and times take the active tint, while shuffle and repeat start
        // with the inactive tint until updateShuffleIcon and updateRepeatIcon pick per mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
        if (nowPlayingText != null)
        {
            nowPlayingText.setTextColor(selectedTint);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(selectedTint);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(selectedTint);
        }
    }

    /**
     * One Toast is reused, so toggling modes quickly replaces its text instead of queueing a toast
     * per tap; null or empty text shows nothing.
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
    private Toast toast = null;

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // At the callers, playlist already refers to newPlaylist, so the equals test below asks
        // whether the service already holds this very object.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                if (!current.equals(playlist))
                {
                    // Here the service is on an unrelated list. Returning leaves the service
                    // exactly as it was: no new playlist and no reset of startIndex.
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is trusted only if it points at the item the
                    // service is actually on; otherwise the item is searched for in the new list,
                    // first as an item and then by URL.
                    int currentIndex = current.getCurrentIndex();
                    // Example: the service list's index is 3 but the service is playing item Y; Y
                    // sits at index 5 in the new list, so currentIndex becomes 5 and the new list
                    // is set to it.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found stays -1, fails isValidIndex, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the playback state lets the new list report the same state the service
                // is already in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager service: a loaded or expanded playlist replaces
     * this screen's list, a missing file starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service has no list or holds one
                // equivalent to the old list, meaning the new list may take its place.
                boolean serviceHasSamePlaylistAsOld = false;

                // Check whether the current playlist is the playing playlist
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        serviceHasSamePlaylistAsOld = true;
                    }
                }

                // The stored modes are applied to the incoming list so the user's shuffle and
                // repeat choice wins over what the file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio529455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIcons();
                    // The list is written back so the file carries the modes just applied.
                    savePlaylist();

                    // serviceHasSamePlaylistAsOld is only true when audioService was non-null
                    // above, so the service can be used directly here.
                    if (serviceHasSamePlaylistAsOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable playlist file exists, so the list is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasSamePlaylistAsOld = false;

                // Check whether the current playlist is the playing playlist
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        serviceHasSamePlaylistAsOld = true;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio529455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Unlike a load, nothing is saved here because the expand request already asks
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIcons();

                    if (serviceHasSamePlaylistAsOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist was produced, so a failed expand does
                // not leave it turning.
                stopRefreshAnimation();
            }
            else if ("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local variable hides the statusText field. valueOf throws if the extra is
                // not a PlaylistStatus name, and only ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Called by the adapter with the tapped row; a negative index means no row and is ignored.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Handles the transport and mode buttons wired up in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Pressing play makes the service take this screen's list even if it was playing
                // another one, then starts at the list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list it moves tracks itself; otherwise only this list's
            // highlighted index moves and nothing plays.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
            // the playlist's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode())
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
                default:
                    break;
            }
        }
    }

    /**
     * Text shown in the track info dialog, filled by setTrackInfo or the track info listener and
     * saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the description, saved in onSaveInstanceState and reapplied when the
     * dialog is refilled.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Yes and no share one listener, so callers switch on the button id it receives; cancel goes
     * to the separate listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.yes, onClickListener) // Yes
                .setNegativeButton(android.R.string.no, onClickListener) // No
                .setOnCancelListener(onCancelListener) // Cancel
                .create()
                .show();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row index, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists, because the info dialog needs
                // its title and URL.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in
            // startSetSoundService.
            if (canSetRingtone && hasPhoneService())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID is the track index from onCreateTrackContextMenu. An ID of -1 marks an item this screen
     * did not add, and it goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Each case returns true so the menu stops processing here; cases that break out instead
        // reach the final return true below the switch.
        switch (item.getGroupId())
        {
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        // The item is parked here for onPrepareDialog, which runs every time the
                        // progress dialog is shown and starts the lookup for it.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                return true;

            // If system settings cannot be written yet, that permission is asked for first and the
            // storage permission check follows once it is granted.
            case 1: // Ringtone
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2: // Notification
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3: // Alarm
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                return true;

            case 4: // Share
                if (canShare)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Example: a track with only a URL gives "listening to" plus the URL;
                            // a track with neither title nor URL gives an empty string, and the
                            // app label is used instead.
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Cache menu items
            case 11: // Download
                // Download with autoplay: a play intent for this row is wrapped in a PendingIntent
                // that the cache service fires when the download completes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator so the two
                        // created here stay distinct and do not replace one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Start playback once the download is done
                        Intent intent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries everything the service needs to rebuild the list
                        // and play this track. This includes a PendingIntent that reloads
                        // Audio529455_playlist.json.
                        intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
                        intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio529455_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the service reload this playlist from its
                        // file when it plays after the download, even if this screen is gone.
                        Intent loadPlaylist = Audio529455_PlaylistManager.createLoadIntent(this, "Audio529455_playlist.json");
                        intent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pendingPlay);

                                startService(downloadIntent);
                            }
                            break;
                        }

                        // Reached only when no PendingIntent could be made, so the download never
                        // starts.
                        String message = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queue downloads the file without autoplay, again only for cacheable, non-live
            // tracks.
            case 12: // Queue
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                break;
            // Pause and stop act only when the service holds this list and this row is its current
            // track.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restart seeks to 0 when this row is the one playing, and in every case with a bound
            // cache service resets its stored progress to 0; rows are redrawn only if something
            // changed.
            case 18: // Restart
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // Delete file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds each dialog once: TRACK_INFO inflates the view that onPrepareDialog fills, and
     * GETTING_INFO is an indeterminate progress dialog whose cancel also cancels the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling cancels the task and removes the dialog so it is built afresh next
                // time; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });

                result = progressDialog;
            }
            break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Builds the share text from title, artist, album, year and URL, wrapped in the listening_to
     * string, or returns an empty string when there is neither title nor URL.
     */
    private String describeTrack(AudioItem track)
    {
        String text = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                // Include track info
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";

                    if (hasArtist)
                    {
                        title = title + artist;

                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title = title + album;

                            if (hasYear)
                            {
                                title += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title = title + ")";
                }

                text = title;

                // The URL follows the title, separated by one space, whenever the track has one.
                if (track.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + track.url;
                }
            }
            else
            {
                String url = track.url;
                if (url != null && url.length() > 0)
                {
                    text = track.url;
                }
            }
        }

        if (text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Refills a dialog each time it is shown. For GETTING_INFO it starts the metadata lookup for
     * pendingTrackItem; for TRACK_INFO it copies the saved track fields into the view.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case GETTING_INFO_DIALOG_ID:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams ask the stream for its status page unless this URL already
                    // failed; a known failure shows the dialog at once with empty stream info.
                    if (item.source.isLive())
                    {
                        if (hasNewHtml(item.url))
                        {
                            pendingTrackItem = item;

                            StreamInfoTask.ResultListener receiver = new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public final void onResult(ShoutcastInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String url, int code)
                                {
                                    // A URL that gives no status page is not asked again.
                                    if (code == -1 || code == -3)
                                    {
                                        lastHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(receiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        // The listener may be called off the main thread, so it posts the dialog
                        // work to handler; the artist, album and year set after setTrackInfo
                        // override the blanks that method writes.
                        TrackInfoListener receiver = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(final TrackInfo result)
                            {
                                infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(GETTING_INFO_DIALOG_ID);
                                            setTrackInfo(item, null);

                                            if (result != null)
                                            {
                                                trackArtist = result.getArtist();
                                                trackAlbum = result.getAlbum();
                                                trackYear = result.getYear();
                                            }

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the AssetManager under the playlist folder;
                        // any other track is fetched remotely by URL.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            infoTask = assetTask;

                            try
                            {
                                String assetPath = item.url;
                                // Example: folder "Audio529455/playlist_954876_820323_529455" and
                                // a url "a.mp3" open
                                // "Audio529455/playlist_954876_820323_529455/a.mp3"; an empty
                                // folder leaves the path as the url alone.
                                String folder = (playlist != null) ? playlist.folder : "Audio529455/playlist_954876_820323_529455";
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(GETTING_INFO_DIALOG_ID);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    });
                }
            }
            break;
            case TRACK_INFO_DIALOG_ID:
            {
                // Each of the five sections is shown with its heading and divider line only when
                // its text is non-empty, and hidden entirely otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String titleText = trackTitle;
                        if (titleText == null || titleText.length() == 0)
                        {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }

                    View artistHeadingTextView = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View broadcastHeadingTextView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View broadcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView broadcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (broadcastHeadingTextView != null)
                        {
                            broadcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (broadcastLine != null)
                        {
                            broadcastLine.setVisibility(View.VISIBLE);
                        }
                        if (broadcastTextView != null)
                        {
                            broadcastTextView.setText(trackShoutcast);
                            broadcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (broadcastHeadingTextView != null)
                        {
                            broadcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (broadcastLine != null)
                        {
                            broadcastLine.setVisibility(View.GONE);
                        }
                        if (broadcastTextView != null)
                        {
                            broadcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                            if (scrollview != null)
                            {
                                // Posting the scroll delays it until after layout, when the scroll
                                // view knows its content height.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;

    /**
     * Despite the parameter name this receives a stream URL; true when it is non-null and not the
     * one recorded as failing in lastHtml.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Fills the dialog fields from the item and, when real stream info is given, appends the
     * current song to the title after two line breaks and builds a five-line status block. The
     * comparison against ShoutcastInfo.empty() is by reference. Artist, album and year are always
     * blanked; callers with tag data set them afterwards.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcast)
    {
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            trackTitle = item.title;
            if (shoutcast.getSongTitle().length() > 0)
            {
                trackTitle = trackTitle + separator + separator + shoutcast.getSongTitle();
            }
            // The block has online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            trackShoutcast = (getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, shoutcast.bitrate)
            );
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The task references are cleared at once so a cancel does nothing further; the dialog work is
     * posted to handler because this runs from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        infoTask = null;
        pendingTrackItem = null;

        Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(GETTING_INFO_DIALOG_ID);

                setTrackInfo(item, shoutcast);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);

                hasNewHtml(item.url);
            }
        };

        if (handler != null)
        {
            handler.post(runnable);
        }
    }

    /**
     * permitted true means handled here and returns true; false passes the item to super, which
     * shuffle items do even after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean permitted = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always shows the no_current_track toast.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved before the rebuild so the list can return to the
                // same row.
                savePlaylistState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
            break;

            case R.id.share:
            {
                String text = "";

                // A track in the service is preferred, as its title plus URL; otherwise the list's
                // current item is described; empty text falls back to the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                permitted = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                permitted = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items act only with a playlist; otherwise they go on to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    permitted = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    permitted = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    permitted = false;
                }
                break;

            default:
                permitted = false;
        }

        if (permitted)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parentItem = menu.findItem (R.id.shuffle_mode);
        SubMenu subMenu;

        if (parentItem != null)
        {
            subMenu = parentItem.getSubMenu();

            if (subMenu != null)
            {
                // check the selectable menu item
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem (R.id.repeat_mode);
        if (parentItem != null)
        {
            subMenu = parentItem.getSubMenu();

            if (subMenu != null)
            {
                // check the selectable menu item
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem selectedItem = null;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types from setTrackAsSoundWithPermission; on a grant the
     * pending row index is used, and the pending state is cleared after any result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * The share action is pinned to the toolbar with its icon. The refresh action is kept only
     * when needRefresh is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets up controls and the list, restores saved state, then picks the playlist source: reuse a
     * running manager job, load or expand through the manager, or build the list inline from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529455_activity_title);

        // The controls come from a stub; if inflation gives no view the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout manager must exist before updateAdapter runs, because that restores the
        // scroll position through it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean hasSavedInstanceState = (savedInstanceState != null);
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;

        // The track info fields are restored before any dialog is re-prepared; a saved pending
        // item means the lookup was still running and is started again.
        if (hasSavedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText  = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // The track request is read only on a fresh start so a rotation does not replay it.
            if (savedInstanceState == null)
            {
                autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1); // From notification
            }

            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, while a relaunch from a
        // notification or a recreation gives false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already busy, no second job is started; the flags are recomputed and
        // the spinner resumes while an expansion runs.
        if (!Audio529455_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529455_track_types, R.array.Audio529455_track_files);
            if (playlistExpandable)
            {
                needRefresh = true; // Show the refresh option

                // One day is 24*3600*1000 = 86,400,000 ms; while the track info dialog is being
                // restored the limit is 0 instead.
                startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 24*3600*1000L : 0L);
            }
            else
            {
                // Resources that need no expanding are turned into a list right here, with the
                // stored modes, and shown at once.
                Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(this);
                info.folder = "Audio529455/playlist_954876_820323_529455";
                Playlist.PlaylistExpander expander = info.withResources(this, R.array.Audio529455_track_files, R.array.Audio529455_track_titles, R.array.Audio529455_track_descriptions, R.array.Audio529455_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529455_track_types, R.array.Audio529455_track_files);
            }

            if (Audio529455_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyAccentColor to derive tints from the toolbar theme until a swatch colour
        // arrives.
        applyAccentColor(-1);
    }

    /**
     * Keys here mirror the reads in onCreate; the description's scroll is read from the dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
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

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands over an instance for recreation and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info task is cancelled so its callback cannot show a dialog after destruction, and the
     * blink timer is stopped.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Saves the visible row and playback state each time the screen leaves the foreground.
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A title colour of -1 means none and leaves the controls' background unchanged; the item
     * colour always goes to applyAccentColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int itemColor)
    {
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;

            LinearLayout linearLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(itemColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int toolbarColor;

    /**
     * On returning to the screen, an expandable list is refreshed based on the manager's last
     * status: EXPANDED re-expands, SAVED reloads with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio529455_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24*3600*1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio and cache services, registers the three local receivers once each, and
        // refreshes the controls with whatever audioService currently holds.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;

                // The START action carries player type 0; BIND_AUTO_CREATE creates the service if
                // it is not running.
                Intent startIntent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Connect to AudioCacheService
        if (!cacheBound)
        {
            // bindService returns whether the bind was accepted, so cacheBound is true before the
            // connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls them after
        // unregistering, so none is registered twice.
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
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio529455_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // Views are dropped so the next refresh looks them up again, and the spinner is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
}
