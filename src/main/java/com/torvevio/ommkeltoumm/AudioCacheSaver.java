/*
 * Saves the cache map on one background task per start command, in the format that
 * AudioCacheLoader reads back, and reports the outcome with the file name.
 */
package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the EXTRA_AUDIO_CACHE map to the app's private file EXTRA_FILENAME and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The map arrives parcelled, and AudioCacheMap's creator rebuilds it from the bytes that
		// writeTo produced.
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
					try {
						cache.writeTo(out);
					} finally {
						out.close();
					}
					return true;
				} catch (IOException e) {
					Log.w("AudioCacheSaver", "Unable to save " + filename, e);
					// Only IOException is caught here; the failure is logged and reported as
					// ERROR.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				Intent result = new Intent("com.torvevio.ommkeltoumm.AudioCacheSaver.broadcast."
						+ (saved ? "SAVED" : "ERROR"));
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The result names the file but carries no map, unlike the loader's result.
				result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				sendBroadcast(result);
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
