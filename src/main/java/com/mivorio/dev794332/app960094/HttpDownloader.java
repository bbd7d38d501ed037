package com.mivorio.dev794332.app960094;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        /**
         * Asked once the total is known: progress is reported after every this many bytes.
         */
        int getChunkSize();

        /**
         * @param totalBytes The length the server announces, or 0 when it announces none
         */
        void setTotalBytes(long totalBytes);

        /**
         * @param progressBytes The bytes written so far
         * @return True to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads a URL into a file. An HTTP error status or a content type among the refused ones
     * throws an IOException and leaves no file. A download stopped by the callback returns
     * normally and deletes the part already written.
     *
     * @param fromUri               The URL to fetch
     * @param to                    The file to write
     * @param acceptHeader          The Accept header to send
     * @param unacceptableMimeTypes Content types that are refused
     * @param callback              Told the total and the progress; may stop the download
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server announces no length.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            long chunkSize = callback.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        stopped = callback.onProgress(progressBytes);
                    }
                }
                if (!stopped) {
                    out.flush();
                    // The last report gives the whole length.
                    if (reportedBytes != progressBytes) {
                        callback.onProgress(progressBytes);
                    }
                    complete = true;
                }
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
