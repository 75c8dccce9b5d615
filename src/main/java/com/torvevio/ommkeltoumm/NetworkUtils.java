/*
 * Reports connectivity through the current application's ConnectivityManager, so callers need no
 * Context.
 */
package com.torvevio.ommkeltoumm;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers.
 */
public class NetworkUtils {
	/**
	 * @return whether the device has a connected network.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network counts as unavailable.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
