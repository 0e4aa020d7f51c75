/*
 * Runs on the IntentService worker thread: takes the map unparcelled from AUDIO_CACHE, writes its
 * toBytes form to FILENAME, and answers each non-null intent with one broadcast carrying FILENAME
 * for AudioCacheSaverReceiver to match.
 */
package com.weldatro.andoz;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map under FILENAME in the app's files folder, and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.weldatro.andoz.extra.AUDIO_CACHE");

		// Starts as ERROR and becomes SAVED only once the write returns, so a missing name or map,
		// or a failed write, is reported as ERROR.
		Intent reply = new Intent("com.weldatro.andoz.AudioCacheSaver.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.weldatro.andoz.extra.FILENAME", filename);

		if (filename != null && filename.length() > 0 && cache != null) {
			try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
				out.write(cache.toBytes());
				reply.setAction("com.weldatro.andoz.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(reply);
	}
}
