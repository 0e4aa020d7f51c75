package com.weldatro.andoz;

/**
 * Told by an AudioCacheStore when the status of one of its items changes.
 */
public interface CacheListener {

	void onStatusChange(String fromUri, DownloadStatus status);
}
