package com.weldatro.andoz;

/**
 * Turns the store's status changes into the service's STATUS_CHANGE broadcasts.
 */
public class CacheEventListener implements CacheListener {

	private final AudioCacheService service;

	public CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, DownloadStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
