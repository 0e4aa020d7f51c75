/*
 * Handles the result broadcasts of a cache save that the service's saveCache started. A result
 * counts only when its filename matches savingFileName. Whether the save succeeded, was cancelled
 * or failed, the service then starts loading any pendingFileName, which is how requestCacheFile
 * switches cache files: save the current one first, then load the requested one.
 */
package com.weldatro.andoz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();

			if ("com.weldatro.andoz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFileName)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFileName = "";
					// Example: requestCacheFile("b.dat") while a.dat is loaded sets
					// pendingFileName to b.dat and saves a.dat; the SAVED broadcast for a.dat
					// arrives here and calls loadCache("b.dat").
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";						
					}
					
				}
			} else if ("com.weldatro.andoz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFileName)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFileName = "";
					// Cancelled and failed saves still release the pending load, so the requested
					// file gets loaded even if the old one was not written.
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";						
					}
				}
				
			} else if ("com.weldatro.andoz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.weldatro.andoz.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";						
					}
				}
			}
			
		}
		
	}
