/*
 * Loads the cache map on one background task per start command and reports the outcome, together
 * with the file name, to broadcast receivers. It then stops that start.
 */
package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the app's private file EXTRA_FILENAME and broadcasts LOADED with the
 * map, or ERROR. A file not there yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		new AsyncTask<Void, Void, AudioCacheMap>() {
			@Override
			protected AudioCacheMap doInBackground(Void... params) {
				try {
					DataInputStream in = new DataInputStream(openFileInput(filename));
					try {
						return AudioCacheMap.readFrom(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					return new AudioCacheMap();
				} catch (IOException | RuntimeException e) {
					Log.w("AudioCacheLoader", "Unable to load " + filename, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(AudioCacheMap cache) {
				Intent result = new Intent("com.torvevio.ommkeltoumm.AudioCacheLoader.broadcast."
						+ (cache != null ? "LOADED" : "ERROR"));
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				// On ERROR the cache is null, so the map extra carries no map.
				result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
				sendBroadcast(result);
				// Does not stop the service if a newer start has arrived since this one.
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
