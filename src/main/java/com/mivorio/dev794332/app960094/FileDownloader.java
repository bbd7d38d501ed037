/*
 * An IntentService that downloads a URI to a file, one request at a time on its worker thread, and
 * reports each stage as a local broadcast carrying the request's extras. Cancel requests are
 * handled at once in onStartCommand on the main thread, which sets the volatile cancelled flags on
 * the service and on the current ProgressBroadcaster. onHandleIntent skips those requests. For a
 * download it records fromUri and timestamp, then calls downloadFile. downloadFile holds a Wi-Fi
 * lock while HttpDownloader writes the file, and the broadcaster sends progress and hands the
 * cancel flag back to the downloader.
 */
package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every send method uses this manager, so broadcasts can only be sent once onCreate has run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A download still running on the worker thread sees these flags at its next progress
    // callback.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Ignore cancel requests older than the current download.
        boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
        // A null URI cancels whatever is running, and an empty one cancels nothing. Otherwise the
        // URI must match the running download. For example, if the running download's timestamp is
        // 1000, a cancel stamped 900 is ignored, while 1000 or 0 is accepted. A flag set while
        // idle is cleared by the next download.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          // Reports the running download's URI, not the one in the cancel request, which may be
          // null. The service goes on with the downloads queued behind it.
          sendCancelled(this.fromUri, intent);
        }
      }
    }
    // The superclass queues every intent, including cancels, for onHandleIntent, which is why that
    // method filters them out.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request was handled in onStartCommand and only passes through here.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    // A cancel of an earlier download does not carry over.
    cancelled = false;
    // Stored in volatile fields so that onStartCommand on the main thread can compare a cancel
    // request against the running download.
    final String fromUri = this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Without the extra, an existing file is replaced.
    final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri != null && toPath != null) {
      File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the file result, so a download stopped by cancellation, which
      // onStartCommand has reported, is not reported as downloaded.
      if (!cancelled && file != null) {
        sendDownloaded(fromUri, file.getAbsolutePath(), intent);
      }
    } else {
      // Sent when either the source URI or the target path is missing; fromUri may itself be null
      // here.
      sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  /**
   * Returns the target file on success, or when an existing file is kept. Returns null after
   * sending ERROR for an IOException. An IllegalArgumentException is not caught here.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    if (fromUri == null || toPath == null) return null;
    File tofile = new File(toPath);

    if (tofile.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename != null) {
        tofile = new File(tofile, filename);
      } else {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
    }

    if (!overwrite && tofile.exists()) {
      // No request is made and no DOWNLOADING is sent, yet the caller still reports this existing
      // file as downloaded.
      return tofile;
    }

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees the lock however many
        // acquires happened.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          // Acquire failures are only logged, and the download proceeds without the lock.
          e.printStackTrace();
        }
      }
      sendDownloading(fromUri, tofile.getAbsolutePath(), intent);
      // A fresh listener for each download, published through a volatile field so a cancel reaches
      // the one currently running. It holds its own copy of the intent.
      progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
      HttpDownloader.download(fromUri, tofile, acceptHeader, unacceptableMimeTypes, progressListener);
      return tofile;
    } catch (IOException iox) {
      iox.printStackTrace();
      sendError(fromUri, iox.getMessage(), intent);
    } finally {
      // Runs on success, IOException or any runtime exception, so the lock is not left held.
      if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }
    return null;
  }

  /**
   * Callback handed to HttpDownloader that sets the progress interval, turns progress into
   * broadcasts and passes back the cancel flag.
   */
  final class ProgressBroadcaster implements HttpDownloader.DownloadCallback {
    private String fromUri;

    private long totalBytes;
    volatile boolean cancelled;
    private Intent sourceIntent;

    ProgressBroadcaster(String fromUri, Intent sourceIntent) {
      this.fromUri = fromUri;
      this.sourceIntent = sourceIntent;
    }

    @Override
    public final int getChunkSize() {
      // 5% of the total with a 2 MiB floor. A 100,000,000-byte file gives 5,000,000, while a
      // 10,000,000-byte file, or a total of 0 before setTotalBytes, gives 2,097,152.
      return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      // Once cancelled, no more progress is broadcast, and true is returned to the downloader.
      if (!cancelled) {
        sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
      }
      return cancelled;
    }
  }

  /**
   * Written on the worker thread and read on the main thread, hence volatile.
   */
  volatile ProgressBroadcaster progressListener;
  private volatile String fromUri;
  private volatile long timestamp;
  private volatile boolean cancelled;

  LocalBroadcastManager broadcastManager;

  private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Request extras are copied first, so the values put below overwrite any same-named keys.
    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendCancelled(String fromUri, Intent sourceIntent) {
    final Intent intent = new Intent();

    intent.setAction(FileDownloader.ACTION_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());

    // The running download's URI, possibly null or the last finished one if nothing is running.
    intent.putExtra(EXTRA_FROM_URI, fromUri);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendDownloading(String fromUri, String toPath, Intent sourceIntent) {
    final Intent intent = new Intent();

    intent.setAction(FileDownloader.ACTION_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendDownloaded(String fromUri, String toPath, Intent sourceIntent) {
    final Intent intent = new Intent();

    intent.setAction(FileDownloader.ACTION_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
    final Intent intent = new Intent();

    intent.setAction(FileDownloader.ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());

    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast actions, sent only through LocalBroadcastManager, so receivers must register there.
   */
  public static final String ACTION_DOWNLOADING  = "com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADING";
  public static final String ACTION_DOWNLOADED   = "com.mivorio.dev794332.app960094.FileDownloader.broadcast.DOWNLOADED";
  public static final String ACTION_CANCELLED    = "com.mivorio.dev794332.app960094.FileDownloader.broadcast.CANCELLED";
  public static final String ACTION_ERROR        = "com.mivorio.dev794332.app960094.FileDownloader.broadcast.ERROR";
  public static final String ACTION_PROGRESS     = "com.mivorio.dev794332.app960094.FileDownloader.broadcast.PROGRESS";

  /**
   * Extra keys shared by requests to the service and by its broadcasts.
   */
  public static final String EXTRA_FROM_URI      = "com.mivorio.dev794332.app960094.extra.FROM_URI";
  public static final String EXTRA_TO_PATH       = "com.mivorio.dev794332.app960094.extra.TO_PATH";
  public static final String EXTRA_TIMESTAMP     = "com.mivorio.dev794332.app960094.extra.TIMESTAMP";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app960094.extra.ERROR_MESSAGE";
  public static final String EXTRA_PROGRESS_BYTES= "com.mivorio.dev794332.app960094.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES   = "com.mivorio.dev794332.app960094.extra.TOTAL_BYTES";
  public static final String EXTRA_OVERWRITE     = "com.mivorio.dev794332.app960094.extra.OVERWRITE";
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app960094.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app960094.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Intent action that asks the service to cancel a download instead of starting one.
   */
  public static final String ACTION_CANCEL = "com.mivorio.dev794332.app960094.FileDownloader.action.CANCEL";
}
