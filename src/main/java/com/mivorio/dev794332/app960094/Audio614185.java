/*
 * Shows a playlist screen and keeps it in step with AudioService, which it binds to in onStart and
 * unbinds from in onStop, together with two local broadcast receivers. A playlist that cannot be
 * expanded is built directly from resource arrays. An expandable one is requested from
 * Audio614185_PlaylistManager and arrives later through PlaylistManagerReceiver, passed over in
 * the manager's static current playlist. The seek bar, buttons and title follow the service only
 * while isPlayingThisPlaylist holds; otherwise they show idle values. Track info goes context
 * menu, then pendingItem, then the progress dialog, whose onPrepareDialog starts a task; the
 * task's callbacks fill the info fields and show the result dialog.
 */
package com.mivorio.dev794332.app960094;

import android.app.Dialog;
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen for the Audio614185 tracks, on the pattern of Audio614177 with fewer
 * actions: play the tracks through AudioService, shuffle and repeat, share, refresh an expandable
 * playlist through Audio614185_PlaylistManager, and show a track's info from the context menu.
 * The track-info dialog is driven by the Audio614185_AudioLoadListener, _TrackInfoCallback,
 * _TrackInfoResetRunnable and _TrackInfoFailureRunnable helper classes, which fill the info fields
 * below. Playback controls act on the service only while the service plays
 * this same playlist.
 */
