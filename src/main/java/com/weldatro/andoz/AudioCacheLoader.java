package com.weldatro.andoz;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a map written by AudioCacheSaver back from FILENAME and broadcasts LOADED with FILENAME
 * and the map as AUDIO_CACHE, or ERROR with FILENAME where there is no such file or it can't be
 * read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");

		Intent reply = new Intent("com.weldatro.andoz.AudioCacheLoader.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.weldatro.andoz.extra.FILENAME", filename);

		if (filename != null && filename.length() > 0) {
			try {
				byte[] bytes = Files.readAllBytes(new File(getFilesDir(), filename).toPath());
				reply.putExtra("com.weldatro.andoz.extra.AUDIO_CACHE", AudioCacheMap.fromBytes(bytes));
				reply.setAction("com.weldatro.andoz.AudioCacheLoader.broadcast.LOADED");
			} catch (IOException | IllegalArgumentException e) {
				// no such file, or content that is not a saved map
				e.printStackTrace();
			}
		}
		sendBroadcast(reply);
	}
}
