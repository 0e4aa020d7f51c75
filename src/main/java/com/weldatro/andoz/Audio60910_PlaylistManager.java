/*
 * Runs playlist jobs as an IntentService: LOAD reads a stored playlist if it is recent enough,
 * EXPAND builds a larger playlist from the current one and four string-array resources, SAVE
 * writes the current playlist to a file, and CANCEL stops work underway. onHandleIntent takes jobs
 * one at a time on a worker thread, while CANCEL is acted on in onStartCommand so it can reach a
 * job already running. Each step records a PlaylistStatus in a field and in private preferences
 * that the static helpers read. Results go out as broadcasts, and loaded or expanded playlists
 * land in a static field shared with other classes.
 */
package com.weldatro.andoz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60910_PlaylistManager extends IntentService {
    /**
     * Every broadcast action is this prefix plus a suffix: ERROR, PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED. The extra keys use a separate
     * namespace without the numeric part.
     */
    private static final String BROADCAST_PREFIX = "com.weldatro.andoz.Audio60910.PlaylistManager.broadcast.";
    /**
     * Incoming intents are matched against this prefix plus LOAD, EXPAND, SAVE or CANCEL; any
     * other action falls through every branch and is ignored.
     */
    private static final String ACTION_PREFIX = "com.weldatro.andoz.Audio60910.PlaylistManager.action.";
    /**
     * Preferences file holding the single STATUS entry; setStatus writes it and getStatus reads
     * it, so the status outlives the service instance.
     */
    private static final String PREFS_NAME = "com.weldatro.andoz.Audio60910.PlaylistManager";

    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND starts from it and SAVE writes it, so a successful LOAD or a
     * setCurrentPlaylist call must come first.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read them on the main thread to cancel running work.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore storage;
    /**
     * Set only by a CANCEL intent and never cleared, so later intents handled by the same instance
     * also see it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; every broadcast that carries a STATUS extra reads it from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last step recorded by any instance, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio60910_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio60910_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == Audio60910_PlaylistManager.getStatus(context);
    }

    /**
     * Reports whatever the status field holds, so callers set the failure status first. A null
     * filename or playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name must match a
     * PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns the stored playlist only when the read succeeds and the file is fresh. Every other
     * outcome returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Kept in the field so a CANCEL handled in onStartCommand can mark this load cancelled
        // while it runs.
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
                if (storage.isCancelled() ||
                        storage.hasFailed()) {
                    // Cancelled or failed: nothing to return.
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean isFresh = true;
                    // A max age of zero or less turns the check off, so any playlist read without
                    // cancel or failure counts as fresh.
                    if (maxAgeMillis > 0) {
                        long age = now - storage.timestamp;

                        // With the default limit of 86,400,000 ms, a file stamped two hours
                        // earlier has an age of 7,200,000 and is fresh. A timestamp in the future
                        // gives a negative age and is treated as stale.
                        isFresh = age >= 0 && age <= maxAgeMillis;
                    }

                    if (isFresh) {
                        result = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running store job is marked
        // cancelled through its state field.
        if (status != PlaylistStatus.SAVING &&
                storage != null &&
                (storage.isPending() || storage.isRunning())) {
            storage.state = JobState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each branch first records the status of the job it starts, so the static helpers
            // report it while the job runs.
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");

                // Without this extra the age limit is one day.
                final long maxAgeMillis = intent.getLongExtra("com.weldatro.andoz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the load and reports ERROR_LOADING; when the name
                // is null the broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename,
                            maxAgeMillis);

                    // Checked after loadPlaylist returns, because a CANCEL handled in
                    // onStartCommand can set the flag or mark storage cancelled while the load
                    // runs.
                    if (!cancelled &&
                            !(storage != null && storage.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only after a fresh, uncancelled
                                // load, and before receivers are told.
                                currentPlaylist = result;

                                bcastIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME",
                                        filename);

                                this.sendBroadcast(bcastIntent);
                            }
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bcastIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS",
                                    status.name());

                            bcastIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME",
                                    filename);

                            this.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // broadcastError reads the status just set, so the ERROR broadcast carries
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename,
                                null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename,
                            null);
                }
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the shared playlist, so the null check and every later read use
                // the same object.
                Playlist playlist = currentPlaylist;
                Playlist result = null;

                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.getId();

                    {
                        // All four resource ids default to 0, which names no resource, so callers
                        // must pass each one for getStringArray to succeed.
                        int filesResourceId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResourceId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResourceId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResourceId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");

                        String[] files = null;
                        String[] descriptions = null;
                        String[] titles = null;
                        String[] types = null;

                        // "".equals(null) is false, so a missing filename still allows doSave;
                        // savePlaylist then rejects it and reports ERROR_SAVING.
                        boolean doSave = !"".equals(filename) &&
                                intent.getBooleanExtra("com.weldatro.andoz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                        if (!cancelled) {
                            if (playlist != null) {
                                Resources resources = this.getResources();
                                if (resources != null) {
                                    // Kept in the field so onStartCommand and onDestroy can cancel
                                    // it while the build runs.
                                    expander = new PlaylistExpander(playlist.getId(),
                                            playlist.getTitle());
                                    if (expander != null) {
                                        files = resources.getStringArray(filesResourceId);
                                        titles = resources.getStringArray(titlesResourceId);
                                        descriptions = resources.getStringArray(descriptionsResourceId);
                                        types = resources.getStringArray(trackTypesResourceId);

                                        // The new playlist starts from the current one's id,
                                        // title, description, tracks, metadata and settings, then
                                        // adds tracks from the four resource arrays.
                                        result = expander.withDescription(playlist.getDescription()).
                                                withTracks(playlist.getTracks()).
                                                withMetadata(playlist.getMetadata()).
                                                withSettings(playlist.getSettings()).
                                                addTracks(files, titles, descriptions, types).
                                                build();
                                    }
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null,
                                    playlist.getId());
                        }

                        // A cancel seen on the expander outweighs any result: the expanded
                        // playlist is dropped, not shared and not saved.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null,
                                    playlistId);
                        } else if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (result != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist becomes the shared one before the
                                // broadcast and before the optional save, which writes this same
                                // object.
                                currentPlaylist = result;

                                bcastIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID",
                                        result.getId());

                                this.sendBroadcast(bcastIntent);
                            }

                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand-and-save the final status is the save's outcome, not
                            // EXPANDED.
                            if (doSave) {
                                savePlaylist(result,
                                        filename);
                            }
                        } else if (!cancelled) {
                            // A cancel seen before expanding was already reported as
                            // CANCELLED_EXPANDING above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null,
                                    playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null,
                            playlistId);
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                // Saves whatever playlist is shared at this moment; no current playlist or a null
                // or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME"));
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStore. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED; null or empty input, or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the storage field while the status reads SAVING, so onDestroy does not
            // cancel this write.
            storage = new PlaylistStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this,
                            filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME",
                            filename);

                    this.sendBroadcast(broadcastIntent);

                    // Returning here skips the error path below, which every failed branch
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename,
                null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread before super queues the intent, so CANCEL takes effect here at once
     * instead of waiting behind a job busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                // Marks the store cancelled whether it is loading or saving.
                storage.state = JobState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super below and queued, but onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates both copies: the field for this instance's broadcasts and onDestroy, and the
     * preferences for the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS",
                        status.name());

                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio60910_PlaylistManager() {
        super("Audio60910_PlaylistManager");
    }
}
