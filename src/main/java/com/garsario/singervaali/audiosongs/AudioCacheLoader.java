/*
 * Reads a saved cache map on a worker thread and reports the outcome by local broadcast. Each
 * request builds a fresh map sized by AudioCacheService.defaultCacheSize and fills it from the
 * named file. The map is registered with AudioCacheService only when the whole read succeeds. One
 * LOADED, FILE_NOT_FOUND or ERROR broadcast follows every request.
 */
package com.garsario.singervaali.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Each reply
 * carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Not acted on here: the loader copies it from request to reply, as false when absent, and
   * leaves acting on it to the receiver.
   */
  private static final String MERGE_AND_DELETE =
      "com.garsario.singervaali.audiosongs.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String name = intent.getStringExtra(AudioCacheSaver.FILENAME);
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    String event = "LOADED";
    try {
      map.load(this, name);
      AudioCacheService.registerMap(name, map);
    } catch (FileNotFoundException e) {
      event = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      event = "ERROR";
    }
    Intent reply = new Intent("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast." + event);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheSaver.FILENAME, name);
    reply.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
