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

	public String getPath() {
		return path;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public boolean hasFile() {
		return hasFile;
	}
}
