/*
 * Runs an audio player screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, a seek bar and shuffle and repeat toggles. Playback is done by a bound
 * AudioService and downloads by a bound AudioCacheService. onCreate either builds the playlist
 * from resource string arrays at once or asks the playlist manager service to load a saved copy;
 * that answer comes back as a local broadcast, and PlaylistManagerReceiver turns it into the
 * current playlist, reconciles it with the service and shows it in the list. onStart binds both
 * services and registers three local receivers, and onStop unbinds and unregisters them, so those
 * fields are live only between the two calls. Shuffle and repeat modes are written to a
 * preferences file and read back from it on each query, so the stored choice overrides playlist or
 * service state.
 */
package com.music.ShirleySetiaSongs;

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
import android.content.res.Resources;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Implements the click listener for the control-bar buttons and the adapter's item-click and
 * per-row context-menu callbacks. refreshList hands this activity to the PlaylistAdapter as all
 * three listeners, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio502274 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Last background color passed to applyToolbarColors other than -1; it is written there and
     * used at once to paint the music_controls bar.
     */
    private int controlsColor;
    /**
     * The playlist the list shows and the one handed to the service. It is replaced wholesale by
     * load and expand broadcasts, and on service connect it may be swapped for the service's own
     * object when the two are sameAs, so that both share one shuffle order.
     */
    private Playlist currentPlaylist;
    private static boolean enabled = true;
    /**
     * Static, so the ad check in hasAds runs once per process and later instances of this activity
     * reuse the cached answer.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    private AudioCacheApi cacheApi;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy; onStop unbinds
     * but leaves the reference in place, so code between onStop and onDestroy can still see it.
     */
    private AudioService audioService;
    /**
     * Guards onStart against binding the cache service a second time; it becomes true in the
     * connection callback and false in onStop or on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache binding connects. Menu actions check it and, when null, fall back to
     * starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so repeated start/stop
     * cycles neither register twice nor unregister an unregistered receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager used for all three receivers; the services report state through
     * local broadcasts, so nothing here listens to system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache-service connection and cancelled and dropped in onStop.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * Found again in updatePlaybackUi and in the Stopped branch of the receiver, and nulled in
     * onStop, so it should be treated as valid only while the activity is started.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copy of the text last set through setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether a later update may overwrite the title.
     */
    private String statusText;
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate; it stays
     * -1 if the name is not listed, and it is passed to ActivityTitles.get for the fallback share
     * text.
     */
    int activityIndex;
    /**
     * pendingRequest holds the sound type waiting on a permission (1 ringtone, 2 notification, 3
     * alarm) and pendingTrack the list position; both return to -1 once the request is carried
     * out, refused or cancelled.
     */
    private int pendingRequest;
    private int pendingTrack;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the shown text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast;
    /**
     * Tints for the controls and for the shuffle and repeat indicators. Both start at the same
     * value from the constructor until applyColors derives them from the toolbar theme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * bindRequested stops onStart from issuing a second bind while one is pending but not yet
     * connected; onStop clears it together with serviceBound.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Gates for the ringtone, notification, alarm and share entries. All are true from the
     * constructor, and they are checked both when building the context menu and again when an
     * entry is handled.
     */
    private boolean ringtoneEnabled,
            notificationEnabled,
            alarmEnabled,
            shareEnabled;
    /**
     * When true the share item is shown as an always-visible toolbar action with its own icon;
     * when false it is removed from the options menu.
     */
    private boolean showShareAction;
    /**
     * Phase of the blink shown while paused: each tick shows the current-time view if this is true
     * and hides it if false, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Callers start the blink by posting its tick with intervalMillis and setting running, which
     * keeps a second start from posting twice; stopBlink removes the tick and forces the time view
     * visible.
     */
    private BlinkTimer blinkTimer;
    /**
     * Used to move track-info results from fetch callbacks onto this handler's thread before any
     * dialog is removed or shown.
     */
    private final Handler handler;
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is used
     * once, on service connect or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack;
    private boolean retainingConfig;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can start the progress once it has found the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * True when Playlist.hasSaved reports a saved playlist. It gates saving in onStop and
     * reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once both the playlist and
     * the service are available, then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Kept so progress can be shown by expanding this item's action view; null when the menu has
     * not been built or the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Builds the share line for a track as the listening_to string around "title (album, artist,
     * year)", leaving out empty parts, with the url added for remote items. With no title it uses
     * the url alone; a null item or one without title and url still yields the listening_to string
     * with an empty argument.
     */
    private String formatItemText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            boolean hasTitle = false,
                    hasInfo = false,
                    hasAlbum = false,
                    hasArtist = false,
                    hasYear = false;
            String title = audioItem.title;
            hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String album = audioItem.album,
                        artist = audioItem.artist,
                        year = audioItem.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of album, artist or year is
                // non-empty, so a title alone is never followed by "()".
                hasInfo = hasAlbum || hasArtist || hasYear;
                if (hasInfo) {
                    // Parts are joined with ", " in the order album, artist, year, skipping empty
                    // ones; for title "Song", no album, artist "A" and year "2001" the text
                    // becomes "Song (A, 2001)".
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // For a remote item the url follows after one space, so the example above with url
                // "u" becomes "Song (A, 2001) u".
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                // Without a title, the url is used as given whether or not the item is remote, and
                // without either the text stays empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);

    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
     * through as its max-age extra. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.LOAD",
                null, this, Audio502274_PlaylistManager.class);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME",
                "Audio502274_playlist.json");
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Contents of the track-info dialog (id 2). They are filled by showTrackInfo or the
     * TrackInfoTask listener, read in onPrepareDialog, and written to and restored from the
     * instance state so the dialog shows the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; cleared when the
     * fetch ends or is cancelled. A non-null value restored in onCreate is taken as a
     * configuration change and makes the playlist load with a max age of 0.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Url whose metadata fetch last reported bad HTML; written from the MetadataFetcher callbacks
     * and read in onPrepareDialog to skip a second fetch for the same stream.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up; its OK button and cancel clear it, and it is
     * saved so the dialog is prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info layout from onCreateDialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Replaces the progress dialog with the info dialog for a live stream. The task is cleared at
     * once, but the dialog work is posted to the handler, so a call from a fetch callback still
     * removes and shows dialogs on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        clearTrackInfoTask();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // ShoutcastInfo.none() is compared by identity, so only that shared object
                    // counts as no metadata; any other non-null object is shown as stream details.
                    if (shoutcastInfo != null &&
                            shoutcastInfo != ShoutcastInfo.none()) {
                        String newLine = System.getProperty("line.separator");
                        String siteName = shoutcastInfo.getStationName();
                        // A non-empty station name goes under the track title after a blank line,
                        // using the platform line separator.
                        if (siteName.length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + siteName;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The online field is treated as a flag: any non-zero value picks the
                        // online status string.
                        int statusResId = shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted from a string resource.
                        shoutcast = getString(statusResId) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams carry no artist, album or year here, so these are set empty and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only a restored state brings back
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and runs
                    // onPrepareDialog on every show, which is where these fields reach the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once a second while the service is playing. It
     * reschedules itself only while isPlaying is true, so a pause or stop ends the loop and
     * updatePlaybackUi starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Forgets the running fetch and its item without cancelling anything; the callbacks call it
     * once the fetch has already finished or been cancelled.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The stored PLAYLIST_MODE wins. Because the lookup has a SEQUENTIAL default and valueOf never
     * returns null, mode is non-null whenever prefs() returns a preferences object; the playlist
     * and service fallbacks are reached only when it returns null. valueOf throws if the stored
     * name is not a PlaylistMode constant.
     */
    private Playlist.PlaylistMode currentPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Tints the shuffle button: the active color in SHUFFLE, the inactive color in SEQUENTIAL.
     * Other modes reset the icon and return early with the inactive tint; a null mode throws in
     * the switch.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                // SHUFFLE keeps whatever drawable the button already has and only changes its
                // tint.
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be
     * separate objects. In SHUFFLE the activity's list shuffles first and the service's list takes
     * a copy of that order when the sizes fit, so the list on screen and playback follow the same
     * order. The mode is then stored in preferences, where currentPlaylistMode reads it back.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode,
                                 String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            boolean shuffled = false;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (currentPlaylist.shuffleOrder != null) {
                        // The order is copied only if it fits: a 10-entry shuffle order goes onto
                        // a service list of 10 items, or one with null or no items, but a service
                        // list of 12 items shuffles on its own instead.
                        if (playlist.items == null ||
                                playlist.items.size() == 0 ||
                                currentPlaylist.shuffleOrder.size() == playlist.items.size()) {
                            // A new ArrayList, so a later shuffle of either playlist does not
                            // rewrite the other's order.
                            playlist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }

                if (!shuffled) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the next currentPlaylistMode call in the same
                // flow already reads the new mode.
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; only the indicator button passes
        // a message to show.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets icon and tint for the repeat button: OFF uses the plain repeat icon in the inactive
     * color, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active
     * color. The default branch resets to the inactive look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then onto the activity's playlist, the button
     * and the REPEAT_MODE preference, so currentRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeat(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when show is true and the service
     * holds this activity's playlist, so a service playing another screen's playlist leaves play
     * visible here. Both views are looked up once and cached.
     */
    private void updatePlayButtons(boolean show) {
        boolean showPause = show && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * False without a bound cache service or with a null or empty name; otherwise checks for a
     * file at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. A match makes
     * onPrepareDialog skip the live metadata fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Takes the service out of the binder's serviceRef, refreshes the control bar, and restarts
     * the blink if this playlist is paused. It then reconciles playlists: an empty service gets
     * ours, a sameAs one replaces ours, and a pending autoplay or refresh track starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // The blink only restarts when this activity's playlist is the paused one, and
                // running stops a second post if it is already ticking.
                if (isPlayingCurrent() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null &&
                            !blinkTimer.running) {
                        blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.intervalMillis);
                        blinkTimer.running = true;
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this activity's playlist,
                // starting from index 0 without a restart.
                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                } else if (currentPlaylist.sameAs(audioServicePlaylist)) {
                    // Retain audioService shuffle order.
                    currentPlaylist = audioServicePlaylist;
                    // The adapter is pointed at the service's object too, so rows and playback
                    // read one playlist and one shuffle order.
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        PlaylistAdapter pa = (PlaylistAdapter) ra;
                        pa.setPlaylist(audioServicePlaylist);
                    }
                }
                // An autoplay index takes precedence over a pending refresh, and both are cleared
                // here so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes, which may differ from what the
            // adopted service playlist carries.
            updateShuffleIndicator(currentPlaylistMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Switches the bound cache service to the shared cache file, asks for this activity's own
     * cache file to be merged into it, then starts a sync pass that updates the per-track cache
     * states for the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Switch the service to the shared cache file, saving the one in use.
            if ("audio_cache.dat".length() > 0) {
                // When a map is already open under another name, that file is saved and closed
                // before the switch and the switch passes false; an open map with no name switches
                // with true.
                if (audioCacheService.mCacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.mCurrentFilename)) {
                        if (audioCacheService.mCurrentFilename == null || audioCacheService.mCurrentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.mCurrentFilename);
                            audioCacheService.closeCache(audioCacheService.mCurrentFilename);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // With no map loaded yet, the shared file is opened with false as the second
                    // argument.
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // Skipped when this activity's file is already merged or is itself the file now open,
            // so the merge-and-delete request is not repeated on every bind.
            if ("Audio502274_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio502274_cache.dat")
                    && !"Audio502274_cache.dat".equals(audioCacheService.mCurrentFilename)) {
                // The loader is a separate service started through the cache service's context, so
                // the merge runs after this callback returns and may still be in progress when the
                // sync task below starts.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.ShirleySetiaSongs.extra.FILENAME", "Audio502274_cache.dat");
                intent.putExtra("com.music.ShirleySetiaSongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new task per connection, since an AsyncTask runs once; activity is set before
            // execute because doInBackground reads it.
            cacheSyncTask = new AudioCacheSyncTask();
            cacheSyncTask.activity = Audio502274.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Not whether audio is playing: it is true when the service is bound and holds a playlist
     * sameAs this activity's, whatever its playback state. Most UI updates here are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.sameAs(audioService.getPlaylist());
    }

    /**
     * Runs before onCreate, so it sets only fields that need no Context. The no-argument Handler
     * is bound to the looper of the constructing thread.
     */
    public Audio502274() {
        activityIndex = -1;
        pendingRequest = -1;
        pendingTrack = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both tints start equal; applyColors at the end of onCreate replaces them with
        // theme-derived values.
        activeColor = -536870913;
        inactiveColor = -536870913;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        // The tick only toggles the current-time view. Starting and stopping are done by callers
        // through the timer's handler, tick and running fields.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipping after the update makes successive ticks alternate visible and
                    // invisible, starting with whatever phase was left by the last run.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state, then picks where the
     * playlist comes from. If the manager is idle and a saved playlist exists it is loaded
     * asynchronously, if none is saved one is built from resource arrays at once, and if the
     * manager is busy its progress is shown. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setTitle(R.string.Audio502274_activity_title);
        }

        // With NO_ID, the inflated controls keep the id from their own layout file.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            // When inflation yields no view the stub is hidden, and the later lookups for the
            // buttons simply return null.
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The play and pause views are cached in fields because updatePlayButtons toggles them
        // often; the other buttons are looked up once and only get the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Used without a null check here and in later adapter calls, so the audio_main layout must
        // contain the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the configured activity names: entry X matches when
        // getPackageName() + "." + X equals this class's full name, and the first match gives the
        // index.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + ".";
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (className.equals(classNamePrefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Stays false on a fresh start; it becomes true only when a track-info fetch was in
        // progress at the moment the state was saved.
        boolean configChange = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
            // exactly as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            configChange = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the control-bar title text, so the saved status shows before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start on launch; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts each creation with no pending refresh, so a track-0 autoplay only happens where a
        // later step sets it.
        pendingRefresh = false;
        // While the manager is idle the activity chooses the source; while it is loading or
        // expanding the result will arrive by broadcast anyway.
        if (!Audio502274_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while a track-info dialog is shown or was being
                // fetched, one day otherwise.
                loadPlaylist(showingTrackInfo || configChange ? 0 :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same key string and resource arrays are used in expandPlaylist, so both
                // paths build a playlist with the same identity and tracks.
                builder.key = "Audio502274/playlist_940872_762574_502274";
                builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
                Resources rs = getResources();
                // Four parallel arrays read by index: file, title, description and type of each
                // track.
                builder.setTracks(
                        rs.getStringArray(R.array.Audio502274_track_files),
                        rs.getStringArray(R.array.Audio502274_track_titles),
                        rs.getStringArray(R.array.Audio502274_track_descriptions),
                        rs.getStringArray(R.array.Audio502274_track_types)
                );
                builder.expand = Playlist.ExpandMode.AUTOMATIC;
                // Mode and repeat come from preferences, so a rebuilt playlist keeps the user's
                // last choice.
                builder.mode = currentPlaylistMode();
                builder.repeat = currentRepeatMode();
                builder.activityClass = getClass().getName();
                currentPlaylist = builder.build();
                // audioService is still null during onCreate, so this call only installs the
                // adapter and restores the scroll position; any autoplay waits for the service
                // connection.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during loading, the flags are set from whether a saved copy
                // exists; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.hasSaved(this);
            }
            // Only an expand shows progress in the refresh item; a plain load does not.
            if (Audio502274_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no explicit color, so applyColors derives the tints from the toolbar theme.
        applyColors(-1);
    }



    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so playback
     * started elsewhere does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
            } else if ("com.music.ShirleySetiaSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.STATE");
                intent.getIntExtra("com.music.ShirleySetiaSongs.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinking time, guarded by
                    // running so the tick is not posted twice.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                        break;
                    }
                    // Playing does a full UI refresh, which also sets the seek bar range and
                    // starts the once-a-second updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // Preparing takes the title from the service and resets the bar and time to
                    // zero before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar may be missing after onStop cleared it, so it is looked up
                    // again. The title is cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws every row so per-row play and pause marks follow the
                // service.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.music.ShirleySetiaSongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position comes in the same units as the bar's max set from
                    // getDuration, and the time text is formatted from the same value.
                    int seekPosition = intent.getIntExtra("com.music.ShirleySetiaSongs.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.music.ShirleySetiaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While stopped, a real title gives way
                // to an empty one, so a stopped player does not keep showing an old track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.music.ShirleySetiaSongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.music.ShirleySetiaSongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without a message changes
                // nothing.
                String s = intent.getStringExtra("com.music.ShirleySetiaSongs.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and with
     * playback, then reports whether anything changed so onPostExecute redraws the list only when
     * needed.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio502274 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                // Read-only media counts as available here, since this pass only checks that files
                // exist.
                String state = Environment.getExternalStorageState();
                boolean mediaOk =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean cacheEnabled = CacheSettings.isEnabled();
                // With a bound audio service the pass also marks the playing track; without one
                // only file and merge states are fixed.
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    // For a different playlist the current item is AudioItem.none(), so no track
                    // in this list counts as the one playing.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = false;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // Tracks are matched by normalized url, ignoring case, so two
                                // spellings of one address count as the same track.
                                sameTrack = AudioItem.normalizeUrl(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            // Only urls the cache service reports as ready are looked at; others
                            // are left untouched.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A merged entry whose file is gone, or whose media is
                                // unavailable, loses its merge flag.
                                if (cacheItem.merged) {
                                    if (!(mediaOk && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setMergeFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setMergeFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only if caching is enabled and
                                // the track is downloadable and not live. A playing or streaming
                                // mark on any track other than the service's current one becomes
                                // STOPPED.
                                if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, so its row shows the live state.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService
                                            .setStatus(url, activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.currentPlaylist.size();
                    // Same file reconciliation without playback: entries already in order are
                    // skipped with continue and do not count as a change.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.merged) {
                                    if (mediaOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMergeFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaOk && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setMergeFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                if (activity.audioCacheService != null) {

                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * doInBackground returns a Boolean on every path, so the cast and unboxing are valid; a
         * cancelled task redraws nothing.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Carries the service's playback position into a newly loaded playlist, then hands that
     * playlist to the service. When the service's list is neither field-by-field equal to the
     * activity's nor sameAs the new one, it returns without touching the service.
     */
    private void setCurrentPlaylistFromService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                Playlist currentPlaylist = this.currentPlaylist;
                boolean similar = true;
                if (currentPlaylist != audioServicePlaylist) {
                    // currentPlaylist is already typed Playlist, so instanceof is false only when
                    // it is null, which makes similar false.
                    if (currentPlaylist instanceof Playlist) {
                        Playlist other = currentPlaylist;
                        similar = ObjectUtils.equal(audioServicePlaylist.key, other.key)
                                && ObjectUtils.equal(audioServicePlaylist.id, other.id)
                                && ObjectUtils.equal(audioServicePlaylist.source, other.source)
                                && ObjectUtils.equal(audioServicePlaylist.folder, other.folder)
                                && ObjectUtils.equal(audioServicePlaylist.playlistMode, other.playlistMode)
                                && ObjectUtils.equal(audioServicePlaylist.expandMode, other.expandMode)
                                && ObjectUtils.equal(audioServicePlaylist.repeatMode, other.repeatMode)
                                && ObjectUtils.equal(audioServicePlaylist.activityClass, other.activityClass)
                                && ObjectUtils.equal(audioServicePlaylist.items, other.items)
                                && ObjectUtils.equal(audioServicePlaylist.shuffleOrder, other.shuffleOrder);
                    } else {
                        similar = false;
                    }
                }
                if (!similar) {
                    if (!audioServicePlaylist.sameAs(playlist)) {
                        return;
                    }
                    // The index is searched for again when the service has none or its item at
                    // that index differs from the item it reports as current.
                    int currentIndex = audioServicePlaylist.currentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.same(audioServicePlaylist.itemAt(currentIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist, then by url.
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (serviceCurrentItem != null) {
                            if (playlist.items != null) {
                                // First by equals on the whole item, then by url ignoring case; if
                                // the service plays "B" and the new list is [a, b], the url pass
                                // picks index 1.
                                for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                    if (serviceCurrentItem.equals(playlist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String url = serviceCurrentItem.url;
                                if (playlist.items != null && url != null) {
                                    for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When nothing matches, currentIndex stays -1 and the new playlist keeps its
                    // own index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows render the right
                // play or pause mark.
                playlist.playerState = audioService.getPlaybackState();
            }
            // This handover also runs when the service has no playlist, or when the compared lists
            // match.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and current track are saved each time the activity leaves the
     * foreground, so refreshList can restore the list later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state under the keys onCreate reads back. The scroll offset is
     * taken from the live view only while the info dialog is up; otherwise the last stored value
     * is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Ignores null and empty messages. The single toast is created once with empty text and then
     * reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types, and throws for anything else.
     * Callers turn request 3 into TYPE_ALARM before calling here.
     */
    private String soundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * With -1 the active tint is the foreground color for the toolbar theme's color; any other
     * value is used as the active tint. The inactive tint is derived from the toolbar color and
     * the active tint, and stays equal to it when no toolbar theme is found.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int toolbarColor = ThemeUtils.getThemeColor(this, themeResId);
                activeColor = ThemeUtils.getForegroundColor(toolbarColor);
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, themeResId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
        }

        // Play, pause, previous, next and both time labels use the active tint; shuffle and repeat
        // start inactive until their update methods recolor them for the current mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Stores the request before anything else because dialog and permission callbacks read the
     * fields. When storage write permission is missing it asks for it, using the sound type as the
     * request code, which onRequestPermissionsResult later maps back; when already granted it sets
     * the sound at once and clears the request.
     */
    private void ensureStorageAndSet(final int type, final int track) {
        pendingRequest = type;
        pendingTrack = track;
        int writeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK asks for the permission with pendingRequest as the code, while Cancel or
            // dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio502274.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }
                                    // Any button other than OK is handled like Cancel, since
                                    // default falls through into the negative case.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request 3 (alarm) maps to TYPE_ALARM. Requests 1 and 2 equal TYPE_RINGTONE and
            // TYPE_NOTIFICATION.
            switch (type) {
                case 1: {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared in this branch because no permission callback will follow to clear it.
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);

    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult picks the pending request back up from there.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingRequest = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.music.ShirleySetiaSongs"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * A null TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs external storage mounted read-write; read-only does not count. Live streams are
     * refused, and a ringtone also needs telephony. The work itself is done by
     * SetRingtoneService.
     */
    private void setAsSound(int posn, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                // An out-of-range position gives a null item and the could-not-get-item toast
                // instead of an exception.
                AudioItem audioItem = currentPlaylist.isValidIndex(posn) ?
                        currentPlaylist.itemAt(posn) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the track, the playlist folder needed to locate it,
                        // and the sound type; the result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.music.ShirleySetiaSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.music.ShirleySetiaSongs.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Code 50 returns from the write-settings screen. If the permission is now granted the pending
     * request goes on to the storage check; if not it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a request already cleared by a cancel does
                // nothing.
                if (pendingRequest != -1 && pendingTrack != -1) {
                    ensureStorageAndSet(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id chooses the action and the item id carries the list position, both as set in
     * onCreateItemContextMenu. Handled groups return true even when the action is skipped because
     * it is disabled or has no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int posn = item.getItemId();
        if (posn != -1) {
            switch (item.getGroupId()) {
                // Sound entries need two permissions in turn: write-settings first, then storage;
                // each waiting step keeps the type and position in the pending fields.
                case 1: { // Ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(1, posn);
                        } else {
                            requestWriteSettings(1, posn);
                        }
                    }
                    return true;
                }
                case 2: { // Notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(2, posn);
                        } else {
                            requestWriteSettings(2, posn);
                        }
                    }
                    return true;
                }
                case 3: { // Alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(3, posn);
                        } else {
                            requestWriteSettings(3, posn);
                        }
                    }
                    return true;
                }
                case 4: { // Share.
                    // Builds a plain-text send intent from the track's text; if that text were
                    // empty it would fall back to the activity title.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.itemAt(posn);
                            if (audioItem != null) {
                                String text = formatItemText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityTitles.get(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6: { // Track info.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.itemAt(posn);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Builds a PLAY intent for this track and wraps it in a PendingIntent that the
                // cache runs once the download completes, so the track plays from the downloaded
                // file. Each PendingIntent gets its own request code from RequestIds.next(), so
                // pending intents created here stay distinct instead of being matched as one.
                case 11: { // Download and play.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.itemAt(posn);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int playRequest = RequestIds.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.music.ShirleySetiaSongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.music.ShirleySetiaSongs.extra.TRACK_INDEX", posn);
                            playIntent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio502274_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.music.ShirleySetiaSongs.extra.TITLE", title);
                            }
                            // The play intent also carries a pending LOAD intent for the saved
                            // playlist, which the service can use when it must reload the playlist
                            // itself.
                            Intent loadIntent = Audio502274_PlaylistManager.createLoadIntent(this,
                                    "Audio502274_playlist.json");
                            playIntent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, playRequest,
                                    playIntent, 0);
                            if (pi != null) {
                                // With the cache bound the download starts directly; otherwise
                                // AudioCacheService is started with the same url and autoplay
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.music.ShirleySetiaSongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                eventName();
                                getString(R.string.Audio502274_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                case 12: { // Download.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.itemAt(posn);
                        // Same eligibility as the menu entry: downloadable and not live. A
                        // download without a bound cache goes through an explicit service intent
                        // with autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.music.ShirleySetiaSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.music.ShirleySetiaSongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: { // Cancel download.
                    // Only a QUEUED or DOWNLOADING entry can be cancelled; the cancel goes to
                    // FileDownloader with a timestamp and the cache file name in use.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.itemAt(posn);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.mCacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = audioCacheService.mCacheMap.getState(url);
                                if (state == CacheItem.CacheState.QUEUED ||
                                        state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.music.ShirleySetiaSongs.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", url);
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.music.ShirleySetiaSongs.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.mCurrentFilename);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the track; the context menu adds only 14.
                case 14:
                case 15: { // Play.
                    playTrack(posn);
                    eventName();
                    getString(R.string.Audio502274_activity_title);
                    return true;
                }
                case 16: { // Pause.
                    boolean canPause = false;
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; any other row is ignored.
                    if (audioService != null && currentPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (!currentPlaylist.sameAs(audioServicePlaylist)) {
                            canPause = false;
                        } else {
                            canPause = currentPlaylist.isCurrentIndex(posn);
                        }
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 17: { // Stop.
                    boolean canStop = false;
                    if (audioService != null && currentPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (!currentPlaylist.sameAs(audioServicePlaylist)) {
                            canStop = false;
                        } else {
                            canStop = currentPlaylist.isCurrentIndex(posn);
                        }
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 18: { // Reset.
                    boolean reset = false;
                    if (audioService != null && currentPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (!currentPlaylist.sameAs(audioServicePlaylist)) {
                            reset = false;
                        } else {
                            reset = currentPlaylist.isCurrentIndex(posn);
                        }
                        // On the current track the service seeks to 0 and the stored progress is
                        // cleared; on any other track only the stored progress is reset.
                        if (reset) {
                            audioService.startIndex = 0;
                            audioService.setRestart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = currentPlaylist.urlAt(posn);
                                audioCacheService.setProgress(url, 0);
                            }
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            String url = currentPlaylist.urlAt(posn);
                            audioCacheService.setProgress(url, 0);
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: { // Delete downloaded files.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.itemAt(posn);
                        if (audioItem != null) {
                            // With the cache bound the file is deleted directly; otherwise a
                            // DELETE intent goes to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.music.ShirleySetiaSongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.ShirleySetiaSongs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio502274_activity_title);
    }

    /**
     * The result is cached in the static adState after the first call, so AdChecker.getAdConfig is
     * consulted once per process.
     */
    @Override
    protected boolean hasAds() {
        AndromoActivity.AdState state = adState;
        if (!state.checked) {
            boolean isEnabled = !"none".equals("none")
                    || AdChecker.getAdConfig(this) != null;
            state.enabled = isEnabled;
            state.checked = true;
        }
        return state.enabled;
    }

    @Override
    protected void inflateContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ads are shown again in the content area after the base class loads them.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground always goes to
     * applyColors, where -1 means derive from the theme.
     */
    @Override
    protected void applyToolbarColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(foregroundColor);
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and the item id is the row
     * position. For row 4, choosing ringtone adds group 1, item 4, which leads to
     * ensureStorageAndSet(1, 4) or requestWriteSettings(1, 4).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (currentPlaylist != null &&
                currentPlaylist.isValidIndex(position)) {
            audioItem = currentPlaylist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // The cancel entry appears only while the cache map reports QUEUED or DOWNLOADING;
                // without a bound cache the state counts as NONE.
                CacheItem.CacheState state = audioCacheService != null && audioCacheService.mCacheMap != null ?
                        audioCacheService.mCacheMap.getState(audioItem.url) : CacheItem.CacheState.NONE;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the service's current track of this
                // playlist, matching the checks in their handlers.
                if (audioService != null && currentPlaylist.sameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                // The delete entry needs the cache bound and the track cached.
                if (audioCacheService != null && audioCacheService.isCached(audioItem.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A progress request that arrived
        // before the menu existed starts now that the item is found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shuffle selections set handled to false after changing the mode, so they also reach
     * super.onOptionsItemSelected. Repeat items fall through to super only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String text = "";
                // A prepared service supplies the text: its title unless it is the placeholder,
                // plus the url of a remote current item. Otherwise the playlist's current item is
                // formatted.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.currentIndex() != -1) {
                    text = formatItemText(currentPlaylist.currentItem());
                }
                // An empty result falls back to the listening_to string with the activity title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded playlist refreshes the
                // list and restores the position from preferences.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio502274_activity_title);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }

        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Stores the first fully visible row, 0 when none is, in this activity's own preferences,
     * where refreshList reads it. The playlist's player state and current track are saved with it.
     */
    private void savePosition() {
        int posn = 0;
        if (layoutManager != null) {
            posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posn == RecyclerView.NO_POSITION) {
                posn = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", posn);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The time and title setters look their views up once and then reuse them; onStop nulls the
     * title and seek bar so they are found again after a restart.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons still see the last title.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Progress is shown by expanding the refresh item's action view. Without the item the request
     * is recorded in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean deferred = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    /**
     * Collapses the progress view if there is one and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once per start, and both starts and binds the cache service so it
     * keeps running after this activity unbinds. It then registers the three local receivers and
     * redraws the control bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a quick
        // second onStart does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.music.ShirleySetiaSongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.music.ShirleySetiaSongs.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ShirleySetiaSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.ShirleySetiaSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.ShirleySetiaSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.ShirleySetiaSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.ShirleySetiaSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.ShirleySetiaSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the connection exists on a first start, which resets the bar to its
        // placeholder state until the service connects.
        updatePlaybackUi();
    }

    /**
     * Redraws the control bar from the service. When the service is missing or plays another
     * playlist, everything resets to the no-track state; otherwise the range, position, duration
     * and title come from the prepared service and the once-a-second updater starts while playing.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Range and times are only read from a prepared service; an unprepared one leaves
                // the bar at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only a missing or placeholder title, so an error
                    // or status text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh. User drags seek the service only
                // for this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrent()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the three receivers, drops cached
     * views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio502274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks the views up again rather than holding ones from before
        // the stop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this activity's playlist to the service and starts its current index, or
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int posn = currentPlaylist != null ? currentPlaylist.currentIndex() : 0;
                    intent.putExtra("com.music.ShirleySetiaSongs.extra.TRACK_INDEX", posn);
                    intent.putExtra("com.music.ShirleySetiaSongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio502274_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
                // with a toast.
                switch (currentPlaylistMode()) {
                    case SEQUENTIAL: {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default: {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (currentRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }

            }
        }
    }

    /**
     * Moves the playlist to posn, then plays only if the adapter's playlist has an item there. The
     * playlist goes to the service and a PLAY intent carries the index; without a bound service
     * the same intent is used to bind, so the connection callback redraws the UI.
     */
    private void playTrack(int posn) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(posn);
        }
        RecyclerView.Adapter ra = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (ra != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)ra;
            if (adapter.playlist != null) {
                audioItem = adapter.playlist.itemAt(posn);
            }
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setRestart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.music.ShirleySetiaSongs.extra.TRACK_INDEX", posn);
                startService(intent);
                // Cleared so the title view is looked up again on the next update.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row, then deals with any
     * autoplay. A track starts only when the service is stopped, or paused on a different
     * playlist: paused on this same playlist, nothing is started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int posn = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(posn);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay and no pending refresh it returns early; pendingRefresh is
                // already false in that case.
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    @Override
    public void onItemClick(int posn) {
        if (posn < 0) {
            return;
        }
        playTrack(posn);
        eventName();
        getString(R.string.Audio502274_activity_title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureStorageAndSet, and code 3 sets TYPE_ALARM. An empty
        // grantResults, as for an interrupted request, sets nothing. The pending request is
        // cleared in every case, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrack is read here before the shared clear after the switch.
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingTrack = -1;

    }

    /**
     * Dialogs created here are managed: each id is built once and reused, while onPrepareDialog
     * refreshes it on every show. Id 2 is the info dialog, whose inflated view is kept in
     * trackInfoView; id 3 is the progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                );
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears its state and removes
                // the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2 it fills the title and shows each other section only when its text is non-empty.
     * For id 3 it starts the fetch that fits the item: stream metadata for live sources, asset
     * info for packaged files, and a general fetcher otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        // Heading, divider and text of each section are shown or hidden together,
                        // so an empty field leaves no orphan heading.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the new text is laid out;
                                    // scrolling at once could be clamped to the old content
                                    // height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // A live stream is fetched again unless its url is the one that last failed
                    // with bad HTML, which goes straight to a plain info dialog.
                    if (audioItem.source.isLive()) {
                        if (isNewBadHtml(audioItem.url)) {
                            gettingTrackInfo = audioItem;
                            MetadataFetcher.Listener listener =
                                    new MetadataFetcher.Listener() {
                                        @Override
                                        public void onMetadata(ShoutcastInfo shoutcastInfo) {
                                            // A successful fetch clears the bad-HTML mark, so a
                                            // later failure on another stream is recorded fresh.
                                            lastBadHtml = null;
                                            showTrackInfo(audioItem, shoutcastInfo);
                                        }

                                        @Override
                                        public void onBadHtml(String url) {
                                            lastBadHtml = url;
                                            showTrackInfo(audioItem, ShoutcastInfo.none());
                                        }
                                    };
                            MetadataFetcher fetcher = new MetadataFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.none());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final String title, final String album,
                                                            final String artist, final String year) {
                                        clearTrackInfoTask();
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    // An empty fetched title falls back to the
                                                    // playlist's title. The description always comes
                                                    // from the playlist item, not from the fetch.
                                                    trackInfoTitle = title != null && title.length() > 0 ?
                                                            title : audioItem.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = audioItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onTrackInfoCancelled() {
                                        clearTrackInfoTask();
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Assets live under the playlist folder when one is set, so folder
                                // "audio" and url "a.mp3" open "audio/a.mp3".
                                String url = audioItem.url,
                                        folder = currentPlaylist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.none());
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(audioItem.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the stored modes each time the menu opens;
     * any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int resId = currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = shuffleMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = repeatMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A named file rather than getPreferences, so shuffle and repeat are not tied to this one
     * class; the scroll position uses getPreferences and stays per activity.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.music.ShirleySetiaSongs.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Same lookup as currentPlaylistMode: the stored REPEAT_MODE with an OFF default, so the
     * fallbacks apply only when prefs() returns null, and an unknown stored name throws.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected void onRestart() {
        // Coming back from stop re-expands a playlist the manager reports as expanded, and reloads
        // a saved one with a one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Audio502274_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.music.ShirleySetiaSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.ShirleySetiaSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
     * modes, reconcile it with the service and refresh the list. NOT_LOADED starts an expand
     * instead, and expand errors or a cancel hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasCurrentPlaylist = false;
            if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Computed before currentPlaylist is replaced, so it tells whether the service
                    // held the old playlist or none; only then does the service get the new one
                    // below.
                    serviceHasCurrentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().sameAs(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistMode playlistMode = currentPlaylistMode();
                Playlist loadedPlaylist = Audio502274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The stored modes override whatever the saved or expanded playlist carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    setCurrentPlaylistFromService(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded playlist is saved back at once, which puts the object just
                    // installed into the manager's static slot and rewrites the file.
                    savePlaylist();
                    // The flag can only be true when audioService was non-null above, so the calls
                    // below do not run on a null service.
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            if (!blinkTimer.running) {
                                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.intervalMillis);
                                blinkTimer.running = true;
                            }
                        }
                    }
                }
            } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or usable: the playlist is rebuilt from the resource arrays
                // through an expand, which also saves it.
                expandPlaylist();
            } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    serviceHasCurrentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().sameAs(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistMode playlistMode = currentPlaylistMode();
                Playlist newPlaylist = Audio502274_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    setCurrentPlaylistFromService(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Unlike a load, no save follows here; expandPlaylist asked the manager to
                    // save after expanding.
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                }
                hideRefreshProgress();
            } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Of the errors, only a failed or
                    // cancelled expand hides the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:  {
                            break;
                        }
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.SAVE",
                null, this, Audio502274_PlaylistManager.class);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME",
                "Audio502274_playlist.json");
        Audio502274_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Does nothing before the time view has been looked up, so the blink can only be stopped once
     * setCurrentTime has run at least once.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an empty playlist shell with the shared key and stored modes, places it in the
     * manager's static slot and sends the track arrays as resource ids. The manager fills, expands
     * and saves it, then broadcasts PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.ShirleySetiaSongs.Audio502274.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio502274_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio502274/playlist_940872_762574_502274";
        builder.expand = Playlist.ExpandMode.AUTOMATIC;
        builder.mode = currentPlaylistMode();
        builder.repeat = currentRepeatMode();
        builder.activityClass = getClass().getName();
        Playlist playlist = builder.build();

        Audio502274_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio502274_track_files);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio502274_track_titles);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio502274_track_descriptions);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio502274_track_types);
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.FILENAME",
                "Audio502274_playlist.json");
        intent.putExtra("com.music.ShirleySetiaSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts right away, or is deferred until the options menu exists.
        updateRefreshProgress();
    }
}
