package com.weldatro.andoz;

/**
 * The cache's record of one uri: where its file goes, its download status and progress, and
 * whether its file is known to exist.
 */
public class CacheItem {

	String filePath = "";
	DownloadStatus status = DownloadStatus.NONE;
	int progress;
	boolean exists;

	/**
	 * The item of a uri the store doesn't know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
