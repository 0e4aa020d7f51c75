package com.weldatro.andoz;

import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCacheStore held in memory: uri to CacheItem. It travels in intents to AudioCacheSaver
 * and from AudioCacheLoader. A setter creates the item of an unknown uri. Its methods are
 * synchronized because the saver writes it out on its own thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Ends the temporary path beside an item's file; FileDownloader writes there first.
	 */
	static final String TEMP_SUFFIX = ".tmp";

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * With no context to hand, the cache lives in a folder under external storage.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.weldatro.andoz/audio_cache").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int percent) {
		itemFor(fromUri).progress = percent;
	}

	@Override
	public synchronized void setProgressAndStatus(String fromUri, int percent, DownloadStatus status) {
		setProgress(fromUri, percent);
		setStatus(fromUri, status);
	}

	/**
	 * The listener hears only of a status that differs from the item's last one.
	 */
	@Override
	public synchronized void setStatus(String fromUri, DownloadStatus status) {
		CacheItem item = itemFor(fromUri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) listener.onStatusChange(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath) {
		itemFor(fromUri).filePath = toPath;
	}

	@Override
	public synchronized void setExists(String fromUri, boolean exists) {
		itemFor(fromUri).exists = exists;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.exists;
	}

	@Override
	public synchronized DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getTempPath(String fromUri) {
		return createFilePath(fromUri) + TEMP_SUFFIX;
	}

	/**
	 * The file is named by the SHA-256 of the uri, so no two uris share a path.
	 */
	@Override
	public String createFilePath(String fromUri) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(fromUri.getBytes(StandardCharsets.UTF_8));
			return new File(getCacheDirectory(), String.format("%064x", new BigInteger(1, digest))).getPath();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The items in the form AudioCacheSaver writes to a file and a Parcel carries.
	 */
	synchronized byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.exists);
			}
		} catch (IOException e) {
			// a stream in memory does not fail
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads what toBytes wrote. Throws IOException, or IllegalArgumentException for an unknown
	 * status, where the bytes are not such a map.
	 */
	static AudioCacheMap fromBytes(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.itemFor(in.readUTF());
			item.filePath = in.readUTF();
			item.status = DownloadStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.exists = in.readBoolean();
		}
		if (in.available() > 0) throw new IOException("Not an audio cache");
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(toBytes());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromBytes(in.createByteArray());
			} catch (IOException e) {
				throw new BadParcelableException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
