/*
 * AudioCacheMap.setItemState calls the registered CacheStatusCallback with the entry key and the
 * new state while holding the map's lock.
 */
package com.garsario.singervaali.audiosongs;

public interface CacheStatusListener {
  interface CacheStatusCallback {
    void onStateChanged(String entry, CacheItem.State state);
  }

  /**
   * The callback gets every state change of the cache's entries; null removes it.
   */
  void setCacheStatusCallback(CacheStatusCallback callback);
}
