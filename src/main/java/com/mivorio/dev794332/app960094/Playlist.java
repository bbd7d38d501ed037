package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in the order of its arrays, with the current track, the shuffle and
 * repeat modes and the playback state. id names the playlist ("Audio614177/playlist_0") and
 * className the screen that shows it. A playlist expanded from a podcast feed also carries the
 * channel's title, description, author, link and image url.
 *
 * The items keep their order; shuffling changes only the order in which next and previous visit
 * them, so the current index always points at the same item.
 */
public class Playlist {

    public enum PlaylistCreateMode {
        // Built from the screen's resource arrays
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why next is called: by the user (MANUAL), or because the current track has ended
     * (TRACK_ENDED), which plays a track again under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    // Asset tracks are files in this folder of the app's assets
    static final String DEFAULT_FOLDER = "audio";

    private static Random random;

    public String id;
    public String className;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String folder = DEFAULT_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // order[position] is the index of the item played at that position while shuffled
    private int[] order;
    // -1 when there is no current track
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track of the arrays is a podcast feed with a URL, so the playlist has to be
     * expanded (in the background, through the screen's manager) before it can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < trackTypes.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(trackTypes[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the random source that shuffle draws from. shuffle calls it itself.
     */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index outside the playlist leaves no current track
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // The first item that is the same track, or -1
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    // The first item with this uri, or -1
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the track current: the first item that is the same track, else the first with its
     * uri. A playlist without it keeps its current index.
     */
    public void setCurrentItem(AudioItem item) {
        int index = indexOf(item);
        if (index == -1) {
            index = indexOfUri(item.uri);
        }
        if (isValidIndex(index)) {
            setCurrentIndex(index);
        }
    }

    /**
     * Moves to the next track in play order. When a track has ended, ONE_TRACK keeps it current so
     * it plays again; a MANUAL next always moves on. Past the last track ALL_TRACKS starts again
     * from the first, while OFF and ONE_TRACK leave no current track, which stops playback. With
     * no current track, next moves to the first.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS goes round to
     * the last, while OFF and ONE_TRACK stay on the first. With no current track, previous moves to
     * the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : items.size() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Draws a new play order. The current track stays current and comes first in it, so every
     * other track follows before the order ends.
     */
    public void shuffle() {
        prepare();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int position = positionInOrder(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    // The same tracks, played in the same order
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            if (!AudioItem.areSame(getItem(indexAt(position)), other.getItem(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // The same playlist with the same tracks in the same places
    public boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? positionInOrder(index) : index;
    }

    private int positionInOrder(int index) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Makes playlists from a screen's four arrays (files, titles, descriptions, track types). A
     * screen uses it as a builder: build() makes the tracks as they are, with no network. A
     * manager runs expand() on its worker thread: each podcast track is replaced by the episodes
     * of its RSS feed, and the playlist takes the channel's title, description, author, link and
     * image url; other tracks stay as they are.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String className;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile URLConnection connection;

        // A screen's playlist is titled like the screen until a feed names it
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                CharSequence label = ((Activity) context).getTitle();
                title = label != null ? label.toString() : null;
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        // The four arrays are parallel: entry i of each describes track i
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // The tracks as the arrays give them; a podcast stays one unexpanded track
        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(track(i));
            }
            return newPlaylist(items);
        }

        /**
         * Fetches every podcast track's feed and returns the expanded playlist, or null when a
         * feed cannot be fetched or read, or when cancel was called.
         */
        public Playlist expand() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                Feed channel = null;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = track(i);
                    if (track.type == AudioItem.Type.PODCAST) {
                        Feed feed = readFeed(track.uri);
                        items.addAll(feed.episodes);
                        if (channel == null) {
                            channel = feed;
                        }
                    } else {
                        items.add(track);
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = newPlaylist(items);
                // The first feed's channel names the playlist
                if (channel != null) {
                    if (channel.title != null) playlist.title = channel.title;
                    if (channel.description != null) playlist.description = channel.description;
                    if (channel.author != null) playlist.author = channel.author;
                    if (channel.link != null) playlist.link = channel.link;
                    if (channel.imageUrl != null) playlist.imageUrl = channel.imageUrl;
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                connection = null;
                running = false;
            }
        }

        // expand has been called
        public boolean isStarted() {
            return started;
        }

        // expand is under way
        public boolean isRunning() {
            return running;
        }

        /**
         * May be called from another thread: a feed being read is disconnected, and expand then
         * returns null.
         */
        public void cancel() {
            cancelled = true;
            URLConnection current = connection;
            if (current instanceof HttpURLConnection) {
                ((HttpURLConnection) current).disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private AudioItem track(int i) {
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(trackTypes[i]));
        }

        private Playlist newPlaylist(List<AudioItem> items) {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.className = className;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private Feed readFeed(String feedUrl) throws IOException, XmlPullParserException {
            URL url = new URL(feedUrl);
            URLConnection conn = url.openConnection();
            connection = conn;
            try {
                if (conn instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) conn).getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + feedUrl);
                    }
                }
                InputStream in = new BufferedInputStream(conn.getInputStream());
                try {
                    return parseFeed(url, in);
                } finally {
                    in.close();
                }
            } finally {
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: the channel's title, description, link, author (itunes:author as
         * well) and image (image/url, or itunes:image href), and one remote file track per item
         * with an enclosure url. An episode's artist is its author, else the channel's; its album
         * is the channel title and its year the first four-digit number of its pubDate.
         */
        private Feed parseFeed(URL base, InputStream in) throws IOException, XmlPullParserException {
            Feed feed = new Feed();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<String> path = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            String itemTitle = null;
            String itemDescription = null;
            String itemAuthor = null;
            String itemYear = null;
            String enclosureUrl = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    break;
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = localName(parser.getName());
                    String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                    path.add(name);
                    text.setLength(0);
                    if ("item".equals(name)) {
                        itemTitle = null;
                        itemDescription = null;
                        itemAuthor = null;
                        itemYear = null;
                        enclosureUrl = null;
                    } else if ("enclosure".equals(name) && "item".equals(parent)) {
                        String value = parser.getAttributeValue(null, "url");
                        if (value != null && value.trim().length() > 0) {
                            enclosureUrl = new URL(base, value.trim()).toString();
                        }
                    } else if ("image".equals(name) && "channel".equals(parent) && feed.imageUrl == null) {
                        // itunes:image carries its url as href; a plain image has a url child
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null && href.trim().length() > 0) {
                            feed.imageUrl = href.trim();
                        }
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String name = path.remove(path.size() - 1);
                    String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                    String grandparent = path.size() < 2 ? "" : path.get(path.size() - 2);
                    String value = text.toString().trim();
                    text.setLength(0);
                    if ("item".equals(name)) {
                        if (enclosureUrl != null) {
                            AudioItem episode = new AudioItem(enclosureUrl, itemTitle, itemDescription,
                                    AudioItem.Type.FILE);
                            episode.artist = itemAuthor != null ? itemAuthor : feed.author;
                            episode.album = feed.title;
                            episode.year = itemYear;
                            feed.episodes.add(episode);
                        }
                    } else if (value.length() == 0) {
                        continue;
                    } else if ("channel".equals(parent)) {
                        if ("title".equals(name) && feed.title == null) {
                            feed.title = value;
                        } else if ("description".equals(name) && feed.description == null) {
                            feed.description = value;
                        } else if ("link".equals(name) && feed.link == null) {
                            feed.link = value;
                        } else if ("author".equals(name) && feed.author == null) {
                            feed.author = value;
                        }
                    } else if ("item".equals(parent)) {
                        if ("title".equals(name) && itemTitle == null) {
                            itemTitle = value;
                        } else if ("description".equals(name) && itemDescription == null) {
                            itemDescription = value;
                        } else if ("author".equals(name) && itemAuthor == null) {
                            itemAuthor = value;
                        } else if ("pubDate".equals(name)) {
                            Matcher matcher = YEAR.matcher(value);
                            itemYear = matcher.find() ? matcher.group() : null;
                        }
                    } else if ("url".equals(name) && "image".equals(parent) && "channel".equals(grandparent)
                            && feed.imageUrl == null) {
                        feed.imageUrl = value;
                    }
                }
            }
            return feed;
        }

