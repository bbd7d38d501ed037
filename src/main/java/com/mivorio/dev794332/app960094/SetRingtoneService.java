package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio is
 * copied into the shared folder for that type, registered in the media store and set as the
 * default. RINGTONE_SET is broadcast locally when done, ERROR with a message when not.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev794332.app960094.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev794332.app960094.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app960094.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE";

    // The cache map the screens make current in AudioCacheService
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null || item.uri == null) {
                throw new IOException("No track to set");
            }
            File target = copyToSharedFolder(item, folder, type);
            Uri soundUri = addToMediaStore(target, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Copies the track's audio into Ringtones, Notifications or Alarms under the track's file name,
     * e.g. "music/tone.ogg" becomes ".../Ringtones/tone.ogg". A failed copy leaves no file behind.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File target = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

        InputStream in = openAudio(item, folder);
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (!copied) {
                target.delete();
            }
        }
        return target;
    }

    /**
     * An asset is read from the playlist's folder; a remote track from the file it was cached to,
     * if there is one, or else from its url.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3", as the screens open it.
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            File cached = new File(cacheMap.getPath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Replaces any media store entry for the file with one flagged for the given type only.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return soundUri;
    }
}