public class Audio614185 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static final String PLAYLIST_ID = "Audio614185/playlist_2";
    /**
     * The file the manager loads from and saves to. The same name goes with the load, expand and
     * save requests, so all three act on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio614185_playlist.json";
    // 24 hours: the oldest saved playlist that is loaded instead of expanded again
    private static final long PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Managed-dialog ids, matched by the switches in onCreateDialog and onPrepareDialog.
     * DIALOG_METADATA is the indeterminate progress dialog shown while a fetch runs, and
     * DIALOG_TRACK_INFO shows its result. They are package-visible, unlike the other constants.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;
    /**
     * onContextItemSelected treats only items of this group as track-info requests and passes
     * every other item to super. The item id of such an entry is a playlist index, not a resource
     * id.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Keys of the instance-state bundle, written in onSaveInstanceState and read back in onCreate.
     * Both sides must use the same string. GETTING_TRACK_INFO holds the pending AudioItem as a
     * Parcelable, not a boolean.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INFO_TITLE = "InfoTitle";
    private static final String INFO_ARTIST = "InfoArtist";
    private static final String INFO_ALBUM = "InfoAlbum";
    private static final String INFO_GENRE = "InfoGenre";
    private static final String INFO_COMMENT = "InfoComment";
    private static final String INFO_DESCRIPTION = "InfoDescription";
    private static final String FAILED_FILENAME = "FailedFilename";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Track info: shown by dialog 2, fetched while dialog 3 shows. The helper classes write these.
    boolean trackInfoShown;
    /**
     * Written by showTrackInfo and the track-info helpers, and read by onPrepareDialog each time
     * dialog 2 is shown. A null or empty infoTitle is shown as track_has_no_title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    // The stream's status lines for a live stream; empty for a file
    String infoComment;
    String infoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while that dialog shows, and
     * refreshTrackInfoViews resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The fetch in progress, kept so that onDestroy and the progress dialog's cancel listener can
     * cancel it. resetTrackInfo sets it to null once a result is handled.
     */
    MetadataTask currentTask;
    /**
     * The track whose info was asked for, set by onContextItemSelected and read by
     * onPrepareDialog. While it is non-null it is saved, so a recreated screen knows a fetch was
     * running.
     */
    AudioItem pendingItem;
    // The last live-stream URL whose status page failed; it is not fetched again
    String failedFilename;
    /**
     * Inflated in onCreateDialog for dialog 2, so it stays null until that dialog is first
     * created. onSaveInstanceState and onPrepareDialog both check for null before using it.
     */
    private View trackInfoView;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Null until it is built from resources or a load or expansion broadcast delivers it. Code
     * that reads it checks for null first.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item when it is
     * true and removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and serviceBound only on connection. onStart binds
     * only when both are false, and onStop unbinds when either is set, so a bind that has not
     * connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The text last put in the title view. It is saved across recreation and compared with
     * no_track to decide whether a newer text may replace it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Fallback colours for when the theme has no toolbar_theme. Because both start with the same
     * value, the shuffle and repeat indicators then look alike whether a mode is on or off.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Which visibility the next blinker tick applies to the current-time view. It flips on each
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. onPrepareDialog uses it to post the track-info
     * runnables, so they run after onPrepareDialog returns and not inside it.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names this screen reports as its possible parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering both receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614185_activity_title);

        // findViewById returns null when the layout has no such stub, so the music controls are
        // optional and every later lookup of a control is null-checked.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated root.
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }
        // A click listener goes on each control that exists, and any missing id is skipped.
        // onClick dispatches on the view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // These may be null when the controls stub was absent. updatePlayPauseButtons checks both.
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Its first completely visible position is what saveListPosition stores and
        // restoreListPosition scrolls back to.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while track info is shown or still being fetched
        boolean trackInfoPending = false;
        // On a fresh start none of this runs. The info fields stay null, the flags stay false and
        // trackInfoPending stays false.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            failedFilename = savedInstanceState.getString(FAILED_FILENAME);
            // A saved pendingItem means a fetch was running; the restored dialog 3 starts it again.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // For example, a screen rotated while the progress dialog was up has trackInfoShown
            // false and a non-null pendingItem, which gives true.
            trackInfoPending = trackInfoShown || pendingItem != null;
            infoTitle = savedInstanceState.getString(INFO_TITLE);
            infoArtist = savedInstanceState.getString(INFO_ARTIST);
            infoAlbum = savedInstanceState.getString(INFO_ALBUM);
            infoGenre = savedInstanceState.getString(INFO_GENRE);
            infoComment = savedInstanceState.getString(INFO_COMMENT);
            infoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shown straight away, before the service connects and updatePlaybackUi can refresh
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // While the manager is loading or expanding, its result arrives through
        // PlaylistManagerReceiver once onStart has registered it.
        if (!Audio614185_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files resource arrays. An expandable playlist is
            // only available after the manager's answer.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614185_track_types,
                    R.array.Audio614185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info pending, the saved playlist is taken whatever its age.
                requestPlaylistLoad(trackInfoPending ? 0L : PLAYLIST_MAX_AGE);
            } else {
                // Built synchronously from four parallel resource arrays, so the adapter can be
                // set at once and no manager request or refresh item is needed.
                playlist = newPlaylistBuilder().fromResources(this, R.array.Audio614185_track_files,
                        R.array.Audio614185_track_titles, R.array.Audio614185_track_descriptions,
                        R.array.Audio614185_track_types).build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the flags come from the bundle. On a fresh start they are worked
            // out here, because the manager's reply may arrive before anything else sets them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio614185_track_types,
                        R.array.Audio614185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu usually does not exist yet at this point, so showRefreshAction only
            // records the request in startProgressWhenReady.
            if (Audio614185_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColors();
    }

    /**
     * A builder for this screen's playlist; the same id is used for the resource playlist and the
     * one the manager expands.
     */
    private Playlist.PlaylistExpander newPlaylistBuilder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        // The modes are read from the shared preferences, so a newly built playlist starts with
        // whatever the user last chose.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name of this screen is stored with the playlist.
        builder.className = getClass().getName();
        return builder;
    }

    /**
     * Tints the controls as Audio614177 does: play, pause, prev, next and the texts take the
     * toolbar theme's foreground colour, shuffle and repeat show their modes in it or in the
     * accent colour.
     */
    private void applyThemeColors() {
        // Zero means the theme has no toolbar_theme attribute, and the fallback colours are kept.
        int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, parentTheme);
            toolbarColor = ThemeUtils.getForegroundColor(themed);
            accentColor = ThemeUtils.getSecondaryColor(themed, toolbarColor);
        }
        // SRC_IN replaces each icon's colour and keeps its shape, so the icons take exactly
        // toolbarColor.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView icon = (ImageView) findViewById(id);
            if (icon != null) {
                icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = findViewById(id);
            if (text != null) {
                text.setTextColor(toolbarColor);
            }
        }
        // Run after the colours are chosen, because both indicators pick between toolbarColor and
        // accentColor.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it is not running. The ServiceConnection below
        // delivers the service asynchronously.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            bindService(new Intent(this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets it to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            // The four replies the playlist manager can send to a load, expand or save request.
            IntentFilter filter = new IntentFilter(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio614185_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The service may not be connected yet, in which case this shows idle controls.
        // onServiceConnected calls it again once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: expanded again after an expansion,
        // reloaded after a save.
        if (playlistExpandable) {
            // Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio614185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so that reloading or expanding the playlist scrolls back to the
        // same row.
        saveListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();

        // savePlaylist replaces the manager's current playlist, so it is not sent while a save or
        // expansion is already running.
        if (playlistExpandable && !Audio614185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Looked up again by updatePlaybackUi; a null seekBar also ends the positionUpdater chain.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady. A running expansion is shown again only if onCreate
        // or expandPlaylist asks for it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The running fetch's listener holds this activity, so cancellation is requested before
        // the activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Omitted when null. getParcelable then returns null in onCreate, which means no fetch was
        // pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(FAILED_FILENAME, failedFilename);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, trackInfoShown);
        // The offset is read only while the dialog shows and its view exists. Otherwise no
        // TRACK_INFO_SCROLL_Y is saved and onCreate falls back to 0.
        if (trackInfoShown && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INFO_TITLE, infoTitle);
        savedInstanceState.putString(INFO_ARTIST, infoArtist);
        savedInstanceState.putString(INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(INFO_GENRE, infoGenre);
        savedInstanceState.putString(INFO_COMMENT, infoComment);
        savedInstanceState.putString(INFO_DESCRIPTION, infoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /***** Playlist *****/

    private void requestPlaylistLoad(long maxAgeMillis) {
        // An explicit intent for the manager service. The maximum age lets the manager decide
        // whether the saved file is recent enough.
        Intent intent = new Intent(Audio614185_PlaylistManager.ACTION_LOAD, null, this,
                Audio614185_PlaylistManager.class);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. The answer
     * is PLAYLIST_EXPANDED or an ERROR broadcast; the refresh action shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio614185_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(),
                Audio614185_PlaylistManager.class);
        // The builder's playlist, carrying this screen's id and modes, is set before startService,
        // so it is already in place when the manager takes the expand request.
        Audio614185_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio614185_track_files);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio614185_track_titles);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio614185_track_descriptions);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio614185_track_types);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded playlist is written to PLAYLIST_FILENAME, which is what later load requests
        // read.
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio614185_PlaylistManager.ACTION_SAVE, null, this,
                Audio614185_PlaylistManager.class);
        intent.putExtra(Audio614185_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager receives the playlist through the same static holder that expansion uses.
        Audio614185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // The adapter is created once. Later loads and expansions only swap its playlist, and each
        // swap scrolls back to the saved row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio614185));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreListPosition();
    }

    private void notifyPlaylistChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands a loaded or expanded playlist to the service when the service plays this playlist,
     * keeping the track it is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases. With no service nothing happens. With no queue, the new list is handed
        // over. With a queue of the same playlist, the current item and state are copied before
        // the hand-over, so playback carries on at the same track. A queue of another playlist
        // returns early and is left alone.
        if (audioService != null) {
            Playlist audioQueue = audioService.getPlaylist();
            if (audioQueue != null) {
                if (!audioQueue.isSamePlaylist(newPlaylist)) {
                    return;
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    newPlaylist.setCurrentItem(currentItem);
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resets the service's errorCount each time a new list is handed over.
            audioService.errorCount = 0;
        }
    }

    private void restoreListPosition() {
        // Activity-private preferences under the key listIndex. The default 0 scrolls to the top
        // on first use.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // NO_POSITION means no row is completely visible, for example with an empty list. It is
        // stored as 0. commit writes synchronously before returning.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex).commit();
    }

    /***** Playback *****/

    /**
     * The selection moves even when nothing is played; playing needs a connected service.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        // Out-of-range positions, or a click before the playlist exists, are ignored.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        // The selection is moved first, so it is kept even when no service is connected.
        playlist.setCurrentIndex(position);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // The service's resume-on-load setting is set to false before the explicit play
            // request.
            audioService.setResumeOnLoad(false);
            // The play action and the class come from the service itself. TRACK_INDEX tells it
            // which track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", position);
            startService(intent);
            // A null titleView makes updatePlaybackUi show the new track's title.
            titleView = null;
            updatePlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected and its playlist is the same playlist as this
        // screen's. Controls and broadcasts are acted on only while it holds.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service even if the service was playing another
            // one. The index falls back to 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // Through the service only while it plays this playlist; otherwise only the local
            // selection moves.
            if (isPlayingThisPlaylist()) {
                // prev and next are sent as service actions, so the service moves its own queue
                // and reports the change by broadcast.
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                notifyPlaylistChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The repeat and shuffle modes are shared with Audio614177's screen through one preferences
     * file, as enum names under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        // The file name is shared with Audio614177's screen, so a mode changed on either screen
        // applies to both.
        return getSharedPreferences("com.mivorio.dev794332.app960094.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored names are written only by the setters below, with name(), so valueOf parses
        // them back. A missing key gives OFF.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A missing key gives SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the preferences. The
     * menu passes a null text, so only taps on the indicator show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getAudioPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastText);
    }

    /**
     * The service's queue is shuffled too, unless it is the local list or already in its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Example: after onServiceConnected has adopted the service queue as the local list, both
        // are the same object. The local shuffle leaves it in the same order, so hasSameOrder is
        // true and the queue is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceQueue.hasSameOrder(playlist))) {
                serviceQueue.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored last, so the next playlist build and onPrepareOptionsMenu see the new mode.
        getAudioPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(toastText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Active modes take the toolbar colour, inactive ones the accent colour.
            shuffleButton.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? toolbarColor : accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                    R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? accentColor : toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg) {
        // Null or empty text shows nothing, which is how the menu's mode choices stay silent.
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick taps replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service as a reference whose get may return null, so
            // audioService can stay null and every later use checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Nothing is synced until the playlist exists. A playlist that arrives later goes
            // through syncServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist audioQueue = audioService.getPlaylist();
                // A service queue of this playlist becomes the local list; an empty service gets
                // this playlist; a queue of another playlist is left alone.
                if (audioQueue != null && audioQueue.size() != 0) {
                    if (playlist.isSamePlaylist(audioQueue)) {
                        // Adopting the service's object means later changes to the local list,
                        // such as a shuffle, change the queue the service plays.
                        playlist = audioQueue;
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(audioQueue);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeOnLoad(false);
                }
            }
            updatePlaybackUi();
            // A service found paused on this playlist starts the blink at once, as a Paused
            // broadcast would.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.start();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. onStart binds again only when both flags are false.
            serviceBound = false;
        }
    };

    // Flips the current time between visible and invisible while paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Without a current-time view the tick does nothing, and blinkOn does not flip.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * After stopping, the time is left visible whatever phase the blink was in.
     */
    private void stopBlink() {
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Outside this playlist the seek bar is disabled, so it cannot seek another playlist's
        // track.
        if (isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The seek bar's range is the track duration, and positions reported by the
                // service are used as progress directly.
                seekBar.setMax(audioService.getDuration());
                // An error message or broadcast text already shown is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Example: before playback the service reports -1, which gives progress 0 and
                // "0:00" for both times.
                int t = audioService.getCurrentPosition();
                seekBar.setProgress(t != -1 ? t : 0);
                setCurrentTime(t != -1 ? TimeFormatter.format(t) : "0:00");
                t = audioService.getDuration();
                setTotalTime(t != -1 ? TimeFormatter.format(t) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the positionUpdater chain. Each run posts the next one only while the
                    // service still reports playing.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only moves by the user seek, and the seek is
            // sent only while this playlist is the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Runs after the listener is set, so the buttons match the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle controls unless this playlist is the service's
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            notifyPlaylistChanged();
        }
    }

    // Moves the seek bar once a second while playing
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            // onStop sets seekBar to null, which stops the chain at its next run.
            if (audioService != null && seekBar != null) {
                int t = audioService.getCurrentPosition();
                // Unlike updatePlaybackUi, a -1 position goes to the seek bar unchanged. Only the
                // time text falls back to "0:00".
                seekBar.setProgress(t);
                setCurrentTime(t != -1 ? TimeFormatter.format(t) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts as playing here only when it plays this playlist, so another
        // playlist's playback still shows the play button.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String time) {
        // Looked up once and then cached. onStop does not clear this field.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String status) {
        // Saved with the instance state and restored in onCreate
        statusText = status;
        // A null titleView is looked up again. Clearing it is how other methods ask
        // updatePlaybackUi to rewrite the title.
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /***** Options menu *****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // The share item is always shown in the action bar with its own icon.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            // Kept so that showRefreshAction and hideRefreshAction can expand and collapse it
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items of both submenus are checked from the stored modes each time the menu
        // opens, so changes made by the indicator taps show up too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            MenuItem item = shuffleItem.getSubMenu().findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
                item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null && repeatItem.getSubMenu() != null) {
            SubMenu sub = repeatItem.getSubMenu();
            Playlist.RepeatMode repeatMode = getRepeatMode();
            MenuItem item = sub.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                    repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The item never scrolls anywhere. It only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The row is saved first, so refreshPlaylistAdapter scrolls back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.share: {
                // The service's now-playing text, else the selected track's title, else the station
                String nowPlaying = "";
                // Example: with a current track whose now-playing text is "Song", the text is
                // listening_to with "Song". An empty text, or one equal to no_track, leaves
                // nowPlaying empty for the station fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    nowPlaying = getString(R.string.listening_to, playlist.getCurrentItem().title);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppLabels.getStationName(this, AppLabels.getDefaultStationId(this)));
                }
                // A plain-text ACTION_SEND, so the user chooses the app that receives it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                return true;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop is a service action. Its effect on the screen arrives as a Stopped
                    // state broadcast.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Before the options menu exists, the request is kept in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the item's action view is what shows the refresh progress. The pending
            // request is then cleared.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Collapsing only happens when the menu exists, but the pending request is always
            // dropped.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /***** Track info *****/

    /**
     * The menu item id carries the track index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Only a valid index with an item gets the header and the single track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO && playlist != null) {
            // The item id set in onCreateContextMenu is the track index. If the playlist has
            // changed since, a null item is ignored.
            AudioItem track = playlist.getItem(item.getItemId());
            if (track != null) {
                // onPrepareDialog fetches the metadata of pendingItem.
                pendingItem = track;
                // Any context item of this group is consumed, even when no track was found.
                showDialog(DIALOG_METADATA);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ends the finished fetch, so it is neither saved nor restarted.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * A new dialog opens at the top; only a restore brings back a saved offset.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its title with the song title under it, and the status lines
     * of the stream. LoadResult.empty() shows the title and description only.
     */
    void showTrackInfo(AudioItem track, LoadResult result) {
        // The fetch is over, so it is cleared first and the progress dialog is removed before the
        // result dialog opens.
        resetTrackInfo();
        removeDialog(DIALOG_METADATA);
        // Example: a result with song title "Tune" for a track titled "Radio" gives "Radio", two
        // line separators, then "Tune". An empty song title leaves just "Radio".
        if (result != null && result != LoadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            infoTitle = result.getSongTitle().length() > 0 ?
                    track.title + lineSep + lineSep + result.getSongTitle() : track.title;
            // A streamStatus other than 0 reads as online, and 0 as offline. Each count goes into
            // its own string resource, one per line.
            infoComment = getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = track.title;
            infoComment = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // Artist, album and genre are always blank for a stream, so only the title, status and
        // description sections show.
        infoDescription = track.description;
        refreshTrackInfoViews();
        // Set before showDialog, so onPrepareDialog fills the views.
        trackInfoShown = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Managed dialogs are created once and reused by showDialog, so the view is kept
                // in a field and refilled by onPrepareDialog each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears the flag, so the dialog is not
                        // restored after recreation.
                        trackInfoShown = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            case DIALOG_METADATA:
                // The progress dialog can be cancelled. Its listener is the only way a user stops
                // a fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running the cancel does nothing here. removeDialog makes
                        // the next showDialog create a new progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, and again when managed dialogs are restored after recreation, so
     * a restored progress dialog starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A prepare without trackInfoShown leaves the views as they were.
            if (trackInfoShown && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                            getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                // Year is passed null, so its section is always hidden on this screen.
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showTrackInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
                // The saved offset is restored only when a description section is shown.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        infoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted because the view has not been laid out yet
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Read into a local, so the tasks and runnables started below keep this track even if
            // pendingItem is reset.
            final AudioItem track = pendingItem;
            if (track == null) {
                // With no pending track, for example after a restore that saved none, the failure
                // runnable closes the dialog with a toast.
                handler.post(new Audio614185_TrackInfoFailureRunnable(this));
            } else if (track.type.isLiveStream()) {
                // A stream whose status page failed before is shown without fetching.
                if (track.uri != null && !track.uri.equals(failedFilename)) {
                    // The URI goes to the HTML task, and the task is kept in currentTask for
                    // cancelling. Its listener handles both the result and failures.
                    HtmlLoadTask task = new HtmlLoadTask(new Audio614185_AudioLoadListener(this, track));
                    currentTask = task;
                    task.execute(track.uri);
                } else {
                    // Either a stream with no URI or the failed one is shown with its title and
                    // description only, without a fetch.
                    handler.post(new Audio614185_TrackInfoResetRunnable(this, track));
                }
            } else if (track.isAsset()) {
                // Assets are read locally from a file descriptor. AssetInfoTask closes the
                // descriptor when it is done.
                AssetInfoTask task = new AssetInfoTask(new Audio614185_TrackInfoCallback(this, track));
                currentTask = task;
                try {
                    // A restored fetch may start before an expandable playlist has loaded.
                    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                    AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ?
                            folder + "/" + track.uri : track.uri);
                    task.execute(afd);
                } catch (IOException e) {
                    // If the asset cannot be opened, the task is never executed. The fetch state
                    // is cleared and the failure toast is posted.
                    e.printStackTrace();
                    resetTrackInfo();
                    handler.post(new Audio614185_TrackInfoFailureRunnable(this));
                }
            } else {
                // Any other track is read from its URI by StreamInfoTask and reported through the
                // same callback as assets.
                StreamInfoTask task = new StreamInfoTask(new Audio614185_TrackInfoCallback(this, track));
                currentTask = task;
                task.execute(track.uri);
            }
        }
    }

    /**
     * Shows a section's heading, divider and text for a non-empty value and hides all three
     * otherwise. Returns whether it is shown.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Example: a null or empty value hides the heading, divider and text. The text is then not
        // overwritten, so an older value stays in the hidden view.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null) line.setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        if (text != null) {
            if (shown) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return shown;
    }

    /***** Broadcasts *****/

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.STATE");
                // valueOf needs a state name that is an AudioService.PlaybackState constant. Any
                // state without a case changes nothing except the list redraw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        // The pause button is shown while preparing, before playback has started.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current time blinks while paused, and the Preparing, Playing and
                        // Stopped states stop the blink.
                        blinker.start();
                        break;
                    case Playing:
                        // Refreshes the title, times and seek bar, and restarts the position
                        // updates for the new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the list is redrawn, so its rows are rebound with the new
                // state.
                notifyPlaylistChanged();
            } else if ("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position gives 0, which moves the seek bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app960094.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track.
                setTrackTitle(nowPlaying == null || nowPlaying.length() == 0 ? getString(R.string.no_track) : nowPlaying);
            } else if ("com.mivorio.dev794332.app960094.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load and an expansion are handled alike. Both hand over their playlist through the
            // manager's static current playlist.
            if (Audio614185_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio614185_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // A null playlist changes nothing, but an expansion reply still hides the progress
                // below.
                Playlist p = Audio614185_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The stored modes override those of the received list.
                    playlist = p;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // Synced with the service before the adapter is refreshed, so a service
                    // playing this playlist moves onto the new object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updatePlaybackUi();
                }
                if (Audio614185_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    hideRefreshAction();
                }
            } else if (Audio614185_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if (Audio614185_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // The error kind arrives as a PlaylistStatus name. Only ERROR_EXPANDING ends the
                // refresh progress; any other error is ignored.
                String status = intent.getStringExtra(Audio614185_PlaylistManager.EXTRA_STATUS);
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }
}
