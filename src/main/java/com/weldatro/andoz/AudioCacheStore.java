/*
 * AudioCacheMap is the implementation shown; there, setters create an item for an unknown uri
 * while getters return defaults, and only setStatus tells the listener.
 */
package com.weldatro.andoz;

/**
 * A cache of downloaded audio files, keyed by the uri each was fetched from.
 */
public interface AudioCacheStore {

	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int percent);

	void setProgressAndStatus(String fromUri, int percent, DownloadStatus status);

	void setStatus(String fromUri, DownloadStatus status);

	void setFilePath(String fromUri, String toPath);

	void setExists(String fromUri, boolean exists);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	DownloadStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	/**
	 * AudioCacheMap returns createFilePath plus the suffix FileDownloader writes to before
	 * renaming.
	 */
	String getTempPath(String fromUri);

	String createFilePath(String fromUri);
}
