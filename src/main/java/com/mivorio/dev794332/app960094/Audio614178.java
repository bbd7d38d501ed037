/*
 * Runs an audio screen: a RecyclerView of tracks plus a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times, title) that drives AudioService, which is bound in onStart and
 * unbound in onStop. Service broadcasts arrive through LocalBroadcastManager and change the bar
 * only while the service holds this activity's playlist. The playlist is either built at once from
 * resource arrays or obtained from Audio614178_PlaylistManager, which loads, expands and saves it
 * in the background, hands it over through a static getter and reports by broadcast. Shuffle and
 * repeat persist in shared preferences, and row context menus offer track info, sharing and sound
 * setting.
 */
package com.mivorio.dev794332.app960094;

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
 * Acts as its own click listener for the bar buttons and as both row listeners for
 * PlaylistAdapter, which is why refreshAdapter passes this to the adapter constructor three times.
 */
public class Audio614178 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /***** Toolbar *****/

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * -1 means no station chosen yet; onCreate replaces it with AppLabels.getDefaultStationId, and
     * both share paths name that station in their fallback text when no track yields any text.
     */
    int stationId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A swatch of -1 means none was found, and the controls' background then keeps its color.
     * applyColors falls back to the theme when toolbarColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {

        // got a swatch color successfully
        if (swatch != -1) {
            // Stored so the value outlives this call; a later call with -1 leaves the earlier
            // swatch in place rather than clearing it.
            swatchColor = swatch;

            // Once onCreate has inflated the stub, the stub is out of the hierarchy, and its NO_ID
            // setting lets the inflated root keep its own id, so this finds whatever view now
            // carries music_controls, or null.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // tint music player widgets according to text color
        applyColors(toolbarColor);
    }

    // use this in case no color information is available
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyColors first copies
     * toolbarColor into it, then replaces it with the theme's secondary color when a toolbar theme
     * exists, so with no theme both colors match.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Control bar background, written only when a swatch was found; it stays 0 until then and
     * nothing else reads it.
     */
    private int swatchColor;

    /***** Parental Controls *****/

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /***** Return activity info for analytics *****/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Worked value: "Audio" lowercased gives "audio", and appending "_event" gives "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    /**** Set Content View and Create ***/

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fetched in onCreate, which the lifecycle runs before onStart registers the three receivers
     * with it; onStop unregisters them on the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio614178_activity_title);

        // The control bar lives in a ViewStub; setting the layout and NO_ID before inflate means
        // the inflated layout replaces the stub and its root keeps the id it has in
        // music_controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedControls = viewStub.inflate();
            if (inflatedControls == null) {
                viewStub.setVisibility(ViewStub.GONE);
            }
        }

        // The button fields start null; setPlayPauseVisible performs the same lazy lookup, so
        // whichever runs first caches the view for the other.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in many later places, so the layout must contain the
        // recycler. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size, which lets notifyDataSetChanged skip a full relayout of the parent.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a still-unset station is replaced, so a value assigned before onCreate would
        // survive.
        if (stationId == -1) {
            stationId = AppLabels.getDefaultStationId(this);
        }

        // A restored pending track-info request counts like a showing track-info dialog when
        // choosing the load age below.
        boolean trackInfoPending = false;
        // Every key read here must match the one written in onSaveInstanceState; a missing key
        // yields false, null or the given default, which is the same as a fresh start.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was under way when the state was saved. The
            // restored progress dialog is prepared again, and onPrepareDialog then restarts the
            // fetch for this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 also covers a save made while no info dialog was showing, since
            // onSaveInstanceState writes this key only then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the last title through setTitleText, which also records it again in
            // statusText for the comparisons with no_track made later.
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restored under the key "StartProgressWhenActionReady": a true value makes
            // onCreateOptionsMenu start the refresh animation once the refresh menu item exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no requested track. A value of 0 or more is consumed by refreshAdapter or
            // onServiceConnected, whichever finds both a playlist and the service first, and is
            // reset to -1 there.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // if we don't have a static Playlist object expanding or being loaded, we'll either need
        // to expand, load, or build the Playlist object ourselves.
        autoPlayPending = false;
        // When the manager is idle this activity must produce the playlist itself; when it is
        // busy, a broadcast to PlaylistManagerReceiver delivers the result later, so nothing is
        // built here.
        if (!Audio614178_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614178_track_types, R.array.Audio614178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info dialog or pending track-info request asks for a maximum
                // age of 0 ms. Otherwise a saved file up to a day (DAY_IN_MILLIS) old is requested.
                if (showingTrackInfo || trackInfoPending) {
                    // The answer arrives as PLAYLIST_LOADED, which installs the saved playlist, or
                    // as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist and a fresh build
                    // from the resource arrays.
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays.
                // The id string is the same one expandPlaylist uses, so both paths describe the
                // same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio614178/playlist_1";
                expander = expander.fromResources(this,
                        R.array.Audio614178_track_files,
                        R.array.Audio614178_track_titles,
                        R.array.Audio614178_track_descriptions,
                        R.array.Audio614178_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // Mode getters read the preferences first, so the stored user choices apply even
                // though playlist and audioService are still null at this point.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // The service is not bound until onStart, so refreshAdapter returns before its
                // auto-play step here; a pending auto-play then runs in onServiceConnected.
                refreshAdapter();
            }
        } else { // expanding or loading
            // On a fresh start the flags are computed now; after recreation the restored values
            // from the bundle are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio614178_track_types, R.array.Audio614178_track_files);
                playlistExpandable = needRefreshAction;
            }
            // refreshMenuItem is still null before the menu is created, so startRefresh only
            // records refreshPending, and onCreateOptionsMenu starts the animation afterwards.
            if (Audio614178_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Setting volume control here allows using the hw volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentBanner = findViewById(R.id.contentAdLayout);
        AdBanner.loadAd(this, contentBanner);

        // Determine the rotation of the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores Display.getRotation (a Surface.ROTATION_* value) in displayRotation, which keeps
        // -1 when no display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // use the theme colors as the default colors.
        applyColors(-1);
    }

    /**
     * Sets toolbarColor from the given color, or from the toolbar theme when color is -1. With no
     * toolbar theme attribute, toolbarColor keeps its previous value and accentColor equals it.
     */
    private void applyColors(int color) {
        // got a label color successfully
        if (color != -1) {
            // use this color for the music player widgets' tint.
            toolbarColor = color;
        } else { // find a color scheme ourselves
            // use a default toolbar color from the theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set; toolbarColor then keeps its current
            // value, which is the field's start value on the first call.
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // set a default accent color from the theme
        accentColor = toolbarColor;
        // Looked up again because the first lookup only happens in the -1 branch.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // toolbarColor is passed along so the secondary color is derived with the current
            // foreground color at hand.
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // tint the music player widgets according to the newly acquired colors
        ImageView playImageView = findViewById(R.id.play);
        // Each widget is looked up and null-checked on its own, so a layout lacking some controls
        // is still tinted where possible.
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }


        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the accent color. updateShuffleIcon and
        // updateRepeatIcon switch them to the toolbar color for an active mode.
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
    }

     /**** Lifecycle Methods (Pause, Resume, etc.) ****/

    @Override
    public void onStart() {
        // Runs on every return to the foreground, after onCreate or onRestart, and sets up what
        // onStop tears down.
        super.onStart();

        // Re-read on every start so a player type changed elsewhere while this screen was stopped
        // is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service, in case it is playing (so we can update the play/pause visibility).
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart or playTrack does not bind again while
            // the first connection is still on its way.
            serviceBinding = true;
            // The START action and a player type of 0 ride on the bind intent; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.mivorio.dev794332.app960094.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard, so it is bound only when the audio
            // service binding is started here; cacheBound turns true only in its
            // onServiceConnected.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up to listen for audio service events
        if (audioServiceReceiver == null) {
            // One receiver handles all five audio service actions and tells them apart by action
            // string in onReceive; the receiver field doubles as the "registered" flag that onStop
            // clears.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // set up to listen for SetRingtoneService events
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app960094.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // set up to listen for PlaylistManager events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps the reference from an earlier binding until onDestroy, so after a
        // restart this may show live state before the new connection arrives; on the first start
        // it is null and the bar shows the no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. The manager's status picks the step:
        // EXPANDED starts a new expansion, SAVED reloads the file if it is at most a day old, and
        // any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio614178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    // persist the list position and playlist state while the activity is no longer visible.
    @Override
    public void onPause() {
        super.onPause();
        // Saving here, rather than in onStop, records the list position each time the screen loses
        // focus, so restoreListPosition in the next refreshAdapter call scrolls back to it.
        savePlaylistState();
        configChanging = false;
    }

    // executes when ad should be loaded after a delay time period
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentBanner = findViewById(R.id.contentAdLayout);
        AdBanner.loadAd(this, contentBanner);
    }

    // release service connections and receivers.
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written out on each stop unless the manager is already saving or
        // expanding, in which case its own run will write the file.
        if (playlistExpandable && !Audio614178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelling with true allows the running background pass to be interrupted;
        // doInBackground also checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding counts too, because bindService was already called and the connection
        // must be released even if it never completed; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound is set only once the cache connection has been established.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null, and the null makes onStart create and
        // register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views forces fresh lookups; a null titleView also makes
        // refreshPlaybackUi rewrite the title from the service on the next start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh animation and clears refreshPending; a later expansion still
        // running reports through PlaylistManagerReceiver after onStart re-registers it.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch; clearing pendingTrackItem as well makes the
        // listener guards in onPrepareDialog ignore a result that still arrives.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    // set while the activity is being recreated for a configuration change.
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before delegating so the base result is returned unchanged.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base call runs first; the entries below are read back in onCreate, not in
        // onRestoreInstanceState.
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so onCreate can treat a non-null restored item as
        // a request to finish.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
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

        // Stored under the key "StartProgressWhenActionReady" so a refresh that was waiting for
        // the menu item resumes after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // handled in onCreate()
    }

    @Override
    protected void onUserLeaveHint() {}

    /**** Playlist Load and Save  ****/

    // start a background service to expand a playlist from the original content of resource files.
    private void expandPlaylist() {
        // The application context keeps the service intent free of a reference to this activity.
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio614178_PlaylistManager.class);
        // The expander here carries only id, modes and class name; the resource array ids travel
        // as intent extras, and the manager reads the playlist object through its static setter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614178/playlist_1";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Must be set before startService so the manager finds this playlist when it handles the
        // EXPAND action.
        Audio614178_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614178_track_files);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614178_track_titles);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614178_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614178_track_types);
        // The same file name is used by loadPlaylist, savePlaylistToFile and the load intent built
        // for download-and-play.
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614178_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as PLAYLIST_EXPANDED or as ERROR with an ERROR_EXPANDING status,
        // and both stop the refresh animation started next.
        startService(intent);
        // Shows progress on the refresh item, or records refreshPending when the menu does not
        // exist yet.
        startRefresh();
    }

    private void refreshAdapter() {
        // Can run from a broadcast after the views are gone, so a missing recycler simply skips
        // the update.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into it so the RecyclerView
        // keeps its adapter and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio614178));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs on every refresh, so a newly loaded or expanded playlist also returns to the saved
        // top row.
        restoreListPosition();

        // play the playlist's audio item if pending
        if (playlist == null || audioService == null) {
            // Auto-play waits until both exist; onServiceConnected performs the same step when the
            // service arrives after the playlist.
            return;
        } else if (autoPlayTrackIndex >= 0) {
            // The requested track starts only when the service is stopped, or is paused on
            // another playlist, so running playback is not interrupted. The request is cleared
            // either way.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            // Cleared even when nothing was started, so a request from the launching intent acts
            // at most once.
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            // autoPlayPending asks for the first track, under the same rule as the indexed request
            // above.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onPlaylistItemSelected(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Play the indicated track using the audio service.
    private void playTrack(int position) {
        // The playlist's current index moves even when the item lookup below fails, so the list
        // highlight can change without playback starting.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, which holds the same playlist as refreshAdapter set;
        // with no adapter yet nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // Giving the service this playlist is what makes isCurrentPlaylistPlaying true
            // afterwards, so the bar starts following the service's broadcasts.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // errorCount starts from 0 and resume-on-load is switched off before each manual play,
            // as in the other play, pause and stop paths below.
            audioService.setResumeOnLoad(false);

            // start the service if it is not already playing, and select to play the indexed track
            String action = audioService.getPlayAction();
            // Both the action and the class come from the service instance, so the intent targets
            // whichever service class is bound.
            Intent intent = new Intent(action, null, this, audioService.getClass()); // start/play service
            intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", position);
            startService(intent);
            // A null titleView makes refreshPlaybackUi rewrite the title from the service's
            // now-playing text instead of keeping an old status or error line.
            titleView = null;

            // bind to the service if it is not bound yet
            if (!serviceBound) {
                // The same intent is used to bind; the method returns here because
                // onServiceConnected refreshes the UI once the connection arrives.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // make sure the UI is updated for any change in status
            refreshPlaybackUi();
        }
    }

    /**** Repeat and Shuffle  ****/

    private SharedPreferences getPrefs() {
        // A named preferences file separate from getPreferences, which holds the list position;
        // shuffle is stored under "PLAYLIST_MODE" and repeat under "REPEAT_MODE".
        return getSharedPreferences("com.mivorio.dev794332.app960094.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the playlist, the indicator and the stored preference are all updated, so
        // getRepeatMode returns the new mode at once on the next call.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Null checks on prefs and editor mean a failure to get either only skips persisting; the
        // mode still applies in memory.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        // The menu paths pass null and so stay silent; the toolbar buttons pass a message that is
        // toasted.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the local list on each call; switching to SEQUENTIAL
        // only changes the mode and leaves the order to the Playlist class.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold this very playlist or another one, so its mode is set separately.
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service list is reshuffled only when there is no local list or
                    // hasSameOrder reports an order different from the local one, which keeps a
                    // shared list from being shuffled twice.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when the key is missing, so the fallbacks below run
        // only when no preferences object is available.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            // Fallback order: the playlist's mode, then the service's, then OFF.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: stored preference first, then playlist, service, and
        // SEQUENTIAL as the last default.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Returns null only when getPrefs yields no preferences object; otherwise the stored name,
        // or OFF when absent, is converted.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf needs an exact constant name; a stored string that names no RepeatMode
            // constant throws IllegalArgumentException here.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Holds Surface.ROTATION_* from onCreate, and -1 until then or when no display is found.
     */
    private int displayRotation = -1; // device's orientation

    /**** Persist and Restore Playlist and List State ****/

    private void restoreListPosition() {
        // 0 is the fallback, so a screen never saved starts at the first row.
        int position = 0;

        // default is to restore playlist starting at top
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Reads the "listIndex" value written by savePlaylistState from the activity's own
            // preferences, separate from the mode file in getPrefs.
            position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void savePlaylistState() {
        // Without a layout manager nothing at all is saved, not even the playlist state.
        if (layoutManager != null) {
            // The first fully visible row is kept, so a row cut off at the top is not the one
            // restored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // remember the list index offset (topmost item visible)
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);

                    // save state in the playlist for restart on visit...
                    if (playlist != null) {
                        // The state is saved by enum name and the index as an int; both belong to
                        // the playlist, not to the list view.
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // ... and persist changes to preferences for later use
                    edit.commit();
                }
            }
        }
    }

    /**** Options Menu Support ****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from the resource each time, so removals below never touch the
        // resource itself.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share entry is forced onto the toolbar with its icon; with it
        // disabled the entry is removed so it never shows.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // remove the reload menu item if the playlist is not expandable.
        if (needRefreshAction) {
            // Kept in a field so startRefresh and stopRefresh can expand and collapse the refresh
            // entry later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed only set refreshPending; now that the item
            // exists, the animation is actually started.
            if (refreshPending) {
                startRefresh();
            }
        } else {
            // Nulled together with the removal, so startRefresh and stopRefresh then only track
            // the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub;

        // Called each time the menu is shown, so the checked entries follow mode changes made
        // through the bar buttons.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The id starts as the OFF entry, so a mode missing from the switch still checks a
                // valid item.
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // returns true when we successfully handled the selection and false to call super
        boolean handled = false;

        // handled selects the return value: true ends the handling here, false passes the item on
        // to super.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry only shows a long toast and changes nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // handled stays false for both shuffle entries, so super also receives them after
                // the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise handled stays false
                // and super gets the item.
                if (playlist != null) {

                    // not repeating
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {

                    // repeat current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {

                    // repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // The stop action goes to the service even if it is playing another playlist;
                // handled is true either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); // stop service
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first because expansion ends in refreshAdapter, which
                // scrolls back to the saved row.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Text source order: the service's current track, then the playlist's current
                // item, then the station name. Example: now-playing "Song" for a remote item with
                // url "u" gives the listening_to text for "Song", then a space and "u" appended
                // outside it.
                if (audioService != null && audioService.hasCurrentTrack()) { // player active
                	String title = audioService.getNowPlayingText();
                	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                		shareText = getString(R.string.listening_to, title);
                	}
                	AudioItem currentItem = audioService.getCurrentItem();
            		// A url is added only for remote items, so local files are shared by title
            		// alone.
            		if (currentItem != null && currentItem.isRemote()) {
            			if (shareText.length() > 0) {
            				shareText += " ";
            			}
            			shareText += currentItem.uri;
                	}
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		// Only when the service has no current track and the playlist has a current
            		// index other than -1.
            		shareText = buildShareText(playlist.getCurrentItem());
                }

                // default when there is no current track
                if (shareText.length() == 0) {
    				// Fallback when neither source gave text: the listening_to text built from the
    				// station's name.
    				shareText = getString(R.string.listening_to, AppLabels.getStationName(this, stationId));
    			}

                // A plain-text ACTION_SEND leaves the choice of target app to the system.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;

            default:
                break;
        }

        // call the superclass's onOptionsItemSelected(MenuItem item) if we didn't handle it
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**** Context menu support  ****/

    private boolean isCurrentPlaylistPlaying() {
        // Tests only that the service holds this activity's playlist, not that anything is
        // playing; every UI update from the service is gated on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // get the item for building a menu title
        AudioItem item = playlist.getItem(position);

        if (item != null) {
        	// The row's title heads the menu, and the track-info entry exists only for a real
        	// item; the other entries are added whether or not the item was found.
        	menu.setHeaderTitle(item.title);

            // track info
        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs the feature flag and a device with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Each entry carries the row position as its item id and its action as its group id, which
        // onContextItemSelected splits apart again.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The menu item's id carries the list row and its group id carries the action, as in the
     * menu.add calls of onCreateContextMenu. The group numbers in both places must agree.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // the item ID is the position of the long-clicked item in the list
        int index = item.getItemId();
        // -1 is not a row id from onCreateContextMenu, so such items go straight to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // the group identifies the selected action
        int group = item.getGroupId();
        boolean processed = true;
        Intent intent = null;

        // Group numbers: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11 to 19
        // for download, cache, playback and cache-file actions.
        switch (group) {
            case 1:  // ringtone
                if (ringtoneEnabled) {
                    // Sound setting is a two-step chain: write-settings access first, then storage
                    // permission; requestWriteSettingsPermission resumes the chain through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:  // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:  // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:  // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // buildShareText returns "" for an item with neither title nor url,
                            // and the station text is used then.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getStationName(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {

                        // share with another app
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    // The item is remembered in pendingTrackItem, and showing DIALOG_METADATA
                    // makes onPrepareDialog start the fetch for it.
                    final AudioItem pendingTrack = playlist.getItem(index);
                    if (pendingTrack != null) {
                        pendingTrackItem = pendingTrack; // save the track
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;
            case 11:  // download and play track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads are offered only for downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent below gets its own request code from IdGenerator,
                        // because PendingIntents whose intents differ only in extras would
                        // otherwise share one instance and overwrite each other's extras.
                        int downloadIntentId = IdGenerator.next();
                        String audioItemTitle = audioItem.title;

                        // Built now but fired by the cache service once the download finishes; it
                        // names the track index, playlist id and manager prefix so the service can
                        // find the list.
                        Intent playIntent = new Intent("com.mivorio.dev794332.app960094.audio.action.PLAY", null, this, AudioService.class); // play service
                        playIntent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix accompanies the play intent, and the load intent
                        // below reads the same saved file this activity uses.
                        playIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_MANAGER_PREFIX", Audio614178_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app960094.extra.TITLE", audioItemTitle);
                        }

                        // after play starts, load this playlist
                        Intent loadIntent = Audio614178_PlaylistManager.createLoadIntent(this, "Audio614178_playlist.json");
                        // A flags value of 0 keeps any existing matching PendingIntent as it is.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Wraps the play intent so the download can start playback later, after
                        // this activity may have gone.
                        PendingIntent downloadedIntent = PendingIntent.getService(this, downloadIntentId, playIntent, 0); // get service
                        if (downloadedIntent != null) {

                            // download and play when done
                            if (audioCacheService != null) {
                                // Bound service: the call is direct; otherwise an explicit
                                // DOWNLOAD intent carries the same url and auto-play intent.
                                audioCacheService.startDownload(audioItem.uri, false, true, downloadedIntent);
                            } else {
                                // The application context keeps the intent from holding this
                                // activity.
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY_INTENT", downloadedIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:  // cache track in background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Background caching without auto-play, through the bound service or, when
                        // unbound, an intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class); // download, but no autoplay
                            intent2.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("com.mivorio.dev794332.app960094.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound service; without it the selection is silently
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // cancel the current item's download.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
                // Groups 14 and 15 both play the row with the same steps as a row tap.
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is current in the service's own
                    // playlist; any other row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass()); // pause service
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass()); // stop service
                        startService(intent);
                    }
                }
                break;
            case 18: // rewind to the start
                if (audioService != null && playlist != null) {
                    // isCurrent first says whether this row is the service's current track;
                    // afterwards it is reused to decide whether the list must be redrawn.
                    boolean isCurrent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setResumeOnLoad(false);
                        // The current track seeks to 0 and its cache progress resets; any other
                        // row only has its cache progress reset, and only when the cache service
                        // is bound.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(index), 0);
                        }
                        isCurrent = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(index), 0);
                            // Marks the list for a redraw because the row's cache progress
                            // changed.
                            isCurrent = true;
                        }
                    }
                    // notifyDataSetChanged redraws every row, which is how the changed progress
                    // shows up.
                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // use a service intent since this may not be the current track.
                        if (audioCacheService != null) {
                            // Through the bound service when possible, otherwise with a DELETE
                            // intent on the application context.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app960094.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app960094.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups fall through to super, which may handle menus built elsewhere.
                processed = false;
        }
        if (processed) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the action and row in pendingPermissionRequest and pendingTrackIndex, then acts
     * once WRITE_EXTERNAL_STORAGE is held. The request code passed to requestPermissions is the
     * action number: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(int requestType, int position) {
        // Stored before any dialog or request so the callbacks below can tell which action and row
        // to finish.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;

        // Do we have the permission?
        if (ContextCompat.checkSelfPermission(Audio614178.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // We don't have the permission, but if the user previously denied...
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio614178.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // ...then show a dialog with a rationale and allow the user to ask again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // BUTTON_POSITIVE asks for the permission again; the negative
                                // button shares this listener and lands in default, which drops
                                // the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds requestType here.
                                        // It is used as the request code so
                                        // onRequestPermissionsResult picks the same sound type.
                                        ActivityCompat.requestPermissions(Audio614178.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // Declining clears the stored action so a later grant
                                        // cannot act on a stale row.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog clears the request just as the
                                // negative button does.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // request the permission immediately; the result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        Audio614178.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Permission already held: the sound is set at once and no result callback follows, so
            // the state is cleared here.
            switch (requestType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so onActivityResult or a later grant sees no pending action.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // display a dialog explaining why we are requesting permission.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // with back goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 marks no pending request; any other value is the action number 1 to 3, paired with the
     * row in pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes 1 to 3 are the sound types chosen in requestStoragePermission, and the row
     * comes from pendingTrackIndex. The pending state is cleared afterwards whether or not the
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults, as after an interrupted request, counts as not granted.
                // pendingTrackIndex is not in the saved state, so after recreation it is -1 and
                // setAsSound then reports that the item could not be found.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes other than 1 to 3 belong to other requests and go to super, though the
                // pending state below is still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        // Stored before the explanation dialog so onActivityResult can resume the same action and
        // row.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants write-settings access to
                        // this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri selects this app's own entry in that screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app960094"));

                        // the result arrives in onActivityResult()
                        Audio614178.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        // Negative button: the chain stops and nothing is remembered.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogClickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code passed to startActivityForResult for the write-settings screen.
        if (requestCode == 50) {
            // Access is checked again rather than trusting resultCode, so the user's actual choice
            // in settings decides.
            if (canWriteSettings()) {
                // Both values must still be set; a chain cleared meanwhile, or lost on recreation,
                // does not resume.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // super still runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Devices before API level 23 can always write settings.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23 (M) on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final LoadResult info) {
        // Cleared before the post so the listener guards drop any later callback from the same
        // fetch.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // handler is created with the activity on the main thread, so the dialog work below
            // runs there whichever thread called this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next track-info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_METADATA);
                    // LoadResult.empty() is compared by reference and means no stream metadata. The
                    // shoutcast text then stays empty and the dialog hides that section.
                    if (info != null && info != LoadResult.empty()) {
                        // Example: item title "A" with song title "B" gives "A", two line
                        // separators, then "B"; an empty song title leaves "A" alone.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the listener counts, peak,
                        // maximum and bitrate fill the format strings line by line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These three are always cleared here, so their dialog sections stay hidden
                    // for metadata shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting this before showDialog lets onPrepareDialog fill the view and
                    // onSaveInstanceState keep the dialog across recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // ends a finished fetch, as showTrackInfo does first.
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // a newly filled dialog starts at the top, as in showTrackInfo.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // true if the url differs from the last one whose html could not be used.
    private boolean isNewTrackHtml(String url) {
        // A null url counts as not new, so onPrepareDialog then shows the item with an empty
        // result instead of starting a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /***** Audio Service Binding  *****/

    // bound the audio service
    private boolean serviceBound = false;

    // binding the audio service
    private boolean serviceBinding = false;

    // connect with the service...
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // May arrive after playTrack returned early or after onStart; it refreshes the UI and then
        // finishes any pending sync and auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // get service from binder...
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBinding is left set here; onStop clears both flags and unbinds when either
            // one is set.
            serviceBound = true;

            // The UI refresh runs before the playlist sync below, so the bar reflects the
            // service's state as found.
            refreshPlaybackUi();
            // A paused service on this playlist makes the current time blink, as the Paused
            // broadcast also does.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // if a playlist is ready, sync it with the service
            if (playlist != null && audioService != null) {
                // Sync rules: a service with no list or an empty one takes this playlist; a
                // service already on the same playlist lends its object to the activity; a service
                // on another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                // The auto-play step below still runs even when the service keeps another
                // playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeOnLoad(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // continue with the service's playlist
                    playlist = servicePlaylist;
                    // From here on the activity and the service share one playlist object, so
                    // index and mode changes on either side are seen by both.
                    audioService.errorCount = 0;
                    audioService.setResumeOnLoad(false);

                    // make sure the adapter's playlist is updated
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // start the playlist running if pending...
                if (autoPlayTrackIndex >= 0 ){
                    // Same auto-play rules as refreshAdapter, except that the service's state is
                    // not checked before playing here.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // Both indicators are drawn from the stored modes once the service is known.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /***** Url Cache Service  *****/

    private static final String PREVIOUS_CACHE_FILE_PATH = "Audio614178_cache.dat";

    /**
     * Set only once the cache connection completes and cleared on disconnect; onStop unbinds only
     * when it is set.
     */
    private boolean cacheBound;
    /**
     * Null until connected; callers fall back to explicit intents to AudioCacheService while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // get service from binder...
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The cache file is named before merging so the older per-screen file is folded into
            // the current one.
            cacheBound = true;

            // The current cache is "audio_cache.dat"; entries from PREVIOUS_CACHE_FILE_PATH are
            // merged into it and the older file is removed.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(PREVIOUS_CACHE_FILE_PATH);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request cannot complete once the connection is gone, so it is
            // dropped.
            pendingRequest = null;
        }
    };

    // true if the cache service has a cached file at the given path
    private boolean isCachedFileAvailable(String path) {
        // Needs the bound service to resolve the path; a null or empty path is reported as
        // unavailable without touching the file system.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /***** Broadcast Receivers  ******/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, since LocalBroadcastManager delivers through the main looper,
         * so views may be changed directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // if this activity's playlist is not the service's current one, don't update UI
            String action = intent.getAction();
            // Broadcasts about another playlist change nothing, so the bar keeps showing this
            // list's idle state.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // update the UI according to the action received
            if ("com.mivorio.dev794332.app960094.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name for the valueOf call
                // below to succeed.
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also re-posts
                        // progressUpdater so the seek bar moves again.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused hides the pause button and makes the current time blink until the
                        // next state change.
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar field may have been nulled by onStop, so it is looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // make sure the adapter's notion of current track gets updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show play or pause marks for the current track, so every state change
                // redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev794332.app960094.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the time text and bar move here; with no seek bar the update is skipped
                // entirely.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app960094.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app960094.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // display "no track" if the text is empty or null
                String label = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.NOW_PLAYING_TEXT");
                // Empty or missing text turns into the no_track string so the title is never blank
                // from this path.
                if (label ==  null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else {
                    // While the service is stopped, a new text blanks the title unless it already
                    // reads no_track, matching the Stopped case above.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            label = "";
                        }
                    }
                }
                setTitleText(label);
            } else if ("com.mivorio.dev794332.app960094.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app960094.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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
        }
    }

    // hand the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below on every sync with a service playlist
                // present.
                Playlist.prepare();
                // The receiver assigns playlist before calling, so this compares the service's
                // list with the new one; equal lists skip the index work and keep their state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing another playlist is left alone and does not receive the
                    // new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: service index -1 with current item url "u"; the new list lacks an
                    // equal item but has "u" at row 2, so indexOfUri gives 2 and the new list's
                    // current index becomes 2.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // restore the current track
                    if (newPlaylist.isValidIndex(position)) {
                        // An index not found (-1) or out of range leaves the new list's current
                        // index as it was.
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // restore the playlist state (probably paused or stopped)
                newPlaylist.state = audioService.getState();
            }

            // errorCount is reset because the service is moving to a different playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, like the other local broadcast receivers, and swaps in the
         * manager's playlist when loading or expansion ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; a service with no list also counts as playing the same one.
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // keep the user's current repeat and shuffle selections
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static getter; a null result
                // leaves the current playlist untouched.
                Playlist loadedPlaylist = Audio614178_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list before refreshAdapter, so auto-play there sees
                    // the updated service state.
                    syncServicePlaylist(playlist);

                    // Installs the list in the adapter, scrolls to the saved row and may start a
                    // pending auto-play.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the user's modes, is given back to the manager
                    // and written out again.
                    savePlaylistToFile();

                    // Ensures a service that was on the old playlist also holds the new object,
                    // even when syncServicePlaylist returned early.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the playlist is expanded from the resource arrays,
                // which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, minus the file save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // keep the user's current repeat and shuffle selections
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio614178_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefresh();
            } else if ("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; a missing extra ignores the error.
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must name a PlaylistStatus constant for valueOf to
                    // succeed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only expansion errors stop the refresh animation; load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /***** Audio Playback *****/

    // the service that backs this activity
    private AudioService audioService;

    // the playlist used by this activity
    private Playlist playlist = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener pendingRequest;

    /**
     * Cancelled and cleared in onStop, so a pass never outlives the screen's visible period.
     */
    private Audio614178.CacheSyncTask cacheSyncTask;

    // play the first track once the playlist and service are ready
    private boolean autoPlayPending;

    // -1 or the index of a track to auto-play after the service is started and the playlist is loaded.
    private int autoPlayTrackIndex = -1;

    // broadcast receiver for audio service events
    private AudioServiceReceiver audioServiceReceiver;

    // broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // broadcast receiver for the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    /***** UI: Playback Controls  *****/

    private SeekBar seekBar;
    /**
     * Lazily looked up by setCurrentTimeText; the blinker and stopBlinking act only once it is
     * set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Lazily looked up by setTitleText; onStop and playTrack null it so the title gets rewritten
     * on the next refresh.
     */
    private TextView titleView;
    /**
     * Cached after the first lookup in onCreate or setPlayPauseVisible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggles on each blinker tick; the time is shown when it is true and hidden when false.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time's visibility; ticks do nothing while currentTimeView is
     * still null.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created in onCreate and used by restoreListPosition and savePlaylistState to move to and
     * read the top row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /***** Thread *****/

    final private Handler handler = new Handler();

    // Periodically shows the playback progress while the audio is playing, once per second.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing without a service or seek bar, and then it also stops rescheduling
            // itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 from the service means no position; the time text shows "0:00" then.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // The bar receives the -1 as is in this branch.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // keep updating while playing
                    if (audioService.isPlaying()) {
                        // Rescheduled only while the service reports playing, so a pause or stop
                        // ends the chain after one more tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /***** Toolbar and Title *****/

    private boolean refreshPending;
    /**
     * True keeps the refresh entry in the options menu; expandable playlists set it in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between manager-based loading and direct building, and decides whether onStop and
     * onRestart touch the saved file.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTitleText, saved across recreation and compared with no_track to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    private void startRefresh() {
        // With the item present the action view expands at once and nothing stays pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // The menu does not exist yet; onCreateOptionsMenu calls back here once the item is
            // found.
            refreshPending = true;
        }
    }

    private void stopRefresh() {
        // Collapsing runs only when the item exists, but the pending flag is cleared either way so
        // an old request cannot restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Null when the menu is not built yet or the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;

    /***** UI Update Methods *****/

    private void refreshPlaybackUi() {

        // Looked up again on each call, because onStop nulls the field and the hierarchy may have
        // changed.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this playlist the bar resets fully: disabled, zero times,
            // no_track title, no blinking, and the rows redrawn.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // this will remove any play/current/pause icons from the adapter's current position
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // hasCurrentTrack decides whether max, title and times come from the service; with
                // no track only progress is reset.
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The bar's range is the duration reported by the service, so progress,
                    // getCurrentPosition and seekTo share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when it is unset or shows no_track, so a recent
                    // error message in statusText survives the refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 from getCurrentPosition means unknown and is shown as 0 and "0:00", as is
                    // a duration of -1 below.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second updater only while playing; a paused track shows
                    // a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Re-attached on each refresh; the listener reads audioService at call time, so it
                // follows later service changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // runs when SeekBar progress changes
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while another playlist is playing moves only the time
                                // text, not the service's position.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);

                                }
                                // The text tracks the thumb even when no seek was sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // setPlayPauseVisible also requires this playlist to be current, so a stale
                // playing flag from another list still shows the play button.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    // start the playlist manager loading the saved playlist, if it is not older than the given age.
    private void loadPlaylist(long validTimeMillis) {
        // The file age limit travels with the intent; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.action.LOAD", null, this, Audio614178_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614178_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.MAX_AGE_MILLISECS", validTimeMillis);
        startService(intent);
    }

    // start the playlist manager saving the current playlist.
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.action.SAVE", null, this, Audio614178_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app960094.PlaylistManager.extra.FILENAME", "Audio614178_playlist.json");
        // The manager reads the playlist through its static setter, so this must happen before
        // startService.
        Audio614178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Exactly one of play and pause is visible whenever both buttons exist; pause appears only
        // while this list is the one playing.
        boolean playingThisList = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * The toolbar color marks an active mode and the accent color an inactive one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Sequential mode restores the plain shuffle drawable and the inactive tint.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes here; the button keeps whatever drawable it already shows.
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK has its own drawable, which is the only visual difference from
                // ALL_TRACKS since both use the toolbar tint.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS returns to the plain repeat drawable in the active tint.
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, its text replaced on each call, so rapid taps update the message rather
     * than queue new toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; the real message is set just before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        // Lazily cached like the other time and title views, so a missing view only drops the
        // text.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when the view is missing, so saves and no_track comparisons
        // still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up; otherwise the blinker is stopped
        // and the time is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /***** Context Menu *****/

    private boolean shareMenuEnabled = true;

    /**
     * These switches gate the context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /***** Track Information *****/

    volatile String lastBadHtml;

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog; the two
     * only need to differ.
     */
    static final int DIALOG_METADATA = 3;
    static final int DIALOG_TRACK_INFO = 2;

    // variables for track information (Shoutcast metadata, etc.)
    MetadataTask metadataTask;
    /**
     * Set while a track-info fetch is due or running; both the fetch listeners and the saved state
     * depend on it being non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it lets onSaveInstanceState
     * keep the scroll offset and onPrepareDialog fill the view.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated in onCreateDialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, restored after layout in onPrepareDialog; showTrackInfo
     * resets it to 0 for new content.
     */
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id and then reused by later showDialog calls
        // until removeDialog discards them.
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_METADATA:
                // An indeterminate spinner shown while track metadata is fetched; it is
                // cancellable with back.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling only acts while a fetch runs: the task is cancelled, the
                        // pending item dropped and the dialog removed so the next request builds a
                        // new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per dialog instance; the activity's managed-dialog restore after
                // recreation calls onCreateDialog and onPrepareDialog again, which refills it from
                // the saved fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag so the dialog is not refilled or
                        // restored afterwards.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog, including the restore after recreation, so a
        // saved pending item restarts its fetch here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_METADATA:
                // Captured in a final local so the listeners below report for this item even if
                // the field changes later.
                final AudioItem pendingTrack = pendingTrackItem;
                if (pendingTrack != null) {
                    // Live streams use HtmlLoadTask for a url that is new, or an empty result for
                    // a url equal to lastBadHtml; other items are read as assets or streams.
                    if (pendingTrack.type.isLiveStream()) {
                        // A url equal to lastBadHtml, or a null one, skips the fetch and shows the
                        // dialog at once with an empty result.
                        if (isNewTrackHtml(pendingTrack.uri)){
                            pendingTrackItem = pendingTrack;
                            HtmlLoadTask.TrackInfoLoadListener listener = new HtmlLoadTask.TrackInfoLoadListener() {
                                @Override
                                public void onLoaded(LoadResult info) {
                                    // Both callbacks check that the fetch is still current; after
                                    // a cancel or a finished showTrackInfo the fields are null and
                                    // the result is ignored.
                                    if (metadataTask != null && pendingTrackItem != null) {
                                        showTrackInfo(pendingTrack, info);
                                    }
                                }

                                public void onError(LoadResult info) {
                                    if (metadataTask != null && pendingTrackItem != null) {
                                        showTrackInfo(pendingTrack, info);
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                    // Clears the state and removes the progress dialog through the
                                    // handler so the removal runs on the main thread.
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_METADATA);
                                        }
                                    });
                                }
                            };
                            // Stored in metadataTask before execute so the listener guards see it
                            // as current.
                            HtmlLoadTask task = new HtmlLoadTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { pendingTrack.uri });
                        } else {

                            // use no Shoutcast info
                            showTrackInfo(pendingTrack, LoadResult.empty());
                        }
                    } else { // not a live stream
                        pendingTrackItem = pendingTrack;
                        AssetInfoTask.AssetInfoLoadListener listener = new AssetInfoTask.AssetInfoLoadListener() {
                            @Override
                            public void onLoaded(LoadResult info) {
                                if (metadataTask != null && pendingTrackItem != null) {
                                    showTrackInfo(pendingTrack, info);
                                }
                            }

                            public void onError(LoadResult info) {
                                if (metadataTask != null && pendingTrackItem != null) {
                                    showTrackInfo(pendingTrack, info);
                                }
                            }

                            @Override
                            public void onCancelled() {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_METADATA);
                            }
                        };

                        // Assets are opened by name inside playlist.folder. Other non-live
                        // items are read from their url with StreamInfoTask.
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String filename = pendingTrack.uri;
                                // A restored fetch may start before an expandable playlist has loaded.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the url as it is.
                                String name = (folder == null || "".equals(folder)) ? filename : folder + "/" + filename;
                                // openFd throws an IOException subtype for a missing asset or one
                                // stored compressed, which the catch below turns into closing the
                                // progress dialog.
                                AssetFileDescriptor desc = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[] { desc });
                            } catch (IOException e) {
                                // The failure is logged, the fetch state cleared and the progress
                                // dialog removed after the current show finishes.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_METADATA);
                                    }
                                });
                            }
                        } else {
                            // Non-asset items that are not live streams are read from their url by
                            // StreamInfoTask with the same listener.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { pendingTrack.uri });
                        }
                    }
                } else {
                    // No pending item, as after a cancelled fetch, so the progress dialog is
                    // removed once the current show has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA);
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; otherwise the reused dialog keeps its
                // previous texts.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    // Each section, with its heading and divider, is visible only when its text is
                    // non-empty, so blank fields leave no empty headings.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog is laid out;
                                // scrolling earlier would be clamped to a view of no height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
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
            default:
                break;
        }
    }

    private String soundTypeLabel(int type) {
        String label;
        // Maps the three RingtoneManager types to their labels for error toasts.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types passed by setAsSound reach this switch; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    // true unless the device reports no phone capability
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device without a phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // set the indicated item as a ringtone, notification, or alarm
    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // then telephony for ringtones; the first failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            // A local copy keeps one playlist for all the checks below even if the field is
            // replaced meanwhile.
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no file to install, so the toast names the sound type that
                    // could not be set.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on any device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in SetRingtoneService, which gets the item, its playlist
                    // folder and the type; results come back as RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /****** Storage *****/

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return true;
        return false;
    }

    /**
     * Example: title "Song", artist "Band", album "Live" and url "u" give "Song (Band, Live) u",
     * placed into R.string.listening_to. An item without a title shares its url alone; one with
     * neither gives "".
     */
    private String buildShareText(AudioItem currentItem) {
        String shareText = "";
		if (currentItem != null) {
			String title = currentItem.title;
			// Without a title the url alone becomes the text, still wrapped in listening_to at the
			// end.
			if (title == null || title.length() == 0) {
				title = currentItem.uri;
                if (title != null && title.length() > 0) {
                    shareText = currentItem.uri;
                }
			} else {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean artistFound = (artist != null && artist.length() > 0);
				boolean albumFound = (album != null && album.length() > 0);
				boolean yearFound = (year != null && year.length() > 0);
				// Parentheses appear only when at least one of artist, album or year is present.
				// Example: title "Song" with only year "1999" gives "Song (1999)".
				if (artistFound || albumFound || yearFound) {
					title = title + " (";
					// Commas separate whichever of the three are present, in artist, album, year
					// order.
					if (artistFound) {
						title += artist;
						if (albumFound) {
							title += ", " + album;
						}
						if (yearFound) {
							title += ", " + year;
						}
					} else if (albumFound) {
						title += album;
						if (yearFound) {
							title += ", " + year;
						}
					} else if (yearFound) {
						title += year;
					}
					title += ")";
				}

				// append the url after the title
				if (currentItem.isRemote()) {
                    // The title is non-empty on this branch, so the space always separates it from
                    // the url.
                    if (title.length() > 0) {
                        title += " ";
                    }
					title += currentItem.uri;
				}
				shareText = title;
			}
		}
		// Any non-empty result is wrapped in the listening_to string; callers test for "" to pick
		// their own fallback.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /***** OnClickListener Callback  *****/

    @Override
    public void onClick(View v) {
        // Button ids from the inflated control bar; a view without a matching case is ignored.
        if (v != null) {
            switch (v.getId()) {
                // Play always hands this playlist to the service first, so the bar button takes
                // over playback from any other list.
                case R.id.play:
                    if (audioService != null) {

                        // set the current service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        // start the service if it is not already playing, and select to play the indexed track
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass()); // start/play service
                        // Plays the playlist's current index, which may be -1 when no row was
                        // chosen; with no playlist index 0 is sent.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev794332.app960094.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev794332.app960094.extra.PLAYER_TYPE", 0);
                        startService(intent);

						buildEventName();
						getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass()); // pause service
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass()); // stop service
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service only while it holds this playlist;
                // otherwise they move the local current index and redraw the rows.
                case R.id.prev:
                    // The same check guarantees audioService is non-null for the calls below.
                    if (isCurrentPlaylistPlaying()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass()); // prev service
                        startService(intent);
                    } else {
                        // Without a service on this list only the highlighted row moves; nothing
                        // starts playing.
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
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass()); // next service
                        startService(intent);
                    } else {
                        // MANUAL tells the playlist that the advance came from the user rather
                        // than from a finished track.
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes and toasts the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    // player type used for the currently running service
    private PlayerType playerType = PlayerType.STREAM;

    // Checks the cache state of each playlist item against the files and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Audio614178 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // doInBackground runs off the main thread and reads activity fields directly, so it
            // sees whatever those fields hold at each step.
            Playlist playlist = activity.playlist;
            boolean updateUi = false;
            // Needs both a playlist and the bound cache service; otherwise false is returned and
            // no redraw follows.
            if (playlist != null && activity.audioCacheService != null) {
                // The two settings decide whether cached files are checked on disk and whether
                // queued items are downloaded here.
                boolean checkFileExists = CacheSettings.isFileCheckEnabled();
                boolean removeStaleItems = CacheSettings.isStaleRemovalEnabled();

                if (activity.audioService != null) {
                    // With a service, each row's cache entry is also reconciled against what the
                    // service is playing; without one, only the cached flags are checked.
                    boolean activeList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service does not hold, an empty item stands in as the current
                    // track.
                    AudioItem current = activeList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updateUi = false;
                    // isCancelled is checked before each row so a cancel from onStop stops the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            // Only rows with a cache entry have their flags and status fixed; the
                            // current-track repair below applies to every row.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A kept file loses its cached flag when file checks are off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(checkFileExists && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag gets the flag
                                    // when its file is found, and falls back to NONE otherwise.
                                    if (checkFileExists && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updateUi = true;
                                }
                                // Read after the flag fixes above; a QUEUED entry is downloaded
                                // only when stale removal is on.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items are downloaded only with stale removal on, and
                                // never for live streams. A PLAYING or STREAMING status on any row
                                // other than the active current one is reset to STOPPED.
                                if (removeStaleItems && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!activeList || !isCurrent)) {

                                    // fix incorrect state for a track that is not active
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // fix the current track's status if cache service lost it
                            if (activeList && isCurrent) {
                                // The service's current row gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves the
                                // entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the cached flag and file are reconciled; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    updateUi = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Worked cases: cached with the file present is skipped; cached
                                // with the file gone loses its flag; uncached and not DOWNLOADED
                                // is skipped; DOWNLOADED gets the flag or drops to NONE.
                                if (cacheItem.cached) {
                                    if (checkFileExists && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A consistent entry needs no redraw, so continue skips
                                        // the updateUi assignment below.
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(url, false);
                                } else {
                                    // Entries in any status other than DOWNLOADED are left as they
                                    // are and skipped.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFileExists && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                // Reached only after an entry was changed above, so the list is
                                // redrawn once at the end.
                                updateUi = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask returns an Object; onPostExecute unboxes it again.
            return Boolean.valueOf(updateUi);
        }

        @Override
        protected void onPostExecute(Object data) {
            // Runs on the main thread with the value returned by doInBackground.
            Boolean updateUi = (Boolean) data;
            // A cancelled pass or one that changed nothing causes no redraw; a redraw refreshes
            // every row at once.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
