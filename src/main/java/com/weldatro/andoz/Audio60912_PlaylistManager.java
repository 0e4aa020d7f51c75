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

/**
 * An IntentService subclass for handling background tasks with Playlists,
 * specifically Loading, Expanding, and Saving.
 */
public class Audio60912_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and set only after a successful load or expansion.
     * EXPAND and SAVE act on whatever value is here, so it must be loaded or set before either
     * action is sent.
     */
    private static Playlist currentPlaylist;


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL request. It stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status persisted by setStatus. broadcastError reports this value, so
     * setStatus must run before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates the service.
     */
    public Audio60912_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super(Audio60912_PlaylistManager.class.getSimpleName());
    }

    /**
     * Gets the current Playlist value.
     *
     * @return - Current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads a stored Playlist from disk.
     * Called on background thread.
     *
     * @param filename         - Filename where the Playlist is stored.
     * @param maxPlaylistAgeMS - Maximum age in milliseconds before playlist will be discarded.
     * @return - Playlist, if any.  Note: If Playlist found is too old, null will be returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMS) {

        Playlist loadedPlaylist = null;

        store = new PlaylistStore();
        if (store != null) {
            try {

                // The clock is read before loading, so the age is measured from the start of the
                // load. With the default limit of 86,400,000 ms, a playlist stamped 25 hours
                // earlier has an age of 90,000,000 ms and is discarded as STALE.
                long timeNowMS = System.currentTimeMillis();

                store.load(this, filename);
                // A cancelled store returns null without setting a status here; the caller
                // checks store.isCancelled() afterwards. A failed one sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {

                    long ageMS = timeNowMS - store.timestamp;
                    // A limit of zero or less turns the age check off. A negative age means the
                    // timestamp is later than now, and that also counts as stale.
                    if (maxPlaylistAgeMS > 0L && (ageMS < 0L || ageMS > maxPlaylistAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the current, stored status.  This is useful to determine whether we
     * are in the middle of a save or load, for example.
     *
     * @return - Status last stored in preferences.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {

        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        // This must match the preferences name and key used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.weldatro.andoz.Audio60912.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text no longer names a PlaylistStatus constant, for
            // example after an enum value is renamed.
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return storedStatus;
    }

    /**
     * Sets the current Playlist value.
     *
     * @param playlist - New current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves the given Playlist to disk.
     *
     * @param playlist - Playlist
     * @param filename - Filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean bOK = false;

        // A null or empty filename skips the save and falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistStore(playlist);
            if (store != null) {

                try {

                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    bOK = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (bOK) {

                //
                //Notify listeners that we saved OK.
                //
                Intent sendIntent = new Intent();

                sendIntent.setAction("com.weldatro.andoz.Audio60912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(sendIntent);
            }

        }

        if (!bOK) {
            // The status is set before broadcastError, so the error broadcast carries
            // ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status and persists the value in auxiliary storage.
     *
     * @param status - Status to set.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.weldatro.andoz.Audio60912.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously. A receiver calling readStoredStatus after the
                // following broadcast therefore sees the new status.
                editor.commit();
            }

        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   - Filename that was being loaded/saved (if applicable).
     * @param playlistID - Playlist ID that was being expanded/saved (if applicable)
     */
    private void broadcastError(String filename, String playlistID) {

        Intent sendIntent = new Intent();

        sendIntent.setAction("com.weldatro.andoz.Audio60912.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(sendIntent);
    }

    /**
     * Gets whether or not a Playlist is being expanded.
     *
     * @param context - Context
     * @return true if Playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // The static checks read the persisted status, because they have no service instance to
        // ask.
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets wether a Playlist is being loaded or being expanded.
     *
     * @param context - Context
     * @return true if playlist is loading or being expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING ||
                storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a Playlist is being saved or being expanded.
     *
     * @param context - Context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING ||
                storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        //
        //Cancel any load in progress unless saving, and any expansion in progress.
        //
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = JobState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.weldatro.andoz.Audio60912.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                //
                //Read filename.
                //
                final String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");

                //
                //Read maximum age.
                //
                final long maxPlaylistAgeMS = intent.getLongExtra("com.weldatro.andoz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                //
                //Load from disk.
                //
                final Playlist loadedPlaylist;

                if (filename != null && !"".equals(filename)) {

                    loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMS);

                    // Any of the three cancellation signals reports CANCELLED_LOADING, even if a
                    // playlist was read. In that case currentPlaylist is left unchanged.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (loadedPlaylist == null) {
                            //
                            //Notify listeners that we could not load Playlist.
                            //
                            Intent sendIntent = new Intent();

                            sendIntent.setAction("com.weldatro.andoz.Audio60912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS", status.name());
                            sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(sendIntent);

                        } else {

                            if (loadedPlaylist != null) {

                                //
                                //Notify listeners that we loaded Playlist.
                                //
                                Intent sendIntent = new Intent();

                                sendIntent.setAction("com.weldatro.andoz.Audio60912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the loaded playlist.
                                Audio60912_PlaylistManager.currentPlaylist = loadedPlaylist;
                                sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(sendIntent);
                            }
                        }

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.weldatro.andoz.Audio60912.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from an earlier LOAD or setCurrentPlaylist. A
                // null playlist gives ERROR_EXPANDING with neither filename nor ID.
                final Playlist collapsedPlaylist = Audio60912_PlaylistManager.currentPlaylist;

                if (collapsedPlaylist != null) {

                    final Playlist expandedPlaylist;
                    final boolean bShouldSave;

                    //
                    //Cache the playlist ID for possible error handling.
                    //
                    final String playlistID = collapsedPlaylist.getId();

                    //
                    //Get expansion resources and save criteria.
                    //
                    final int filesResID = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    //
                    //Get filename (if any) to save as.
                    //
                    String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so saving can still be requested.
                    // savePlaylist then reports ERROR_SAVING.
                    bShouldSave = !"".equals(filename)
                            && intent.getBooleanExtra("com.weldatro.andoz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before expansion starts skips the work entirely.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.getId());

                    } else if (collapsedPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new PlaylistExpander(collapsedPlaylist.getId(), collapsedPlaylist.getTitle());
                            if (expander != null) {

                                String[] taskFilenames, taskTitles, taskDescriptions, taskTrackTypes;

                                taskFilenames = resources.getStringArray(filesResID);
                                taskTitles = resources.getStringArray(titlesResID);
                                taskDescriptions = resources.getStringArray(descriptionsResID);
                                taskTrackTypes = resources.getStringArray(trackTypesResID);

                                expandedPlaylist = expander.withDescription(collapsedPlaylist.getDescription()).withAuthor(collapsedPlaylist.getAuthor()).withImageUrl(collapsedPlaylist.getImageUrl()).withCategory(collapsedPlaylist.getCategory()).addTracks(taskFilenames, taskTitles, taskDescriptions, taskTrackTypes).build();

                            } else {
                                expandedPlaylist = null;
                            }

                        } else {
                            expandedPlaylist = null;

                        }

                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation during the build wins over a result, even a non-null one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (expandedPlaylist == null) {
                        // A cancel seen before expanding was already reported as
                        // CANCELLED_EXPANDING above.
                        if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            //
                            //Notify listeners that we expanded the Playlist.
                            //
                            Intent sendIntent = new Intent();

                            sendIntent.setAction("com.weldatro.andoz.Audio60912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the collapsed one before listeners
                            // are told.
                            Audio60912_PlaylistManager.currentPlaylist = expandedPlaylist;
                            sendIntent.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                            sendBroadcast(sendIntent);
                        }

                        // Saving happens only after the EXPANDED broadcast. The status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (bShouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.weldatro.andoz.Audio60912.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                //
                //Save playlist.
                //
                savePlaylist(Audio60912_PlaylistManager.currentPlaylist, intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME"));

            } else if ("com.weldatro.andoz.Audio60912.PlaylistManager.action.CANCEL".equals(action)) {
                //No action.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //
        //Check if this is a cancel request.
        //
        if (intent != null && "com.weldatro.andoz.Audio60912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                // Unlike onDestroy, this also marks a running save's store as cancelled.
                store.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
