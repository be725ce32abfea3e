/*
 * Runs an Android service that keeps an in-memory map of cached audio downloads for one cache file
 * and drives other services through local broadcasts. Downloads are started in FileDownloader, and
 * cache files are saved by AudioCacheSaver, loaded by AudioCacheLoader and updated for other cache
 * files by AudioCacheUpdater. Four inner receivers take those services' replies and update
 * currentMap, pendingUrls and activeDownloads. Map state changes stamp lastChangeTime and are
 * rebroadcast. The dirty cache is saved when the last counted download ends and when the service
 * is destroyed. savingFile, loadingFile and nextFile order saves and loads, so a load asked for
 * during a save waits for the saver's reply.
 */
package com.garsario.singervaali.audiosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListener so a bound client can register one callback with
 * setCacheStatusCallback; onBind hands out the service itself wrapped in a LocalBinder.
 */
public class AudioCacheService extends Service
    implements CacheStatusListener {
  /**
   * Holds every registered map, keyed by cache file name, and is static so it is shared by all
   * instances. It stays null until the first registerMap call with a non-empty key, and getMap
   * returns null until then.
   */
  private static Map<String, AudioCacheMap> caches = null;
  /**
   * Names the cache file whose map is currentMap; it is set only by switchToFile. It fills a
   * missing FILENAME in SAVE_CACHE and LOAD_CACHE, and downloader replies are compared with it to
   * decide forMe.
   */
  String currentFile = "";

  /**
   * Holds the key of the save in flight: null before onCreate, and "" when no save is running.
   * startSaver skips a key equal to it, and loadFile defers while it is non-empty.
   */
  private String savingFile = null;
  /**
   * Set only when the saver reports SAVED for savingFile, to the time that save started, so a
   * change made while it ran keeps the cache dirty. A cancelled or failed save leaves the cache
   * dirty.
   */
  private long lastSaveTime;
  /**
   * Stamped in startSaver just before the saver starts, and copied into lastSaveTime only when the
   * matching SAVED reply arrives.
   */
  private long saveStartTime;


  /**
   * Holds the key of the load in flight, or "" after onCreate when none is running. loadFile will
   * not restart the same file, and loader CANCELLED and ERROR replies count only when their key
   * matches it.
   */
  private String loadingFile = null;


  /**
   * The cache is dirty while lastChangeTime > lastSaveTime, with both in wall-clock milliseconds.
   * For example, a change at 1000 and a save started at 1500 leave it clean once SAVED, and a later
   * change at 1600 makes it dirty again.
   */
  private long lastChangeTime;

  /**
   * Obtained in onCreate; every broadcast and receiver registration in this class goes through it,
   * so none of them can run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Each receiver field is non-null exactly while it is registered: onCreate registers only when
   * the field is null, and onDestroy unregisters it and sets it back to null.
   */
  private AudioCacheSaverReceiver saverReceiver = null;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver = null;

  // URLs whose download has been started and is not finished yet
  private Set<String> pendingUrls;

  /**
   * Counts calls to showForegroundNotification not yet matched by an end of download. It is
   * decremented only for replies that are forMe or pending and is clamped at 0. Reaching 0 saves
   * the cache and drops the foreground notification.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Set by setCacheStatusCallback and called after each STATUS_CHANGE broadcast; null means no
   * forwarding.
   */
  private CacheStatusListener.CacheStatusCallback listener;

  /**
   * Passed to every map this service creates and set on maps taken from caches. It turns a map's
   * deletion result into a DELETED broadcast or an ERROR broadcast with a message.
   */
  private AudioCacheMap.MapEntryListener mapListener =
      new AudioCacheMap.MapEntryListener() {
        @Override
        public final void onEntryDeleted(String entry,
                                         String path, boolean result) {
          if (result) {
            // File has been deleted from filesystem
            broadcastDeleted(entry, path);
          } else {
            // File could not be deleted
            broadcastErrorMessage(entry,
                getString(R.string.unable_to_delete_file, path));
          }
        }
      };

  /**
   * Starts without statusListener; onCreate attaches it. onDestroy sets this to null, which is why
   * the public accessors check for null and fall back to defaults.
   */
  AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

  /**
   * Holds the cache file waiting for a save to finish before loading, or "" when none. Only the
   * latest deferred request is kept.
   */
  private String nextFile = "";
  /**
   * Every map state change lands here: it stamps lastChangeTime, which makes isDirty true, then
   * broadcasts STATUS_CHANGE with the state name and entry, and finally forwards to the external
   * listener if one is set.
   */
  private CacheStatusListener.CacheStatusCallback statusListener =
      new CacheStatusListener.CacheStatusCallback() {
        @Override
        public final void onStateChanged(String entry,
                                         CacheItem.State state) {
          lastChangeTime = System.currentTimeMillis();
          Intent intent = new Intent();
          intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.garsario.singervaali.audiosongs.extra.STATUS", state.name());
          intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILE", entry);
          localBroadcastManager.sendBroadcast(intent);
          if (listener != null) {
            listener.onStateChanged(entry, state);
          }
        }
      };


  /**
   * Counts one active download per call. Every call uses the same notification id, so repeated
   * calls keep a single foreground notification.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Ignores a null or empty key. A null map removes the key's entry, and a non-null map replaces
   * any map already stored under that key.
   */
  public static void registerMap(String key, AudioCacheMap map) {
    if (key != null && key.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if (caches != null) {
        if (map != null) {
          caches.put(key, map);
        } else {
          caches.remove(key);
        }
      }
    }
  }

  /**
   * Records the flag "notfound_" plus filePath as true in the private preferences named
   * AudioCacheService. apply writes to disk asynchronously, and an empty path records nothing.
   */
  private static void markNotFound(Context context, String filePath) {
    if (filePath != null && filePath.length() > 0) {
      SharedPreferences preferences =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_".concat(filePath), true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under key in the shared caches before starting the saver, so it can be
   * reached through getMap. A key equal to savingFile is skipped, so a second save request for the
   * same file while one runs starts nothing.
   */
  private void startSaver(String key, AudioCacheMap map) {
    if (key != null && key.length() > 0) {
      if (map != null) {
        if (!key.equals(savingFile)) {
          Intent intent = new Intent(this,
              AudioCacheSaver.class);
          registerMap(key, map);

          intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILENAME",
              key);
          // Both fields are set before the service starts, so any change stamped after
          // saveStartTime still counts as dirty once SAVED arrives.
          savingFile = key;
          saveStartTime = System.currentTimeMillis();

          // On API 26 and later, ContextCompat.startForegroundService starts the saver as a
          // foreground service; on older versions it is a plain start.
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }


  /**
   * Returns null for a null or empty key, before any map is registered, or when nothing is stored
   * under the key.
   */
  public static AudioCacheMap getMap(String key) {
    if (key != null && key.length() > 0) {
      if (caches != null) {
        return caches.get(key);
      }
    }
    return null;
  }


  /**
   * Saves only when dirty. For example, with lastChangeTime 2000 and lastSaveTime 1500 it starts a
   * save of currentMap under currentFile; with lastChangeTime 1200 it does nothing.
   */
  private void saveCurrentCache() {
    if (isDirty()) {
      startSaver(currentFile, currentMap);
    }
  }


  private void broadcastAlreadyInCache(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI", from);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  private boolean isDirty() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Builds the notification once and reuses the same builder on the "audio_cache" channel created
   * in onCreate. Later setContentText and setProgress calls change this shared builder, so each
   * build carries the last values set.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(),
              "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * pendingUrls is created on first use and set back to null by the receivers once it empties.
   * Being a set, it holds each URL once, however often it is added.
   */
  private void addPendingUrl(String entry) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(entry);
  }

  /**
   * Saves currentMap under the given key, dirty or not; the only request skipped is one for the
   * key already in savingFile.
   */
  final void saveCache(String key) {
    startSaver(key, currentMap);
  }


  /**
   * This and the setters below pass straight through to currentMap and do nothing after onDestroy
   * has cleared it. State changes reach statusListener and mark the cache dirty.
   */
  public final void setItemSize(String key,
                                int size) {
    if (currentMap != null) {
      currentMap.setItemSize(key, size);
    }
  }


  public final void setItemSizeAndState(String key,
                                        int size,
                                        CacheItem.State state) {
    if (currentMap != null) {
      currentMap.setItemSizeAndState(key, size, state);
    }
  }


  public final void setItemState(String key,
                                 CacheItem.State state) {
    if (currentMap != null) {
      currentMap.setItemState(key, state);
    }
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Capacity passed to every AudioCacheMap built here.
   */
  static int defaultCacheSize() {
    return 1024;
  }


  /**
   * Makes key's map current. With no map registered under key, a fresh empty map is registered and
   * loadFile starts reading the file. Otherwise the registered map gets this service's listeners
   * and, when merge is true, takes in the previous current map through mergeFrom. currentFile
   * becomes key in both cases.
   */
  final void switchToFile(String key,
                          boolean merge) {
    // Load/create the relevant map
    AudioCacheMap targetMap = getMap(key);
    if (targetMap == null) {
      currentMap = new AudioCacheMap(defaultCacheSize(),
          mapListener);
      // The fresh map needs statusListener so its state changes are broadcast and mark the cache
      // dirty.
      currentMap.statusListener = statusListener;
      registerMap(key, currentMap);

      // Load cache in memory
      loadFile(key);
    } else {
      // Set listeners on the target map
      targetMap.entryListener = mapListener;
      targetMap.statusListener = statusListener;

      // Merge the current map into the target one
      if (merge) {
        if (currentMap != null) {
          // Skips merging a map into itself when key's map is already current.
          if (targetMap != currentMap) {
            targetMap.mergeFrom(currentMap);
          }
        }
      }

      currentMap = targetMap;
    }
    currentFile = key;
  }


  /**
   * Returns true when the URL is already pending, when it is cached and its file exists, or when
   * the downloader was started. Returns false for a null or empty URI, a null currentMap, or no
   * network. The pending check comes first so that a repeated request does not raise
   * activeDownloads. Every call that starts the downloader counts one.
   */
  public final boolean startDownload(String uri,
                                     boolean overwrite,
                                     boolean launchIntent,
                                     PendingIntent onAutoplay) {
    // A URL already pending returns at once, without another notification, counter increment or
    // downloader start.
    if (isPending(uri)) {
      return true;
    }

    if (currentMap != null && uri != null && uri.length() > 0) {
      // Without overwrite, a cached entry whose file is still on disk only goes back to READY and
      // is announced as ALREADY_IN_CACHE. If the file is gone, the code falls through to a fresh
      // download.
      if (!overwrite && currentMap.isCached(uri)) {
        String toPath = currentMap.getFilePath(uri);
        File file = new File(toPath);
        if (file.exists()) {
          // The file is already in cache and the download overwrite flag is false
          currentMap.setItemState(uri,
              CacheItem.State.READY);
          broadcastAlreadyInCache(uri, toPath);
          return true;
        }
      }
      // With no connection the method returns false and leaves the item's state unchanged.
      if (NetworkUtils.isConnected()) {
        currentMap.setItemState(uri,
            CacheItem.State.QUEUED);

        // Ensure the cache directory exists
        File dir = new File(currentMap.getCachePath());
        // The result of mkdirs is ignored; it returns false when the directory already exists.
        dir.mkdirs();
        // The generated path is stored on the item first, and TO_PATH reads it back through
        // getFilePath.
        String generatedPath = currentMap.generatePath(uri);

        // Set the path where the song should be saved on disk
        currentMap.setItemPath(uri, generatedPath);

        // Create the intent that will fire the file downloading service
        Intent intent = new Intent(this,
            FileDownloader.class);
        intent.putExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI",
            uri);

        intent.putExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH",
            currentMap.getFilePath(uri));

        // The audio cache is limited to audio only
        intent.putExtra("com.garsario.singervaali.audiosongs.extra.ACCEPT_HEADER",
            "audio/*");

        intent.putExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY",
            launchIntent);

        // Tags the request with the cache file it was started for; downloader replies echo it, and
        // FileDownloaderReceiver compares it with currentFile to set forMe.
        intent.putExtra("com.garsario.singervaali.audiosongs.extra.AUDIO_CACHE_FILENAME",
            currentFile);

        intent.putExtra("com.garsario.singervaali.audiosongs.extra.TIMESTAMP",
            System.currentTimeMillis());

        if (onAutoplay != null) {
          intent.putExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY_INTENT", onAutoplay);
        }

        intent.putExtra("com.garsario.singervaali.audiosongs.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptableMimetypes = new ArrayList<>();
        // Don't accept downloads that get a "text/html" mimetype from the server
        unacceptableMimetypes.add("text/html");
        intent.putStringArrayListExtra("com.garsario.singervaali.audiosongs.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimetypes);

        // Start our download notification and the downloader service
        showForegroundNotification(
            getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);

        addPendingUrl(uri);

        return true;
      }
    }

    return false;
  }


  /**
   * Returns "" once currentMap has been cleared by onDestroy.
   */
  public final String getCurrentCachePath() {
    if (currentMap != null) {
      return currentMap.getCachePath();
    }
    return "";
  }


  /**
   * Ignored for an empty name or a load of the same file already in flight. While a save is in
   * flight the file waits in nextFile, and the saver's reply loads it. Starting the load of
   * nextFile clears it.
   */
  final void loadFile(String file) {
    if (file != null && file.length() > 0) {
      // While any save is in flight, the file is parked in nextFile instead of being loaded.
      if (savingFile != null && savingFile.length() > 0) {
        nextFile = file;
      } else if (!file.equals(loadingFile)) {
        Intent intent = new Intent(this,
            AudioCacheLoader.class);
        intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILENAME", file);
        loadingFile = file;

        startService(intent);

        // A deferred file loaded directly is removed from nextFile, so the saver's reply does not
        // load it a second time.
        if (file.equals(nextFile)) {
          nextFile = "";
        }
      }
    }
  }


  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI", uri);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH", path);

    localBroadcastManager.sendBroadcast(intent);
  }


  public final void setFileCached(String key,
                                  boolean cached) {
    if (currentMap != null) {
      currentMap.setFileCached(key, cached);
    }
  }

  /**
   * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }


  final void broadcastErrorMessage(String file,
                                   String message) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }


  /**
   * False for a null URI or when no URL is pending.
   */
  final boolean isPending(String uri) {
    return pendingUrls != null && uri != null &&
        pendingUrls.contains(uri);
  }


  /**
   * Downloads without overwrite or autoplay, so an entry already on disk is only reported as
   * ALREADY_IN_CACHE.
   */
  public final boolean downloadFile(String key) {
    return startDownload(key, false, false, null);
  }

  /**
   * Returns true whenever the key is cached in the map, including when the path is empty. The
   * outcome of an actual deletion arrives later as a DELETED or ERROR broadcast.
   */
  public final boolean deleteFile(final String key) {
    boolean result = false;
    if (currentMap != null && key != null && key.length() > 0) {
      if (currentMap.isCached(key)) {
        final String filePath = currentMap.getFilePath(key);
        // A cached entry with an empty path changes nothing, yet the method still returns true.
        if (filePath != null && filePath.length() > 0) {
          File file = new File(filePath);
          if (file.exists()) {
            // Delete the file
            new FileDeleteTask(
                new FileDeleteTask.DeleteResultCallback() {
                  @Override
                  public void onResult(boolean deleted) {
                    if (deleted) {
                      // File has been deleted from filesystem now update the map and broadcast
                      // the delete event
                      currentMap.setFileCached(key,
                          false);
                      currentMap.setItemState(key,
                          CacheItem.State.READY);

                      broadcastDeleted(key, filePath);
                    } else {
                      broadcastErrorMessage(key,
                          getString(R.string.unable_to_delete_file, filePath));
                    }
                  }
                }).execute(filePath);
          } else {
            // The file is already gone, so the entry is marked not cached and READY without a
            // DELETED broadcast.
            currentMap.setFileCached(key, false);
            currentMap.setItemState(key, CacheItem.State.READY);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * Falls back to CacheItem.empty() instead of null after currentMap has been cleared.
   */
  public final CacheItem getItem(String key) {
    if (currentMap != null) {
      return currentMap.getItem(key);
    }
    return CacheItem.empty();
  }


  public final boolean isTracked(String key) {
    if (currentMap != null) {
      return currentMap.isTracked(key);
    }
    return false;
  }


  public final boolean isCached(String key) {
    if (currentMap != null) {
      return currentMap.isCached(key);
    }
    return false;
  }


  public final String getFilePath(String key) {
    if (currentMap != null) {
      return currentMap.getFilePath(key);
    }
    return "";
  }


  public final String getDestinationPath(String key) {
    if (currentMap != null) {
      return currentMap.getDestinationPath(key);
    }
    return "";
  }


  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }


  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garsario.singervaali.audiosongs.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }


  @Override
  public void setCacheStatusCallback(CacheStatusListener.CacheStatusCallback callback) {
    listener = callback;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns a new LocalBinder around this service for each bind; onUnbind returning true asks
    // the system to call onRebind for later binds.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The builder in getNotificationBuilder names
    // this channel id "audio_cache", so the channel must be created before any download
    // notification is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              "audio_cache", getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);

      // Hide the notification on the lock screen
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      // Don't show dots on the app icon
      channel.setShowBadge(false);
      // Don't show lights for incoming notifications
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }


    // Replaces a missing map or the shared empty map so the listener below is never attached to
    // AudioCacheMap.emptyMap.
    if (currentMap == null || currentMap == AudioCacheMap.emptyMap) {
      currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }
    currentMap.statusListener = statusListener;

    // Each receiver is registered only once per instance. Every filter requires CATEGORY_DEFAULT,
    // which the broadcasts sent by this class also add.
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saveFilter = new IntentFilter("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.SAVED");
      saveFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.CANCELLED");
      saveFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.ERROR");
      saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saveFilter);

        // Marks no save in flight; loadFile and startSaver treat "" as idle.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loadFilter = new IntentFilter("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.LOADED");
      loadFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loadFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.CANCELLED");
      loadFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.ERROR");
      loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);

        // Marks no load in flight, so the first loadFile call is not taken for a duplicate.
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so replies arriving afterwards are no longer handled.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);

      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);

      saverReceiver = null;
      savingFile = "";    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);

      loaderReceiver = null;
      loadingFile = "";    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);

      updaterReceiver = null;
    }

    // savingFile was reset to "" above, so this final save is not skipped. Its reply is not
    // handled here, because the saver receiver is already unregistered.
    saveCurrentCache();
    if (currentMap != null) {
      // Stop receiving events from the map
      currentMap.statusListener = null;
      currentMap.entryListener = null;
    }
    // From here on, the public accessors return their defaults and the setters do nothing.
    currentMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM do nothing further, and unknown actions are
    // ignored. START_NOT_STICKY means the system does not restart the service on its own after
    // killing it.
    String action = intent.getAction();
    if (!action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.START")) {
      if (action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.SAVE_CACHE")) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        // A missing or empty FILENAME falls back to currentFile when one is set.
        if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0) {
          key = currentFile;
        }
        boolean dirtyOnly = intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.ONLY_IF_CHANGED", false);
        // With ONLY_IF_CHANGED true, a clean cache is not saved. Without it, the save always
        // starts, even if nothing has changed.
        if (!dirtyOnly || isDirty()) {
          // Saves currentMap under key even when key differs from currentFile.
          saveCache(key);
        }
      } else if (action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.LOAD_CACHE")) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0) {
          key = currentFile;
        }

        loadFile(key);
      } else if (action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.SET_ITEM")) {
        // Nothing to do for this action
      } else if (action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.DOWNLOAD")) {
        String from = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.OVERWRITE",
            false);
        boolean autoplay = intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY",
            false);
        PendingIntent pendingIntent = intent.getParcelableExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY_INTENT");
        startDownload(from, overwrite, autoplay, pendingIntent);
      } else if (action.equals("com.garsario.singervaali.audiosongs.AudioCache.action.DELETE")) {
        String from = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        deleteFile(from);
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Handles FileDownloader replies. forMe is true when the download was tagged with currentFile.
   * Otherwise a reply is acted on only if currentMap already tracks its URI, except that
   * DOWNLOADED replies for other cache files are also forwarded to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFilename =
          intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.AUDIO_CACHE_FILENAME");

      // Example: with currentFile "songs", a reply tagged "songs" is forMe; one tagged "other", or
      // untagged, is not.
      boolean forMe = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

      if ("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (forMe || currentMap.isTracked(uri)) {
            String filepath = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH");
            currentMap.setItemState(uri, CacheItem.State.DOWNLOADING);

            // Marks the URL pending even for downloads started elsewhere, so a later startDownload
            // for it returns early.
            addPendingUrl(uri);

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH", filepath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (forMe || currentMap.isTracked(key)) {
            String filepath = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH");
            // The entry is marked cached and DOWNLOADED before the autoplay callback fires, so the
            // callback sees the final state.
            currentMap.setFileCached(key, true);
            currentMap.setItemState(key,
                CacheItem.State.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent callback =
                  intent.getParcelableExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY_INTENT");
              if (callback != null) {
                try {
                  // A PendingIntent cancelled by its owner throws CanceledException; it is caught
                  // and autoplay is simply skipped.
                  callback.send();
                } catch (PendingIntent.CanceledException cancelled) {
                }
              }
            }

            // Computed before the URL is removed, because isPending would always be false
            // afterwards.
            boolean forMeOrPending = forMe || isPending(key);
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(key,
                filepath);
            // Only downloads started for this cache file, or still pending, release a count. For
            // example, with activeDownloads at 1, this reply takes it to 0, saves a dirty cache
            // and removes the notification.
            if (forMeOrPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                // No downloads left: save the cache and leave the foreground
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // A download tagged with another cache file is recorded in that file by
          // AudioCacheUpdater; this runs even when currentMap also tracks the key.
          if (!forMe) {
            String filepath = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH");
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                key != null && !key.isEmpty() && filepath != null && !filepath.isEmpty()) {
              // Let the updater record the download in the cache file it belongs to
              Intent updater = new Intent(
                  "com.garsario.singervaali.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  getApplicationContext(),
                  AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every extra of the downloader broadcast, then sets the file name, KEY and
                // PATH explicitly.
                updater.putExtras(intent.getExtras());
              }
              updater.putExtra("com.garsario.singervaali.audiosongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updater.putExtra("com.garsario.singervaali.audiosongs.extra.KEY", key);
              updater.putExtra("com.garsario.singervaali.audiosongs.extra.PATH", filepath);
              ContextCompat.startForegroundService(AudioCacheService.this, updater);
            }
          }
        }
      }

      if ("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (forMe || currentMap.isTracked(key)) {
            long progress = intent.getLongExtra("com.garsario.singervaali.audiosongs.extra.PROGRESS_BYTES",
                0);
            long filesize = intent.getLongExtra("com.garsario.singervaali.audiosongs.extra.TOTAL_BYTES",
                0);
            String name = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.TO_PATH");
            // Keeps only the last path segment for the notification text. Example: "/x/y/song.mp3"
            // becomes "song.mp3", "C:\\a\\b.mp3" becomes "b.mp3", and a name with neither
            // separator is kept whole.
            if (name == null) {
              name = "";
            } else {
              // Keep only the file name part of the path
              int pos = name.lastIndexOf('/');
              if (pos < 0) {
                pos = name.lastIndexOf('\\');
              }
              if (pos >= 0) {
                name = name.substring(pos + 1);
              }
            }
            // Both byte counts are cast to int, so values above Integer.MAX_VALUE wrap around.
            Notification notification =
                getNotificationBuilder()
                    .setContentText(name)
                    .setProgress((int) filesize, (int) progress, false)
                    .build();
            // Uses the foreground notification's id, so this updates that same notification in
            // place.
            notificationManager.notify(R.id.audio_download_notification,
                notification);
          }
        }
      }

      if ("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (forMe || currentMap.isTracked(key)) {
            currentMap.setItemState(key,
                CacheItem.State.CANCELLED);

            // Same release rule as for DOWNLOADED: the decision is taken before removal, and only
            // forMe or pending downloads lower the count.
            boolean forMeOrPending = forMe || isPending(key);
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            if (forMeOrPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                // No downloads left: save the cache and leave the foreground
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (forMe || currentMap.isTracked(key)) {
            currentMap.setItemState(key,
                CacheItem.State.ERROR);
            String errorMsg =
                intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.ERROR_MESSAGE");
            // An empty or missing message falls back to the generic ERROR broadcast with no text.
            if (errorMsg != null && errorMsg.length() > 0) {
              broadcastErrorMessage(key, errorMsg);
            } else {
              broadcastError();
            }

            boolean forMeOrPending = forMe || isPending(key);
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            if (forMeOrPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                // No downloads left: save the cache and leave the foreground
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }


  /**
   * Handles AudioCacheSaver replies. A reply counts only when its FILENAME equals savingFile; the
   * rest are ignored. Each counted outcome clears savingFile and then loads any file parked in
   * nextFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          lastSaveTime = saveStartTime;

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.garsario.singervaali.audiosongs.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.garsario.singervaali.audiosongs.extra.FILENAME", key);
          localBroadcastManager.sendBroadcast(savedIntent);

          // savingFile is cleared before loadFile runs, otherwise loadFile would just park
          // nextFile again.
          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);

            // Also drops nextFile when loadFile skipped it because the same file was already
            // loading.
            nextFile = "";
          }
        }
      } else

      if ("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastCancelled(key);

          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);

            nextFile = "";
          }
        }
      } else

      if ("com.garsario.singervaali.audiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastError();

          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);

            nextFile = "";
          }
        }
      }
    }
  }


  /**
   * Handles AudioCacheLoader replies. A plain LOADED is accepted only for currentFile and is
   * merged into the current map. With MERGE_AND_DELETE, the map registered under a different key
   * absorbs the current map, takes its place under currentFile, and the key's file is deleted and
   * dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if (key != null && key.length() > 0) {

          boolean merge =
              intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.MERGE_AND_DELETE", false);

          boolean load = false;
          if (merge) {
            // Merge the loaded cache into the current one, then delete its file
            if (key.length() > 0 && !key.equals(currentFile)) {
              AudioCacheMap loaded = getMap(key);
              if (loaded != null) {
                // Listeners go on the loaded map first, so state changes made while merging are
                // broadcast and mark the cache dirty.
                loaded.entryListener = mapListener;
                loaded.statusListener = statusListener;
                if (loaded != currentMap) {
                  if (currentMap != null) {
                    loaded.mergeFrom(currentMap);
                  }
                }
                currentMap = loaded;
                // Stores the merged map under currentFile, replacing the previous current map in
                // caches.
                registerMap(currentFile, currentMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File key_file = getFileStreamPath(key);
                String key_path = key_file.getAbsolutePath();
                if (key_file.exists()) {
                  // The deletion result is ignored; the key is dropped from caches and marked not
                  // found either way.
                  new FileDeleteTask(
                      new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                      }).execute(key_path);
                }
                markNotFound(AudioCacheService.this, key);

                if (caches != null) {
                  caches.remove(key);
                }

                load = true;
              }
            }
          } else {
            if (key.equals(currentFile)) {
              // merge is passed as true, so whatever was in the current map is folded into the map
              // registered for the loaded file.
              switchToFile(key, true);
              if (key.equals(nextFile)) {
                nextFile = "";
              }
              load = true;
            }
          }

          if (load) {
            // Marks the cache dirty after a load, so the next saveCurrentCache writes the loaded
            // or merged content.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(key);

            // loadingFile is cleared only for a plain load; a merge load leaves it as it was.
            if (!merge) {
              loadingFile = "";
            }
          }
        }
      } else if ("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        if (key != null && key.equals(loadingFile)) {
          broadcastCancelled(key);

          loadingFile = "";
        }
      } else if ("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        boolean merge =
            intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.MERGE_AND_DELETE", false);
        // A missing file in a merge load is only recorded with markNotFound; no error is broadcast
        // and loadingFile stays set.
        if (merge) {
          AudioCacheService.markNotFound(AudioCacheService.this, key);
        } else {
          if (key != null && key.equals(loadingFile)) {
            broadcastError();

            loadingFile = "";
          }
        }
      } else if ("com.garsario.singervaali.audiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.FILENAME");
        // Errors during merge loads are ignored; only the load in loadingFile is reported and
        // cleared.
        if (!intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.MERGE_AND_DELETE", false)) {
          if (key != null && key.equals(loadingFile)) {
            broadcastError();

            loadingFile = "";
          }
        }
      }
    }
  }


  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another cache file. A key still
   * pending here releases its pending entry and its activeDownloads count, just as in
   * FileDownloaderReceiver. SAVED also fires autoplay and always broadcasts DOWNLOADED.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.PATH");

          // Fires the autoplay callback here, because the downloader receiver skipped the callback
          // for downloads tagged with another cache file and not tracked by currentMap.
          boolean autoplay = intent.getBooleanExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent callback =
                intent.getParcelableExtra("com.garsario.singervaali.audiosongs.extra.AUTOPLAY_INTENT");
            if (callback != null) {
              try {
                callback.send();
              } catch (PendingIntent.CanceledException cancelled) {
              }
            }
          }

          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0) {
              // No downloads left: save the cache and leave the foreground
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            // A key not pending here is still announced as downloaded, without touching the
            // counters.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancelled or failed updates release only pending keys; nothing is broadcast for them.
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              // No downloads left: save the cache and leave the foreground
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.garsario.singervaali.audiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garsario.singervaali.audiosongs.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              // No downloads left: save the cache and leave the foreground
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
