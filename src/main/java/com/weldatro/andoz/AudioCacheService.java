/*
 * Keeps a cache of audio files keyed by source URI, with the bookkeeping done by the
 * AudioCacheStore in cacheStore. The real work goes to other services: FileDownloader fetches
 * files, while AudioCacheSaver and AudioCacheLoader write the store to a named file and read it
 * back. Requests come in as start commands or as direct calls through the binder. Results return
 * as broadcasts to three receivers registered in onCreate, which write the package-visible name
 * and flag fields declared here and re-announce the results to clients as AudioCache broadcasts.
 */
package com.weldatro.andoz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	private final Handler handler = new Handler();
	
	/**
	 * Replaced as a whole when a cache file is loaded, and set to null in onDestroy; every
	 * delegating method below falls back to a default while it is null.
	 */
	AudioCacheStore cacheStore = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	CacheListener listener;

	/**
	 * loadedFileName names the file the current store came from and stays empty until a load
	 * succeeds; pendingFileName holds a requested file that waits until the current one is saved.
	 */
	String loadedFileName = "";
	String pendingFileName = "";
	/**
	 * Names of the save and the load in progress, which the receivers use to match result
	 * broadcasts; both are null until onCreate sets them to empty.
	 */
	String savingFileName;
	String loadingFileName;
	boolean saving;
	boolean loading;

	
	/**
	 * From API 33 on, a receiver must say whether it is exported; registering it as not exported
	 * keeps broadcasts from other apps out.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Hands the whole store, as a parcelable extra, to AudioCacheSaver. It needs a non-empty name
	 * and a live store; otherwise nothing happens.
	 */
	private void saveCache(String filename) {
		
		if (filename != null && filename.length() > 0 && cacheStore != null) {
			
			// if same filename is already saving ignore saving request.
			if (filename.equals(savingFileName)) return;
			
			// A save under a different name overwrites savingFileName, so the saver receiver
			// matches only the latest save's result.
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.weldatro.andoz.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
			intent.putExtra("com.weldatro.andoz.extra.FILENAME", filename);
			
			// Set before startService, so a second request for the same name that arrives before
			// the result is ignored.
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
		
	}


	/**
	 * Like the other store delegates below, this returns a neutral default, here an empty item,
	 * once cacheStore is null after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
	}


	@Override
	public final String getCacheDirectory() {
		return cacheStore != null ? cacheStore.getCacheDirectory() : "";
	}


	/**
	 * Stores the listener on the service only; the store keeps the CacheEventListener attached in
	 * onCreate or by the loader receiver.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}


	@Override
	public final void setProgress(String fromUri, int percent) {
		if (cacheStore != null) cacheStore.setProgress(fromUri, percent);
		
	}


	@Override
	public final void setProgressAndStatus(String fromUri, int percent, DownloadStatus status) {
		if (cacheStore != null) cacheStore.setProgressAndStatus(fromUri, percent, status);		
	}


	@Override
	public final void setStatus(String fromUri, DownloadStatus status) {
		if (cacheStore != null) cacheStore.setStatus(fromUri, status);		
	}


	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cacheStore != null) cacheStore.setFilePath(fromUri, toPath);
	}
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT, and a receiver's filter must list that category to
	 * match it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
		intent.putExtra("com.weldatro.andoz.extra.TO_PATH", toPath);
		intent.putExtra("com.weldatro.andoz.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);		
	}

	@Override
	public final void setExists(String fromUri, boolean exists) {
		if (cacheStore != null) cacheStore.setExists(fromUri, exists);
		
	}


	/**
	 * Returns true when the file is already on disk or a download was handed to FileDownloader,
	 * and false for an empty URI, a missing store or no network.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {


		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) 
			return false;
		
		// If overwrite is not allowed
		if (false == overwrite) {
			// With overwrite false, a cached item whose file still exists is answered at once with
			// ALREADY_IN_CACHE and status READY, without touching the network; a cached item whose
			// file is gone falls through to a new download.
			if (cacheStore.isCached(fromUri)) {
				
				// get destination path
				String destinationPath = cacheStore.getFilePath(fromUri);
				File destination = new File(destinationPath);
				
				// if destination file exists
				if (destination.exists()) {
					
					cacheStore.setStatus(fromUri, DownloadStatus.READY);
					
					
					Intent intent = new Intent();
					intent.setAction("com.weldatro.andoz.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
					
					intent.putExtra("com.weldatro.andoz.extra.TO_PATH", destinationPath);
					intent.putExtra("com.weldatro.andoz.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
				
			}
		}
		
		// Checked only after the cache shortcut, so cached files are served offline; when there is
		// no network the status is left unchanged.
		if (NetworkChecker.isAvailable() == false) return false;
			
		// The status stays QUEUED until the downloader's DOWNLOADING broadcast reaches
		// FileDownloaderReceiver.
		cacheStore.setStatus(fromUri, DownloadStatus.QUEUED);	

		// Makes sure the cache directory exists before the downloader writes into it.
		new File(cacheStore.getCacheDirectory()).mkdirs();
		
		// A new path is created and stored for each download, replacing any earlier path for this
		// URI.
		String toPath = cacheStore.createFilePath(fromUri);
		
		cacheStore.setFilePath(fromUri, toPath);
		
		
		Intent intent = new Intent(this, FileDownloader.class);
		
		intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
		intent.putExtra("com.weldatro.andoz.extra.TO_PATH", cacheStore.getFilePath(fromUri));
		intent.putExtra("com.weldatro.andoz.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.weldatro.andoz.extra.AUTOPLAY", autoplay);

		
		
		// The downloader always receives OVERWRITE false; the caller's overwrite flag only decides
		// whether the cached-file shortcut above is skipped.
		intent.putExtra("com.weldatro.andoz.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		// Responses typed text/html are refused, so an HTML page served in place of audio is not
		// cached.
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.weldatro.andoz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes );
		
		startService(intent);
		
		return true;
	}

	/**
	 * Sends ERROR with an empty FILE extra; broadcastErrorMessage and broadcastFileError use the
	 * same action, and clients can tell them apart only by which extras are present.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fromUri, DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.STATUS", status.name());
		intent.putExtra("com.weldatro.andoz.extra.FILE", fromUri);
		sendBroadcast(intent);
		
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
		intent.putExtra("com.weldatro.andoz.extra.TO_PATH", toPath);
		sendBroadcast(intent);
		
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cacheStore != null ? cacheStore.hasItem(fromUri) : false;
	}


	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
		intent.putExtra("com.weldatro.andoz.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * Uses do-while(false) as a block that break can leave early. True means the request was
	 * accepted, not that the file is gone yet: an existing file is removed later by
	 * FileDeleteTask, and DeleteCompletionListener receives the outcome.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean success = false;
		do {
		
			// Validation
			if (cacheStore == null || fromUri == null || fromUri.length() <= 0) break;
	
			// With no network, or with an item that is not cached, the result is false.
			if (NetworkChecker.isAvailable() == false) break;
			
			if (cacheStore.isCached(fromUri) == false) break;
			
			// Get file path;
			String path = cacheStore.getFilePath(fromUri);
			
			// With an empty path nothing is done, yet true is still returned.
			if (path != null && path.length() > 0) {
				File item = new File(path);
				// A file that is already missing is settled at once: it is marked as not existing
				// and set back to READY.
				if (item.exists() == false) {		
					// handle file doesn't exist
					cacheStore.setExists(fromUri, false);
					cacheStore.setStatus(fromUri, DownloadStatus.READY);
				} else {
					// delete in a separate thread
					DeleteCompletionListener listener = new DeleteCompletionListener(this, fromUri, path);
					new FileDeleteTask(listener).execute(path);
				}
			}							
			
			// Finished
			success = true;
		} while(false);
		
		return success;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cacheStore != null ? cacheStore.isCached(fromUri) : false;
	}


	
	@Override
	public final DownloadStatus getStatus(String fromUri) {
		return cacheStore != null ? cacheStore.getStatus(fromUri) : DownloadStatus.NONE;
	}


	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.weldatro.andoz.extra.FILE", file);
		sendBroadcast(intent);
	}


	@Override
	public final String getFilePath(String fromUri) {
		return cacheStore != null ? cacheStore.getFilePath(fromUri) : "";
	}


	@Override
	public final String getTempPath(String fromUri) {
		return cacheStore != null ? cacheStore.getTempPath(fromUri) : "";
	}


	@Override
	public final String createFilePath(String fromUri) {
		return cacheStore != null ? cacheStore.createFilePath(fromUri) : "";

	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service, through which clients call its
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		
		// Initialize cache store
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}
		cacheStore.setListener(new CacheEventListener(this));
		
		// Initialize file downloader receiver
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.weldatro.andoz.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.weldatro.andoz.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.weldatro.andoz.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.weldatro.andoz.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
		}
		
		// Initialize audio cache saver receiver
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.weldatro.andoz.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.weldatro.andoz.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.weldatro.andoz.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				// Gives the name comparisons in saveCache, loadCache and the receivers a defined
				// empty starting value.
				saving = false;
				savingFileName = "";
			}
		}
		
		// Initialize audio cache loader receiver
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.weldatro.andoz.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.weldatro.andoz.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.weldatro.andoz.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
		
	}

	@Override
	public void onDestroy() {
		
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}		
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";			
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";			
		}
		
		// Runs after the receivers are unregistered and after savingFileName is reset, so the
		// duplicate check cannot skip it; the saver's result no longer reaches this service. It
		// does nothing when no cache file was ever loaded.
		saveCache(loadedFileName);
		
		// The listener is detached before the store is dropped; from here on, every delegate
		// returns its default.
		if (cacheStore != null) cacheStore.setListener(null);
		cacheStore = null;
		
	}

	@Override
	public boolean onUnbind(Intent intent) {		
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}


	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default file name
	 * when none is given, and START and SET_ITEM do nothing, as do unknown actions.
	 * START_NOT_STICKY means the system does not restart the service by itself after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		
		final String action = intent.getAction();

		if (action.equals("com.weldatro.andoz.AudioCache.action.START")) {

			// nothing to do
			
		} else if (action.equals("com.weldatro.andoz.AudioCache.action.SAVE_CACHE")) {
			
			String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
			
			if (filename == null || filename.length() == 0) {
				filename = "com.weldatro.andoz_cache.dat";
			}

			saveCache(filename);
			
		} else if (action.equals("com.weldatro.andoz.AudioCache.action.LOAD_CACHE")) {
			
			String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
			
			if (filename == null || filename.length() == 0) {
				filename = "com.weldatro.andoz_cache.dat";
			}

			loadCache(filename);
			
		} else if (action.equals("com.weldatro.andoz.AudioCache.action.SET_ITEM")) {
			
			// nothing to do
			
		} else  if (action.equals("com.weldatro.andoz.AudioCache.action.DOWNLOAD")) {
			
			String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
			// Both flags default to false, so a plain DOWNLOAD serves an existing cached file
			// rather than fetching it again.
			boolean overwrite = intent.getBooleanExtra("com.weldatro.andoz.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.weldatro.andoz.extra.AUTOPLAY", false);

			startDownload(fromUri, overwrite, autoplay);
			
		} else  if (action.equals("com.weldatro.andoz.AudioCache.action.DELETE")) {
			
			String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");

			deleteItem(fromUri);
			
		}
		
		return START_NOT_STICKY;
	}


	// Broadcast file error
	final void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FILE", file);
		sendBroadcast(intent);			
	}

	// Broadcast file cancelled
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FILENAME", filename);
		sendBroadcast(intent);		
	}

	// Broadcast file saved
    final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FILENAME", filename);
		sendBroadcast(intent);	      	
	}

	// Broadcast file loaded
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.weldatro.andoz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FILENAME", filename);
		sendBroadcast(intent);	      	
	}

    /**
     * Asks AudioCacheLoader to read the named file; the result goes to the loader receiver, which
     * swaps in the new store. It does not wait for a running save, and a request for the name
     * already loading is ignored.
     */
    final void loadCache(String filename) {
		
		if (filename != null && filename.length() > 0 && cacheStore != null) {
			
			// if same filename is already loading ignore loading request.
			if (filename.equals(loadingFileName)) return;
			
			
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.weldatro.andoz.extra.FILENAME", filename);
			
			loading = true;
			loadingFileName = filename;
			
			startService(intent);
			
			// adjust pending file name
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
		
	}

	/**
	 * Switches the service to the given cache file. If nothing is loaded yet, it loads the file
	 * now. If a different file is loaded, it remembers the request and saves the current file
	 * first, and the saver receiver loads the new one afterwards. If the same file is requested,
	 * any pending request is dropped. A null or empty name is ignored.
	 */
	public final void requestCacheFile(String filename) {
		
		if (filename != null && filename.length() > 0) {
		
			if (loadedFileName == null || loadedFileName.length() == 0) {
				
				loadCache(filename);
				
			} else if (filename.equals(loadedFileName) == false) {
				
				pendingFileName = filename;
				// If this file is already being saved, saveCache returns early, but the pending
				// load still starts when that save's result arrives.
				saveCache(loadedFileName);
				
			} else {
				
				pendingFileName = "";
				
			}		
			
		}	
	       
	}

	/**
	 * Only a download in DOWNLOADING state gets a CANCEL sent to FileDownloader; QUEUED and every
	 * other status are left untouched. The receiver sets CANCELLED once the downloader confirms.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) return;
		
	    DownloadStatus status = cacheStore.getStatus(fromUri);
    		    
	    if (status == DownloadStatus.QUEUED) {
	    	// queued downloads are left as they are
	    } else if (status == DownloadStatus.DOWNLOADING) {
			Intent intent = new Intent(
					"com.weldatro.andoz.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
			intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);		
			startService(intent);		
	    }	   
	}
}
