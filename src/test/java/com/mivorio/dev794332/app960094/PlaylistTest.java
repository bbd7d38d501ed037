/*
 * Each manager is created with its worker looper paused, so send() can queue one or more start
 * commands before idling the worker and then the main looper; by the time send() returns the work
 * has run and its local broadcasts have landed in the broadcasts list. A loopback HTTP server
 * serves one fixed RSS feed, and ShadowArrays swaps named string arrays so a screen's track list
 * can hold a podcast pointing at that feed. The managers' current playlist and status are static,
 * reached by reflective calls, and reset in setUp so one test cannot leave state for the next. The
 * last five tests call Playlist directly, with no service involved.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The three playlist managers, driven as the system drives an IntentService (its start command,
 * then its worker looper), with their local broadcasts recorded; then the Playlist rules they and
 * AudioService rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.ShadowArrays.class)
public class PlaylistTest {
    /**
     * Each test loops over these; screen() strips the _PlaylistManager suffix, so
     * Audio614177_PlaylistManager gives the screen name Audio614177 used in array names and action
     * prefixes.
     */
    private static final Class<?>[] MANAGERS = {Audio614177_PlaylistManager.class,
            Audio614178_PlaylistManager.class, Audio614185_PlaylistManager.class};
    /**
     * Screen activities whose names prefix their resource arrays, for example
     * Audio614177_track_files.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio614177.class,
            Audio614178.class, Audio614185.class);
    /**
     * Extras share this one prefix across all three managers, while actions are per screen (see
     * prefix()).
     */
    private static final String EXTRA = "com.mivorio.dev794332.app960094.PlaylistManager.extra.";
    /**
     * Expected from this feed: channel title, description, author, link and image become the
     * playlist's fields; the middle item has no enclosure and yields no episode; relative
     * enclosure URLs end up resolved against base; only the first item has a pubDate (year 2018)
     * and only the second has its own author, which wins over the channel's Ann.
     */
    private static final String RSS = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Casts</title><description>About casts</description><link>http://casts/</link>"
            + "<itunes:author>Ann</itunes:author><image><url>http://casts/c.png</url></image>"
            + "<item><title>One</title><pubDate>Mon, 01 Jan 2018 10:00:00 GMT</pubDate><enclosure url=\"ep1.mp3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><author>Bob</author><enclosure url=\"ep2.mp3\"/></item></channel></rss>";

    /** An array named in arrays stands in for the app's, e.g. to make a track a podcast feed. */
    @Implements(Resources.class)
    public static class ShadowArrays extends ShadowResources {
        /**
         * Keyed by resource entry name; static because Robolectric makes the shadow instances, and
         * cleared in setUp so one test's arrays do not reach the next.
         */
        static final Map<String, String[]> arrays = new HashMap<>();
        /**
         * The Resources object being shadowed, used to turn an id back into its entry name.
         */
        @RealObject Resources resources;

        @Implementation
        public String[] getStringArray(int id) {
            String[] array = arrays.get(resources.getResourceEntryName(id));
            // The @Direct reflector runs the real Resources method; calling
            // resources.getStringArray here would land back in this shadow.
            return array != null ? array : reflector(ResourcesReflector.class, resources).getStringArray(id);
        }
    }

    /**
     * Gives a shadow a way to call the unshadowed Resources.getStringArray.
     */
    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied at the start of each send().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Root URL of the loopback server, ending in a slash, so base + "feed.xml" is the served feed.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowArrays.arrays.clear();
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only paths under /feed.xml have a handler; any other path, such as /missing.xml, gets
        // the server's 404, which the fetch-failure test relies on.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = RSS.getBytes(UTF_8);
            // The exact length is sent, and closing the body stream in try-with-resources ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, since it differs on each run.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The managers keep their current playlist in static state, so it is cleared here before
        // each test.
        for (Class<?> manager : MANAGERS) {
            setCurrent(manager, null);
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // For example
                // com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.broadcast.PLAYLIST_SAVED;
                // one filter covers all five actions of all three managers.
                filter.addAction(prefix(manager) + "broadcast." + b);
            }
        }
        // LocalBroadcastManager delivers through the main looper, which is why send() idles that
        // looper last.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    /** Job 1: each screen starts with its arrays' tracks, in order, with titles, descriptions and types. */
    @Test
    public void screenBuildsItsPlainPlaylistFromItsArrays() {
        // Screens bind these services during setup; Host makes those bindings return the services'
        // real binders.
        Host.bindReal(AudioCacheService.class, AudioService.class);
        for (Class<? extends Activity> screenClass : SCREENS) {
            String screen = screenClass.getSimpleName();
            // Cloned so the resource's own array is not changed; only index 1 becomes stream, and
            // the loop expects STREAM there and ASSET everywhere else.
            String[] types = array(screen + "_track_types").clone();
            types[1] = "stream";
            ShadowArrays.arrays.put(screen + "_track_types", types);
            // setup() runs the activity through create, start and resume.
            Activity a = Robolectric.buildActivity(screenClass).setup().get();
            // Reads the screen's private playlist field.
            Playlist p = ReflectionHelpers.getField(a, "playlist");
            String[] files = array(screen + "_track_files");
            assertEquals(files.length, p.size());
            assertEquals(a.getClass().getName(), p.className);
            for (int i = 0; i < files.length; i++) {
                AudioItem item = p.getItem(i);
                // Joined into one string so a failure shows all four fields of the item together.
                assertEquals(files[i] + "|" + array(screen + "_track_titles")[i] + "|" + array(screen + "_track_descriptions")[i]
                        + "|" + (i == 1 ? AudioItem.Type.STREAM : AudioItem.Type.ASSET),
                        item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
            }
        }
    }

    /** Job 2: EXPAND puts a podcast's episodes in its place, broadcasts, saves, and tells AudioService. */
    @Test
    public void expandReplacesPodcastByItsEpisodesAndSaves() throws Exception {
        // Made directly, not through Host; the check below needs it to end up holding the very
        // playlist object the manager built.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Class<?> manager : MANAGERS) {
            Service m = create(manager);
            Playlist source = source(manager);
            // Gives the service a one-track playlist with the same id as the source before EXPAND
            // runs.
            service.setPlaylist(playlist(source.id, 1));
            // FILENAME plus SAVE_AFTER_EXPANDING make the manager write x.json after expanding,
            // which is the second broadcast expected below.
            send(m, expandIntent(m, base + "feed.xml").putExtra(EXTRA + "FILENAME", "x.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals("[PLAYLIST_EXPANDED " + source.id + ", PLAYLIST_SAVED]", got());
            assertEquals(PlaylistStatus.SAVED, status(manager));
            Playlist p = current(manager);
            assertSame(p, service.getPlaylist());
            assertEquals(source.id + "|" + screen(manager) + "|Casts|About casts|Ann|http://casts/|http://casts/c.png",
                    p.id + "|" + p.className + "|" + p.title + "|" + p.description + "|" + p.author + "|" + p.link + "|" + p.imageUrl);
            // Four tracks: a.wav, the two feed items that have enclosures in place of the podcast
            // track, then b.wav.
            assertEquals(4, p.size());
            assertEquals("a.wav A ASSET", p.getItem(0).uri + " " + p.getItem(0).title + " " + p.getItem(0).type);
            // Episode One: URL resolved against base, channel author Ann, album from the channel
            // title, year 2018 from its pubDate.
            assertEquals(fields(episode(base + "ep1.mp3", "One", "Ann", "2018")), fields(p.getItem(1)));
            // Episode Two has its own author Bob and no pubDate, so its year is null.
            assertEquals(fields(episode(base + "ep2.mp3", "Two", "Bob", null)), fields(p.getItem(2)));
            assertEquals("b.wav", p.getItem(3).uri);
            // Reading x.json back and comparing proves the saved file matches the expanded
            // playlist.
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(app, "x.json");
            assertTrue(p.isEqualTo(file.getPlaylist(app)));
        }
    }

    /** Job 3: LOAD of a fresh, a stale, an unreadable, a missing file and of no file name. */
    @Test
    public void loadGivesFreshStaleNotFoundAndErrorLoading() throws Exception {
        for (Class<?> manager : MANAGERS) {
            Service m = create(manager);
            // Same id form as the screens use, screen name plus /playlist_0.
            Playlist saved = playlist(screen(manager) + "/playlist_0", 3);
            // SAVE writes whatever the manager's current playlist is, so it is set first.
            setCurrent(manager, saved);
            send(m, intent(m, "SAVE", "p.json"));
            assertEquals("[PLAYLIST_SAVED]", got());
            // Cleared so only a successful LOAD can set it again.
            setCurrent(manager, null);
            send(m, intent(m, "LOAD", "p.json"));
            assertEquals("[PLAYLIST_LOADED " + saved.id + "]", got());
            assertEquals(PlaylistStatus.FRESH, status(manager));
            // The loaded playlist is a new object, so equality goes through isEqualTo.
            assertTrue(saved.isEqualTo(current(manager)));

            // Saved 25 hours ago: stale under the default maximum age of a day, but the screens'
            // createLoadIntent takes any age
            File file = new File(app.getFilesDir(), "p.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
            // The saved timestamp is in milliseconds: 25 * 3600 * 1000 = 90,000,000 ms earlier.
            json.put("timestamp", json.getLong("timestamp") - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(UTF_8));
            setCurrent(manager, null);
            send(m, intent(m, "LOAD", "p.json"));
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", got());
            assertEquals(PlaylistStatus.STALE, status(manager));
            // A stale file leaves no current playlist behind.
            assertNull(current(manager));
            // The static factory is called reflectively because each manager class has its own.
            send(m, (Intent) ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                    ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "p.json")));
            assertEquals("[PLAYLIST_LOADED " + saved.id + "]", got());

            // A file that cannot be read as a playlist ends the load
            Files.write(file.toPath(), "not json".getBytes(UTF_8));
            send(m, intent(m, "LOAD", "p.json"));
            // Unreadable content is reported as a NOT_LOADED broadcast carrying ERROR_LOADING.
            assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", got());

            send(m, intent(m, "LOAD", "missing.json"));
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", got());
            assertEquals(PlaylistStatus.NOT_FOUND, status(manager));
            // An empty file name gives an ERROR broadcast instead of NOT_LOADED, though the status
            // is still ERROR_LOADING.
            send(m, intent(m, "LOAD", ""));
            assertEquals("[ERROR ERROR_LOADING]", got());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
        }
    }

    /** Job 4: SAVE with no current playlist, and a CANCEL that comes in while a load runs. */
    @Test
    public void saveWithoutPlaylistFailsAndCancelEndsLoad() throws Exception {
        for (Class<?> manager : MANAGERS) {
            Service m = create(manager);
            // One file name per screen, so each pass of the loop starts without a file from the
            // previous pass.
            String name = screen(manager) + ".json";
            // setUp cleared the current playlist, so there is nothing to save.
            send(m, intent(m, "SAVE", name));
            assertEquals("[ERROR ERROR_SAVING]", got());
            assertEquals(PlaylistStatus.ERROR_SAVING, status(manager));
            assertFalse(new File(app.getFilesDir(), name).exists());

            // Written directly so a LOAD of this name would otherwise succeed.
            new Playlist.PlaylistFile(playlist("p", 2)).save(app, name);
            // Both commands reach onStartCommand before the paused worker runs, so CANCEL is
            // already waiting when LOAD is handled; the outcome is one CANCELLED_LOADING error and
            // no playlist.
            send(m, intent(m, "LOAD", name), intent(m, "CANCEL", null));
            assertEquals("[ERROR CANCELLED_LOADING]", got());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(manager));
            assertNull(current(manager));
        }
    }

    /** Job 5: a feed that cannot be fetched leaves the playlist as it was. */
    @Test
    public void feedThatCannotBeFetchedGivesErrorExpanding() {
        for (Class<?> manager : MANAGERS) {
            Service m = create(manager);
            Playlist source = source(manager);
            // /missing.xml has no handler on the server, so the fetch gets a 404.
            send(m, expandIntent(m, base + "missing.xml"));
            assertEquals("[ERROR ERROR_EXPANDING " + source.id + "]", got());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(manager));
            // The same object is still current, not a copy.
            assertSame(source, current(manager));
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        // Each assertion gives the mode, the starting index and either a reason for next or null
        // for previous, then reads the index reached.
        Playlist p = playlist("p", 3);
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        // OFF moves on, stops past the last track and stays on the first before it
        assertEquals(1, move(p, Playlist.RepeatMode.OFF, 0, ended));
        // -1 is the index after running past the last track.
        assertEquals(-1, move(p, Playlist.RepeatMode.OFF, 2, ended));
        assertEquals(-1, move(p, Playlist.RepeatMode.OFF, 2, manual));
        assertEquals(0, move(p, Playlist.RepeatMode.OFF, 0, null));
        assertEquals(0, move(p, Playlist.RepeatMode.OFF, -1, manual));
        // ONE_TRACK plays an ended track again, a manual next moves on
        assertEquals(2, move(p, Playlist.RepeatMode.ONE_TRACK, 2, ended));
        assertEquals(1, move(p, Playlist.RepeatMode.ONE_TRACK, 0, manual));
        assertEquals(0, move(p, Playlist.RepeatMode.ONE_TRACK, 0, null));
        // ALL_TRACKS goes round at both ends
        assertEquals(0, move(p, Playlist.RepeatMode.ALL_TRACKS, 2, ended));
        assertEquals(0, move(p, Playlist.RepeatMode.ALL_TRACKS, 2, manual));
        // Previous from the first track wraps round to the last, index 2.
        assertEquals(2, move(p, Playlist.RepeatMode.ALL_TRACKS, 0, null));
        assertEquals(1, move(p, Playlist.RepeatMode.ALL_TRACKS, 2, null));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryOtherOnce() {
        Playlist p = playlist("p", 10);
        // Index 4 is chosen so the current track sits in the middle, not at either end.
        p.setCurrentIndex(4);
        AudioItem current = p.getCurrentItem();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The items stay in place; only the playing order changes, as the checks on index 4 show.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        assertSame(current, p.getItem(4));
        Set<Integer> seen = new HashSet<>();
        // Nine manual nexts from index 4: with 4 added, the set reaches ten only if every other
        // index came up exactly once and none was -1.
        for (int i = 0; i < 9; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        seen.add(4);
        assertEquals(10, seen.size());
        assertFalse(seen.contains(-1));
        // After all ten are visited, one more next under ALL_TRACKS returns to 4, so the shuffled
        // order begins at the track that was current.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void expandableOnlyWithAPodcastThatHasAFeed() {
        // Ids of the app's real arrays; the shadow swaps their contents by entry name.
        int types = R.array.Audio614177_track_types;
        int files = R.array.Audio614177_track_files;
        assertFalse(Playlist.isExpandable(app, types, files));
        ShadowArrays.arrays.put("Audio614177_track_types", new String[]{"asset", "podcast"});
        // A podcast track with an empty feed entry is still not expandable.
        ShadowArrays.arrays.put("Audio614177_track_files", new String[]{"a.wav", ""});
        assertFalse(Playlist.isExpandable(app, types, files));
        ShadowArrays.arrays.put("Audio614177_track_files", new String[]{"a.wav", base + "feed.xml"});
        assertTrue(Playlist.isExpandable(app, types, files));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        // Every field below is set away from its default so a field the JSON drops or mangles
        // shows up as a difference.
        Playlist p = playlist("Audio614177/playlist_0", 6);
        p.className = "C";
        p.description = "D";
        p.author = "A";
        p.link = "L";
        p.imageUrl = "I";
        p.folder = "F";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.state = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(2);
        // Shuffled after setting index 2, so the saved file must keep the play order as well,
        // checked by hasSameOrder.
        p.shuffle();
        p.getItem(1).type = AudioItem.Type.STREAM;
        // Null description and title check that nulls survive the round trip.
        p.getItem(5).description = null;
        p.getItem(3).title = null;
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(p);
        saved.save(app, "rt.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "rt.json");
        Playlist q = file.getPlaylist(app);
        // The timestamp written on save is read back unchanged.
        assertEquals(saved.timestamp, file.timestamp);
        assertEquals(fields(p), fields(q));
        assertEquals(2, q.getCurrentIndex());
        assertTrue(p.hasSameOrder(q));
        assertEquals(p.size(), q.size());
        for (int i = 0; i < p.size(); i++) {
            assertEquals(fields(p.getItem(i)), fields(q.getItem(i)));
        }
    }

    private static int move(Playlist p, Playlist.RepeatMode mode, int from, Playlist.AdvanceReason reason) {
        p.repeatMode = mode;
        p.setCurrentIndex(from);
        // A null reason stands for previous(); any reason goes to next().
        if (reason == null) {
            p.previous();
        } else {
            p.next(reason);
        }
        return p.getCurrentIndex();
    }

    /** Tracks t0.wav.. titled T0.. with artist, album and year set. */
    private static Playlist playlist(String id, int size) {
        // Rows are files, titles, descriptions and types, in the order withTracks takes them.
        String[][] arrays = new String[4][size];
        for (int i = 0; i < size; i++) {
            arrays[0][i] = "t" + i + ".wav";
            arrays[1][i] = "T" + i;
            arrays[2][i] = "D" + i;
            arrays[3][i] = "asset";
        }
        Playlist p = new Playlist.PlaylistExpander(id, "Title").withTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        // Artist, album and year are set after building, so the JSON round trip covers them too.
        for (int i = 0; i < size; i++) {
            p.getItem(i).artist = "Ar" + i;
            p.getItem(i).album = "Al" + i;
            p.getItem(i).year = "200" + i;
        }
        return p;
    }

    private static AudioItem episode(String uri, String title, String artist, String year) {
        // The item EXPAND should create for a feed entry: a FILE with no description, its album
        // the channel title Casts.
        AudioItem item = new AudioItem(uri, title, null, AudioItem.Type.FILE);
        item.artist = artist;
        item.album = "Casts";
        item.year = year;
        return item;
    }

    /** Every public instance field, by name. */
    private static String fields(Object o) throws IllegalAccessException {
        StringBuilder s = new StringBuilder();
        for (Field f : o.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                // Each value goes through StringBuilder.append, so a null field prints as null and
                // still compares equal.
                s.append(f.getName()).append('=').append(f.get(o)).append(' ');
            }
        }
        return s.toString();
    }

    /** The playlist a screen hands over before EXPAND: its id and screen, no tracks yet. */
    private Playlist source(Class<?> manager) {
        // An expander built from the context, with only id and className set, gives a playlist
        // with no tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = screen(manager) + "/playlist_0";
        builder.className = screen(manager);
        Playlist source = builder.build();
        // Becomes the manager's current playlist, which EXPAND then replaces.
        setCurrent(manager, source);
        return source;
    }

    /** EXPAND of the screen's arrays, whose middle track is made a podcast with this feed. */
    private Intent expandIntent(Service m, String feed) {
        String screen = screen(m.getClass());
        // Three tracks per screen with the podcast in the middle, so the test can see the feed's
        // episodes land between a.wav and b.wav.
        ShadowArrays.arrays.put(screen + "_track_files", new String[]{"a.wav", feed, "b.wav"});
        ShadowArrays.arrays.put(screen + "_track_titles", new String[]{"A", "Feed", "B"});
        ShadowArrays.arrays.put(screen + "_track_descriptions", new String[]{"a", "f", "b"});
        ShadowArrays.arrays.put(screen + "_track_types", new String[]{"asset", "podcast", "asset"});
        // The extras carry the real array ids; the shadow then serves the arrays set above for
        // those names.
        return intent(m, "EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", id(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(screen + "_track_types"));
    }

    /** A manager as the system creates it; its worker runs only when send lets it. */
    private Service create(Class<?> manager) {
        @SuppressWarnings("unchecked")
        Service m = Robolectric.buildService((Class<? extends Service>) manager).create().get();
        // Pausing the worker looper makes onStartCommand only queue the intent; nothing runs until
        // send() idles it.
        shadowOf(looper(m)).pause();
        return m;
    }

    /** Hands the intents to the start command, then runs the worker and the main looper. */
    private void send(Service m, Intent... intents) {
        // Cleared first, so got() reports only this call's broadcasts.
        broadcasts.clear();
        for (Intent intent : intents) {
            // Flags 0 and start id 1 for each intent; IntentService queues each one on its worker.
            m.onStartCommand(intent, 0, 1);
        }
        // The worker handles the queued intents in order, then the main looper delivers the local
        // broadcasts they sent.
        shadowOf(looper(m)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(Service m, String action, String filename) {
        // An explicit intent whose action is the screen's prefix plus action. and the name, such
        // as action.LOAD.
        Intent intent = new Intent(prefix(m.getClass()) + "action." + action, null, app, m.getClass());
        // A null name leaves FILENAME out, as for EXPAND and CANCEL.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** The broadcasts sent, each with its status and playlist id when it has them. */
    private String got() {
        List<String> got = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the last part of the action, so each entry reads like PLAYLIST_NOT_LOADED
            // STALE or ERROR ERROR_EXPANDING plus the playlist id.
            String s = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String extra : new String[]{"STATUS", "PLAYLIST_ID"}) {
                if (intent.hasExtra(EXTRA + extra)) {
                    s += " " + intent.getStringExtra(EXTRA + extra);
                }
            }
            got.add(s);
        }
        return got.toString();
    }

    private PlaylistStatus status(Class<?> manager) {
        // Audio614178's manager names its status reader getStatus; the other two name it
        // readStatus; each takes a ContextWrapper.
        return ReflectionHelpers.callStaticMethod(manager, manager == Audio614178_PlaylistManager.class ? "getStatus" : "readStatus",
                ClassParameter.from(ContextWrapper.class, app));
    }

    private static Playlist current(Class<?> manager) {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private static Looper looper(Service m) {
        // The private worker looper field that IntentService creates in onCreate.
        return ReflectionHelpers.getField(m, "mServiceLooper");
    }

    private static String prefix(Class<?> manager) {
        // For example com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.
        return "com.mivorio.dev794332.app960094." + screen(manager) + ".PlaylistManager.";
    }

    private static String screen(Class<?> manager) {
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    private String[] array(String name) {
        // Read through Resources so ShadowArrays overrides apply.
        return app.getResources().getStringArray(id(name));
    }

    private int id(String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }
}
