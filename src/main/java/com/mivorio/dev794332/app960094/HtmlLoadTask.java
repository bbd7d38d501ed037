package com.mivorio.dev794332.app960094;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;

/**
 * Fetches the status page of a live stream's server and parses it into a LoadResult. It is
 * executed with the stream's URL; the page is "/7.html" on the same server, e.g.
 * "http://host:8000/;stream.mp3" gives "http://host:8000/7.html". The outcome goes to whichever
 * listener the task was made with, on the main thread.
 */
class HtmlLoadTask extends MetadataTask<String, LoadResult> {
    // The page could not be read: no connection, or an HTTP status other than 200
    static final int ERROR_NOT_READ = -1;
    // The server did not answer in time; it may do so later
    static final int ERROR_TIMEOUT = -2;
    // The page is not a status line
    static final int ERROR_NOT_PARSED = -3;

    /**
     * Every load ends in onLoaded. A failed one is first reported to onLoadFailed with the stream
     * URL and one of the ERROR_ codes, and then ends in onLoaded(LoadResult.empty()).
     */
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onLoadFailed(String url, int error);
    }

    /**
     * onLoaded gets the parsed page, onError gets LoadResult.empty() when the page could not be
     * read or parsed, and onCancelled is called when the task is cancelled.
     */
    interface TrackInfoLoadListener {
        void onLoaded(LoadResult result);

        void onError(LoadResult result);

        void onCancelled();
    }

    private final HtmlLoadListener htmlListener;
    private final TrackInfoLoadListener trackInfoListener;
    private final LoadListener loadListener;
    private String url;

    HtmlLoadTask(HtmlLoadListener listener) {
        this(listener, null, null);
    }

    HtmlLoadTask(TrackInfoLoadListener listener) {
        this(null, listener, null);
    }

    HtmlLoadTask(LoadListener listener) {
        this(null, null, listener);
    }

    private HtmlLoadTask(HtmlLoadListener htmlListener, TrackInfoLoadListener trackInfoListener,
                         LoadListener loadListener) {
        this.htmlListener = htmlListener;
        this.trackInfoListener = trackInfoListener;
        this.loadListener = loadListener;
    }

    @Override
    protected LoadResult load(String streamUrl) throws IOException, ParseException {
        url = streamUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        try {
            // The server sends its status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    getCharset(connection.getContentType())));
            StringBuilder page = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            LoadResult result = LoadResult.parse(page.toString());
            if (result == null) {
                throw new ParseException("Not a status page: " + streamUrl, 0);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset named in a Content-Type such as "text/html; charset=ISO-8859-1", UTF-8 if none.
     */
    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String parameter : contentType.split(";")) {
                parameter = parameter.trim();
                if (parameter.toLowerCase().startsWith("charset=")) {
                    return parameter.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    @Override
    protected void onLoaded(LoadResult result) {
        if (htmlListener != null) {
            htmlListener.onHtmlLoaded(result);
        } else if (trackInfoListener != null) {
            trackInfoListener.onLoaded(result);
        } else if (loadListener != null) {
            loadListener.onLoaded(result);
        }
    }

    @Override
    protected void onFailed(Exception error) {
        if (htmlListener != null) {
            htmlListener.onHtmlNotLoaded();
        } else if (trackInfoListener != null) {
            trackInfoListener.onError(LoadResult.empty());
        } else if (loadListener != null) {
            int code = error instanceof ParseException ? ERROR_NOT_PARSED :
                    error instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_NOT_READ;
            loadListener.onLoadFailed(url, code);
            loadListener.onLoaded(LoadResult.empty());
        }
    }

    @Override
    protected void onCancelled() {
        if (trackInfoListener != null) {
            trackInfoListener.onCancelled();
        }
    }
}
