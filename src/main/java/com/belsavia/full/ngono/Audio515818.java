/*
 * Runs a music player screen that shows one playlist as a scrolling track list with play, pause,
 * previous, next, shuffle and repeat controls. It binds to a playback service and a cache service
 * in onStart and releases both in onStop. In between, it follows their local broadcasts and those
 * of a playlist manager service that loads, expands and saves the playlist file. A playlist
 * arrives either built directly from resource arrays or through PlaylistManagerReceiver, and
 * syncServicePlaylist then hands it to the playback service without losing the current track.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local and the
 * service playlist. Each row's context menu offers track info, setting the track as a ringtone,
 * notification or alarm sound behind a write-settings step and a storage-permission step, sharing,
 * and download or cache actions.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus, so the adapter needs only this activity to drive playback.
 */
public class Audio515818 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Both are created in onCreate; playTrackAt, updateTransportUi, onClick and the broadcast
     * receivers read trackList without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the label id has not been looked up yet; onCreate resolves it once, and the share
     * actions use it for their fallback text when a track yields no text.
     */
    int appNameId = -1;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker parentLinkHelper = new AndromoActivity.ThemeChecker();
    private static boolean enabledByDefault = true;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id, and
     * onPrepareDialog fills it or starts the fetch each time it is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts to this code
     * alone.
     */
    private final static int REQUEST_WRITE_SETTINGS_RESULT = 50;

    /**
     * Pending sound-setting request: the menu's type code (1 ringtone, 2 notification, 3 alarm)
     * and the row index. -1 in either means nothing is pending. Both survive the trip through the
     * settings screen or the permission prompt, and every exit path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * First step when the app may not yet change system settings: it remembers the request and
     * asks for confirmation. OK opens the system page and returns through onActivityResult, which
     * moves on to the storage step. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio515818.this.pendingRingtoneType = -1;
                                Audio515818.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system toggle for this package; the package name is a
                                // literal, so it has to stay equal to the application id for the
                                // page to show this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                            }
                            break;

                            default:
                                Audio515818.this.pendingRingtoneType = -1;
                                Audio515818.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio515818.this.pendingRingtoneType = -1;
                        Audio515818.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: it needs external-storage write access before setAsSound can run. If access is
     * granted, the sound is set at once; if not, the system prompt is shown, preceded by a
     * rationale dialog when the platform asks for one. The request code is the menu type code (1,
     * 2 or 3), so onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the ringtoneType stored
                                        // above, so the request code matches the one used in the
                                        // direct branch below.
                                        ActivityCompat.requestPermissions(Audio515818.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else { // we already have permission
            // Maps menu type codes to sound codes: 1 to 1, 2 to 2, and 3 to 4. For example, the
            // alarm item on row 5 arrives as (3, 5) and runs setAsSound(5, 4); getSoundTypeName(4)
            // then names it the alarm sound.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // No permission callback follows in this branch, so the request is cleared here rather
            // than in onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist this screen shows. It stays null until built from resources or loaded, and it
     * may be swapped for the service's own playlist object in onServiceConnected so both sides
     * share one instance.
     */
    private Playlist playlist;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist, and LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources. ERROR with an
     * expanding status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist counts as a match, so it receives
                // the new list.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // reset the repeat/shuffle mode in the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio515818_PlaylistManager.getCurrentPlaylist();

                // replace the current playlist
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point this.playlist already is the new playlist, so inside
                    // syncServicePlaylist the equals test compares the service playlist with the
                    // new object.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // Writes the list back through the manager with the restored modes, so the
                    // saved file carries them.
                    savePlaylist();

                    // A service that was on the old list, or on none, is pointed at the new one
                    // and restarted from index 0.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateTransportUi();

                    // Paused playback of this list resumes the blinking time display that
                    // updateTransportUi does not start.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was on file, so the list is rebuilt from the resource arrays; its
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, but without savePlaylist: the expand request
                // already carries SAVE_AFTER_EXPANDING set to true.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // reset the repeat/shuffle mode in the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio515818_PlaylistManager.getCurrentPlaylist();

                // replace the current playlist
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always ends with this broadcast.
                stopRefreshAnimation();
            } else if (!"com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra has to be a PlaylistStatus constant name, because valueOf
                // throws for any other text; a missing extra is skipped.
                String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion ends the spinner; save and load errors change
                        // nothing on screen.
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

    // hands the given playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a playlist is given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist curServicePlaylist = audioService.getPlaylist();

            // A service playlist that is a different object must describe the same list
            // (isSameAs), or the service keeps its own list untouched.
            if (curServicePlaylist != null) {
                if (!curServicePlaylist.equals(this.playlist)) {
                    if (!curServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old current index is trusted only if the item there is still the one the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first by item and then by url. Example: the service plays url U, which was
                    // row 4; if U is row 2 in the new list, index 2 becomes current there.
                    int index = curServicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(
                            curServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // try to find it by item, then by uri
                        AudioItem curTrack = audioService.getCurrentItem();

                        if (curTrack != null) {
                            index = newPlaylist.indexOf(curTrack);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(curTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 (not found) fails this check, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so the rows of the new list show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by commas, then the uri. Example: title "Intro", artist "Band", album "Live" and a
     * uri give "Intro (Band, Live) <uri>", wrapped in the listening_to string. With no title, only
     * the uri is used; with neither, an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only the parts present go inside the parentheses, separated by commas; for
                // example album "Live" and year "1999" with no artist give "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                nowPlaying = title;
            } else {
                String uri = item.url;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }

        // An empty result stays empty, so callers can test its length and supply their own
        // fallback text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, and that the track is not a live stream. Only ringtones (type 1) also need a device
     * with telephony. On success it hands the item, its folder and the type to SetRingtoneService;
     * each failed check shows its own toast instead.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (!item.source.isLive()) {
                        // Type 1 on a device without telephony gets the wifi message; notification
                        // and alarm sounds have no such requirement.
                        if (hasPhoneService() || (type != 1)) {
                            Intent intent = new Intent(Audio515818.this, SetRingtoneService.class);

                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio515818.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(Audio515818.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio515818.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio515818.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio515818.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the sound code into its display name for error messages; any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterward. The expander's result, which carries the folder, the current modes and the
     * class-name id, is stored as the manager's current playlist before the EXPAND intent goes
     * out. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515818.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515818_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio515818/playlist_954876_820323_515818";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The same id is used when onCreate builds the list directly, so both paths give the
        // playlist one identity.
        expander.id = getClass().getName();

        Audio515818_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515818_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515818_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515818_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515818_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515818_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the list view, creating the adapter on first use. It restores the
     * scroll row saved by saveListPosition, then may start playback once. A track index from the
     * launch intent wins; otherwise a fresh launch plays row 0. Either only happens when the
     * service is stopped, or paused on a different list. Without a bound service nothing plays
     * here, and onServiceConnected handles the same flags later.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null) {
                // update the backing playlist
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences hold the list position, separate from the shared file used
        // for the modes.
        SharedPreferences state = getPreferences(MODE_PRIVATE);

        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared after one use, so a later refresh or a rotation does not replay the
                // requested track.
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackOnConnect) {
                    return;
                }

                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }

            // Also consumed here, so at most one automatic start happens per launch.
            startPlaybackOnConnect = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; any screen that opens the same
     * name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat-mode name, defaulting to OFF. A stored name that is not a constant
     * makes valueOf throw. The fallback to the playlist, then the service, then OFF applies only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences state = getPrefs();

        if (state != null) {
            String repeatModeName = state.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences state = getPrefs();

        if (state != null) {
            String shuffleModeName = state.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file; the
     * outcome returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515818.PlaylistManager.action.SAVE", null,
                this, Audio515818_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515818_playlist.json");
        Audio515818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the resource arrays hold entries that need expanding. It decides whether the
     * refresh item appears, whether onStop saves, and whether onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; it is
     * cleared the first time playback could start.
     */
    private boolean startPlaybackOnConnect;

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's state and current index. commit writes synchronously, so the values are on
     * disk before the activity goes further into pause.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                SharedPreferences.Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean retainingForConfigChange;

    /**
     * Contents of the track-info dialog. They are filled by the info callbacks or restored in
     * onCreate, and onPrepareDialog renders them; null or empty fields hide their section.
     */
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and it is saved so
     * the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after the
     * dialog text is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is saved in the instance state, so showing the
     * progress dialog again after recreation starts a new fetch for it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose info query failed with code -1 or -3. Only one url is
     * remembered. It is declared volatile so a write made on another thread is seen by later
     * reads.
     */
    volatile String lastBadHtml;

    /**
     * needRefreshAction keeps the refresh item in the menu; refreshItem is that item, or null
     * before the menu exists; progressPending records a spinner request made while refreshItem was
     * null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean progressPending;

    /**
     * Expands the refresh item's action view as the spinner. If the menu is not built yet, it only
     * sets progressPending, and onCreateOptionsMenu replays the request.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        progressPending = refreshItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * True only when the service plays a list that isSameAs this one. Most transport updates and
     * broadcasts are gated on it, so playback of another list leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant system-settings writes; below that the permission comes with
     * the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no TelephonyManager is available or when the phone type is anything other than
     * NONE; it gates the ringtone menu item and ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Receives stream metadata for live items and forwards it to showTrackInfo on success.
     */
    private class StreamInfoTaskListener implements StreamInfoTask.ResultListener {
        private final AudioItem item;

        StreamInfoTaskListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // don't query this address again; the empty result follows
            if ((code == -1) || (code == -3)) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * Finishes a live-stream info request. It clears the task and pending item at once, then on
     * the main thread closes the progress dialog, builds the title and stream lines, clears the
     * tag fields and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty sentinel from ShoutcastInfo.empty() is compared by reference and
                    // treated like null: the item title alone is shown, with no stream section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");

                        // A current song title is appended after a blank line; for example item
                        // "Radio" with song "Song A" gives "Radio", an empty line, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            trackTitleInfo =
                                    item.title + newline + newline +
                                            info.getSongTitle();
                        } else {
                            trackTitleInfo = item.title;
                        }

                        // Five lines: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackShoutcast = getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitleInfo = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a null url or for the one url remembered as failed; any other url is queried.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Receives tags read from a file or asset for a non-live item; a null result is reported as a
     * failure.
     */
    private class RemoteInfoTaskListener implements TrackInfoListener {
        private final AudioItem item;

        RemoteInfoTaskListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A file that could not be read gives no tags.
            if (info == null) {
                trackInfoFailed(null);
            } else {
                trackInfoCompleted(info.title, info.artist, info.album, info.year);
            }
        }

        /**
         * Clears the task first, then fills the dialog on the main thread. An empty or null tag
         * title falls back to the item's title; null artist, album or year simply hide those
         * sections.
         */
        public void trackInfoCompleted(final String title, final String artist, final String album,
                                       final String year) {
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        trackTitleInfo = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackArtist = artist;
                        trackAlbum = album;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * Closes the progress dialog and reports that no info is available; the exception is not
         * shown.
         */
        public void trackInfoFailed(Exception ex) {
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio515818.this, R.string.error_no_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling both when
     * SHUFFLE is chosen. It then updates the indicator, stores the mode under PLAYLIST_MODE and
     * shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // avoid shuffling the service playlist again if it shares the tracks
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.equals(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps on the indicators replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio515818.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button replaces play only while the service is playing this list; the buttons are
     * looked up lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text put in the title view. It is saved across recreation, and its comparison with the
     * no_track placeholder decides whether a newer title may replace it.
     */
    private String statusText;

    /**
     * Records the text even when the view cannot be found, so it can still be saved and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active colour; every other mode sets
     * the shuffle icon again and tints it as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then to the local playlist, the indicator and
     * preferences (REPEAT_MODE), and finally shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour; OFF and anything else use the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are set from preferences, not from the playlist, so they show the stored
     * choice even before a playlist exists.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service without autostart, and sends a
     * play intent carrying the row index. The item is read through the adapter, so an index the
     * adapter cannot resolve plays nothing. Example: tapping row 2 sends TRACK_INDEX 2. If the
     * service is not bound, it binds and returns, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter trackAdapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = (trackAdapter != null) ? trackAdapter.getItem(index) :
                null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached view makes updateTransportUi treat the title as unset and take
            // the service's new title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updateTransportUi();
        }
    }

    /**
     * bindRequested is set as soon as a bind is issued, so onStart does not bind twice before the
     * connection arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Filled from the binder on connect. It is not cleared on disconnect, only in onDestroy, so
     * code checks serviceBound or isPlayingCurrentPlaylist as well as null.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService and becomes true on connect; a failed bind leaves it false,
     * so onStart tries again next time.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private CacheBinding cacheSession;

    /**
     * All of these start true; they decide which context-menu entries and which share action
     * appear and which of their handlers run.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread, so work posted to it runs on the UI thread;
     * the info callbacks use it to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time. A
     * position of -1 shows 0:00. Once playback stops or pauses the loop ends, and
     * updateTransportUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int current = audioService.getPosition();

                    if (current != -1) {
                        progressBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    } else {
                        progressBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio515818.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts as STREAM and is read again from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Takes the service object from the binder's reference before anything else, since
            // every following step reads audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateTransportUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            // When the service already holds a non-empty list that isSameAs ours, this screen
            // adopts the service's object, so later equals checks see one shared playlist. A
            // service with no list, or an empty one, receives ours without autostart. A different
            // non-empty list is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;

                        // don't start playing it automatically
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // don't start playing it automatically
                    audioService.setAutoStart(false);
                }

                // Here the requested row plays without the stopped-or-paused check that
                // refreshPlaylistAdapter applies, and both launch flags are cleared so the start
                // is not repeated.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    startPlaybackOnConnect = false;
                } else if (startPlaybackOnConnect) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrackAt(0);
                    }
                    startPlaybackOnConnect = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connect the cache service switches to "audio_cache.dat", then loads
            // "Audio515818_cache.dat" through loadIfNotFound, and only after both calls starts the
            // row reconciliation.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");

            cacheService.loadIfNotFound("Audio515818_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // cacheService is not cleared here, so code that uses it checks it for null, not this
            // flag.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view; since timeBlinkOn starts false, the first
            // tick hides it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Leaves the time visible, so stopping never strands it in its hidden phase.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean timeBlinkOn = false;

    /**
     * Looks the seek bar up if it is not cached and zeroes both the bar and the elapsed time.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the transport from the service. If the service plays this list, the seek bar is
     * enabled and sized to the duration, position and times are filled in, the one-second loop
     * starts while playing, and a seek listener is attached. Otherwise everything shows 0:00 and
     * no_track, blinking stops and the rows are repainted. The seek bar is looked up again on each
     * call because onStop drops it.
     */
    private void updateTransportUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service title replaces the view only when no title is cached or the
                    // placeholder is shown, so a now-playing text received by broadcast is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int curPosition = audioService.getPosition();

                    if (curPosition != -1) {
                        progressBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormat.format(curPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int curDuration = audioService.getDuration();

                    if (curDuration != -1) {
                        setTotalTimeText(TimeFormat.format(curDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener is attached on every call; it seeks only while this list is the
                // one playing, but it always updates the elapsed-time text while the user drags.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);

                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting colours only; applyToolbarColors replaces both during onCreate.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * A swatch value of -1 means none was provided, so the active colour comes from the toolbar
     * theme's text colour, when a toolbar theme is defined. The inactive colour is derived from
     * the active one through the theme, or equals it without one. Both are then applied to the
     * transport views, with the shuffle and repeat indicators tinted inactive until
     * updateIndicators runs.
     */
    private void applyToolbarColors(int swatchActiveColor) {
        if (swatchActiveColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeIconColor = swatchActiveColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    private int toolbarColor;

    /**
     * Builds the screen in a fixed order: the broadcast manager, the controls stub and its
     * listeners, the track list, saved state, launch extras, the playlist source, ads, and
     * colours. The broadcast manager is set up first because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515818_activity_title);

        // With NO_ID as the inflated id, the inflated layout keeps its own root id, which
        // onToolbarSwatchReady looks up later.
        ViewStub serviceControls = (ViewStub) findViewById(R.id.music_controls);

        if (serviceControls != null) {
            serviceControls.setLayoutResource(R.layout.music_controls);
            serviceControls.setInflatedId(View.NO_ID);

            if (serviceControls.inflate() == null) {
                serviceControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppLabels.getLabelId(this);
        }

        // True when the info dialog was open, or a fetch was pending, before recreation; it
        // chooses the maximum age passed to loadPlaylistIfStale below.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoPending = showingTrackInfo;

            // The key is spelled "LastBad7Html" and must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a first creation, so a rotation does not ask again for a track that
                // was already started.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnConnect = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its file with a maximum age
        // of one day (86,400,000 ms), or 0 while the info dialog is involved, and the result
        // arrives by broadcast. A non-expandable list is built right here from the resource
        // arrays. While the manager is busy, the flags are only recomputed on a first creation and
        // the spinner resumes if it is expanding.
        if (!Audio515818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio515818_track_types,
                            R.array.Audio515818_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio515818/playlist_954876_820323_515818";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio515818_track_files, R.array.Audio515818_track_titles,
                        R.array.Audio515818_track_descriptions, R.array.Audio515818_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio515818_track_types,
                                R.array.Audio515818_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio515818_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylistIfStale(long refreshAgeMillis) {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515818.PlaylistManager.action.LOAD", null,
                this, Audio515818_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515818_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAgeMillis);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when one exists,
     * and the scroll offset only while the info dialog's view is on screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Pins the share item as an always-visible action when sharing is on, and keeps the refresh
     * item only for expandable lists. A spinner requested before the menu existed is started now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio items for the stored modes on each menu opening; any shuffle mode other
     * than SEQUENTIAL checks "on", and any repeat mode besides ONE_TRACK and ALL_TRACKS checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleContainer = menu.findItem(R.id.shuffle_mode);

        if (shuffleContainer != null) {
            SubMenu shuffleMenu = shuffleContainer.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleModeResId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleMenu.findItem(shuffleModeResId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatContainer = menu.findItem(R.id.repeat_mode);

        if (repeatContainer != null) {
            SubMenu repeatMenu = repeatContainer.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatModeResId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the parent screens come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLinkHelper.matchesTheme(this, "material");
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the scroll position here lets refreshPlaylistAdapter restore it when the list is
        // shown again.
        saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Applies only to expandable lists. If the manager last finished an expansion, the list is
     * expanded again; if it last saved, the file is reloaded with a one-day maximum age; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio515818_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * The result code of the settings screen is ignored and the actual permission is checked
     * instead. If it is granted and a request is pending, the flow moves on to the storage step,
     * which may prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes chosen in requestStoragePermission and map to
     * sound codes 1, 2 and 4, using the row index remembered in pendingTrackIndex. A denial shows
     * nothing. The pending request is cleared after any result, including unknown codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For the info dialog it writes the stored fields into the inflated view; artist, album, year,
     * stream and description sections appear only when their text is non-empty. For the progress
     * dialog it starts the fetch, so each showing of that dialog, including one restored after
     * recreation, begins a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText
                                .setText((trackTitleInfo != null) && (trackTitleInfo
                                        .length() > 0) ? trackTitleInfo :
                                        getString(R.string.track_has_no_title));
                    }

                    View headingText = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider and text are shown or hidden together, so no empty heading
                    // is left on screen; the album, year, stream and description blocks below
                    // follow the same rule.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingText =
                            trackInfoView.findViewById(R.id.album_heading);
                    headingLine =
                            trackInfoView.findViewById(R.id.album_line);

                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headingText = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }

                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingText =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingText != null) {
                            shoutcastHeadingText.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingText =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackDescription != null) &&
                            (trackDescription.length() > 0)) {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text set just above
                                // has been laid out; it is applied only when a description is
                                // present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingText != null) {
                            descriptionHeadingText.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    // Live streams are queried only if their url has not failed before; a url that
                    // failed goes straight to the dialog with empty stream info.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;

                            StreamInfoTaskListener listener =
                                    new StreamInfoTaskListener(item);

                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            Audio515818.this.infoTask = infoTask;
                            infoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        RemoteInfoTaskListener listener =
                                new RemoteInfoTaskListener(item);

                        // Assets are opened inside the playlist's folder when one is set; for
                        // example url "a.mp3" in folder "f" opens "f/a.mp3". Other items are read
                        // from their url by RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            Audio515818.this.infoTask = infoTask;

                            try {
                                String fileName = item.url;
                                String folderName = playlist.folder;

                                if ((folderName != null) &&
                                        !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                Audio515818.this.infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio515818.this,
                                                    R.string.error_no_track_info,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            Audio515818.this.infoTask = infoTask;
                            infoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Shown without a pending item, for example after its state was not kept, the
                    // progress dialog closes at once with the failure toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio515818.this, R.string.error_no_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState read from it; both ways of closing clear showingTrackInfo, so
            // the dialog is not restored later.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);

                progress
                        .setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);

                // Cancelling stops the running fetch and forgets the pending item; the
                // removeDialog call keeps the progress dialog from being reused with stale state.
                progress
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (Audio515818.this.infoTask != null) {
                                    Audio515818.this.infoTask.cancel(true);
                                    Audio515818.this.infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Refresh saves the scroll position first because expansion replaces the adapter's playlist.
     * Share builds text from the service's title and url, else from the playlist's current item,
     * else from the app label. Repeat items act only once a playlist exists. Anything not marked
     * handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(Audio515818.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message =
                                getString(R.string.listening_to,
                                        nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }

            handled = true;
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Play hands this playlist to the service and plays its current row. Previous and next go to
     * the service when it plays this list; otherwise they only move the local cursor and repaint
     * the rows. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        // Without a playlist the play intent asks for row 0.
                        playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);

                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());

                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio515818.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());

                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio515818.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeat = getRepeatMode();

                    switch (currentRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Refreshes the player type, binds the playback service with a START intent unless a bind is
     * active or pending, and binds the cache service. It then registers the playback, ringtone and
     * playlist receivers once each; onStop unregisters all three, and the two methods must stay
     * paired. Finally it redraws the transport.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter =
                    new IntentFilter(
                            "com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistIntentFilter
                    .addAction("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter
                    .addAction("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter
                    .addAction("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.belsavia.full.ngono.Audio515818.PlaylistManager.broadcast.ERROR");

            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        updateTransportUi();
    }

    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ignores everything while the service plays another list. State changes update the buttons,
     * the blinking and the title, then repaint the rows. Position changes move the bar,
     * now-playing changes set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");

                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                // The STATE extra has to name a PlaybackState constant; valueOf throws for
                // anything else, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // The title is cleared only when it holds real text, so the no_track
                        // placeholder survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateTransportUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. Non-empty text that arrives after a stop is
                // blanked instead, unless the placeholder is already shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Cached view lookups; onStop drops the title and seek bar references, so they are looked up
     * again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Row to play once the service is ready, taken from the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, and cancels
     * the cache reconciliation. It unbinds both services, including a bind still pending, and
     * unregisters the three receivers. It forgets the cached views and ends the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio515818_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops any info fetch and the blink timer and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument; back
     * or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The item id carries the row position set when the menu was built, and the group id picks the
     * action. Example: the alarm entry on row 5 arrives as group 3, id 5, and after the permission
     * steps runs setAsSound(5, 4). Groups whose conditions fail fall to the final return true;
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // The info request is started indirectly: showing the progress dialog makes
            // onPrepareDialog launch the fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null) {
                            String message = buildNowPlayingText(trackItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Builds a pending play intent for this row, carrying the playlist id, the manager
            // prefix, the title and a nested pending intent that reloads the playlist file. It
            // gives it to the cache download so playback can start once the file arrives. Fresh
            // request codes keep these pending intents from matching earlier ones with the same
            // intent, which the platform would otherwise reuse.
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent startIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null,
                                this, AudioService.class);

                        startIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515818_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            startIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio515818_PlaylistManager.createLoadIntent(this,
                                "Audio515818_playlist.json");

                        startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playerIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);

                        if (playerIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with autoplay, which also
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, true, playerIntent);
                            } else {
                                Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(Audio515818.this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;

            // Downloads without playing, either directly through the bound cache service or
            // through a DOWNLOAD intent with autoplay off; live or non-cacheable items are
            // skipped.
            case 12:
                // download the track only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback for this action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the row is the service's current track in this list;
            // autostart is turned off first, so the list does not start again by itself.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // For the row currently playing, it seeks the service to 0 and also resets the cache's
            // stored progress; for any other row it only resets the stored progress. The rows are
            // repainted when either was done.
            case 18:
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached copy directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                // delete the downloaded copy
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(trackItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", trackItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds each row's menu with the row position as item id. The info entry appears only when
     * the row has an item, the ringtone entry only on telephony devices, and the other entries
     * according to their flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False for a null or empty path or with no cache service; otherwise the path is resolved
     * through the cache service and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Reconciles each row's cache record with the files on disk and, when the service is bound,
     * with playback, all off the main thread. It returns whether anything changed, and
     * onPostExecute repaints the rows only in that case and only if it was not cancelled. onStop
     * cancels it, and the loops check for cancellation on every row.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            // A local copy, so a playlist swapped in on the main thread during the loop does not
            // change the rows being walked.
            Playlist playlist = Audio515818.this.playlist;

            if ((playlist != null) && (cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean prefetch = CacheSettings.isQueueEnabled();

                if (audioService != null) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                    // For another list the empty item is used, so no row of this list counts as
                    // current.
                    AudioItem curItem =
                            playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();

                    int total = playlist.size();

                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.isSameAs(curItem);

                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // An available record whose file is gone, or with caching off,
                                // becomes unavailable. A DOWNLOADED record that is not available
                                // becomes available again if its file exists, and falls back to
                                // NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                // The state comes from the record fetched before the updates
                                // above, so a record just reset to NONE is still judged by its old
                                // state.
                                CacheItem.CacheState state = cacheItem.state;

                                // With queueing on, a QUEUED cacheable non-live row starts its
                                // download; PLAYING or STREAMING rows that are no longer the
                                // current track become STOPPED.
                                if (prefetch && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.downloadFile(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!playlistMatches || !current)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its record as the checks above set it.
                            if (playlistMatches && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only file availability is reconciled; rows that
                    // need no change skip straight to the next row without marking the result
                    // dirty.
                    int total = playlist.size();

                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirtyStatus = (Boolean) result;

            if (!isCancelled() && dirtyStatus && (trackList != null)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A vibrant value of -1 means none was extracted and the controls keep their background; the
     * saturated value goes on to applyToolbarColors, where -1 likewise falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int saturated) {
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout serviceControls = (LinearLayout) findViewById(R.id.music_controls);

            if (serviceControls != null) {
                serviceControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(saturated);
    }
}
