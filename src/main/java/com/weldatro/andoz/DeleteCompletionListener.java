package com.weldatro.andoz;

/**
 * Reports the outcome of a FileDeleteTask for one cached uri through the service.
 */
public class DeleteCompletionListener {

	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public DeleteCompletionListener(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted() {
		service.setExists(fromUri, false);
		service.broadcastDeleted(fromUri, path);
	}

	void onDeleteFailed(String reason) {
		service.broadcastErrorMessage(path, reason);
	}
}
