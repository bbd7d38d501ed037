/*
 * Every test loops over the three screens, and start() closes the screen shown before opening the
 * next one. Robolectric records the start commands the screens send without running them; pump()
 * drains that queue, sending AudioService commands to the one bound service and manager commands
 * to a manager made on first use, then idling that manager's worker and the main looper until the
 * queue is empty. Every click, menu choice and broadcast ends with pump(), so the UI has settled
 * before anything is checked. The loopback server counts requests per path and answers with one
 * more episode each time, so a test can tell a refetch from a reload. ShadowScreenArrays reshapes
 * the track arrays through static fields that setUp resets.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The three playlist screens, started as the launcher starts them, with the real AudioService
 * and AudioCacheService bound through their own binders. Start commands the screens send are
 * handed to the services as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.ShadowScreenArrays.class)
public class ScreensTest {
    private static final Class<?>[] SCREENS = {Audio614177.class, Audio614178.class, Audio614185.class};

    /**
     * The app's arrays hold plain asset tracks only. For the screen named in feedScreen this
     * makes them one podcast track whose feed the test serves; repeat lengthens the others.
     */
    @Implements(Resources.class)
    public static class ShadowScreenArrays extends ShadowResources {
        /**
         * Static because Robolectric creates the shadow instances; null means no screen gets a
         * feed.
         */
        static String feedScreen;
        static String feedUrl;
        /**
         * 1 leaves the arrays at their own length.
         */
        static int repeat = 1;
        @RealObject Resources resources;

        @Implementation
        public String[] getStringArray(int id) {
            // The real array is fetched first through the @Direct reflector; calling
            // resources.getStringArray would land back in this shadow.
            String[] array = reflector(ResourcesReflector.class, resources).getStringArray(id);
            String name = resources.getResourceEntryName(id);
            if (name.equals(feedScreen + "_track_files")) return new String[]{feedUrl};
            if (name.equals(feedScreen + "_track_types")) return new String[]{"podcast"};
            // Any other array whose name starts with the feed screen's name, its titles and
            // descriptions included, becomes the single entry Feed, so all that screen's track
            // arrays have length one.
            if (name.startsWith(String.valueOf(feedScreen))) return new String[]{"Feed"};
            if (!name.matches("Audio\\d+_track_\\w+")) return array;
            // With repeat 10 a three-entry array becomes thirty, entry i being array[i % 3]; every
            // track array grows alike, so their lengths still match.
            String[] longer = new String[array.length * repeat];
            for (int i = 0; i < longer.length; i++) longer[i] = array[i % array.length];
            return longer;
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled by pump() the first time each manager gets a command, so one
     * instance per manager lasts a whole test.
     */
    private final Map<String, Service> managers = new HashMap<>();
    /**
     * Every start command pump() has handed on, kept so tests can check their extras.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Request counts keyed by URL path, such as /Audio614177.xml.
     */
    private final Map<String, AtomicInteger> feedRequests = new HashMap<>();
    private AudioService service;
    /**
     * A one-track playlist from no screen, used to make the service hold something other than the
     * screen's list.
     */
    private Playlist otherPlaylist;
    private ActivityController<? extends Activity> controller;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Receivers that screens of other tests left registered must not answer here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowScreenArrays.feedScreen = null;
        ShadowScreenArrays.repeat = 1;
        // Every data source reports 60,000 ms with no preparation delay, so playback can start and
        // the clock can move the position.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Host returns the last service it creates, which is AudioService.
        service = (AudioService) Host.<Service>bindReal(AudioCacheService.class, AudioService.class);
        otherPlaylist = new Playlist.PlaylistExpander("Other/playlist", "Other").withTracks(new String[]{"o.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        // /<screen>.xml serves one more episode each time, the newest first
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            AtomicInteger count = feedRequests.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger());
            StringBuilder rss = new StringBuilder("<rss><channel><title>Casts</title>");
            // The third request to a path gives Episode 3, Episode 2, Episode 1.
            for (int n = count.incrementAndGet(); n > 0; n--) {
                rss.append("<item><title>Episode ").append(n).append("</title><enclosure url=\"ep").append(n)
                        .append(".mp3\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Closes the last screen opened, then the server.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void opensWithItsTracksTitledAndIdle() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = start(screen);
            assertEquals(app.getString(id(screen.getSimpleName() + "_activity_title", "string")),
                    String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle()));
            String[] titles = array(screen, "titles");
            String[] descriptions = array(screen, "descriptions");
            // One adapter row for each title.
            assertEquals(titles.length, list(a).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                View row = row(a, i);
                assertEquals(titles[i], text(row, R.id.row_title));
                assertEquals(descriptions[i], text(row, R.id.row_description));
            }
            assertIdle(a);
            // The two screens with cache features bind the cache service, which merges their old cache
            boolean merged = false;
            for (Intent intent : started) {
                merged |= (screen.getSimpleName() + "_cache.dat").equals(intent.getStringExtra("com.mivorio.dev794332.app960094.extra.FILENAME"));
            }
            // Audio614185 is the one screen with no cache merge.
            assertEquals(screen != Audio614185.class, merged);
        }
    }

    @Test
    public void tapPlaysAndControlsActOnTheService() throws Exception {
        for (Class<?> screen : SCREENS) {
            // Set before the screen starts, so the screen opens while the service holds another
            // playlist.
            service.setPlaylist(otherPlaylist);
            Activity a = start(screen);
            String[] titles = array(screen, "titles");
            // While the service plays another playlist, next only moves the local selection
            click(a, R.id.next);
            assertSame(otherPlaylist, service.getPlaylist());
            assertTrue(marked(a, 1));
            assertIdle(a);

            // A tap hands the screen's playlist to the service; pump() delivers the resulting
            // command.
            row(a, 0).performClick();
            pump();
            assertEquals(screen.getName(), service.getPlaylist().className);
            assertEquals(titles[0], service.getCurrentItem().title);
            assertTrue(service.isPlaying() && marked(a, 0) && !marked(a, 1));
            assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
            assertEquals(titles[0], text(a, R.id.track_title));
            // Advancing 2,100 ms shows as 0:02.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals("0:02", text(a, R.id.time_current));

            click(a, R.id.pause);
            assertTrue(service.isPaused() && shown(a, R.id.play));
            click(a, R.id.next);
            assertTrue(service.isPlaying());
            assertEquals(titles[1], service.getCurrentItem().title);
            click(a, R.id.prev);
            assertEquals(titles[0], service.getCurrentItem().title);
        }
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = start(screen);
            // Shuffle and repeat persist across starts, which the end of this test checks, so both
            // are set to off first.
            select(a, R.id.shuffle_mode_off);
            select(a, R.id.repeat_mode_off);
            assertTrue(checked(a, R.id.shuffle_mode_off) && checked(a, R.id.repeat_mode_off));
            // The off-state filter; turning shuffle on must change it and turning it off must
            // bring it back.
            Object tint = ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
            click(a, R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertNotEquals(tint, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertTrue(checked(a, R.id.shuffle_mode_on));
            click(a, R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(tint, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());

            int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
            // Single repeat has its own icon; all and off share one.
            int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
            int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            for (int i = 0; i < 3; i++) {
                // Each click moves through single, all, off, in that order.
                click(a, R.id.indicator_repeat);
                assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                assertEquals(icons[i], repeatIcon(a));
                assertTrue(checked(a, items[i]));
            }
            select(a, R.id.repeat_mode_single);
            select(a, R.id.shuffle_mode_on);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

            // Closes this screen and opens a new one, which must still show the single repeat and
            // shuffle on chosen just above.
            a = start(screen);
            assertTrue(checked(a, R.id.repeat_mode_single) && checked(a, R.id.shuffle_mode_on));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(a));
        }
    }

    @Test
    public void shareGotoAndStop() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = start(screen);
            String[] titles = array(screen, "titles");
            row(a, 1).performClick();
            pump();
            select(a, R.id.share);
            // Share starts an ACTION_SEND activity, which the shadow records instead of launching.
            Intent share = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(app.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
            select(a, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            select(a, R.id.stop);
            assertTrue(service.isStopped() && shown(a, R.id.play) && !shown(a, R.id.pause));

            // Nothing plays and no track is selected: the station is shared
            service.setPlaylist(otherPlaylist);
            // With the service on another playlist, next only moves the screen's own selection, as
            // the tap test showed; this presses it titles.length - 1 times.
            for (int i = 1; i < titles.length; i++) {
                click(a, R.id.next);
            }
            select(a, R.id.share);
            assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                    shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void expandablePlaylistRefreshesKeepsPlayingTrackAndReloadsSaved() throws Exception {
        for (Class<?> screen : SCREENS) {
            String name = screen.getSimpleName();
            // With the app's own arrays no track is a podcast, so the menu has no refresh item.
            assertNull(menu(start(screen)).findItem(R.id.refresh));

            ShadowScreenArrays.feedScreen = name;
            ShadowScreenArrays.feedUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/" + name + ".xml";
            Activity a = start(screen);
            // Opening the screen fetched the feed once, which served only Episode 1.
            assertEquals(1, feedRequests.get("/" + name + ".xml").get());
            assertEquals("Episode 1", text(row(a, 0), R.id.row_title));
            row(a, 0).performClick();
            pump();
            assertTrue(service.isPlaying());

            menu(a).performIdentifierAction(R.id.refresh, 0);
            // The refresh item's action view stays expanded until pump() lets the manager finish.
            assertTrue(menu(a).findItem(R.id.refresh).isActionViewExpanded());
            pump();
            assertFalse(menu(a).findItem(R.id.refresh).isActionViewExpanded());
            // The second fetch served two episodes, newest first, so Episode 1 has moved to row 1.
            assertEquals(2, feedRequests.get("/" + name + ".xml").get());
            assertEquals("Episode 2", text(row(a, 0), R.id.row_title));
            // The track being played stays current in the refreshed list, which the service now holds
            assertEquals("Episode 1", service.getCurrentItem().title);
            assertTrue(marked(a, 1) && !marked(a, 0));
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals(2, service.getPlaylist().size());

            // Saved when the screen stops, loaded again (not fetched) when it starts again
            controller.pause().stop();
            pump();
            assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());
            controller.restart().start().resume();
            pump();
            // The count is still 2, so this start read the saved file and did not fetch again.
            assertEquals(2, feedRequests.get("/" + name + ".xml").get());
            assertEquals(2, list(a).getAdapter().getItemCount());
            assertTrue(marked(a, 1));
            // Cleared so the next screen in the loop opens with its plain arrays.
            ShadowScreenArrays.feedScreen = null;
        }
    }

    @Test
    public void listPositionAndPlaylistRestoredAfterRestartAndRotation() throws Exception {
        // Makes each list ten times longer, so scrolling to row 12 and tapping row 13 have room.
        ShadowScreenArrays.repeat = 10;
        for (Class<?> screen : SCREENS) {
            Activity a = start(screen);
            ((LinearLayoutManager) list(a).getLayoutManager()).scrollToPositionWithOffset(12, 0);
            pump();
            row(a, 13).performClick();
            pump();
            String title = service.getCurrentItem().title;
            for (int pass = 0; pass < 2; pass++) {
                // A new screen after this one is closed, then a rotation
                a = pass == 0 ? start(screen) : controller.recreate().get();
                pump();
                // The scroll position survives both: row 12 is still the first fully visible row.
                assertEquals(12, ((LinearLayoutManager) list(a).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                assertTrue(marked(a, 13) && !marked(a, 12));
                assertTrue(shown(a, R.id.pause));
                assertEquals(title, text(a, R.id.track_title));
            }
        }
    }

    @Test
    public void broadcastsOfAnotherPlaylistIgnoredAndPlayPauseSwitch() throws Exception {
        for (Class<?> screen : SCREENS) {
            service.setPlaylist(otherPlaylist);
            Activity a = start(screen);
            // Every broadcast here is about the other playlist, so the screen must stay idle.
            broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Playing"),
                    new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Other"),
                    new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 5000),
                    new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Other error"));
            assertIdle(a);

            row(a, 0).performClick();
            pump();
            // Once the screen's own playlist is playing, an error message shows in the track
            // title.
            broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Error"));
            assertEquals("Error", text(a, R.id.track_title));
            click(a, R.id.pause);
            assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
            click(a, R.id.play);
            assertTrue(service.isPlaying() && shown(a, R.id.pause) && !shown(a, R.id.play));
            // The service goes on playing, but another playlist: play shows again
            service.setPlaylist(otherPlaylist);
            a = start(screen);
            assertTrue(service.isPlaying() && shown(a, R.id.play) && !shown(a, R.id.pause));
        }
    }

    /** Closes the screen shown before and starts this one from the launcher. */
    private Activity start(Class<?> screen) throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The intent the launcher would send: MAIN in the LAUNCHER category, naming the screen
        // class.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) screen;
        // setup() runs create, start and resume; pump() then handles the commands the screen sent.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        pump();
        return controller.get();
    }

    /** Hands every start command sent so far to its service, until none is left. */
    private void pump() throws Exception {
        // Idled first so work already posted gets to send its start commands.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each recorded command as it is read.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                Service manager = managers.get(name);
                // Made on first use and reused for every later command to that manager during the
                // test.
                if (manager == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> managerClass = (Class<? extends Service>) Class.forName(name);
                    manager = Robolectric.buildService(managerClass).create().get();
                    managers.put(name, manager);
                }
                manager.onStartCommand(intent, 0, 1);
                // This manager's worker is never paused, so idling it runs the command just
                // queued.
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
            // Main-looper work may send further commands, which the loop then picks up until none
            // are left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void broadcast(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }
        pump();
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        pump();
    }

    private void select(Activity a, int id) throws Exception {
        menu(a).performIdentifierAction(id, 0);
        pump();
    }

    private Menu menu(Activity a) {
        // Idled first so pending menu updates are applied before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the overflow menu, which prepares it, and reads the item's check mark. */
    private boolean checked(Activity a, int id) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // The overflow menu is opened only long enough to read the check mark, then closed.
        toolbar.showOverflowMenu();
        boolean checked = menu(a).findItem(id).isChecked();
        toolbar.hideOverflowMenu();
        return checked;
    }

    private int repeatIcon(Activity a) {
        // The drawable resource the repeat indicator's image was created from.
        return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private void assertIdle(Activity a) {
        // Idle means zero elapsed and total time, the no-track title and the play button showing.
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals(app.getString(R.string.no_track), text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
    }

    private int id(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String[] array(Class<?> screen, String kind) {
        return app.getResources().getStringArray(id(screen.getSimpleName() + "_track_" + kind, "array"));
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so the row must be
        // on screen.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean marked(Activity a, int position) {
        // A row is marked current when its row_current view is visible.
        return row(a, position).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity a, int id) {
        // isShown is true only when the view and all its ancestors are visible.
        return a.findViewById(id).isShown();
    }

    private static String text(Activity a, int id) {
        // Searches the whole window, so views outside the content view are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
