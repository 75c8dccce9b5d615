package com.torvevio.ommkeltoumm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its DeleteCallback whether it did.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.done(deleted);
	}
}