        // "itunes:author" and "author" are both "author"
        private static String localName(String name) {
            return name.substring(name.indexOf(':') + 1);
        }

        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        private static class Feed {
            String title;
            String description;
            String author;
            String link;
            String imageUrl;
            final List<AudioItem> episodes = new ArrayList<>();
        }
    }

    /**
     * A playlist kept as JSON in the app's files folder, with the time it was saved. load and save
     * run on a manager's worker thread; another thread may set state to CANCELLED meanwhile. A
     * file that cannot be read throws (FileNotFoundException when it is missing); one whose
     * content is no playlist ends FAILED without throwing.
     */
    public static class PlaylistFile {

        public enum State {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.IDLE;
        // When the playlist was saved, in milliseconds since 1970
        public long timestamp;
        private Playlist playlist;

        // For loading
        public PlaylistFile() {
        }

        // For saving this playlist
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            String json;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    json = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject object = new JSONObject(json);
                timestamp = object.getLong("timestamp");
                playlist = fromJson(object);
                end(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                end(State.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] json = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        // The playlist that load read, or the one given to save
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        // A cancel that came in meanwhile stays
        private void end(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("timestamp", timestamp);
            object.put("id", playlist.id);
            object.put("className", playlist.className);
            object.put("title", playlist.title);
            object.put("description", playlist.description);
            object.put("author", playlist.author);
            object.put("link", playlist.link);
            object.put("imageUrl", playlist.imageUrl);
            object.put("folder", playlist.folder);
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("state", playlist.state.name());
            object.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            object.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("type", item.type.toWord());
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            object.put("tracks", tracks);
            return object;
        }

        // A null string is saved as a missing key and read back as null
        private static Playlist fromJson(JSONObject object) throws JSONException {
            JSONArray tracks = object.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.fromWord(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = object.optString("id", null);
            playlist.className = object.optString("className", null);
            playlist.title = object.optString("title", null);
            playlist.description = object.optString("description", null);
            playlist.author = object.optString("author", null);
            playlist.link = object.optString("link", null);
            playlist.imageUrl = object.optString("imageUrl", null);
            playlist.folder = object.optString("folder", null);
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            playlist.state = AudioService.PlaybackState.valueOf(object.getString("state"));
            JSONArray order = object.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            playlist.setCurrentIndex(object.getInt("currentIndex"));
            return playlist;
        }
    }
}
