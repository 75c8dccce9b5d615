package com.torvevio.ommkeltoumm;

/**
 * Updates the cache item once its file is deleted: unflagged, READY and a DELETED broadcast, or an
 * error broadcast when the file could not be deleted.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String url;
	private final String path;

	public DeleteCallback(AudioCacheService service, String url, String path) {
		this.service = service;
		this.url = url;
		this.path = path;
	}

	void done(boolean deleted) {
		if (deleted) {
			service.setItemFlag(url, false);
			service.setStatus(url, CacheStatus.READY);
			service.broadcastDeleted(url, path);
		} else {
			service.broadcastErrorMessage(url, "Unable to delete " + path);
		}
	}
}
