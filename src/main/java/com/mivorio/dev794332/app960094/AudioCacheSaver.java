package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under a filename (AudioCacheService.putCacheMap) to that file in
 * the app's files folder, one request at a time. It is started as a foreground service. The result
 * goes out as a local broadcast carrying the filename.
 */
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_PREFIX        = "com.mivorio.dev794332.app960094.AudioCacheSaver.";

    public static final String BROADCAST_SAVED      = ACTION_PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_CANCELLED  = ACTION_PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME       = "com.mivorio.dev794332.app960094.extra.FILENAME";

    /**
     * The channel AudioCacheService creates.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Set on the main thread in onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result;
        if (cacheMap == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                cacheMap.save(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        sendResult(this, result, intent);
    }

    /**
     * Every start came from startForegroundService, so each one enters the foreground, with the
     * "saving cache" notification under the given id. The notification goes when the service
     * stops. AudioCacheUpdater enters the foreground the same way.
     */
    static void enterForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }

    /**
     * Sends the result of a request as a local broadcast that carries all extras of the request,
     * as AudioCacheLoader and AudioCacheUpdater do too.
     */
    static void sendResult(Context context, String result, Intent request) {
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
