/*
 * Drives AudioCacheService as a screen would, then runs each IntentService it starts by hand, the
 * way the system would. command() delivers an action intent and idles the main looper. begin()
 * builds the next started service from its intent. finish() idles that service's worker looper and
 * then the main looper, so its local broadcasts reach the receiver. The receiver records every
 * broadcast in got and, at each FileDownloader progress broadcast, snapshots the download
 * notification; all, last and statuses query that record. The loopback server counts requests,
 * keeps the last Accept header and holds /slow answers on the release latch, which tearDown opens
 * so no handler stays blocked.
 */
package com.mivorio.dev794332.app960094;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev794332.app960094.CacheItem.CacheItemStatus.CANCELLED;
import static com.mivorio.dev794332.app960094.CacheItem.CacheItemStatus.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through AudioCacheService as the screens use it: its intents and calls, with
 * FileDownloader and the loader, saver and updater run as the system would run the services it
 * starts. Files come from a loopback server: /err answers 500, /html text/html, /slow sends 3 MiB
 * and waits for the test before the other 3 MiB, anything else 1000 bytes of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by every action and extra name used below.
     */
    private static final String P = "com.mivorio.dev794332.app960094.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String X = P + "extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Requests served; cachedUrlIsNotFetchedAgain uses it to prove a cached URL is not fetched
     * twice.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * One count: opening it frees every /slow handler at once, including any a test never released
     * itself.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    /**
     * The notification as it stood at the latest progress broadcast; beginSlow waits for it to
     * become non-null.
     */
    private Notification progressShown;
    private ServiceController<AudioCacheService> ctl;
    private AudioCacheService svc;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // got keeps every broadcast in arrival order, and last() relies on that order.
            got.add(intent);
            if ((FD + "PROGRESS").equals(intent.getAction())) {
                progressShown = shown();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager's instance outlives a test's application, with the receivers of
        // services earlier tests left running: each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any AsyncTask started by the code under test runs inline on the calling thread, so it
        // has finished before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes any free loopback port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets a /slow handler block on release while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            String path = ex.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length for /slow is 6 MiB (6 << 20) and covers both halves, so the
            // client keeps waiting after the first 3 MiB.
            ex.sendResponseHeaders(path.startsWith("/err") ? 500 : 200, slow ? 6 << 20 : 1000);
            try (OutputStream out = ex.getResponseBody()) {
                // Ordinary paths send 1000 bytes, which downloadArrivesInCacheAndAutoplays expects
                // as both the file size and the progress maximum.
                out.write(new byte[slow ? 3 << 20 : 1000]);
                out.flush();
                if (slow) {
                    release.await();
                    out.write(new byte[3 << 20]);
                }
            } catch (Exception e) {
                // The client hung up.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opened before the server stops, so a handler blocked on /slow can return.
        release.countDown();
        server.stop(0);
        if (ctl != null) {
            ctl.destroy();
        }
    }

    /** Creates the cache service, then listens (after it) to its broadcasts and FileDownloader's. */
    private AudioCacheService start() {
        // create() without a start intent; commands arrive later through command() or by
        // redelivering the started intents.
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        svc = ctl.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        // A broadcast carrying the DEFAULT category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration when start() runs again in one test, so
        // no broadcast is recorded twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return svc;
    }

    /** Sends an AudioCache action intent, as the screens do. */
    private void command(String action, String uri) {
        // Flags 0 and start id 1; idling afterwards delivers the broadcasts the command posted.
        ctl.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next IntentService the app started, with its intent. */
    @SuppressWarnings("unchecked")
    private ServiceController<IntentService> begin() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The started intent names its class, so this one helper builds whichever IntentService
        // the app started.
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the service's worker, then delivers the broadcasts on the main thread. */
    private void finish(ServiceController<IntentService> service) {
        // IntentService handles intents on its own HandlerThread looper, kept in mServiceLooper;
        // idling it runs onHandleIntent, and idling the main looper then delivers the broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next download, of a /slow URL, and waits until its first progress is shown. */
    private ServiceController<IntentService> beginSlow() throws Exception {
        ServiceController<IntentService> downloader = begin();
        // The download runs on the service's worker thread while this thread sleeps. Polling lasts
        // at most about 10 s (1000 × 10 ms), and each idle delivers the progress broadcasts posted
        // so far.
        for (int i = 0; i < 1000 && progressShown == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return downloader;
    }

    private void runNext() throws Exception {
        finish(begin());
    }

    /** Runs every service started so far, and those they start. */
    private void drain() throws Exception {
        // peek leaves the intent queued for runNext to take; services started while one runs join
        // the queue and are run on a later pass.
        while (shadowOf(app).peekNextStartedService() != null) {
            runNext();
        }
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the download notification with this id has been cancelled; tests use this to
        // check it is gone.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = all(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * The STATUS values broadcast for one URL, in arrival order.
     */
    private List<String> statuses(String url) {
        List<String> found = new ArrayList<>();
        for (Intent intent : all(CACHE + "STATUS_CHANGE")) {
            if (url.equals(intent.getStringExtra(X + "FILE"))) {
                found.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return found;
    }

    private void later() {
        // Moves the shadow clock on one second, so each background step happens at a distinct
        // time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    // Job 1
    @Test
    public void downloadArrivesInCacheAndAutoplays() throws Exception {
        start();
        String url = base + "/music/track.mp3";
        // The autoplay PendingIntent targets AudioService, so its sending shows up as a started
        // service with action PLAY.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("PLAY", null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        ctl.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // The notification is shown when the download is queued, before the downloader runs.
        assertNotNull(shown());
        runNext();
        File file = new File(svc.getCachePath(url));
        assertEquals(new File(svc.getCurrentCache()), file.getParentFile());
        assertEquals(1000, file.length());
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(svc.isCached(url));
        assertEquals(file.getAbsolutePath(), last(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
        // The snapshot from the last progress broadcast shows 1000 of 1000 bytes.
        assertEquals(1000, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1000, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // With no download left running, the notification is gone.
        assertNull(shown());
    }

    // Job 2
    @Test
    public void cachedUrlIsNotFetchedAgain() throws Exception {
        start();
        String url = base + "/music/again.mp3";
        command("DOWNLOAD", url);
        runNext();
        command("DOWNLOAD", url);
        // The second request is answered from the cache: no downloader starts and the server saw
        // only the first request.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
        assertEquals(svc.getCachePath(url), last(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    }

    // Job 3
    @Test
    public void deleteRemovesTheFile() throws Exception {
        start();
        String url = base + "/music/gone.mp3";
        command("DOWNLOAD", url);
        runNext();
        String path = svc.getCachePath(url);
        command("DELETE", url);
        assertFalse(new File(path).exists());
        assertEquals(path, last(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(svc.isCached(url));
    }

    // Job 4
    @Test
    public void refusedAnswersFailAndCancelStops() throws Exception {
        start();
        // A 500 status and a text/html body each end in an ERROR broadcast, an item in ERROR
        // status and no file at its cache path.
        for (String url : new String[] {base + "/err/a.mp3", base + "/html/a.mp3"}) {
            command("DOWNLOAD", url);
            runNext();
            assertEquals(url, last(FD + "ERROR").getStringExtra(X + "FROM_URI"));
            assertEquals(ERROR, svc.getCacheItem(url).status);
            assertFalse(new File(svc.getCachePath(url)).exists());
        }
        String url = base + "/slow/a.mp3";
        command("DOWNLOAD", url);
        ServiceController<IntentService> downloader = beginSlow();
        // cancelDownload queues a start intent; it is delivered to the downloader already running,
        // as start id 2, while the first 3 MiB are read.
        svc.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the server lets the blocked read return, so the cancelled download can end.
        release.countDown();
        finish(downloader);
        assertEquals(url, last(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
        // Still only the two errors from the loop: the cancel added no ERROR broadcast.
        assertEquals(2, all(FD + "ERROR").size());
        assertEquals(CANCELLED, svc.getCacheItem(url).status);
        assertFalse(new File(svc.getCachePath(url)).exists());
        assertNull(shown());
    }

    // Job 5
    @Test
    public void mapSurvivesTheServiceAndOldFilesMergeOnce() throws Exception {
        start();
        String url = base + "/music/kept.mp3";
        command("DOWNLOAD", url);
        runNext();
        // Switching the current cache file starts a service that runNext runs; the URL is still
        // cached afterwards.
        svc.setCurrentCache("j5a.dat");
        runNext();
        assertTrue(svc.isCached(url));
        svc.setCurrentCache("j5b.dat");
        drain();
        // The earlier file j5a.dat stays on disk after the switch to j5b.dat.
        assertTrue(app.getFileStreamPath("j5a.dat").exists());
        ctl.destroy();
        drain();
        // Nothing is left in memory for j5a.dat, so the restart below has to rebuild the map from
        // the file.
        AudioCacheService.putCacheMap("j5a.dat", null);

        start().setCurrentCache("j5a.dat");
        drain();
        assertTrue(svc.isCached(url));
        ctl.destroy();
        drain();

        // The new file j5c.dat has no entry for the URL until mergeAndDelete brings in j5a.dat's
        // entries and deletes that file.
        start().setCurrentCache("j5c.dat");
        drain();
        assertFalse(svc.isCached(url));
        svc.mergeAndDelete("j5a.dat");
        drain();
        assertTrue(svc.isCached(url));
        assertFalse(app.getFileStreamPath("j5a.dat").exists());
        // Merging the now-deleted file again starts no service.
        svc.mergeAndDelete("j5a.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Job 6
    @Test
    public void lateDownloadIsRecordedInItsOwnFile() throws Exception {
        start().setCurrentCache("j6a.dat");
        // The load started by setCurrentCache runs before the download is queued.
        runNext();
        String url = base + "/music/late.mp3";
        command("DOWNLOAD", url);
        // The current file changes while the download is only queued; the result still goes to
        // j6a.dat, the file current when it was asked for, not to j6b.dat.
        svc.setCurrentCache("j6b.dat");
        drain();
        assertFalse(svc.isCached(url));
        assertEquals(url, last(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertNull(shown());
        // Reloading j6a.dat from disk shows that the download was recorded there.
        AudioCacheService.putCacheMap("j6a.dat", null);
        svc.setCurrentCache("j6a.dat");
        drain();
        assertTrue(svc.isCached(url));
    }

    // The activeDownloads count keeps the notification while any download runs, and only while.
    @Test
    public void notificationLastsWhileDownloadsRun() throws Exception {
        start();
        String cached = base + "/r/cached.mp3";
        command("DOWNLOAD", cached);
        runNext();
        // The cached URL is answered at once and the repeated one.mp3 adds no second download, so
        // only two downloaders run.
        command("DOWNLOAD", cached);
        command("DOWNLOAD", base + "/r/one.mp3");
        command("DOWNLOAD", base + "/r/one.mp3");
        command("DOWNLOAD", base + "/r/two.mp3");
        runNext();
        // two.mp3 is still queued, so the notification stays.
        assertNotNull(shown());
        runNext();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shown());
    }

    // SAVE_CACHE with ONLY_IF_CHANGED, as sent when the app goes to the background.
    @Test
    public void backgroundSavesOnlyChanges() throws Exception {
        start().setCurrentCache("r2.dat");
        runNext();
        later();
        // onBackground asks for a save; with nothing changed since the load, delivering it starts
        // no saver.
        ForegroundTracker.onBackground(app);
        ctl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // A status change makes the next background save start a saver, which writes r2.dat.
        svc.setCacheStatus(base + "/r/played.mp3", CacheItem.CacheItemStatus.PLAYING);
        later();
        ForegroundTracker.onBackground(app);
        ctl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        runNext();
        assertTrue(app.getFileStreamPath("r2.dat").exists());
        later();
        ForegroundTracker.onBackground(app);
        // Nothing changed since that save, so none is started.
        ctl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // A change made while a save runs is saved by the next one
        svc.setCacheStatus(base + "/r/played.mp3", CacheItem.CacheItemStatus.STOPPED);
        later();
        ForegroundTracker.onBackground(app);
        ctl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        ServiceController<IntentService> saver = begin();
        // The saver's worker writes the file, but its completion still waits on the main looper;
        // the status changes at a later time, before that completion is delivered.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        later();
        svc.setCacheStatus(base + "/r/played.mp3", CacheItem.CacheItemStatus.PLAYING);
        later();
        shadowOf(Looper.getMainLooper()).idle();
        ForegroundTracker.onBackground(app);
        ctl.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The change made after the save began counts as unsaved, so a new saver is started.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    // A cancel with no extras stops the running download once; the queued one still downloads.
    @Test
    public void cancelLeavesQueuedDownloads() throws Exception {
        start();
        String slow = base + "/slow/d.mp3";
        String next = base + "/music/next.mp3";
        command("DOWNLOAD", slow);
        ServiceController<IntentService> downloader = beginSlow();
        command("DOWNLOAD", next);
        // next.mp3's download is queued behind the running one on the same downloader, as start id
        // 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A cancel with no URL or time stops whichever download is running.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The downloader has not stopped itself, since next.mp3 is still queued on it.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        release.countDown();
        finish(downloader);
        assertEquals(1, all(FD + "CANCELLED").size());
        assertEquals(CANCELLED, svc.getCacheItem(slow).status);
        assertTrue(svc.isCached(next));
        assertNull(shown());
    }

    // FileDownloader cancels only the running URL, and only with a time not older than its start.
    @Test
    public void cancelMatchesUrlAndTime() throws Exception {
        start();
        String url = base + "/slow/b.mp3";
        command("DOWNLOAD", url);
        // peek reads the TIMESTAMP the cache put on the download intent without taking the intent
        // off the queue.
        long time = shadowOf(app).peekNextStartedService().getLongExtra(X + "TIMESTAMP", 0);
        ServiceController<IntentService> downloader = beginSlow();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The right time with another URL: ignored.
        downloader.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow/c.mp3")
                .putExtra(X + "TIMESTAMP", time)).startCommand(0, 2);
        // The right URL with a time 1 ms before the start: ignored.
        downloader.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TIMESTAMP", time - 1)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(all(FD + "CANCELLED").isEmpty());
        // The right URL with a later time: this cancel takes effect.
        downloader.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TIMESTAMP", time + 1000)).startCommand(0, 4);
        release.countDown();
        finish(downloader);
        assertEquals(url, last(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
        assertTrue(all(FD + "ERROR").isEmpty());
        assertEquals(CANCELLED, svc.getCacheItem(url).status);
    }
}
