package com.weldatro.andoz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a Playlist: each set/with method records its value, addTracks appends one Track per
 * index of its four arrays, and build returns the new Playlist.
 */
public class PlaylistExpander {

    final String id;
    final String title;
    String description;
    String author;
    String imageUrl;
    String category;
    String directory;
    int shuffleMode;
    int repeatMode;
    int startIndex;
    final List<Track> tracks = new ArrayList<>();
    final Map<String, String> metadata = new HashMap<>();
    final Map<String, String> settings = new HashMap<>();

    /**
     * Volatile because cancel is called from the main thread while build runs on a worker.
     */
    private volatile JobState state = JobState.PENDING;

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander withImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander setDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    public PlaylistExpander setShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setStartIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public PlaylistExpander withMetadata(Map<String, String> metadata) {
        this.metadata.putAll(metadata);
        return this;
    }

    public PlaylistExpander withSettings(Map<String, String> settings) {
        this.settings.putAll(settings);
        return this;
    }

    /**
     * Starts the track list from the given tracks.
     */
    public PlaylistExpander withTracks(List<Track> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        return this;
    }

    /**
     * Adds one Track per index. Arrays of different lengths mark the expansion failed, and build
     * then returns null.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
            if (state != JobState.CANCELLED) state = JobState.FAILED;
            return this;
        }
        for (int i = 0; i < files.length; i++) {
            tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
        }
        return this;
    }

    /**
     * Returns the new Playlist, or null when the expansion failed or was cancelled.
     */
    public Playlist build() {
        if (state != JobState.PENDING) return null;
        state = JobState.RUNNING;
        Playlist playlist = new Playlist(this);
        if (state == JobState.CANCELLED) return null;
        state = JobState.FINISHED;
        return playlist;
    }

    /**
     * Cancels a pending or running expansion; a finished or failed one keeps its state.
     */
    public void cancel() {
        if (state == JobState.PENDING || state == JobState.RUNNING) state = JobState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }
}
