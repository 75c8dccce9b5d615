package com.torvevio.ommkeltoumm;

/**
 * Told of each status change of an audio cache item.
 */
public interface CacheListener {
	void statusChanged(String url, CacheStatus status);
}
