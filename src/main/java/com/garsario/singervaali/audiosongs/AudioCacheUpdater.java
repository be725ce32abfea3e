/*
 * Marks one key as downloaded in a named cache map and writes that map to its file, running in the
 * foreground through AudioCacheSaver.showWorkNotification. A map loaded here from its file is not
 * registered, so the change then reaches only the file. A registered map may also notify its
 * status listener.
 */
package com.garsario.singervaali.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download as cached in the cache file it was tagged with, which is not the
 * current one, and writes that file. The reply carries every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = "com.garsario.singervaali.audiosongs.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.showWorkNotification(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    // The registered map, else the one in its file, else a new one
    AudioCacheMap map = AudioCacheService.getMap(name);
    if (map == null) {
      map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try {
        map.load(this, name);
      } catch (IOException e) {
        // No readable file yet: the new map starts it
      }
    }
    // Path and cached flag are set before the state, so a status listener that reads the entry on
    // DOWNLOADED finds it complete.
    map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
    map.setFileCached(key, true);
    map.setItemState(key, CacheItem.State.DOWNLOADED);
    String event = "SAVED";
    try {
      map.save(this, name);
    } catch (IOException e) {
      e.printStackTrace();
      event = "ERROR";
    }
    Intent reply = new Intent("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast." + event);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies the request's KEY, PATH and AUDIO_CACHE_FILENAME, so receivers can match
    // the reply to its download.
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
