package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * AudioCacheService maintains a list of CacheItem indexed by their associated
 * file url.
 * 
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * AudioCacheService Actions
	 */

	// action for starting the service.
	public static final String ACTION_START = "com.torvevio.ommkeltoumm.AudioCache.action.START";
	// action for saving the cache map.
	public static final String ACTION_SAVE_CACHE = "com.torvevio.ommkeltoumm.AudioCache.action.SAVE_CACHE";
	// action for loading the cache map.
	public static final String ACTION_LOAD_CACHE = "com.torvevio.ommkeltoumm.AudioCache.action.LOAD_CACHE";
	// action for setting the cache item information.
	public static final String ACTION_SET_ITEM = "com.torvevio.ommkeltoumm.AudioCache.action.SET_ITEM";
	// action to download audio file.
	public static final String ACTION_DOWNLOAD = "com.torvevio.ommkeltoumm.AudioCache.action.DOWNLOAD";
	// action to delete audio file.
	public static final String ACTION_DELETE = "com.torvevio.ommkeltoumm.AudioCache.action.DELETE";

	/**
	 * AudioCacheService Broadcasts
	 */

	// Indicates audio download is complete.
	public static final String BROADCAST_DOWNLOADED = "com.torvevio.ommkeltoumm.AudioCache.broadcast.DOWNLOADED";
	// Indicates audio file is downloading.
	public static final String BROADCAST_DOWNLOADING = "com.torvevio.ommkeltoumm.AudioCache.broadcast.DOWNLOADING";
	// Indicates a cache save or load was cancelled.
	public static final String BROADCAST_CANCELLED = "com.torvevio.ommkeltoumm.AudioCache.broadcast.CANCELLED";
	// Indicates that the audio file is already cached.
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvevio.ommkeltoumm.AudioCache.broadcast.ALREADY_IN_CACHE";
	// Indicates audio file has been deleted.
	public static final String BROADCAST_DELETED = "com.torvevio.ommkeltoumm.AudioCache.broadcast.DELETED";
	// Indicates status change.
	public static final String BROADCAST_STATUS_CHANGE = "com.torvevio.ommkeltoumm.AudioCache.broadcast.STATUS_CHANGE";
	// Indicates cache has been saved.
	public static final String BROADCAST_SAVED = "com.torvevio.ommkeltoumm.AudioCache.broadcast.SAVED";
	// Indicates cache has been loaded.
	public static final String BROADCAST_LOADED = "com.torvevio.ommkeltoumm.AudioCache.broadcast.LOADED";
	// Indicates there was an error.
	public static final String BROADCAST_ERROR = "com.torvevio.ommkeltoumm.AudioCache.broadcast.ERROR";

	/**
	 * AudioCacheService Extras
	 */

	// extra containing the (String) name of the cache file.
	public static final String EXTRA_FILENAME = "com.torvevio.ommkeltoumm.extra.FILENAME";
	// extra containing the (String) url we are downloading FROM.
	public static final String EXTRA_FROM_URI = "com.torvevio.ommkeltoumm.extra.FROM_URI";
	// extra containing the (String) path we downloading TO.
	public static final String EXTRA_TO_PATH = "com.torvevio.ommkeltoumm.extra.TO_PATH";
	// extra (Boolean) indicating whether to overwrite an existing file.
	public static final String EXTRA_OVERWRITE = "com.torvevio.ommkeltoumm.extra.OVERWRITE";
	// extra (Boolean) indicating whether to play the file once downloaded.
	public static final String EXTRA_AUTOPLAY = "com.torvevio.ommkeltoumm.extra.AUTOPLAY";
	// extra (String) containing the error message.
	public static final String EXTRA_ERROR_MESSAGE = "com.torvevio.ommkeltoumm.extra.ERROR_MESSAGE";
	// extra (String) containing the CacheStatus.
	public static final String EXTRA_STATUS = "com.torvevio.ommkeltoumm.extra.STATUS";
	// extra (AudioCacheMap) parceled cache.
	public static final String EXTRA_AUDIO_CACHE = "com.torvevio.ommkeltoumm.extra.AUDIO_CACHE";
	// extra (String) containing file name causing error
	public static final String EXTRA_FILE = "com.torvevio.ommkeltoumm.extra.FILE";
	
	// default save filename
	public static final String CACHE_FILENAME = "com.torvevio.ommkeltoumm_cache.dat";

	AudioCacheStore cache = new AudioCacheMap(); // the cache
	CacheListener listener; // optional listener for service

	private AudioCacheSaverReceiver saverReceiver; // saver receiver
	private AudioCacheLoaderReceiver loaderReceiver; // loader receiver
	private FileDownloaderReceiver downloaderReceiver; // downloader receiver
	String savingFile; // filename of file being saved 
	String loadingFile; // filename of file being loaded
	/**
	 * Name of the cache file that was last loaded. onDestroy and requestLoad save the cache back
	 * to this name. It stays empty until a load completes, and saveCache ignores an empty name, so
	 * nothing is saved before then.
	 */
	String pendingSaveFile = ""; // filename of the current cache, saved before another load
	String pendingLoadFile = ""; // filename of pending load
	boolean loading; // indicates loading
	boolean saving; // indicates saving
	
	private final Handler handler = new Handler();
	
	/**
	 * Binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	/**
	 * Creates service.
	 */
	@Override
	public void onCreate() {
		// A cache that is already set and not the EMPTY instance is kept. Otherwise a new one is
		// created.
		if (cache == null ||cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// build a temporary cache listener
		cache.setListener(new ServiceCacheListener(this));

		// make sure to register  file downloader receiver.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.ommkeltoumm.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.ommkeltoumm.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.ommkeltoumm.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.ommkeltoumm.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			// The constructor never returns null, so registration always happens when the field
			// was null.
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		// AudioCacheSaver receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The busy state is reset only when the receiver is created, so a service instance
				// that already has receivers keeps its current state.
				saving = false;
				savingFile = "";
			}
		}
		// AudioCacheLoader receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/*
	 * Registers a receiver for broadcasts sent from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (API 33) a context-registered receiver must state whether it is
		// exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older releases
		// have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Before destroying save the cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// cleanup saver receiver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// The in-progress state is cleared along with the receiver, because no completion
			// broadcast can reach this instance after it is unregistered.
			saving = false;
			savingFile = "";
		}
		// cleanup loader receiver
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// save cache.
		saveCache(pendingSaveFile);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Start commands.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START needs no work here. Receiving it creates the service, and that runs onCreate.
		if (action.equals(AudioCacheService.ACTION_START)) {
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = AudioCacheService.CACHE_FILENAME;
			saveCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = AudioCacheService.CACHE_FILENAME;
			loadCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			downloadAudio(fromUri, overwrite, autoplay);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
        // The service is not recreated with a null intent after the process is killed. This
        // matters because onStartCommand reads the action without a null check.
        return  Service.START_NOT_STICKY;  
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// unbound.
		return true;
	}
	
	// Broadcast for indicating a file has been downloaded.
	final void broadcastDownloaded(String source, String destination,
			boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, source);
		intent.putExtra(EXTRA_TO_PATH, destination);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	// Broadcast for indicating a file is being downloaded.
	final void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	/**
	 * Cancels an audio download.
	 * 
	 * @param fromUri
	 *            The uri where the audio is hosted.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return;

		CacheStatus status = cache.getStatus(fromUri);
		// QUEUED and DOWNLOADING items get a cancel request. Items in any other state are left as
		// they are.
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent(
					"com.torvevio.ommkeltoumm.FileDownloader.action.CANCEL");
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_FROM_URI,
					fromUri);
			startService(intent);
		}
	}

	/**
	 * Downloads the audio file of the provided url.
	 * 
	 * @param fromUri
	 *            The uri where the audio is hosted.
	 * @param overwrite
	 *            Whether to overwrite an existing file.
	 * @param autoplay
	 *            Whether to play the file once downloaded.
	 * @return Whether the download was valid.
	 */
	public final boolean downloadAudio(String fromUri, boolean overwrite,
			boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		// if we already have the path dont re-download unless overwriting
		if (!overwrite && cache.hasCachedFile(fromUri)) {
			String destination = cache.getFilePath(fromUri);
			File existingFile = new File(destination);
			if (existingFile.exists()) {
				// The status is reset to READY, and BROADCAST_ALREADY_IN_CACHE is sent instead of
				// DOWNLOADED.
				cache.setStatus(fromUri, CacheStatus.READY);
				// we dont need to re-download but we'll report as downloaded
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, destination);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// This check comes after the cache check, so files already cached are still reported while
		// offline. Without a network nothing is queued, and the method returns false.
		if (!NetworkUtils.isAvailable())
			return false;
		cache.setStatus(fromUri, CacheStatus.QUEUED);

		// set the expected path.
		File cacheDir = new File(cache.getCachePath());
		// The cache directory must exist before the downloader writes into it.
		cacheDir.mkdirs();
		String path = cache.generatePath(fromUri);
		// The path is stored before the download starts, so getFilePath returns the destination
		// while the file is still downloading.
		cache.setPath(fromUri, path);

		// hand the download over to the downloader service.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH,
				cache.getFilePath(fromUri));
		intent.putExtra("com.torvevio.ommkeltoumm.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader overwrites an existing file only when the caller asked for it.
		intent.putExtra(EXTRA_OVERWRITE, overwrite);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		// Responses of type text/html are listed as unacceptable for this download.
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra(
				"com.torvevio.ommkeltoumm.extra.UNACCEPTABLE_MIME_TYPES",
				mimeTypes);

		startService(intent);
		return true;
	}

	/**
	 * Request file path.
	 * 
	 * @param filename
	 *            URL of path to query.
	 * @return String path to file if its in the cache.
	 */
	@Override
	public final String getFilePath(String filename) {
		// The cache is null after onDestroy, so each accessor falls back to an empty string,
		// false, NONE or CacheItem.empty().
		return cache != null ? cache.getFilePath(filename) : "";
	}

	/**
	 * Request relative path.
	 * 
	 * @param filename
	 *            URL of path to query.
	 * @return String relative path to file if its in the cache.
	 */
	@Override
	public final String getRelativePath(String filename) {
		return cache != null ? cache.getRelativePath(filename) : "";
	}

	/**
	 * Request the directory path of the cache.
	 * 
	 * @return String path of the cache directory.
	 */
	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	/**
	 * Request CacheItem associated with the provided url.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @return CacheItem if its in the cache.
	 */
	@Override
	public final CacheItem getCacheItem(String url) {
		return cache != null ? cache.getCacheItem(url) : CacheItem.empty();
	}

	/**
	 * Generates a path relative to the provided url.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @return String path to place file associated with the url.
	 */
	@Override
	public final String generatePath(String url) {
		return cache != null ? cache.generatePath(url) : "";
	}

	/**
	 * Sets a cache listener
	 */
	@Override
	public final void setListener(CacheListener listener) {
		// This stores the service's own listener and does not touch the listener set on the cache
		// object.
		this.listener = listener;
	}
	
	/**
	 * Sets flag for cache item.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @param flag
	 *            Flag to set on item if it exists
	 */
	@Override
	public final void setItemFlag(String url, boolean flag) {
		if (cache != null)
			cache.setItemFlag(url, flag);
	}

	/**
	 * Resets path of a CacheItem.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @param path
	 *            String path to set on item if it exists.
	 */
	@Override
	public final void setPath(String url, String path) {
		if (cache != null)
			cache.setPath(url, path);
	}

	/**
	 * Sets progress for cache item.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @param progress
	 *            Integer progress to set on item if it exists
	 */
	@Override
	public final void setProgress(String url, int progress) {
		if (cache != null)
			cache.setProgress(url, progress);
	}

	/**
	 * Sets a condensed version status and progress info for cache item.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @param progress
	 *            Integer progress to set on item if it exists
	 * @param status
	 *            CacheStatus to set on item if it exists
	 */
	@Override
	public final void setItemInfo(String url, int progress, CacheStatus status) {
		if (cache != null)
			cache.setItemInfo(url, progress, status);
	}

	/**
	 * Sets status for cache item.
	 * 
	 * @param url
	 *            URL of item to query.
	 * @param status
	 *            CacheStatus to set on item if it exists
	 */
	@Override
	public final void setStatus(String url, CacheStatus status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	/**
	 * Checks if cache has item.
	 * 
	 * @param filename
	 *            URL of item to query.
	 * @return boolean indicating if the cache contains the item.
	 */
	@Override
	public final boolean containsItem(String filename) {
		return cache != null ? cache.containsItem(filename) : false;
	}

	/**
	 * Checks if item in cache and is marked as having a valid file.
	 * 
	 * @param filename
	 *            URL of item to query.
	 * @return boolean indicating if the cache has a cached file.
	 */
	@Override
	public final boolean hasCachedFile(String filename) {
		return cache != null ? cache.hasCachedFile(filename) : false;
	}

	/**
	 * Gets file status of item if it is in the cache.
	 * 
	 * @param filename
	 *            URL of item to query.
	 * @return CacheStatus enum reporting current status of item if it is in the
	 *         cache.
	 */
	@Override
	public final CacheStatus getStatus(String filename) {
		return cache != null ? cache.getStatus(filename) : CacheStatus.NONE;
	}

	// Broadcast for deleting a file.
	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}

	// Broadcast for single file errors.
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(intent);
	}

	// Intent status change broadcaster.
	final void broadcastStatusChange(String filename, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name. Receivers rebuild it with CacheStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(intent);
	}

	// Broadcast for single file errors.
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error that is not tied to a single file.
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	// Broadcast for saving cache completion.
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	// Broadcast for loading cache completion.
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	// Broadcast for cancelling cache save / loading.
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	// Broadcast for error saving cache.
	final void broadcastFileError(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(intent);
	}

	/**
	 * Delete the provided item.
	 * 
	 * @param fromUri
	 *            The url of the item to delete.
	 */
	public final boolean deleteItem(String fromUri) {
		// The method returns false for a null or empty url. Deleting is local, so it needs no
		// network.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (cache.hasCachedFile(fromUri)) {
			String cachePath = cache.getFilePath(fromUri);
			if (cachePath != null && cachePath.length() > 0) {
				File audioFile = new File(cachePath);
				// The file is deleted by DeleteFileTask. DeleteCallback receives the url and the
				// path so the item can be updated once the task finishes.
				if (audioFile.exists()) {
					(new DeleteFileTask(new DeleteCallback(this, fromUri, cachePath))).
						execute(cachePath);
				} else {
					// The file is already gone, so the item is only unflagged and set back to
					// READY, and no delete broadcast is sent.
					cache.setItemFlag(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
		} else {
			// Items without a cached file are not touched, and false is returned.
			return false;
		}
		return true;
	}
	
	/*
	 * Save the cache to persistent store.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 &&  cache != null && 
				!filename.equals(savingFile)) {
			Intent cintent = new Intent(this, AudioCacheSaver.class);
			// The cast assumes the cache is an AudioCacheMap, which is the only type this class
			// ever assigns to it. The map is passed as a parceled extra, so the saver works on a
			// copy taken at this moment.
			cintent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			cintent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFile = filename;
			startService(cintent);
		}
	}

	
	/*
	 * Loads the cache from persistent store.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && 
				!filename.equals(loadingFile)) {
			// pass responsibility to Loader service.
			Intent cintent = new Intent(this, AudioCacheLoader.class);
			cintent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			startService(cintent);
			// If this load was the one queued by requestLoad, the queue is cleared so the saver
			// receiver does not start it a second time.
			if (filename.equals(pendingLoadFile))
				pendingLoadFile = "";
		}
	}

	/**
	 * Requests loading a cache file, saving the current cache first if one is set.
	 */
	public final void requestLoad(String filename) {
		if (filename ==  null || filename.length() <= 0)
			return;
		
		// When no cache file has been loaded yet, there is nothing to save, so the load starts at
		// once.
		if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
			loadCache(filename);
		} else if (!filename.equals(pendingSaveFile)){
			pendingLoadFile = filename;
			saveCache(pendingSaveFile);
		} else {
			// Asking for the file that is already loaded starts no load, and any queued load is
			// dropped.
			pendingLoadFile = "";
		}
	}

	/*
	 * Broadcast receiver finishing cache save
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only results for the file this service is saving are acted on. Broadcasts about
				// other filenames are ignored.
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// The queued load runs after the save and the queue is cleared. loadCache has
					// already cleared it when the names match, so clearing it here again does no
					// harm.
					if (service.pendingLoadFile != null 
							&& service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if ("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(service.savingFile);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingLoadFile != null 
							&& service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if ("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingLoadFile != null 
							&& service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			}
		}
	};
	
	/*
	 * Broadcast receiver finishing cache load
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the result for the file being loaded is used. A late result for an earlier
				// request is ignored.
				if (filename != null && filename.equals(service.loadingFile)) {
					// remember the loaded cache file.
					service.pendingSaveFile = filename;
					// get the cache back.
					service.cache = (AudioCacheMap) intent
							.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					if (filename.equals(service.pendingLoadFile))
						service.pendingLoadFile = "";
					// The new cache object has no listener yet, so one is attached here.
					service.cache.setListener(new ReceiverCacheListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				// we'll report an error.
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	};

	/*
	 * Broadcast receiver finishing audio file downloading.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.ommkeltoumm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// update status for the file we got.
				String fromUrl = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					// Downloads for urls no longer in the cache, for example after a new cache was
					// loaded, change nothing and send no broadcast.
					if (service.cache.containsItem(fromUrl)) {
						String destination = intent
								.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						service.cache.setStatus(fromUrl,
								CacheStatus.DOWNLOADING);
						service.broadcastDownloading(fromUrl, destination);
					}
				}
			}
			// This is a separate if, not an else-if. An intent has only one action, so only one
			// branch can match.
			if ("com.torvevio.ommkeltoumm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// update status for the file we got.
				String fromUrl = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (service.cache.containsItem(fromUrl)) {
						String destination = intent
								.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						// The item is marked as holding a file before its status changes. Anything
						// reacting to the DOWNLOADED status therefore already sees hasCachedFile
						// as true.
						service.cache.setItemFlag(fromUrl, true);
						service.cache.setStatus(fromUrl,
								CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
								AudioCacheService.EXTRA_AUTOPLAY, false);
						service.broadcastDownloaded(fromUrl, destination,
								autoplay);
					}
				}
			} else if ("com.torvevio.ommkeltoumm.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (service.cache.containsItem(fromUrl)) {
						service.cache.setStatus(fromUrl, CacheStatus.CANCELLED);
					}
				}
			} else if ("com.torvevio.ommkeltoumm.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (service.cache.containsItem(fromUrl)) {
						service.cache.setStatus(fromUrl, CacheStatus.ERROR);
						String message = intent
								.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							service.broadcastErrorMessage(fromUrl, message);
						} else {
							service.broadcastError();
						}
					}
				}
			}
		}
	};
}
