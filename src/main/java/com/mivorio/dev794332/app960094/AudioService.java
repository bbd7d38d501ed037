package com.mivorio.dev794332.app960094;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through MediaPlayer. The screens bind to it, hand it their
 * playlist and send it the play, pause, stop, next and previous actions as start commands. Every
 * change of state, track, title and position is sent as a local broadcast. While a track is
 * prepared, played or paused, the service runs in the foreground with a notification that opens
 * the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app960094.audio.action.";
    // The screens bind with ACTION_PREFIX + "START", which a start command ignores.
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    /**
     * Pauses while playing and resumes while paused.
     */
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev794332.app960094.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev794332.app960094.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app960094.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev794332.app960094.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev794332.app960094.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev794332.app960094.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev794332.app960094.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev794332.app960094.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app960094.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static calls. Set in onCreate and cleared
     * in onDestroy.
     */
    private static volatile WeakReference<AudioService> instanceRef;

    /**
     * Tracks that failed in a row. A track that prepares clears it, and when it reaches the
     * playlist's size every track has failed and playback stops. The screens clear it before they
     * ask for a track.
     */
    int errorCount;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True from onPrepared until the player is released. Position and duration are known only
     * then.
     */
    private boolean prepared;
    /**
     * True while the current track is played from its URL rather than from an asset or the cache.
     */
    private boolean streaming;
    private int playerType = PlayerType.STREAM.ordinal();

    /**
     * Set when a play request names a playlist the service does not hold: that playlist's load is
     * requested, and the track is played when the manager reports it loaded. The screens clear it
     * when the user picks a track meanwhile.
     */
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof ServiceBinder) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = new WeakReference<>(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The cache service tells which tracks are already downloaded, so they play from the file.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded first, and onPlaylistLoaded plays the track.
                if (loadIntent != null) {
                    resumeOnLoad = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        resumeOnLoad = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    playTrack(index);
                } else {
                    stop();
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        unbindService(cacheServiceConnection);
        instanceRef = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is taken as it is; the track being played goes on until the next request.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from its URL, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; "" when there is no track.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In milliseconds; -1 while nothing is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = getInstance();
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = getInstance();
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.replacePlaylist(playlist);
                }
            });
        }
    }

    private static AudioService getInstance() {
        WeakReference<AudioService> ref = instanceRef;
        return ref != null ? ref.get() : null;
    }

    private void playlistLoaded(Playlist loaded) {
        if (resumeOnLoad && pendingPlaylistId.equals(loaded.id)) {
            resumeOnLoad = false;
            playlist = loaded;
            errorCount = 0;
            playTrack(findPendingTrack(loaded));
        } else {
            replacePlaylist(loaded);
        }
    }

    /**
     * The requested index, unless the loaded order puts another track there; the track is then
     * looked up by the requested title.
     */
    private int findPendingTrack(Playlist loaded) {
        int index = pendingTrackIndex;
        if (pendingTitle != null && !(loaded.isValidIndex(index) && pendingTitle.equals(loaded.getItem(index).title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * A new copy of the playlist being played replaces it. The current track keeps playing and
     * becomes the copy's current track when the copy holds it; a copy without it keeps its own
     * current index.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist.isSamePlaylist(newPlaylist)) {
            if (currentItem != null) {
                newPlaylist.setCurrentItem(currentItem);
            }
            // The modes set on the playlist being played carry over to the copy.
            newPlaylist.repeatMode = playlist.repeatMode;
            if (newPlaylist.shuffleMode != playlist.shuffleMode) {
                newPlaylist.shuffleMode = playlist.shuffleMode;
                if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    newPlaylist.shuffle();
                }
            }
            newPlaylist.state = state;
            playlist = newPlaylist;
        }
    }

    /**
     * Resumes when the index is the track paused on; otherwise plays the track at the index. For
     * -1 it takes the playlist's current track, or the first when the playlist has none. A track
     * picked while shuffled, other than the one being played, starts a new play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.isValidIndex(index)
                && !AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            togglePause();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" give the asset "music/a.mp3".
                String folder = playlist.folder;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item);
                streaming = cachedPath == null;
                mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            trackFailed(getString(item.isAsset() ? R.string.error_unable_to_find_asset_file
                    : R.string.error_stream_not_playable));
        }
    }

    /**
     * The downloaded file of a downloadable track, or null when it is not in the
     * cache.
     */
    private String getCachedPath(AudioItem item) {
        if (cacheService != null && item.isDownloadable() && cacheService.isCached(item.uri)) {
            String path = cacheService.getCachePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void togglePause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        streaming = false;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            prepared = true;
            errorCount = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops at the end of the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            int index = -1;
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
                index = playlist.getCurrentIndex();
            }
            if (index != -1) {
                playTrack(index);
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            trackFailed(getString(R.string.error_stream_not_playable));
        }
        return true;
    }

    /**
     * Reports the error and tries the next track, until every track of the playlist has failed.
     */
    private void trackFailed(String message) {
        releasePlayer();
        errorCount++;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
        int index = -1;
        if (playlist != null && errorCount < playlist.size()) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows the now-playing text; a tap opens the screen named by the playlist's className.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.className);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
