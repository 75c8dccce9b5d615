/*
 * Runs as a started service that downloads uris to files on AsyncTasks. onStartCommand either
 * marks a known download cancelled or creates, records and runs a Download for a new uri. Each
 * Download broadcasts DOWNLOADING, copies the response to its file, then in onPostExecute leaves
 * the downloads map and broadcasts DOWNLOADED, CANCELLED or ERROR with the request's extras. The
 * map is used only from the main-thread callbacks, while the cancelled flag is shared with the
 * background copy.
 */
package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED (after a CANCEL for that uri, the partial file removed) or ERROR.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.torvevio.ommkeltoumm.FileDownloader.";
	private static final int TIMEOUT_MILLIS = 15000;

	// the queued and running downloads by uri.
	private final Map<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable: clients only start it with intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// A CANCEL for a uri with no entry is ignored, and a start for a uri already in downloads
		// is dropped, so one uri never has two tasks.
		if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
			Download download = downloads.get(uri);
			if (download != null)
				download.cancelled = true;
		} else if (uri != null && !downloads.containsKey(uri)) {
			Download download = new Download(intent);
			downloads.put(uri, download);
			download.execute();
		}
		// START_NOT_STICKY: if the process is killed, pending requests are not redelivered.
		return START_NOT_STICKY;
	}

	private void broadcast(String what, Intent from) {
		// For example, what "DOWNLOADED" gives the action PREFIX + "broadcast.DOWNLOADED", with
		// the request's extras copied in.
		Intent intent = new Intent(PREFIX + "broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(from);
		sendBroadcast(intent);
	}

	/*
	 * One download; its result is null when done, else the broadcast to end with.
	 */
	private class Download extends AsyncTask<Void, Void, String> {
		final Intent request;
		final String uri;
		final File file;
		/**
		 * Volatile because the main thread sets it and the background copy loop reads it.
		 */
		volatile boolean cancelled;
		String errorMessage;

		Download(Intent request) {
			this.request = request;
			uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		}

		@Override
		protected String doInBackground(Void... params) {
			if (cancelled)
				return "CANCELLED";
			publishProgress();
			// An existing file is kept and reported as DOWNLOADED unless the request asks to
			// overwrite it.
			if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
				return null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				String accept = request.getStringExtra("com.torvevio.ommkeltoumm.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				try {
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK)
						return error("HTTP " + code + " " + connection.getResponseMessage());
					String type = connection.getContentType();
					ArrayList<String> refused = request.getStringArrayListExtra(
							"com.torvevio.ommkeltoumm.extra.UNACCEPTABLE_MIME_TYPES");
					// Only the media type before any parameters is compared: "audio/mpeg;
					// charset=x" is checked as "audio/mpeg".
					if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
						return error("Unacceptable type " + type);
					return copy(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// Any partial file is removed when the request or copy fails.
				file.delete();
				return error(e.toString());
			}
		}

		private String copy(InputStream in) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each 8 KB read, so a cancel stops the copy within
				// one buffer and the partial file is then deleted.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled)
				return null;
			file.delete();
			return "CANCELLED";
		}

		private String error(String message) {
			errorMessage = message;
			return "ERROR";
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			broadcast("DOWNLOADING", request);
		}

		@Override
		protected void onPostExecute(String result) {
			// Removing the entry first lets a later start for the same uri begin a fresh download.
			downloads.remove(uri);
			Intent extras = new Intent(request);
			if (errorMessage != null)
				extras.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
			broadcast(result != null ? result : "DOWNLOADED", extras);
		}
	}
}
