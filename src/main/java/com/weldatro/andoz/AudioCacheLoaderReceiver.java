/*
 * Handles the result broadcasts of a cache load that the service's loadCache started, and updates
 * the service's shared state. A result is acted on only when its filename matches the service's
 * loadingFileName, so results for an earlier or superseded load request are dropped.
 */
package com.weldatro.andoz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();

			if ("com.weldatro.andoz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFileName)) {
					service.loadedFileName = filename;
					// The loaded map replaces the whole store, and it arrives without the
					// service's listener, so one is attached below before the LOADED broadcast
					// goes out.
					service.cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.weldatro.andoz.extra.AUDIO_CACHE");
					if (filename.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					service.cacheStore.setListener(new CacheEventListener(service));
					service.broadcastLoaded(filename);
					// Loading state is cleared last, after clients have been told the file is
					// loaded.
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.weldatro.andoz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFileName)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.weldatro.andoz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFileName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			
		}
		
	}
