package com.torvevio.ommkeltoumm;

/**
 * An item of the audio cache: its file's path relative to the cache folder, its status, its
 * progress, and whether its file is there.
 */
public class CacheItem {
	String path = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean hasFile;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
