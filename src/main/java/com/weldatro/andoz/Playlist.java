/*
 * Holds the values a PlaylistExpander had when build ran; PlaylistStore writes it with Java
 * serialization after a timestamp and reads it back. Fields are final and set once in the
 * constructor, but the three collection getters hand out the live list and maps.
 */
package com.weldatro.andoz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist as built by PlaylistExpander and stored by PlaylistStore.
 */
public class Playlist implements Serializable {
    /**
     * PlaylistStore.load treats a mismatch as an ObjectStreamException and marks the store FAILED,
     * so changing this makes earlier saved files unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String title;
    private final String description;
    private final String author;
    private final String imageUrl;
    private final String category;
    private final String directory;
    private final int shuffleMode;
    private final int repeatMode;
    private final int startIndex;
    private final ArrayList<Track> tracks;
    private final HashMap<String, String> metadata;
    private final HashMap<String, String> settings;

    Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        description = expander.description;
        author = expander.author;
        imageUrl = expander.imageUrl;
        category = expander.category;
        directory = expander.directory;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        startIndex = expander.startIndex;
        // Copies into new collections, so tracks added to the expander after build don't reach
        // this playlist; the Track objects themselves are shared.
        tracks = new ArrayList<>(expander.tracks);
        metadata = new HashMap<>(expander.metadata);
        settings = new HashMap<>(expander.settings);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getDirectory() {
        return directory;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this playlist and what the next
     * save writes.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
