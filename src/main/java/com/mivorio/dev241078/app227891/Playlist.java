package com.mivorio.dev241078.app227891;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A station's list of tracks with the current track, its position and the shuffle and repeat
 * modes. One instance is shared by the screen, AudioService and the playlist service.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Who moves the current track: the user, or the player when a track ends. */
    public enum PlaylistAddMode {
        MANUAL,
        AUTOMATIC
    }

    /** Identity of the list (the builder's path, e.g. "Radio14678/radio_playlist_…"). */
    public String id;
    /** Second part of the identity: the class name of the screen that owns the list. */
    public String name;
    /** Asset folder: the first segment of the id; items that are assets open folder + "/" + uri. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String album;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** -1 when no track is current. */
    public int currentIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    public int currentPosition;
    /** The player's state while this list is the one AudioService plays (AudioService keeps it). */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private List<Integer> shuffleOrder;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        if (id != null && id.indexOf('/') > 0)
            folder = id.substring(0, id.indexOf('/'));
    }

    /**
     * A list is expandable when one of its entries is a remote playlist ("playlist" in the
     * track-type array): then the playlist service expands it instead of building it here.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(filesArrayId);

        for (int i = 0; i < trackTypes.length && i < files.length; i++)
            if (AudioItem.TrackType.fromString(trackTypes[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        return false;
    }

    /** Nothing to prepare: playlists keep no state shared between instances. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Same list: same id and owner, even when one is a reloaded or expanded copy of the other. */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Moves to the next track as the user asks for it. */
    public void next() {
        next(PlaylistAddMode.MANUAL);
    }

    /**
     * Moves to the next track in play order (the list order, or a random order in SHUFFLE mode).
     * ONE_TRACK keeps the track when the player moves on, not when the user does. At the end
     * ALL_TRACKS wraps around; OFF ends the list (index -1) for the player and stays for the user.
     */
    public void next(PlaylistAddMode mode) {
        move(1, mode);
    }

    public void previous() {
        previous(PlaylistAddMode.MANUAL);
    }

    /** Moves back in play order; at the start ALL_TRACKS wraps to the end, otherwise it stays. */
    public void previous(PlaylistAddMode mode) {
        move(-1, mode);
    }

    private void move(int direction, PlaylistAddMode mode) {
        int size = items.size();
        RepeatMode repeat = mode == PlaylistAddMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK ? RepeatMode.OFF : repeatMode;
        int index;

        if (size == 0) {
            index = -1;
        } else if (repeat == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            currentPosition = 0;
            return;
        } else {
            List<Integer> order = playOrder(shuffleMode == ShuffleMode.SHUFFLE);
            int position = order.indexOf(currentIndex);
            position = position < 0 ? 0 : position + direction;
            if (position >= 0 && position < size)
                index = order.get(position);
            else if (repeat == RepeatMode.ALL_TRACKS)
                index = order.get((position + size) % size);
            else if (mode == PlaylistAddMode.AUTOMATIC && direction > 0)
                index = -1;
            else
                index = currentIndex;
        }
        if (index != currentIndex)
            currentPosition = 0;
        currentIndex = index;
    }

    private List<Integer> playOrder(boolean shuffled) {
        if (shuffled && shuffleOrder != null && shuffleOrder.size() == items.size())
            return shuffleOrder;
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        if (shuffled) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return order;
    }

    /** Builds a station's list from its four parallel string arrays. */
    public static class Builder {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] trackTypes = resources.getStringArray(trackTypesArrayId);

            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(trackTypes[i])));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, ownerClassName);

            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist in the app's files and reads it back. The file's first line is a header,
     * {"timestamp": save time in ms}, the second the playlist as JSON. The playlist service sets
     * state to CANCELLED from the main thread while the worker thread loads.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by load was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private String body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file and its header; FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!begin())
                return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                String header = reader.readLine();
                body = reader.readLine();
                timestamp = new JSONObject(header).getLong("timestamp");
                if (body == null)
                    end(LoaderState.FAILED);
            } catch (JSONException | NullPointerException e) {
                end(LoaderState.FAILED);
            } finally {
                reader.close();
            }
        }

        /** The playlist read by load, or null when loading was cancelled or failed. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (state != LoaderState.RUNNING)
                return null;
            try {
                playlist = fromJson(new JSONObject(body));
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Unreadable playlist: " + e.getMessage(), e);
            }
            end(LoaderState.FINISHED);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject header = new JSONObject().put("timestamp", System.currentTimeMillis());
                String text = header.toString() + "\n" + toJson(playlist).toString() + "\n";
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                end(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
            }
            end(LoaderState.FINISHED);
        }

        private boolean begin() {
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            JSONArray items = new JSONArray();

            json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                    .put("category", playlist.category).put("album", playlist.album)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition);
            for (AudioItem item : playlist.items)
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.source.name().toLowerCase(java.util.Locale.ROOT)));
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"));
            JSONArray items = json.getJSONArray("items");

            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.category = text(json, "category");
            playlist.album = text(json, "album");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.currentPosition = json.getInt("currentPosition");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                        AudioItem.TrackType.fromString(text(entry, "type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a station's list from its four arrays on the playlist service's worker thread. Each
     * "playlist" entry is fetched over HTTP and replaced by the streams of that M3U or PLS list.
     * cancel() may come from another thread; it also drops the connection in progress.
     */
    public static class PlaylistExpander {
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String album;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST)
                        items.addAll(fetch(files[i], titles[i], descriptions[i]));
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                synchronized (this) {
                    if (!isCancelled())
                        state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** The expanded list, or null when the expansion failed, was cancelled or never ran. */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.FINISHED)
                return null;
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.album = album;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.items.addAll(items);
            return playlist;
        }

        /** The streams of the remote M3U or PLS list at url; titles from the list where it has them. */
        private List<AudioItem> fetch(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection current = (HttpURLConnection) base.openConnection();
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            List<AudioItem> tracks = new ArrayList<AudioItem>();

            connection = current;
            current.setConnectTimeout(15000);
            current.setReadTimeout(15000);
            try {
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + current.getResponseCode() + " for " + url);
                InputStream in = current.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase(java.util.Locale.ROOT) : "";
                    if (key.matches("file[0-9]+")) {
                        setAt(uris, Integer.parseInt(key.substring(4)) - 1, new URL(base, line.substring(equals + 1).trim()).toString());
                    } else if (key.matches("title[0-9]+")) {
                        setAt(titles, Integer.parseInt(key.substring(5)) - 1, line.substring(equals + 1).trim());
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && (equals < 0 || line.contains("://"))) {
                        setAt(titles, uris.size(), entryTitle);
                        uris.add(new URL(base, line).toString());
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection = null;
                current.disconnect();
            }
            for (int i = 0; i < uris.size(); i++) {
                String trackTitle = i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
                if (uris.get(i) != null)
                    tracks.add(new AudioItem(uris.get(i), trackTitle, description, AudioItem.TrackType.STREAM));
            }
            if (tracks.isEmpty())
                throw new IOException("No tracks in " + url);
            return tracks;
        }

        private static void setAt(List<String> list, int index, String value) {
            while (list.size() <= index)
                list.add(null);
            if (index >= 0)
                list.set(index, value);
        }
    }
}
