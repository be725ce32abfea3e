/*
 * Saves a registered cache map on a worker thread while running as a foreground service, then
 * reports SAVED or ERROR by a local broadcast that carries FILENAME. AudioCacheLoader reads the
 * same FILENAME extra, and AudioCacheUpdater shares showWorkNotification.
 */
package com.garsario.singervaali.audiosongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
  static final String FILENAME = "com.garsario.singervaali.audiosongs.extra.FILENAME";
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * A service started with startForegroundService must go to the foreground at once, on each
   * start.
   */
  static void showWorkNotification(Service service) {
    service.startForeground(NOTIFICATION_ID,
        new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on the main thread for every start, before super queues the intent for
    // onHandleIntent.
    showWorkNotification(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String name = intent.getStringExtra(FILENAME);
    // A map only loaded by AudioCacheUpdater, or by a failed AudioCacheLoader request, is not
    // registered, so it can't be saved here.
    AudioCacheMap map = AudioCacheService.getMap(name);
    // ERROR covers both no map registered under the name and a failed write.
    String event = "ERROR";
    if (map != null) {
      try {
        map.save(this, name);
        event = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent reply = new Intent("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast." + event);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(FILENAME, name);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
