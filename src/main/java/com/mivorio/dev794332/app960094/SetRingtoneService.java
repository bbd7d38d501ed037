package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = addToSharedFolder(item, folder, type);
            } else {
                File target = copyToSharedFolder(item, folder, type);
                soundUri = addToMediaStore(target, item.title, type);
            }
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
     * Before Android 10: copies the track's audio into Ringtones, Notifications or Alarms under the
     * track's file name, e.g. "music/tone.ogg" becomes ".../Ringtones/tone.ogg". A failed copy
     * leaves no file behind.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File target = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

        InputStream in = openAudio(item, folder);
        boolean copied = false;
        try {
            copy(in, new FileOutputStream(target));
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
     * From Android 10 on an app cannot add files to the shared folders itself: the media store
     * makes the file in the type's folder and the audio is written through the entry's uri. A
     * failed copy removes the entry again.
     */
    private Uri addToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        InputStream in = openAudio(item, folder);
        try {
            ContentValues values = getSoundValues(name, item.title, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            boolean copied = false;
            try {
                copy(in, getContentResolver().openOutputStream(soundUri));
                copied = true;
            } finally {
                if (!copied) {
                    getContentResolver().delete(soundUri, null, null);
                }
            }
            return soundUri;
        } finally {
            in.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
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
     * Before Android 10: replaces any media store entry for the file with one flagged for the given
     * type only.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = getSoundValues(file.getName(), title, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return soundUri;
    }

    /**
     * The track's title (the file name when it has none), the MIME type of the file name's
     * extension, and the flag of the given type only.
     */
    private static ContentValues getSoundValues(String name, String title, int type) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
