package com.torvevio.ommkeltoumm;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map of url to CacheItem, with the folder that holds the files. It tells its
 * CacheListener of each status change.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A shared cache that stands for none. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private String cachePath;
	private CacheListener listener;

	/**
	 * A cache in the app's folder of the external storage.
	 */
	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath());
	}

	AudioCacheMap(String cachePath) {
		this.cachePath = cachePath;
	}

	@Override
	public String getFilePath(String url) {
		CacheItem item = items.get(url);
		return item != null && item.path.length() > 0 ? new File(cachePath, item.path).getPath() : "";
	}

	@Override
	public String getRelativePath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}

	@Override
	public String getCachePath() {
		return cachePath;
	}

	@Override
	public CacheItem getCacheItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The url's own path when it has one, so that a new download overwrites its file; else a file
	 * name from the url's last segment, made unique in the cache folder and among the paths of the
	 * items.
	 */
	@Override
	public String generatePath(String url) {
		String own = getRelativePath(url);
		if (own.length() > 0)
			return own;
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String path = name;
		for (int i = 1; isTaken(path); i++)
			path = base + "-" + i + extension;
		return path;
	}

	private boolean isTaken(String path) {
		if (new File(cachePath, path).exists())
			return true;
		for (CacheItem item : items.values()) {
			if (path.equals(item.path))
				return true;
		}
		return false;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemFlag(String url, boolean flag) {
		CacheItem item = items.get(url);
		if (item != null)
			item.hasFile = flag;
	}

	@Override
	public void setPath(String url, String path) {
		CacheItem item = items.get(url);
		if (item != null)
			item.path = path;
	}

	@Override
	public void setProgress(String url, int progress) {
		CacheItem item = items.get(url);
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void setItemInfo(String url, int progress, CacheStatus status) {
		if (items.containsKey(url)) {
			setProgress(url, progress);
			setStatus(url, status);
		}
	}

	/**
	 * Sets the status, adding an item for an unknown url.
	 */
	@Override
	public void setStatus(String url, CacheStatus status) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		item.status = status;
		if (listener != null)
			listener.statusChanged(url, status);
	}

	@Override
	public boolean containsItem(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean hasCachedFile(String url) {
		CacheItem item = items.get(url);
		return item != null && item.hasFile;
	}

	@Override
	public CacheStatus getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.status : CacheStatus.NONE;
	}

	/**
	 * Writes the cache folder and the items.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(cachePath);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.hasFile);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(in.readUTF());
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String url = in.readUTF();
			item.path = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.hasFile = in.readBoolean();
			map.items.put(url, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcels the cache in the form that writeTo gives it.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
