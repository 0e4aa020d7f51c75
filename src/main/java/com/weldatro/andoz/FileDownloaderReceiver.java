/*
 * Turns FileDownloader result broadcasts into status updates on the service's store and into
 * AudioCache broadcasts for clients. Each branch acts only when the URI is non-empty and still
 * present in the current store, so results for items missing from a newly loaded store are
 * dropped.
 */
package com.weldatro.andoz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();

			// DOWNLOADING is tested by its own if rather than in the else chain; since the actions
			// are distinct, at most one branch runs.
			if ("com.weldatro.andoz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cacheStore.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.weldatro.andoz.extra.TO_PATH");
						service.cacheStore.setStatus(fromUri, DownloadStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, toPath);
					}
					
				}
			} 
			if ("com.weldatro.andoz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cacheStore.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.weldatro.andoz.extra.TO_PATH");
						// The file is marked as existing before the status turns DOWNLOADED and
						// clients are told, so a client reacting to the broadcast sees both.
						service.cacheStore.setExists(fromUri, true);
						service.cacheStore.setStatus(fromUri, DownloadStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.weldatro.andoz.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, toPath, autoplay);
					}					
				}
			} else if ("com.weldatro.andoz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cacheStore.hasItem(fromUri)) {
						// A cancel only changes the status; no broadcast goes to clients.
						service.cacheStore.setStatus(fromUri, DownloadStatus.CANCELLED);
					}					
				}
			} else if ("com.weldatro.andoz.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cacheStore.hasItem(fromUri)) {
						service.cacheStore.setStatus(fromUri, DownloadStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.weldatro.andoz.extra.ERROR_MESSAGE");
						// A non-empty message goes out as the FILE extra of ERROR through
						// broadcastFileError; otherwise a bare ERROR with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0 ) {
							service.broadcastFileError(errorMessage);
						} else {
							service.broadcastError();
						}
						
					}					
				}
			} 
			
		} 
		
	}
