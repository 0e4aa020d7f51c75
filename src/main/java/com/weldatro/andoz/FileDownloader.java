package com.weldatro.andoz;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The body goes to a file beside TO_PATH first, so a failed
 * or cancelled transfer leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.weldatro.andoz.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.weldatro.andoz.FileDownloader.action.CANCEL";

	/**
	 * Uris whose transfer is to stop: added on the main thread, read by the worker between reads.
	 */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	private Intent reply(String event, String fromUri) {
		Intent intent = new Intent(BROADCAST_PREFIX + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldatro.andoz.extra.FROM_URI", fromUri);
		return intent;
	}

	/**
	 * CANCEL is taken here, on the main thread, so that it reaches the transfer that the worker
	 * thread is running; queued, it would only run after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
			if (fromUri != null) cancelledUris.add(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

		String fromUri = intent.getStringExtra("com.weldatro.andoz.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.weldatro.andoz.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.weldatro.andoz.extra.AUTOPLAY", false);
		File destination = new File(toPath);

		Intent downloaded = reply("DOWNLOADED", fromUri);
		downloaded.putExtra("com.weldatro.andoz.extra.TO_PATH", toPath);
		downloaded.putExtra("com.weldatro.andoz.extra.AUTOPLAY", autoplay);

		if (!intent.getBooleanExtra("com.weldatro.andoz.extra.OVERWRITE", false) && destination.exists()) {
			sendBroadcast(downloaded);
			return;
		}

		// A cancel sent before this transfer began is not meant for it.
		cancelledUris.remove(fromUri);
		Intent downloading = reply("DOWNLOADING", fromUri);
		downloading.putExtra("com.weldatro.andoz.extra.TO_PATH", toPath);
		sendBroadcast(downloading);

		File partial = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.weldatro.andoz.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.weldatro.andoz.extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) throw new IOException("Unacceptable type " + mimeType);
			}

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					if (cancelledUris.remove(fromUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			}

			if (cancelled) {
				partial.delete();
				sendBroadcast(reply("CANCELLED", fromUri));
				return;
			}
			if (!partial.renameTo(destination)) throw new IOException("Cannot move the download to " + toPath);
			sendBroadcast(downloaded);

		} catch (IOException e) {
			partial.delete();
			Intent error = reply("ERROR", fromUri);
			error.putExtra("com.weldatro.andoz.extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
