package com.mivorio.dev794332.app960094;

import android.text.Html;

/**
 * The stream server's status for a live stream, as its status page (7.html) gives it: the body is
 * one comma-separated line of current listeners, stream status, peak listeners, maximum listeners,
 * unique listeners, bitrate and song title. The shared empty() result stands for "nothing
 * fetched" and is recognised by identity.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 0 when the stream is offline, any other value when it is online
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // in kbit/s
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. Example: "<html><body>12,1,40,100,9,128,Artist - Song</body></html>"
     * gives 12 current and 9 unique listeners, online, peak 40, maximum 100, 128 kbit/s and
     * "Artist - Song". The song title may itself hold commas. Returns null for a page that is not
     * such a line: fewer than seven fields, or a number that does not parse.
     */
    static LoadResult parse(String page) {
        // Only the body counts when there is one. Its markup is dropped, and the song title's
        // entities are decoded below.
        String line = page;
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body");
        if (body != -1) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            line = end != -1 ? page.substring(start, end) : page.substring(start);
        }
        line = line.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
