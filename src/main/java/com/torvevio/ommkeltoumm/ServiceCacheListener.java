package com.torvevio.ommkeltoumm;

/**
 * Passes a status change of the cache to the service's broadcast and to its own listener.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void statusChanged(String url, CacheStatus status) {
		service.broadcastStatusChange(url, status);
		if (service.listener != null)
			service.listener.statusChanged(url, status);
	}
}
