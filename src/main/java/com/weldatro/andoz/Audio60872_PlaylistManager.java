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
 * Helper class for managing a Playlist in background.
 */
public class Audio60872_PlaylistManager extends IntentService {

  
  /**
   * Cache of the current playlist.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * PlaylistStore object responsible for loading a playlist from a persistent resource.
   */
  private volatile PlaylistStore store;
  
  /**
   * PlaylistExpander object responsible for expanding the current playlist.
   */
  private volatile PlaylistExpander expander;

  /**
   * Indicator raised if the current inflight job is cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * State of this playlist manager.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Get it to refer to the current playlist.
   * 
   * @return a reference to the current playlist.
   */
  /* package */ static Playlist getCurrentPlaylist() {
    // The field is static, so every instance of this service in the process shares one playlist,
    // and it outlives onDestroy of the instance that set it.
    return currentPlaylist;
  }
  
  /**
   * Set the current playlist.
   * 
   * @param playlist to set as the current active playlist.
   */
  /* package */ static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads an instance of the Playlist class from a local file.
   * 
   * @param filename a canonical name uniquely identifying the Playlist.
   * @param maxCacheAgeMillis max age of a cached playlist, in milliseconds.
   * @return if {@code maxCacheAgeMillis} is positive, and the age of the cached playlist is
   *          between 0 and {@code maxCacheAgeMillis}, then return a previously persisted
   *          playlist. If {@code maxCacheAgeMillis} is 0 or negative, then return any previously
   *          persisted playlist, no matter how old it is. If loading was cancelled or failed, or, a
   *          cached playlist doesn't exist, or, it's older than allowed, then return null. 
   */
  private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
    Playlist playlist = null;
    store = new PlaylistStore();
    if (store != null) {
      try {
        // The clock is read before load runs, so age is measured from the start of this job and
        // time spent loading is not counted against the limit.
        long now = System.currentTimeMillis();
        store.load(this, filename); 
      
        // On cancel no status is written here, so it stays as the caller set it (LOADING when
        // reached from onHandleIntent); a failed load is ERROR_LOADING.
        if (store.isCancelled()) {
          // PlaylistStore loading job was cancelled.
          // No op.
          
        } else if (store.hasFailed()) {
          // PlaylistStore loading job had an error.
          setStatus(PlaylistStatus.ERROR_LOADING);
  
        } else {
          // With the one-day default of 86400000, a timestamp written 90000000 ms before now gives
          // an age over the limit, so the result is STALE and null.
          long age = now - store.timestamp;

          // A negative age means the stored timestamp lies ahead of the clock, and with a positive
          // limit that also counts as stale. A limit of 0 or less skips both tests.
          if (maxCacheAgeMillis > 0 && (age < 0 || age > maxCacheAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            
          } else {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }

      } catch (FileNotFoundException fnf) {
        // This catch must stay before the IOException one because FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Read the status for this component from shared preferences.
   * 
   * @param component to read the status from.
   * @return the status.
   */
  /* package */ static PlaylistStatus readStatus(ContextWrapper component) {
    // The preferences file name is specific to this class, so its status is kept apart from
    // Audio60893_PlaylistManager's.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = component
            .getSharedPreferences("com.weldatro.andoz.Audio60872.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }
  
  /* package */ static boolean isExpanding(ContextWrapper component) {
    // These checks read the persisted value, not the field, so other components can query the
    // status without a reference to the service.
    return readStatus(component) == PlaylistStatus.EXPANDING;
  }

  /* package */ static boolean isLoadingOrExpanding(ContextWrapper component) {
    PlaylistStatus status = readStatus(component);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /* package */ static boolean isSavingOrExpanding(ContextWrapper component) {
    PlaylistStatus status = readStatus(component);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Persists an instance of the Playlist to a local file represented by the filename argument.
   * 
   * @param playlist instance to save.
   * @param filename a unique identifier of the Playlist instance.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      // SAVING is written before the store is replaced so that onDestroy lets this write run
      // instead of marking the store cancelled.
      setStatus(PlaylistStatus.SAVING);
      store = new PlaylistStore(playlist);
      if (store == null) {
        return;
      }
      try {
        store.save(this, filename);
        
        // broadcast event to anyone listening.
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("com.weldatro.andoz.Audio60872.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
        
        saved = true;
        
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException. The error
    // broadcast carries ERROR_SAVING and the filename if there is one.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Write status for this component to shared prefrences.
   * 
   * @param status to set.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it for the STATUS extra. commit writes
    // synchronously, so readStatus sees the value as soon as this returns.
    this.status = status;
    SharedPreferences sp = getSharedPreferences("com.weldatro.andoz.Audio60872.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcasts the current status as an error. This signals, to a receiver,
   * that there was a problem.
   * 
   * @param filename name of file playlist was to be loaded from or saved to.
   * @param playlistId id of the playlist.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction("com.weldatro.andoz.Audio60872.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is always sent, so setStatus has to run before each call.
    i.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }
  
  public Audio60872_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audio60872_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // if I am getting killed mid-airborne, cancel any loading/expanding I was doing.
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isPending() || store.isRunning())) {
        store.state = JobState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.weldatro.andoz.Audio60872.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra("com.weldatro.andoz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        boolean cancelledOrInterrupted = false;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // load complete. if I got interrupted, playlist should be null.
          cancelledOrInterrupted = (cancelled || (store != null && store.isCancelled())
                  || (expander != null && expander.isCancelled()));
          // cancelled is set but never cleared in this class, so after a CANCEL every later LOAD
          // on the same instance ends as CANCELLED_LOADING.
          if (cancelledOrInterrupted) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              // broadcast event to anyone listening.
              if (playlist != null) {
                Intent i = new Intent();
                i.setAction("com.weldatro.andoz.Audio60872.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the one just loaded.
                setCurrentPlaylist(playlist);
                i.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
              }
            } else {
              Intent i = new Intent();
              i.setAction("com.weldatro.andoz.Audio60872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS is STALE, NOT_FOUND or ERROR_LOADING here.
              i.putExtra("com.weldatro.andoz.PlaylistManager.extra.STATUS", status.name());
              i.putExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.weldatro.andoz.Audio60872.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          // The id is kept so the error broadcasts below can name the playlist.
          String playlistId = playlist.getId();
          // Each resource id defaults to 0. Resources.getStringArray throws
          // Resources.NotFoundException for an id that does not exist, and nothing here catches
          // it.
          int filesResId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.weldatro.andoz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFilename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");
          // Only the empty string is rejected here. A missing filename passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(playlistFilename)
                  && intent.getBooleanExtra("com.weldatro.andoz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          boolean expanded = false;
          boolean cancelledOrInterrupted = false;
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new PlaylistExpander(playlist.getId(), playlist.getTitle()); 
              if (expander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expandedPlaylist = expander.setDirectory(playlist.getDirectory())
                        .setShuffleMode(playlist.getShuffleMode())
                        .setRepeatMode(playlist.getRepeatMode())
                        .setStartIndex(playlist.getStartIndex())
                        .addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // expansion complete. if I got interrupted, playlist should be null.
          cancelledOrInterrupted = (expander != null && expander.isCancelled());
          expanded = (expandedPlaylist != null);
          // Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
          // even if build returned a playlist.
          if (cancelledOrInterrupted) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent i = new Intent();
              i.setAction("com.weldatro.andoz.Audio60872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              i.putExtra("com.weldatro.andoz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
              sendBroadcast(i);
            }
            // The save runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, playlistFilename);
            }
          } else if (!cancelled) {
            // A cancel seen before expanding was already reported as CANCELLED_EXPANDING above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.weldatro.andoz.Audio60872.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.weldatro.andoz.PlaylistManager.extra.FILENAME");
        Playlist playlist = getCurrentPlaylist();
        savePlaylist(playlist, filename);

      } else if ("com.weldatro.andoz.Audio60872.PlaylistManager.action.CANCEL".equals(action)) {
        // no-op. I cannot process this action here. It gets picked up by onStartCommand which
        // will cancel any jobs in progress, then stopSelf.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread, so CANCEL takes effect while the worker thread is
      // still busy with an earlier intent.
      if ("com.weldatro.andoz.Audio60872.PlaylistManager.action.CANCEL".equals(action)) {
        // cancels any inflight jobs.
        cancelled = true;
        if (store != null) {
          store.state = JobState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on to onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
