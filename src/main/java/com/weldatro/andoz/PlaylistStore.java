package com.weldatro.andoz;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

/**
 * Saves a Playlist, with the time of saving, to a file in the app's files folder, and loads it
 * back.
 */
public class PlaylistStore {

    /**
     * Set to CANCELLED from the main thread to stop a load that runs on a worker.
     */
    public volatile JobState state = JobState.PENDING;

    /**
     * Time of saving, in milliseconds since the epoch.
     */
    public long timestamp;

    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    public void save(Context context, String filename) throws IOException {
        state = JobState.RUNNING;
        long now = System.currentTimeMillis();
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), filename)))) {
            out.writeLong(now);
            out.writeObject(playlist);
        } catch (IOException e) {
            state = JobState.FAILED;
            throw e;
        }
        timestamp = now;
        state = JobState.FINISHED;
    }

    /**
     * Throws FileNotFoundException when there is no such file. Content that can't be read marks
     * this store FAILED; a cancel before or during the read leaves it CANCELLED with nothing
     * loaded.
     */
    public void load(Context context, String filename) throws IOException {
        if (state == JobState.CANCELLED) return;
        state = JobState.RUNNING;
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(new File(context.getFilesDir(), filename)))) {
            long savedAt = in.readLong();
            Playlist loaded = (Playlist) in.readObject();
            if (state == JobState.CANCELLED) return;
            timestamp = savedAt;
            playlist = loaded;
            state = JobState.FINISHED;
        } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
            state = JobState.FAILED;
        }
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == JobState.FAILED;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }
}
