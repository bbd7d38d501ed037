/*
 * Drives the track-info flow of the playlist screens end to end under Robolectric. open builds a
 * screen and drains its main looper. item and stream rewrite a playlist entry in place so it
 * points at a loopback HttpServer, and tag registers metadata with the shadow retriever under the
 * key the setUp transform produces. trackInfo long-presses a row, picks the first context-menu
 * item, waits for the activity's currentTask and returns the latest dialog. The server counts hits
 * and answers from the volatile page and gate fields, which tests set before asking.
 * ShadowManagedDialogs hands managed-dialog calls to Activity's own code, so dismissal and restore
 * across recreate run as on a device.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The long-press "Track info" dialog of the playlist screens, from the context menu to the dialog
 * or toast, with status pages served from a loopback server and tags given to the shadow
 * retriever.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are built with this separator. For example, a stream's title is
     * the track title, two separators, then the song.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * A new server is created for each test on a free loopback port, and stream() reads its
     * address to build URIs.
     */
    private HttpServer server;
    /**
     * Only request paths under /7.html reach the handler. The stream URIs use other paths such as
     * /live, so each hit is a status-page request; test 3 gets 1 hit for a stream at /live.
     */
    private final AtomicInteger hits = new AtomicInteger();
    // The body of /7.html; null answers 404
    private volatile String page;
    // When set, the server holds its answer until it opens
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        Host.bindReal(AudioCacheService.class, AudioService.class);
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's thread rather than the main looper. That is why page
        // and gate are volatile, so it sees values the test thread set.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Holding the answer keeps a fetch in flight long enough for a test to cancel it.
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                // This restores the interrupt flag and still answers, so the client is never left
                // without a response.
                Thread.currentThread().interrupt();
            }
            String body = page;
            byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            // A null page gives 404 with no body. For sendResponseHeaders, -1 means no body and 0
            // would mean chunked, so an empty body must use -1. For example, "1,1,1,1,1,1,Song" is
            // sent as 200 with its 17 bytes.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // An asset's descriptor is known to the shadow retriever by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // This releases a handler still parked in await, so its thread does not stay blocked after
        // the server stops.
        if (gate != null) gate.countDown();
        // A delay of 0 closes at once without waiting for open exchanges.
        server.stop(0);
        // This undoes the descriptor transform installed in setUp.
        DataSource.reset();
    }

    // 1: an asset track shows its title and description; its tags are Audio614185's (job 6)
    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        tag("tone_a3_220hz.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Activity screen = open(Audio614177.class).get();
        // Row 0 is an asset track, so no request is made and the latest dialog is the info dialog
        // itself.
        Dialog dialog = trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("A3 (220 Hz)", text(dialog, R.id.title_text));
        assertEquals("A two-second sine tone at 220 Hz", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_heading,
                R.id.shoutcast_text}) {
            // The tag sections stay hidden on this screen even though an artist tag exists for
            // this asset.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    // 2: a live stream shows its status lines and the song title under the track's title
    @Test
    public void liveStreamShowsStatusAndSong() throws Exception {
        // The fields, in order, are 12 listeners, 1 for online, 40 peak, 100 maximum, 9 unique and
        // 128 kbps, then the song. The assertion below expects "&amp;" decoded to "&" and the HTML
        // wrapper dropped.
        page = "<html><body>12,1,40,100,9,128,Artist &amp; Band - Song</body></html>";
        Activity screen = open(Audio614177.class).get();
        // The stream's own path is never requested; its status comes from /7.html on the same host
        // and port.
        stream(item(screen, 1), "/;stream.mp3");
        Dialog dialog = trackInfo(screen, 1);
        assertEquals("C4 (262 Hz)" + NL + NL + "Artist & Band - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    // 3: a failed status page gives no_track_metadata; the next request shows the dialog unfetched
    @Test
    public void failedStatusPageIsNotFetchedAgain() throws Exception {
        Activity screen = open(Audio614177.class).get();
        // page is still null, so the status request gets 404.
        stream(item(screen, 0), "/live");
        // The dialog returned is the progress dialog, since no info dialog follows the failed
        // fetch.
        Dialog progress = trackInfo(screen, 0);
        assertEquals(screen.getString(R.string.no_track_metadata), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(1, hits.get());
        // hits stays at 1, so the second request shows the info dialog without fetching, and with
        // the status section hidden.
        Dialog dialog = trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals(1, hits.get());
        assertEquals("A3 (220 Hz)", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // 4: a missing asset gives the error toast and no dialog
    @Test
    public void missingAssetShowsErrorToast() throws Exception {
        Activity screen = open(Audio614177.class).get();
        // No asset with this name exists, so the asset lookup fails before any dialog beyond the
        // progress one.
        item(screen, 0).uri = "missing.wav";
        Dialog dialog = trackInfo(screen, 0);
        assertEquals(screen.getString(R.string.error_unable_to_find_asset_file), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
    }

    // 5: cancelling the progress dialog cancels the fetch; a shown dialog survives a rotation
    @Test
    public void cancelStopsFetchAndDialogSurvivesRotation() throws Exception {
        // With the gate closed, the fetch stays in flight. menu is called instead of trackInfo
        // because trackInfo would poll the held task for about 10 s.
        gate = new CountDownLatch(1);
        page = "1,1,1,1,1,1,Song";
        ActivityController<Audio614177> controller = open(Audio614177.class);
        Activity screen = controller.get();
        stream(item(screen, 1), "/held");
        menu(screen, 1);
        // The task is read right after the menu pick, while its request is held at the gate.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen, "currentTask");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog runs its cancel listener. idle then drains what that
        // posts to the main looper.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        // The gate opens only after the cancel, so the cancelled task finishes its held request
        // and any result is drained.
        gate.countDown();
        waitFor(task);
        // A finished cancelled fetch adds no dialog: the latest one is still the closed progress
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());

        // Row 0 is an asset, so its info dialog appears without touching the server.
        trackInfo(screen, 0);
        // recreate destroys the activity and builds a new one from saved state.
        // ShadowManagedDialogs lets Activity's own code save the shown dialog and show it again,
        // owned by the new instance.
        controller.recreate();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getOwnerActivity() == controller.get());
        assertEquals("A3 (220 Hz)", text(dialog, R.id.title_text));
        assertEquals("A two-second sine tone at 220 Hz", text(dialog, R.id.description_text));
    }

    // 5: a screen recreated during an asset's fetch, while its playlist still loads, tries again
    // without the playlist's folder
    @Test
    public void assetFetchRestartsBeforeThePlaylistLoads() throws Exception {
        // This executor drops every task, so the fetch started by the menu pick never runs and is
        // still pending at recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio614177> controller = open(Audio614177.class);
        menu(controller.get(), 0);
        // STATUS=LOADING is written with a synchronous commit to the preference file named after
        // Audio614177's PlaylistManager, so the recreated screen finds it before its first read.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mivorio.dev794332.app960094.Audio614177.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        idle();
        // The retried fetch ends in the missing-asset toast.
        assertEquals(controller.get().getString(R.string.error_unable_to_find_asset_file), ShadowToast.getTextOfLatestToast());
    }

    // 6: Audio614185 through its helper classes: tags, stream status, a failed page
    @Test
    public void audio614185ShowsTagsAndStreamStatus() throws Exception {
        // Three tags on the A5 asset; Audio614185 shows each one together with its heading.
        tag("tone_a5_880hz.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        tag("tone_a5_880hz.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        tag("tone_a5_880hz.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        Activity screen = open(Audio614185.class).get();
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("A5 (880 Hz)", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("Test", text(dialog, R.id.genre_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
        assertEquals("A two-second sine tone at 880 Hz", text(dialog, R.id.description_text));
        dialog.dismiss();

        page = "3,1,5,50,2,96,Song";
        stream(item(screen, 1), "/ok");
        dialog = trackInfo(screen, 1);
        assertEquals("C6 (1047 Hz)" + NL + NL + "Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: 3 (2 unique)"));
        // For a stream row, the tag sections stay hidden while the status is shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        dialog.dismiss();

        page = null;
        stream(item(screen, 1), "/down");
        // On this screen, a 404 still shows the info dialog without status. The total of 2 hits,
        // over the /ok fetch and both passes, shows the failed page is not fetched on every
        // request.
        for (int i = 0; i < 2; i++) {
            dialog = trackInfo(screen, 1);
            assertTrue(dialog.isShowing());
            assertEquals("C6 (1047 Hz)", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        assertEquals(2, hits.get());
    }

    // Status lines: a short or malformed line is no status; an offline stream; empty sections hidden
    @Test
    public void statusPageRulesAndEmptySections() throws Exception {
        Activity screen = open(Audio614177.class).get();
        // The first line has six fields and no song; the second has "x" where a number belongs.
        // Each gives the progress dialog only, plus the no_track_metadata toast.
        String[] bad = {"12,1,40,100,9,128", "<html><body>12,x,40,100,9,128,Song</body></html>"};
        for (int i = 0; i < bad.length; i++) {
            page = bad[i];
            // Resetting means the toast checked is the one from this pass.
            ShadowToast.reset();
            stream(item(screen, 0), "/bad" + i);
            Dialog dialog = trackInfo(screen, 0);
            assertTrue(dialog instanceof ProgressDialog);
            assertEquals(screen.getString(R.string.no_track_metadata), ShadowToast.getTextOfLatestToast());
        }

        // The trailing comma leaves the song empty, and field 2 of 0 gives "Stream is offline".
        // The head's title is not taken as a field.
        page = "<html><head><title>x</title></head><body>0,0,3,100,2,64,</body></html>";
        AudioItem item = item(screen, 0);
        stream(item, "/offline");
        // A blank title falls back to track_has_no_title, and a blank description hides the whole
        // description section.
        item.title = "";
        item.description = "";
        Dialog dialog = trackInfo(screen, 0);
        assertEquals(screen.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is offline" + NL + "Listeners: 0 (2 unique)"));
        for (int id : new int[]{R.id.description_heading, R.id.description_line, R.id.description_text,
                R.id.artist_heading, R.id.album_line, R.id.year_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        // setup and visible lay out the recycler so rows exist to long-press. idle drains work
        // posted during setup.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup().visible();
        idle();
        return controller;
    }

    private static AudioItem item(Activity screen, int index) {
        // The private playlist field is read by reflection; tests then change the returned item's
        // fields in place.
        return ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(index);
    }

    private void stream(AudioItem item, String path) {
        item.type = AudioItem.Type.STREAM;
        InetSocketAddress address = server.getAddress();
        item.uri = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    private static void tag(String asset, int key, String value) throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + asset);
        // The key is "asset@" plus the asset's offset in the apk, the same string the setUp
        // transform makes from a descriptor. The shadow retriever therefore finds these tags when
        // the app opens the same asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + descriptor.getStartOffset()),
                key, value);
        descriptor.close();
    }

    /** Long-presses the track's row and picks the context menu's "Track info". */
    private static void menu(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The long click must be handled; its context menu then appears as an AlertDialog.
        assertTrue(list.getChildAt(index).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checking that item 0 is "Track info" makes a reordered menu fail here rather than in a
        // later assertion.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle()));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
    }

    /** Asks for a track's info and waits for the fetch to end; returns the last dialog shown. */
    private static Dialog trackInfo(Activity screen, int index) throws Exception {
        menu(screen, index);
        // currentTask is the fetch the menu pick started; waitFor polls it for up to about 10 s.
        waitFor((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "currentTask"));
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(AsyncTask<?, ?, ?> task) throws Exception {
        // This polls up to 500 times at 20 ms, about 10 s. A null task skips the loop. Each round
        // idles the main looper, since AsyncTask delivers results there.
        for (int i = 0; i < 500 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(20);
        }
        // A final idle runs the result posted by a task that just finished.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        // The view under the id is assumed to be a TextView; null text reads as "null".
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /**
     * Managed dialogs as Activity itself keeps them (ShadowActivity's own neither dismisses a
     * removed dialog nor saves a shown one for the recreated screen).
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Dialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
