package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one album screen, with the current index and the shuffle and repeat modes. The
 * screen and the AudioService share one instance. Built from the album's four resource arrays by
 * a PlaylistExpander; saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Marks a playlist built from the album's resource arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track finished. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The owner screen's class name. */
    public String id;
    /** The assets folder of the album ("AudioNNN/playlist_..."); asset tracks are at folder + "/" + uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Metadata that the playlist managers carry over to an expanded playlist. */
    public String description, author, artist, imageUrl, link, category, version, date, album, year, locale, cacheKey,
            ownerKey, dataFile, cachePath, rootDir, timeCreated, timeModified, createdInLibrary;
    public String[] files, titles, descriptions, trackTypes;
    /** Playback position in the current track, in ms. */
    public int position;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order in SHUFFLE mode: a permutation of the indexes, made by shuffle(). */
    private int[] order;
    int currentIndex = -1;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /** True when the album holds an entry of type "playlist", which the playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: a Playlist is complete when it is built. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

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
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, possibly another instance of it (a reloaded or expanded copy): same owner. */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameObject(Object other) {
        return other == this;
    }

    /** True when both play in the same order, as the same instance always does. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    /** Makes a new random play order for SHUFFLE mode, starting with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; the end of
     * the list wraps under ALL_TRACKS. Returns false, leaving the index, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; the start wraps to the end under ALL_TRACKS. */
    public boolean previous() {
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * Reads and writes a playlist file in the app's private storage (JSON text). A load records the
     * file's modification time in timestamp, for the caller's staleness check. Setting state to
     * CANCELLED, from any thread, stops a load at its next line.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** Modification time of the file loaded, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when the file was read but is not a playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist the last load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist).toString(2).getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
            }
            moveTo(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
            }
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }
    }

    /**
     * Builds a playlist from an album's four parallel arrays (files, titles, descriptions, track
     * types). An entry of type "playlist" names an m3u playlist by URL; build() reads it and puts
     * its tracks in the entry's place. build() returns null when such a playlist cannot be read,
     * and also when cancel() stopped it.
     */
    public static class PlaylistExpander {

        /** The album's assets folder, which becomes the playlist's folder. */
        public String path;
        /** The owner screen's class name, which becomes the playlist's id. */
        public String className;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Metadata carried over to the built playlist. */
        public String description, author, artist, imageUrl, link, category, version, date, album, year, locale, cacheKey,
                ownerKey, dataFile, cachePath, rootDir, timeCreated, timeModified, createdInLibrary;
        public String[] files, titles, descriptions, trackTypes;
        /** Playback position in the current track, in ms. */
        public int position;
        public int currentIndex = -1;

        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(Context context) {
        }

        /** Starts from an existing playlist's id and folder, so the result keeps both. */
        public PlaylistExpander(String id, String folder) {
            this.className = id;
            this.path = folder;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], trackTypes[i]});
            }
            return this;
        }

        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist(className, path);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.currentIndex = currentIndex;
                copyMetadata(playlist);
                for (String[] entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(entry[3]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        playlist.items.addAll(expand(entry[0], entry[2]));
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                done = true;
            }
        }

        private void copyMetadata(Playlist playlist) {
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.version = version;
            playlist.date = date;
            playlist.album = album;
            playlist.year = year;
            playlist.locale = locale;
            playlist.cacheKey = cacheKey;
            playlist.ownerKey = ownerKey;
            playlist.dataFile = dataFile;
            playlist.cachePath = cachePath;
            playlist.rootDir = rootDir;
            playlist.timeCreated = timeCreated;
            playlist.timeModified = timeModified;
            playlist.createdInLibrary = createdInLibrary;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.position = position;
        }

        /** Reads an m3u playlist: "#EXTINF:seconds,title" lines name the track on the next line. */
        private List<AudioItem> expand(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            InputStream in = FileDownloader.openConnection(new URL(url)).getInputStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = line.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                        tracks.add(new AudioItem(line, title, description, type));
                        title = null;
                    }
                }
            } finally {
                in.close();
            }
            return tracks;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet building. */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
