package com.weldatro.andoz;

/**
 * Download status of one cached uri.
 */
public enum DownloadStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
