/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the buttons, seek bar and title in
 * step through local broadcasts. The playlist is built straight from resource arrays, or, when
 * expandable, loaded or expanded by Audio614177_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts install it and sync it into the service. onStart binds both
 * services and registers three receivers, and onStop saves an expandable playlist and releases
 * them. Context-menu sound actions pass through permission steps before SetRingtoneService is
 * started, and track info is fetched by background tasks whose results reach the dialogs through
 * the handler.
 */
package com.mivorio.dev794332.app960094;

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
 * The activity is its own click listener for the control-bar buttons and the adapter's item and
 * long-click listener. Row taps therefore arrive in onPlaylistItemSelected, long presses in
 * onCreateContextMenu, and button presses in onClick.
 */
public class Audio614177 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean defaultEnabled = true;
    /**
     * Returned as the analytics activity type and lower-cased into the event name, so "Audio"
     * becomes "audio_event".
     */
    private static final String NAME = "Audio";

    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is closed with OK
     * or cancelled. It is saved in the bundle, gates the filling in onPrepareDialog, and makes
     * onCreate pass a maximum age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reset to 0 for each newly fetched track, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata fetch in progress (HtmlLoadTask, AssetInfoTask or StreamInfoTask). Cancelling
     * the progress dialog or destroying the activity cancels it, and the success path and every
     * failure path set it back to null.
     */
    MetadataTask currentTask;
    /**
     * Track whose info is being fetched. onPrepareDialog reads it to choose and start the fetch,
     * and it is saved as a Parcelable under GETTING_TRACK_INFO so it survives a restart.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose HTML page failed to load. hasNewHtml compares against it
     * so that page is not requested again. It is written from the load listener, and volatile
     * makes that write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. Both sides must
     * use the same constant, or the value comes back as null, false or 0.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Keys for the refresh-action flags. These must survive a restart because the options menu is
     * rebuilt only after onCreate has run.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Group ids for context-menu entries. The item id carries the row index, so
     * onContextItemSelected dispatches on the group. The ringtone, notification and alarm values
     * (1 to 3) are also used as permission request codes, which onRequestPermissionsResult
     * switches on.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_REMOVE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_TOGGLE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is expanded as a progress indicator. It is null before the
     * menu exists or when needRefreshAction removed the item, and in that case showRefreshAction
     * only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list the adapter shows. It is replaced by the service's own object when both hold the
     * same playlist, and by the manager's result after a load or an expansion. Many paths
     * null-check it because an expandable list arrives asynchronously.
     */
    private Playlist playlist;

    /**
     * Consumed together with autoPlayTrack. When it is set and no track index was given, track 0
     * is played.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the track arrays need Audio614177_PlaylistManager to build the list. It chooses
     * between load/expand and a direct build in onCreate, and gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a progress request that came before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action view once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none.
     * refreshPlaylistAdapter or the service connection consumes it, whichever first has both a
     * playlist and a service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614177_activity_title);
    }

    /**
     * In-process broadcast hub. The three receivers registered in onStart use it, so they only
     * hear broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    /**
     * Set when bindService has been called but onServiceConnected has not yet arrived. Together
     * with serviceBound, it stops onStart from binding twice and tells onStop that an unbind is
     * due.
     */
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cache-sync task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private CacheStatusListener pendingRequest;

    /**
     * Station named in the share text when no track text is available. -1 means unset, and
     * onCreate replaces it with the app's default station.
     */
    int stationId = -1;
    /**
     * Which sound (a CONTEXT_MENU_GROUP value) and which row are waiting on a permission. Both
     * must survive the trip to the system settings screen and back through onActivityResult. They
     * are reset to -1 when the request is answered, declined or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Foreground color for the controls. The default is replaced by the theme's foreground in
     * applyThemeColors(-1), or by the color passed with a swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state. It is derived from
     * toolbarColor through the theme's secondary-color lookup.
     */
    private int accentColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Switches for the context-menu sound and share entries. Each is checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each Blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * An activity is built on the main thread, so this Handler posts to the main looper. That lets
     * fetch callbacks run dialog and toast code on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, restores saved state,
     * then either asks the playlist manager to load or expand the list or builds a static list.
     * Binding waits for onStart, so refreshPlaylistAdapter here finds audioService null on a first
     * launch and leaves auto-play to the service connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614177_activity_title);

        // NO_ID makes the inflated root keep the id set in the music_controls layout;
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet cached; updatePlayPauseButtons uses the same lazy
        // lookup, so either place may fill the field first.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not alter its own bounds, so
        // item updates skip a full relayout.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppLabels.getDefaultStationId(this);
        }
        // True while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote. A restored pendingItem counts as pending
        // info even when no dialog was showing, so an unfinished fetch also forces a maximum age
        // of 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle also refills statusText, which updatePlaybackUi and the receivers
            // later compare with the no_track string.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // See if autoPlayTrack is set
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent and the screen waits for that run's broadcast.
        if (!Audio614177_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614177_track_types,
                    R.array.Audio614177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is accepted. When track info was showing or
                // being fetched before a restart, the maximum age passed is 0.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Statically-expanded playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio614177/playlist_0";
                builder = builder.fromResources(this, R.array.Audio614177_track_files,
                        R.array.Audio614177_track_titles, R.array.Audio614177_track_descriptions,
                        R.array.Audio614177_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state, playlistExpandable and needRefreshAction were already restored, so
            // only a fresh start recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio614177_track_types,
                        R.array.Audio614177_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again if an expansion survived the restart. With no menu yet, this
            // only sets startProgressWhenReady for onCreateOptionsMenu.
            if (Audio614177_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.loadAd(this, adLayout);

        // Get the current window manager
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Get the Display object from wm
        Display display = wm.getDefaultDisplay();
        // If no display is returned, lastRotation stays at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the toolbar color is taken from the theme rather than from a swatch.
        applyThemeColors(-1);
    }

    /**
     * Sets toolbarColor from the argument, or from the toolbar theme's foreground when the
     * argument is -1, and sets accentColor to the theme's secondary color for it. It then tints
     * the transport icons and the time and title texts with toolbarColor, and the shuffle and
     * repeat indicators with accentColor. Because -1 is the marker, an opaque white (0xFFFFFFFF,
     * which equals -1) passed in also selects the theme color.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                this.toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, parentTheme));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // accentColor starts equal to toolbarColor so it still has a value when the theme lookup
        // returns 0.
        accentColor = this.toolbarColor;
        int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, parentTheme), this.toolbarColor);
        }

        // Update button colors
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    /**
     * A swatch of -1 means none was found: the control-bar background is left alone, but the
     * colors are still applied with the given toolbar color. If that color is also -1,
     * applyThemeColors falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Lower-cases NAME with the default locale and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Overridden with an empty body, so the superclass's handling of the leave hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the audio and cache services unless a binding exists or is in
     * progress, registers the three local receivers if they are absent, then redraws the controls.
     * Each registration has a matching unregister in onStop, and the null checks prevent a second
     * registration of the same receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both bindings sit under one guard, so the cache service is bound only together with the
        // audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app960094.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connections below fill
            // audioService and cacheService later, so both are still unset right after these calls
            // on a first start.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app960094.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app960094.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference yet, this shows the disabled no-track state;
        // onServiceConnected calls it again once audioService is set.
        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed from the manager's status.
     * EXPANDED runs the expansion again, SAVED reloads the file if it is at most a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio614177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and a playback summary each time the screen leaves the foreground, so
     * restoreListPosition has a value on any return.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.loadAd(this, adLayout);
    }

    /**
     * Releases what onStart acquired. The audio service is unbound even when binding was only in
     * progress, since bindService was already called. Clearing the flags lets the next onStart
     * bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding; expansions are started with
        // SAVE_AFTER_EXPANDING set.
        if (playlistExpandable && !Audio614177_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next update looks them up again
        // and titleView being null forces a title refresh.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears startProgressWhenReady, so a menu built later
        // does not restart it.
        hideRefreshAction();
    }

    /**
     * Cancels any metadata fetch and drops the pending track and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only while a fetch is under way; otherwise onCreate reads null
        // for this key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live ScrollView only while the info dialog is up. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Grab the current scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredInstanceState) {
        super.onRestoreInstanceState(restoredInstanceState);
    }

    /**
     * Asks Audio614177_PlaylistManager to rebuild the list from the resource arrays. A builder
     * with the same id and the current modes goes to the manager, and the intent carries the array
     * ids, the save file name and the save-after flag. The result arrives as PLAYLIST_EXPANDED or
     * as an ERROR broadcast, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio614177_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio614177/playlist_0";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The builder reaches the manager through a static setter rather than the intent, so it
        // has to be set before startService.
        Audio614177_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio614177_track_files);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio614177_track_titles);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio614177_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio614177_track_types);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614177_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on first use, restores the saved
     * scroll row, then handles any pending auto-play. A track starts only when the service is
     * stopped, or paused on another playlist, but the request is consumed either way. Example:
     * launched with AutoPlayTrack=2 while the service is paused on this same playlist, nothing
     * plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and also as the item and long-click listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio614177));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor. If the adapter has an item at that position and a service is
     * connected, it hands the whole playlist to the service and sends a play intent with the
     * index. The error count and resume-on-load flag are reset first so the new track starts
     * fresh. Without a service nothing plays, although the cursor has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", position);
            startService(intent);
            // Cause title view to be updated
            titleView = null;

            // If the binding has dropped, rebinding with the play intent makes onServiceConnected
            // redraw the UI; when still bound, the UI is redrawn here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file shared by the repeat and shuffle modes. Unlike getPreferences, its
     * name does not depend on this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev794332.app960094.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the mode
     * name under REPEAT_MODE so getRepeatMode returns it later. A toast is shown only for
     * non-empty text. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the new mode to persistent storage
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a message to the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both the local list and the service's queue. Turning shuffle on shuffles
     * the local list; the service queue is shuffled only when hasSameOrder reports it differs from
     * the local list, or when there is no local list. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist serviceQueue = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceQueue.hasSameOrder(playlist) : true) {
                    serviceQueue.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the new mode to persistent storage
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. The fallbacks run only when loadRepeatMode returns null, which
     * happens only if getAudioPreferences returns null, because an absent key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; an
     * absent key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences aprefs = getAudioPreferences();
        return (aprefs != null) ? Playlist.RepeatMode.valueOf(aprefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule for shuffle: an absent key yields SEQUENTIAL, and an unknown name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences aprefs = getAudioPreferences();
        return (aprefs != null) ? Playlist.ShuffleMode.valueOf(aprefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or 0 when nothing was saved.
     * getPreferences storage is private to this activity class.
     */
    @SuppressWarnings("deprecation")
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's state name and cursor.
     * Example: if rows 3 to 9 are on screen with row 3 partly cut off, 4 is stored; if no row is
     * fully visible, NO_POSITION is replaced by 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh items. Keeping refresh stores
     * the item so showRefreshAction can expand it, and a progress request made before the menu
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Any
     * shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode outside the two
     * named cases checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; ids not marked handled are passed to the superclass. The repeat
     * entries do nothing until a playlist exists. The shuffle entries apply the mode even without
     * a playlist and leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Reports that there is no current track; no scrolling is done.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the row first, so that when the expanded list is installed,
            // refreshPlaylistAdapter reopens it at the same place.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text in order of preference: the service's now-playing text (unless empty or
            // equal to no_track) plus the uri for remote items; otherwise the local current item's
            // description; otherwise "listening to" the station name. Example: service text "Song"
            // on a remote item with uri u gives the listening_to string around "Song", then a
            // space and u.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String station = AppLabels.getStationName(this, stationId);
                    nowPlaying = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The stop intent is sent even when the service is playing another playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist as the local one. It gates
     * the service receiver, seek bar enabling and routing of prev and next.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called by the adapter on a long press with the row index. Each entry uses that index as its
     * item id, which is how onContextItemSelected learns the row. For a missing playlist or
     * invalid index the menu stays empty; the ringtone entry also requires isPhone.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group; an id of -1 goes straight to
     * the superclass. Setting a sound first needs WRITE_SETTINGS through the system screen
     * (request 50), then the storage permission, then setTrackAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        boolean handled = true;
        switch (item.getGroupId()) {
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_METADATA reads it to choose and start the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkWriteStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            // Shares a plain-text description of the chosen row. A missing playlist or item shows
            // a toast instead.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String metadata = getNowPlayingText(audioItem);
                            if (metadata.length() == 0) {
                                String station = AppLabels.getStationName(this, stationId);
                                metadata = getString(R.string.listening_to, station);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, metadata);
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
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_STREAM: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Queues a download that starts playback when it finishes. A PLAY intent for this row
            // and playlist is wrapped in a PendingIntent, together with a PendingIntent that
            // reloads the saved playlist file. The cache service receives it directly when bound,
            // or through a DOWNLOAD intent otherwise. Only downloadable, non-live items qualify.
            case CONTEXT_MENU_GROUP_CACHE_QUEUE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. PendingIntents with
                        // matching intents and codes are shared, and with flags 0 an earlier one
                        // would keep its old extras.
                        int requestCode = IdGenerator.next();
                        String itemTitle = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev794332.app960094.audio.action.PLAY", null, this,
                                AudioService.class);
                        startIntent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio614177_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev794332.app960094.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio614177_PlaylistManager.createLoadIntent(this, "Audio614177_playlist.json");
                        PendingIntent loadPI = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_LOAD_INTENT", loadPI);
                        PendingIntent startPI = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (startPI != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, startPI);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY_INTENT", startPI);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without auto-play; the item must meet the same conditions as for the queue
            // entry.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Acts only while the cache service is bound; unlike download and delete, there is no
            // intent route here.
            case CONTEXT_MENU_GROUP_CACHE_REMOVE: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Pause, stop and reset act only on the row that is current in a service playing this
            // playlist; other rows are ignored.
            case CONTEXT_MENU_GROUP_TOGGLE_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current row it seeks the player to 0 and clears the cache progress. For any
            // other row it only clears the cache progress, and only if the cache service is bound.
            // The list is redrawn when something changed.
            case CONTEXT_MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Second permission step. It records the request, then sets the sound at once if storage
     * writing is granted, shows an explanation whose OK starts the system request if a rationale
     * is due, and otherwise requests straight away. The request code is the group id, which
     * onRequestPermissionsResult maps back to a sound type using pendingTrackIndex.
     */
    private void checkWriteStoragePermission(int whichSound, int trackIndex) {
        pendingPermissionRequest = whichSound;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio614177.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichSound);
            }
        } else {
            // Only the three sound groups have cases; any other value sets nothing but still
            // clears the pending state.
            switch (whichSound) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which code; back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a sound type and uses the row saved in pendingTrackIndex, so
     * checkWriteStoragePermission must have run first. An empty result array (a cancelled request)
     * sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the outcome, including codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step on API 23 and later when WRITE_SETTINGS is missing: explains the need, then opens
     * the system screen for this package with request code 50. onActivityResult resumes from
     * pendingPermissionRequest and pendingTrackIndex, since that screen returns nothing about the
     * sound.
     */
    private void requestWriteSettingsPermission(int whichSound, int trackIndex) {
        pendingPermissionRequest = whichSound;
        pendingTrackIndex = trackIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev794332.app960094"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 (M) there is no runtime grant, so the check counts as passed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Called from a fetch listener with the result. It clears the fetch state at once, then on the
     * UI thread removes the progress dialog, fills the info fields and shows the info dialog. A
     * non-empty result puts the song title under the track title and builds the stream block of
     * status, listeners, peak, maximum and bitrate. A null or empty result leaves only the title
     * and description.
     */
    void showTrackInfo(final AudioItem track, final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_METADATA);
                    if (result != null && result != LoadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: track "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep + getString(
                                R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSep + getString(
                                R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(
                                R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(
                                R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Cleared for every fetched track, so onPrepareDialog hides the artist, album
                    // and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Ends a finished fetch the way showTrackInfo does first: currentTask and pendingItem are
     * cleared, so the fetch is neither saved nor restarted.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Opens the track-info dialog at the top, as showTrackInfo does once the fields are filled.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri other than the last failed one. Example: after uri u fails,
     * hasNewHtml(u) is false, and the next info request for u goes straight to showTrackInfo with
     * an empty result until another page fails.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO is the info view and DIALOG_METADATA the
     * progress dialog shown during a fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;

    /**
     * Managed dialogs are created once per id and reused, so their content is set in
     * onPrepareDialog, which runs before each show. The info view is kept in trackInfoView for
     * later lookups. removeDialog(DIALOG_METADATA) after each fetch makes the next request build a
     * new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so a
                                // later save does not record it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_METADATA: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog; with
                // no task running, the cancel only closes it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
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
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * shows its heading, line and text only when its field is non-empty; otherwise all three are
     * GONE. For the metadata dialog, it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View labelText = trackInfoView.findViewById(R.id.artist_heading);
                View lineText = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                // The same visible-or-gone pattern repeats for each section; a missing view is
                // skipped without affecting the others.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelText != null) labelText.setVisibility(View.VISIBLE);
                    if (lineText != null) lineText.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) labelText.setVisibility(View.GONE);
                    if (lineText != null) lineText.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                labelText = trackInfoView.findViewById(R.id.album_heading);
                lineText = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelText != null) labelText.setVisibility(View.VISIBLE);
                    if (lineText != null) lineText.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) labelText.setVisibility(View.GONE);
                    if (lineText != null) lineText.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                labelText = trackInfoView.findViewById(R.id.year_heading);
                lineText = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelText != null) labelText.setVisibility(View.VISIBLE);
                    if (lineText != null) lineText.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) labelText.setVisibility(View.GONE);
                    if (lineText != null) lineText.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                labelText = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineText = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelText != null) labelText.setVisibility(View.VISIBLE);
                    if (lineText != null) lineText.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelText != null) labelText.setVisibility(View.GONE);
                    if (lineText != null) lineText.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                labelText = trackInfoView.findViewById(R.id.description_heading);
                lineText = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelText != null) labelText.setVisibility(View.VISIBLE);
                    if (lineText != null) lineText.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out; scrolling
                        // right away would be limited to the old content height. The offset is
                        // applied only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelText != null) labelText.setVisibility(View.GONE);
                    if (lineText != null) lineText.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Three fetch routes. Live streams load an HTML status page, or get an empty result at
            // once if that uri failed before. Asset files are opened through the asset manager,
            // and other uris are probed as streams. Each failure clears the fetch state and posts
            // removal of the progress dialog with a toast.
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingItem = track;
                        HtmlLoadListener listener = new HtmlLoadListener() {
                            public void onHtmlLoaded(LoadResult result) {
                                showTrackInfo(track, result);
                            }

                            public void onHtmlNotLoaded() {
                                lastBadHtml = track.uri;
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_METADATA);

                                            Toast.makeText(Audio614177.this, R.string.no_track_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // currentTask is set before execute, so a cancel from the dialog can reach
                        // the task from the start.
                        HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
                        currentTask = htmlTask;
                        htmlTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, LoadResult.empty());
                    }
                } else {
                    pendingItem = track;
                    final StreamListener listener = new StreamListener() {
                        public void onInfoLoaded(LoadResult result) {
                            showTrackInfo(track, result);
                        }

                        public void onInfoNotLoaded() {
                            pendingItem = null;
                            currentTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_METADATA);

                                        Toast.makeText(Audio614177.this, R.string.error_stream_not_playable,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the APK through a file descriptor rather than by
                    // uri.
                    if (track.isAsset()) {
                        AssetInfoTask streamTask = new AssetInfoTask(listener);
                        currentTask = streamTask;
                        try {
                            String fileName = track.uri;
                            // A restored fetch may start before an expandable playlist has loaded.
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            String path = (folderName != null && !"".equals(folderName)) ?
                                    folderName + "/" + fileName : fileName;
                            // openFd throws for a missing asset and also for a compressed one,
                            // since a compressed asset cannot be opened as a file descriptor; both
                            // end in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            streamTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_METADATA);

                                        Toast.makeText(Audio614177.this, track.isAsset() ?
                                                        R.string.error_unable_to_find_asset_file : R.string.error_stream_not_playable,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending track the dialog is closed with a toast and no fetch starts.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_METADATA);

                            Toast.makeText(Audio614177.this, R.string.no_track_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Request 50 is the WRITE_SETTINGS screen. If the grant now holds and a sound is pending, the
     * flow continues with the storage check; otherwise the pending request is dropped. The result
     * code is not used; the grant is read again with canWriteSettings.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        switch (reqCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and, for ringtones, that the device is a phone. When
     * all pass, it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(Audio614177.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return typeString;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media (MEDIA_MOUNTED_READ_ONLY) is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, or just the title when all
     * three are empty, then appends the uri for remote items; with no title the uri alone is used.
     * The result is wrapped in listening_to even when it is empty or the item is null. Examples:
     * title "T", album "A", year "1999" gives "T (A, 1999)"; title "T" alone gives "T".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one part exists, so a lone title
                // never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // The uri follows after one space, or stands alone if the text is still empty.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Handles the control-bar buttons by view id. Play hands the local playlist to the service and
     * plays its cursor, or index 0 without a playlist. Prev and next go to the service when it is
     * playing this playlist; otherwise they only move the local cursor and redraw the list.
     * Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The cursor used here is the one prev and next move while this list is not
                    // the one playing.
                    intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Routed to the service only while it plays this list; otherwise the local
                // playlist's previous() moves the cursor.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each press advances one step, and the toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view as a progress indicator. Without a menu item, the request is
     * kept in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, takes the service from the binder's reference, redraws the UI, starts blinking
     * if this playlist is paused, then reconciles the lists. A non-empty service queue for the
     * same playlist is adopted so both sides share one object and cursor; an empty or absent queue
     * gets the local list; a queue for another playlist is left alone. Pending auto-play then
     * starts without the stopped-or-paused check that refreshPlaylistAdapter applies.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioQueue = audioService.getPlaylist();
                if (audioQueue != null && audioQueue.size() != 0) {
                    // After this assignment the activity and the service hold the same Playlist
                    // object, so cursor moves on either side are shared.
                    if (playlist.isSamePlaylist(audioQueue)) {
                        // Same playlist; take over the service's copy
                        playlist = audioQueue;
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioQueue);
                        }
                    }
                } else {
                    // The service had nothing queued, so it takes the local list without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeOnLoad(false);
                }

                // Runs only with both a playlist and a service, which is the same condition
                // refreshPlaylistAdapter uses, so a request is consumed by whichever path sees
                // that condition first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last value, and the next playTrack
        // sees serviceBound false and binds again.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, calls setCurrentCache with the shared cache file name, then mergeAndDelete with
     * this screen's own file name. A disconnect clears cacheBound and pendingRequest.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio614177_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Blink Runnable
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Redraws the control bar from the service. When this playlist is playing and has a current
     * track, the seek bar's range becomes the duration, position and total are shown (-1 shows
     * 0:00), and the once-a-second position updater starts while playing. Otherwise the bar is
     * disabled, everything resets to the no-track state, blinking stops and the list is redrawn.
     * The seek listener is attached again on each call.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been looked up, nothing was
                    // shown yet, or it reads no_track, so an error text set by the receiver
                    // survives a redraw.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int t = audioService.getCurrentPosition();
                    if (t != -1) {
                        seekBar.setProgress(t);
                        setCurrentTime(TimeFormatter.format(t));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    t = audioService.getDuration();
                    if (t != -1) {
                        setTotalTime(TimeFormatter.format(t));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If we're currently playing, start the position updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags cause a seek, and only while this playlist is the one
                    // playing; the time label follows the thumb.
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                        // NOP
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                        // NOP
                    }
                });
                // Play and pause visibility follow the service's isPlaying, narrowed again by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service reports
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00, and
     * setProgress clamps the -1 to 0.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int t = audioService.getCurrentPosition();
                    if (t != -1) {
                        seekBar.setProgress(t);
                        setCurrentTime(TimeFormatter.format(t));
                    } else {
                        seekBar.setProgress(t);
                        setCurrentTime("0:00");
                    }

                    // If we are still playing, post another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sent as a service intent, so the answer arrives later through PlaylistManagerReceiver, which
     * is registered only between onStart and onStop.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.action.LOAD", null,
                this, Audio614177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614177_playlist.json");
        // The callers pass 0 or DAY_IN_MILLIS. The result comes back as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list travels to the manager through its static slot, not the intent, so
     * setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.action.SAVE", null,
                this, Audio614177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614177_playlist.json");
        Audio614177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If our audio service is playing THIS playlist then use its state for the Play / Pause buttons
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        // The caller's playing flag counts only when this playlist is the one playing; the two
        // buttons swap visibility, so at most one of them shows.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the icon and tint it with accentColor; SHUFFLE keeps
     * the icon and tints it with toolbarColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * toolbarColor, and ALL_TRACKS the plain icon in toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one straight away, so toolbarColor
                    // is what shows for ALL_TRACKS.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the message rather than queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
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

    /**
     * Also records the text in statusText, which is saved across restarts and compared with
     * no_track by the receivers and updatePlaybackUi.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * makes sure the text ends visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the position of the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so playlist and newPlaylist are the
        // same object here. The new list takes over the service's current track and playback
        // state, unless the service turns out to hold another playlist.
        if (audioService != null && newPlaylist != null) {
            // When the service's queue is not already equal to this list but is the same playlist,
            // the position is carried over. The queue's cursor is kept if it still points at the
            // service's current item; otherwise that item is searched in the new list with
            // indexOf, then by uri. Example: the service plays an item now found at index 3 of the
            // new list, so the cursor becomes 3. A queue for another playlist returns without
            // touching the service.
            Playlist audioQueue = audioService.getPlaylist();
            if (audioQueue != null) {
                Playlist.prepare();
                if (!audioQueue.isEqualTo(playlist)) {
                    if (!audioQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPosition = audioQueue.getCurrentIndex();
                    // A cursor of -1, or one that no longer points at the playing item, cannot be
                    // trusted, so the item is looked up instead.
                    if (currentPosition == -1
                            || !AudioItem.areSame(audioQueue.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            // See if we can find it now
                            currentPosition = newPlaylist.indexOf(oldItem);
                            if (currentPosition == -1) {
                                // Look for it via URI
                                currentPosition = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // A lookup that finds nothing (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Copied whenever the service has a queue, so the list reflects the service's
                // playback state.
                newPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no queue at all; that service then simply receives
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reacts to service broadcasts only while the service is playing this playlist; broadcasts for
     * another playlist are dropped. STATE_CHANGED updates buttons, blink and time for the new
     * state, then redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action, so TRACK_CHANGED and ERROR are also ignored for other
            // playlists.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing (null) or not a PlaybackState name;
                // a state without a case gets only the list redraw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // When stopped, a real title is blanked, but an existing no_track text is
                        // kept.
                        if (Audio614177.this.statusText != null &&
                                !Audio614177.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app960094.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a new text is blanked
                // unless the title currently reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev794332.app960094.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app960094.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev794332.app960094.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOP
        }
    }

    /**
     * Finishes the asynchronous playlist work. LOADED and EXPANDED install the manager's list with
     * the stored modes, sync it into the service, and refresh the adapter and indicators. LOADED
     * also writes the list back and redraws playback, while EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion, and ERROR hides the progress only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no queue, or its
                // queue is the same playlist as the old local list. In that case the service is
                // handed the new list below.
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio614177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the file through the manager, which refreshes
                    // the saved copy.
                    savePlaylist();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced no list, so the list is built from the resource arrays
                // instead; the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio614177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSamePlaylist) {
                        // Update the service with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING changes the UI; a load or save error leaves the screen
                    // as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback. Cached entries whose
     * file is gone lose the cached flag; DOWNLOADED entries regain it if the file exists, or drop
     * to NONE. PLAYING or STREAMING marks on tracks that are not current become STOPPED, and the
     * current track is marked STREAMING, PLAYING or PAUSED. It returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose fields the task reads; doInBackground dereferences it, so it must be
         * assigned before execute.
         */
        Audio614177 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean refresh = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // With file checking off, fileExists comes out false, so cached entries lose their
                // flag and DOWNLOADED entries drop to NONE.
                boolean checkFileExists = CacheSettings.isFileCheckEnabled();
                boolean removeStaleItems = CacheSettings.isStaleRemovalEnabled();
                if (owner.audioService != null) {
                    boolean playingSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingSamePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameTrack(currentItem);
                            // getCacheItem is dereferenced without a check, so a true isDownloaded
                            // must mean a non-null record.
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem item = owner.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // If it's cached locally, then see if the file is still there
                                    boolean fileExists = checkFileExists && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(item.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = checkFileExists && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(item.fileName)).exists();
                                    if (fileExists) {
                                        owner.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheItemStatus status = item.status;
                                // A QUEUED entry is sent for download again only when stale
                                // removal is enabled and the item is still downloadable and not
                                // live.
                                if (removeStaleItems && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingSamePlaylist || !currentTrack)) {
                                    // A playing or streaming mark is kept only for the track the
                                    // service is actually on.
                                    owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    refresh = true;
                                }
                            }
                            // Current-track marking runs whether or not the track has a cache
                            // record.
                            if (playingSamePlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file consistency is checked; playback marks are left
                    // as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem item = owner.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // If it's cached locally, then see if the file is still there
                                    boolean fileExists = checkFileExists && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(item.fileName)).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = checkFileExists && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getCachePath(item.fileName)).exists();
                                    if (fileExists) {
                                        owner.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }

            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw even if it changed records.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
