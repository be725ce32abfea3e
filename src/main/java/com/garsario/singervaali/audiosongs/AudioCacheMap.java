/*
 * Keeps the entries of one cache file in an access-ordered LinkedHashMap bounded by a capacity,
 * and deletes an evicted entry's downloaded file. Setters create missing entries through item, and
 * reads return copies or plain values; get and put both refresh an entry's recency. save and load
 * turn the entries into a JSON array in an AtomicFile, least recently used first, so a load
 * rebuilds the same order. Two volatile listeners hear of evictions and state changes, and both
 * are called while the map's lock is held.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by song URI. It holds at most its capacity of entries: one
 * more drops the least recently used entry and deletes that entry's cached file. It is used from
 * the main thread and from the workers that save, load and update cache files.
 */
public class AudioCacheMap {
  public interface MapEntryListener {
    void onEntryDeleted(String entry, String path, boolean result);
  }

  /**
   * Stands for no map. AudioCacheService never attaches its listeners to it.
   */
  public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * Each listener is read once into a local before it is called, so a listener cleared from
   * another thread can't turn null between the check and the call.
   */
  volatile MapEntryListener entryListener;
  volatile CacheStatusListener.CacheStatusCallback statusListener;

  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int capacity, MapEntryListener listener) {
    entryListener = listener;
    // In access order, so the eldest entry is the least recently used one
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after each put of a new key. Example with capacity 2: the map holds a and b, get(a)
        // moves a last, and putting c evicts b. With capacity 0, as in emptyMap, the new entry is
        // itself the eldest and is dropped at once, so setters on emptyMap change only a detached
        // item.
        if (size() <= capacity) {
          return false;
        }
        CacheItem item = eldest.getValue();
        // Only an entry marked cached with a recorded path has a file to delete. A delete that
        // fails but leaves no file still reports true, and the entry is removed either way.
        if (item.cached && item.path.length() > 0) {
          File file = new File(item.path);
          boolean deleted = file.delete() || !file.exists();
          MapEntryListener listener = entryListener;
          if (listener != null) {
            listener.onEntryDeleted(eldest.getKey(), item.path, deleted);
          }
        }
        return true;
      }
    };
  }

  /**
   * The entry of key, created when missing.
   */
  private CacheItem item(String key) {
    // get counts as an access, so touching an existing key makes it the most recently used;
    // putting a new key may evict the eldest entry.
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized void setItemState(String key, CacheItem.State state) {
    item(key).state = state;
    CacheStatusListener.CacheStatusCallback listener = statusListener;
    if (listener != null) {
      listener.onStateChanged(key, state);
    }
  }

  public synchronized void setItemSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized void setItemSizeAndState(String key, int size, CacheItem.State state) {
    item(key).size = size;
    // Re-enters the lock this method already holds, so the size is in place before the status
    // listener hears of the state.
    setItemState(key, state);
  }

  public synchronized void setItemPath(String key, String path) {
    item(key).path = path;
  }

  public synchronized void setFileCached(String key, boolean cached) {
    item(key).cached = cached;
  }

  public synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /**
   * A copy of the entry of key, or CacheItem.empty() when there is none.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // The copy stops callers from changing the entry outside the lock; a missing key gives a fresh
    // READY item, never null.
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.path : "";
  }

  public String getDestinationPath(String key) {
    String path = getFilePath(key);
    // A recorded path wins, so a file keeps its place once known; an untracked key gets its
    // generated path without being added to the map.
    return path.length() > 0 ? path : generatePath(key);
  }

  /**
   * The folder of the cached songs, in the shared Music folder.
   */
  public String getCachePath() {
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    return new File(music, "AudioSongs").getAbsolutePath();
  }

  /**
   * A file in the cache folder named after a digest of the URI, so that distinct URIs get distinct
   * files, and with the URI's extension.
   */
  public String generatePath(String uri) {
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("SHA-256").digest(uri.getBytes(UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
    // toString(16) drops leading zero digits, so names can be shorter than 64 hex characters.
    // Example: a URI ending in song.mp3 gives the hex digest plus .mp3, and a URI with no
    // extension gives only the hex.
    String name = new BigInteger(1, digest).toString(16) +
        (extension.length() > 0 ? "." + extension : "");
    return new File(getCachePath(), name).getAbsolutePath();
  }

  private synchronized Map<String, CacheItem> copyItems() {
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  /**
   * Copies every entry of other into this map, replacing the entry of the same key.
   */
  public void mergeFrom(AudioCacheMap other) {
    // Copies other's entries under other's lock first and only then takes this map's lock, so the
    // two locks are never held together. putAll runs eviction on each insert, so entries beyond
    // this map's capacity push out the least recently used ones and delete their files.
    Map<String, CacheItem> merged = other.copyItems();
    synchronized (this) {
      items.putAll(merged);
    }
  }

  /**
   * Writes the entries, the least recently used first, to the app's private file of that name.
   */
  void save(Context context, String name) throws IOException {
    JSONArray entries = new JSONArray();
    try {
      // The snapshot is taken under the lock, so building the JSON and writing the file don't
      // block other threads.
      for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
        CacheItem item = entry.getValue();
        entries.put(new JSONObject()
            .put("key", entry.getKey())
            .put("path", item.path)
            .put("size", item.size)
            .put("state", item.state.name())
            .put("cached", item.cached));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
    // AtomicFile writes the new content aside: finishWrite makes it the file, and failWrite drops
    // it so the previous file stays readable.
    FileOutputStream out = file.startWrite();
    try {
      out.write(entries.toString().getBytes(UTF_8));
      file.finishWrite(out);
    } catch (IOException e) {
      file.failWrite(out);
      throw e;
    }
  }

  /**
   * Adds the entries of the app's private file of that name. Throws FileNotFoundException when
   * there is no such file, and IOException when it holds no cache map.
   */
  void load(Context context, String name) throws IOException {
    byte[] data = new AtomicFile(context.getFileStreamPath(name)).readFully();
    try {
      JSONArray entries = new JSONArray(new String(data, UTF_8));
      // Entries are applied in file order, each becoming the most recently used. A file with more
      // entries than the capacity evicts the earliest ones and deletes their files. Entries read
      // before a malformed one stay in the map.
      synchronized (this) {
        for (int i = 0; i < entries.length(); i++) {
          JSONObject entry = entries.getJSONObject(i);
          CacheItem item = item(entry.getString("key"));
          item.path = entry.getString("path");
          item.size = entry.getInt("size");
          item.state = CacheItem.State.valueOf(entry.getString("state"));
          item.cached = entry.getBoolean("cached");
        }
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }
}
