package com.torvevio.ommkeltoumm;

/**
 * The audio cache: a CacheItem for each url, and the folder that holds their files.
 */
public interface AudioCacheStore {
	String getFilePath(String url);

	String getRelativePath(String url);

	String getCachePath();

	CacheItem getCacheItem(String url);

	String generatePath(String url);

	void setListener(CacheListener listener);

	void setItemFlag(String url, boolean flag);

	void setPath(String url, String path);

	void setProgress(String url, int progress);

	void setItemInfo(String url, int progress, CacheStatus status);

	void setStatus(String url, CacheStatus status);

	boolean containsItem(String url);

	boolean hasCachedFile(String url);

	CacheStatus getStatus(String url);
}
