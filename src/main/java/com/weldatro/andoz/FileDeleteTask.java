package com.weldatro.andoz;

import android.os.AsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Deletes one file off the main thread and hands the outcome to its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, String> {

	private final DeleteCompletionListener listener;

	public FileDeleteTask(DeleteCompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns null once the file is deleted, or the reason it could not be.
	 */
	@Override
	protected String doInBackground(String... paths) {
		try {
			Files.delete(Paths.get(paths[0]));
			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String failure) {
		if (failure == null) {
			listener.onDeleted();
		} else {
			listener.onDeleteFailed(failure);
		}
	}
}
