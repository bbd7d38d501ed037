/*
 * Robolectric tests that set a track from Audio614177's context menu as a ringtone, notification
 * or alarm sound, then run the SetRingtoneService the screen started. Each test checks the media
 * store row behind the default sound's URI, the toasts, and the local broadcasts the service sent.
 * setUp mounts storage, grants the write permission and builds the activity. It also records
 * broadcast action suffixes into a list that each test starts empty, and starts a loopback HTTP
 * server for remote tracks. The helpers build a row's context menu, pick an entry by title, and
 * drain the started services so each call sees only the intents since the last one.
 */
package com.mivorio.dev794332.app960094;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: setting a track as a sound from the context menu of Audio614177's rows. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Broadcast actions start with this; the receiver strips it, so PREFIX + "ERROR" is recorded
     * as "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev794332.app960094.SetRingtoneService.";
    /**
     * Body served for /tone.wav; the remote test expects a saved file of exactly its 7 bytes.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio614177 screen;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Storage starts mounted; refusesWhatCannotBeSet unmounts it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.bindReal(AudioCacheService.class, AudioService.class);
        // The activity is built only after the storage, permission and service setup above, so it
        // starts with that state already in place.
        screen = Robolectric.buildActivity(Audio614177.class).setup().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, so the list prints as e.g. "[RINGTONE_SET, ERROR]".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Port 0 lets the system pick a free port; the remote test reads it back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request for /missing.wav gets the server's default
        // 404 reply.
        server.createContext("/tone.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, TONE.length);
                exchange.getResponseBody().write(TONE);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once, freeing the port before the next test binds a new one.
        server.stop(0);
    }

    /** The track's context menu as a long press builds it. */
    private Menu menu(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(int track, int titleId) {
        Menu menu = menu(track);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // A null result means no entry has that title; refusesWhatCannotBeSet relies on this to
        // see that the ringtone entry is gone.
        return null;
    }

    private void choose(int track, int titleId) {
        screen.onContextItemSelected(entry(track, titleId));
        // Idling the main looper runs work the selection posted, such as showing a dialog or toast
        // or starting the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SetRingtoneService the screen started, if it started one; returns whether it did. */
    private boolean runService() {
        Intent intent = null;
        // Drains every queued start and keeps the last SetRingtoneService intent, so a later call
        // cannot pick up an older one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(next.getComponent().getClassName())) {
                intent = next;
            }
        }
        if (intent == null) {
            return false;
        }
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create()
                .startCommand(0, 1).get();
        // The service's work runs on the looper read from its mServiceLooper field, so that looper
        // is idled first; idling the main looper next delivers the broadcasts the work sent.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail, which sends the screen to its
        // permission dialog.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Job 1: each entry copies an asset track into its folder and makes it that type's default. */
    @Test
    public void setsAssetTrackAsEachTypeOfSound() throws Exception {
        // The arrays are parallel: track i is set through title i and must become the default of
        // type i, in folder i, with flag i.
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] files = screen.getResources().getStringArray(R.array.Audio614177_track_files);
        String[] trackTitles = screen.getResources().getStringArray(R.array.Audio614177_track_titles);
        for (int i = 0; i < 3; i++) {
            choose(i, titles[i]);
            assertTrue(runService());
            Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    null, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
            // The saved file's size must equal the bundled asset's length, which shows the whole
            // asset was copied.
            assertEquals(screen.getAssets().openFd("audio/" + files[i]).getLength(), file.length());
            assertEquals(trackTitles[i], row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            // Exactly one flag is set; for i = 1 it expects IS_NOTIFICATION 1 and IS_RINGTONE and
            // IS_ALARM 0.
            for (int f = 0; f < 3; f++) {
                assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndex(flags[f])));
            }
            row.close();
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    /** Job 2: without write-settings permission the request dialog leads to the settings screen. */
    @Test
    public void asksForWriteSettingsPermission() {
        allowWriteSettings(false);
        // First pass returns from settings still denied, second pass returns allowed.
        for (boolean allowedThere : new boolean[] {false, true}) {
            choose(0, R.string.audio_context_menu_notification_sound);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(50, request.requestCode);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
            // No service may start while the screen waits for the settings result.
            assertFalse(runService());
            allowWriteSettings(allowedThere);
            // The result code is always RESULT_CANCELED, so only the permission state on return
            // decides whether the sound is set.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            // Returning without the permission drops the request; with it the sound is set
            assertEquals(allowedThere, runService());
            // Denies again so the next pass, and the alarm case below, reach the dialog.
            allowWriteSettings(false);
        }
        choose(1, R.string.audio_context_menu_alarm_sound);
        // Cancelling the dialog must open no settings screen and drop the request, so the later
        // result under code 50 starts nothing even with permission.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        allowWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertFalse(runService());
        // Only the allowed pass of the loop set a sound.
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    /** Job 3: live streams, missing storage and devices that are no phone are refused. */
    @Test
    public void refusesWhatCannotBeSet() {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // Turns track 0 into a live stream, which the screen must refuse with a toast naming the
        // sound type.
        playlist.getItem(0).type = AudioItem.Type.STREAM;
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertFalse(runService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Track 1 is left unchanged, so the refusal comes only from the unmounted storage.
        choose(1, R.string.audio_context_menu_ringtone);
        assertFalse(runService());
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        assertNotNull(entry(1, R.string.audio_context_menu_ringtone));
        // PHONE_TYPE_NONE must remove the ringtone entry but keep the notification entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, R.string.audio_context_menu_ringtone));
        assertNotNull(entry(1, R.string.audio_context_menu_notification_sound));
        // None of the refused requests reached the service.
        assertTrue(broadcasts.isEmpty());
    }

    /** Job 4 and the remote branch: a remote file is fetched; one that cannot be read gives ERROR. */
    @Test
    public void remoteTrackIsFetchedAndUnreadableOneFails() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // Both tracks become remote files on the local server; track 1's path has no handler.
        playlist.getItem(0).type = AudioItem.Type.FILE;
        playlist.getItem(0).uri = base + "tone.wav";
        playlist.getItem(1).type = AudioItem.Type.FILE;
        playlist.getItem(1).uri = base + "missing.wav";
        choose(0, R.string.audio_context_menu_ringtone);
        assertTrue(runService());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(set, null, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        // The downloaded file holds exactly the 7 served bytes.
        assertEquals(TONE.length, file.length());

        choose(1, R.string.audio_context_menu_ringtone);
        // The service still starts for the missing file; the failed fetch gives ERROR instead of
        // RINGTONE_SET.
        assertTrue(runService());
        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
        // The default ringtone stays the one set from track 0.
        assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The folder still holds only the first file, so the failed download left no file behind.
        assertArrayEquals(new String[] {file.getName()}, file.getParentFile().list());
    }
}
