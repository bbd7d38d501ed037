/*
 * Plays the Audio614177 screen's tracks through AudioService, with Robolectric's ShadowMediaPlayer
 * standing behind each player. bind() gives every media source a fixed prepare time and length and
 * records each player as it is created. It binds the real services, takes the service from its
 * ServiceBinder and registers a receiver that turns each broadcast into a short text such as
 * "STATE_CHANGED Playing". send() clears that list, calls onStartCommand directly and idles the
 * main looper, so a test reads exactly the events one command caused. run(ms) advances the paused
 * main looper, letting preparation and playback go on. playing() gives the current title only
 * while both the service and the newest player are playing; otherwise it gives the state name.
 */
package com.mivorio.dev794332.app960094;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Audio614177 screen's tracks through the real AudioService, bound through its own
 * binder and driven by the intents the screens send. Every media source takes PREPARE ms to
 * prepare and lasts TRACK ms; the broadcasts are read under the names the screens listen to.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev794332.app960094.";
    private static final int PREPARE = 100;
    private static final int TRACK = 2000;
    /**
     * Titles of the playlist's tracks at index 0, 1 and 2.
     */
    private static final String A3 = "A3 (220 Hz)", C4 = "C4 (262 Hz)", E4 = "E4 (330 Hz)";
    private static final String NOT_FOUND = "Unable to find the audio file";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService service;

    @Before
    public void bind() {
        // Every source prepares in PREPARE ms and lasts TRACK ms, so run(PREPARE) ends a
        // preparation and run(TRACK) ends a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK, PREPARE));
        // Each new player's shadow is appended, so the list size counts the players created and
        // its last entry is the current one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        cache = Host.bindReal(AudioCacheService.class);
        Host.bindReal(AudioService.class);
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes the service's binder is a ServiceBinder; serviceRef gives the
                // instance the tests call.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String value = intent.getStringExtra(PREFIX + "extra.STATE");
                if (value == null) value = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                if (value == null) value = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (value == null && intent.hasExtra(PREFIX + "extra.SEEK_POSITION")) {
                    value = String.valueOf(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
                }
                // The action loses PREFIX and "broadcast." (10 characters) and gains the first
                // non-empty extra. For example, STATE_CHANGED with STATE Playing becomes
                // "STATE_CHANGED Playing", and a seek to 1000 becomes "POSITION_CHANGED 1000".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (value == null || value.isEmpty() ? "" : " " + value));
            }
        }, filter);
        // Idling delivers the bind, so service is set before the playlist is handed to it.
        run(0);
        service.setPlaylist(playlist(R.array.Audio614177_track_files));
    }

    /** The playlist as the Audio614177 screen builds it, with these files. */
    private Playlist playlist(int filesId) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio614177/playlist_0", "Tones");
        builder.className = Audio614177.class.getName();
        return builder.fromResources(app, filesId, R.array.Audio614177_track_titles,
                R.array.Audio614177_track_descriptions, R.array.Audio614177_track_types).build();
    }

    /** Sends an action as the screens do; index -2 puts no TRACK_INDEX. */
    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        // Index -2 leaves the extra out, for PAUSE, STOP, NEXT and PREVIOUS.
        if (index != -2) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        events.clear();
        // Called directly on the bound instance rather than through startService; idling
        // afterwards puts the posted broadcasts into events.
        service.onStartCommand(intent, 0, 1);
        run(0);
    }

    private void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String playing() {
        return service.isPlaying() && players.get(players.size() - 1).isReallyPlaying()
                ? service.getCurrentItem().title : String.valueOf(service.getState());
    }

    @Test
    public void job1PlayPreparesAndPlaysTheTrackWithANotification() {
        send("PLAY", 1);
        // Preparing is set at once; Playing comes only after PREPARE ms.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        run(PREPARE);
        assertEquals(C4, playing());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED " + C4, "TRACK_CHANGED",
                "STATE_CHANGED Playing"), events);
        assertEquals(C4, service.getNowPlayingText());
        // Playback runs in the foreground under a notification titled with the track, whose
        // content intent opens the class set as the playlist's className.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(C4, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Audio614177.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void job2PauseTogglesAndStopEndsPlayback() {
        send("PLAY", 0);
        run(PREPARE + 500);
        send("PAUSE", -2);
        assertTrue(service.isPaused());
        assertFalse(players.get(0).isReallyPlaying());
        // A second PAUSE resumes, and the only broadcast is the state going back to Playing.
        send("PAUSE", -2);
        assertEquals(A3, playing());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
        send("STOP", -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // STOP clears the now-playing text, so its broadcast carries no value.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED"), events);
        // The player has been released, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void job3NextPreviousAndTrackEndFollowTheRepeatMode() {
        send("PLAY", 0);
        run(PREPARE);
        send("NEXT", -2);
        run(PREPARE);
        assertEquals(C4, playing());
        send("PREVIOUS", -2);
        run(PREPARE);
        assertEquals(A3, playing());
        // With ONE_TRACK, A3's end restarts A3 in a new player, the fourth after those for A3, C4
        // and A3.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        run(TRACK + PREPARE);
        assertEquals(A3, playing());
        assertEquals(4, players.size());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS from the first track wraps to E4, and E4's end wraps round to
        // A3.
        send("PREVIOUS", -2);
        run(PREPARE);
        assertEquals(E4, playing());
        run(TRACK + PREPARE);
        assertEquals(A3, playing());
        send("NEXT", -2);
        run(PREPARE);
        // After NEXT to C4 with repeat OFF, C4's end moves on to E4, and E4's end stops playback
        // since no track follows.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        run(TRACK + PREPARE);
        assertEquals(E4, playing());
        events.clear();
        run(TRACK);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void job4AFailingSourceIsReportedAndTheNextTrackTried() {
        Playlist playlist = playlist(R.array.Audio614177_track_files);
        // missing.wav cannot be found, so PLAY reports the error at once and goes on to C4.
        playlist.getItem(0).uri = "missing.wav";
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertTrue(events.contains("ERROR " + NOT_FOUND));
        run(PREPARE);
        assertEquals(C4, playing());
        events.clear();
        // An error raised on the current player is reported and the next track, E4, is prepared.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        run(0);
        assertTrue(events.contains("ERROR This stream cannot be played"));
        run(PREPARE);
        assertEquals(E4, playing());
    }

    @Test
    public void job5AnExpandedCopyOfThePlayingPlaylistKeepsTheTrack() {
        send("PLAY", 1);
        run(PREPARE + 500);
        Playlist copy = playlist(R.array.Audio614177_track_files);
        events.clear();
        // A copy built the same way replaces the playing playlist, takes over its current index
        // and keeps the same player, with no broadcast.
        AudioService.onPlaylistExpanded(copy);
        run(0);
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(C4, playing());
        assertEquals(1, players.size());
        assertEquals(Arrays.asList(), events);
        // A playlist with another id does not replace the playing one.
        Playlist other = new Playlist.PlaylistExpander("Audio614178/playlist_0", "Other").build();
        AudioService.onPlaylistExpanded(other);
        run(0);
        assertSame(copy, service.getPlaylist());
        send("NEXT", -2);
        run(PREPARE);
        assertEquals(E4, playing());
        // NEXT now moves the copy's own index on.
        assertEquals(2, copy.getCurrentIndex());
    }

    @Test
    public void aTrackPickedWhileShuffledIsFollowedByEveryOtherTrackOnce() {
        Playlist playlist = service.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // As a screen picks a row: its playlist moves to the track, then the play intent
        playlist.setCurrentIndex(2);
        send("PLAY", 2);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Each round waits PREPARE for the track to start, records it, then waits TRACK for it
            // to end.
            run(PREPARE);
            played.add(playing());
            run(TRACK);
        }
        assertTrue(service.isStopped());
        assertEquals(E4, played.get(0));
        assertEquals(new HashSet<>(Arrays.asList(A3, C4, E4)), new HashSet<>(played));
    }

    @Test
    public void errorsStopPlaybackOnceEveryTrackHasFailed() {
        Playlist playlist = playlist(R.array.Audio614177_track_files);
        for (int i = 0; i < playlist.size(); i++) {
            playlist.getItem(i).uri = "missing" + i + ".wav";
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        // With ALL_TRACKS and every file missing, each of the three tracks fails once, and then
        // playback stops instead of wrapping round again.
        send("PLAY", 1);
        int errors = 0;
        for (String event : events) {
            errors += event.equals("ERROR " + NOT_FOUND) ? 1 : 0;
        }
        assertEquals(3, errors);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playOnThePausedTrackResumesWhereItPaused() {
        send("PLAY", 1);
        run(PREPARE + 500);
        send("PAUSE", -2);
        // PLAY with the paused track's index resumes the same player at 500 ms without preparing
        // again.
        send("PLAY", 1);
        assertEquals(C4, playing());
        assertEquals(1, players.size());
        assertEquals(500, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
        send("PAUSE", -2);
        // A different index starts a fresh player from position 0.
        send("PLAY", 2);
        run(PREPARE);
        assertEquals(E4, playing());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void positionAndDurationAreUnknownWhilePreparing() {
        send("PLAY", 0);
        // Duration and position read -1 while preparing.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        events.clear();
        // A seek during preparation sends no broadcast.
        service.seekTo(1000);
        run(0);
        assertEquals(Arrays.asList(), events);
        run(PREPARE);
        assertEquals(TRACK, service.getDuration());
        events.clear();
        service.seekTo(1000);
        run(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), events);
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void aDownloadedFilePlaysFromTheCacheAndOtherwiseStreams() throws Exception {
        String url = "http://localhost/tones/a3.wav";
        Playlist playlist = playlist(R.array.Audio614177_track_files);
        playlist.getItem(0).uri = url;
        // A FILE item with an http URL streams from the URL while the cache does not hold it.
        playlist.getItem(0).type = AudioItem.Type.FILE;
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
        // What a finished download leaves: the file in the cache and the item marked cached
        cache.download(url);
        File file = new File(cache.getCachePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setCacheFlag(url, true);
        send("PLAY", 0);
        // The second PLAY opens the cached file's path instead of the URL, in the second player.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(1).getDataSource());
        assertFalse(service.isStreaming());
    }
}
