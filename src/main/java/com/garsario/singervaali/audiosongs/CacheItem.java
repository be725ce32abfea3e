/*
 * Mutable state of one cache entry. A new item is READY, uncached, size 0 with an empty path, and
 * getItem returns such an item for a missing key.
 */
package com.garsario.singervaali.audiosongs;

public class CacheItem {
  public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String path = "";
  public int size;
  public State state = State.READY;
  public boolean cached;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.path = path;
    item.size = size;
    item.state = state;
    item.cached = cached;
    return item;
  }
}
