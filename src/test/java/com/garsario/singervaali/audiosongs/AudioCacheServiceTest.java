/*
 * Tests the audio cache service under Robolectric against a loopback HTTP server that serves a
 * fixed byte pattern as a song. Each test binds a fresh service before it runs and destroys it
 * afterwards. State carried between steps lives in the service's current map and in files under
 * its cache path. The service issues downloads, saves and loads as started commands for
 * FileDownloader, AudioCacheSaver and AudioCacheLoader. A test either drains these with
 * runStartedServices or takes one off the started-service queue and runs it itself, so it can
 * switch cache files in between. Lists returned by listen collect the matching broadcasts in the
 * order they arrive.
 */
package com.garsario.singervaali.audiosongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garsario.singervaali.audiosongs.CacheItem.State.DOWNLOADED;
import static com.garsario.singervaali.audiosongs.CacheItem.State.DOWNLOADING;
import static com.garsario.singervaali.audiosongs.CacheItem.State.ERROR;
import static com.garsario.singervaali.audiosongs.CacheItem.State.QUEUED;
import static com.garsario.singervaali.audiosongs.CacheItem.State.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheServiceTest extends ServiceTestSupport {
  /**
   * Command actions are this prefix plus a name such as DOWNLOAD, DELETE or SAVE_CACHE.
   */
  static final String ACTION = "com.garsario.singervaali.audiosongs.AudioCache.action.";
  /**
   * Broadcast actions share this prefix, which the download test strips off to compare bare names.
   */
  static final String BROADCAST = "com.garsario.singervaali.audiosongs.AudioCache.broadcast.";
  /**
   * The static block fills every byte with i * 31 cut to a byte, so the body is not uniform and a
   * short or shifted copy fails assertArrayEquals; for example, i = 9 gives 279, stored as 23.
   */
  static final byte[] SONG = new byte[200_000];

  static {
    for (int i = 0; i < SONG.length; i++) {
      SONG[i] = (byte) (i * 31);
    }
  }

  /**
   * Bound to port 0 so the system picks a free port, which songs then reads back from the server.
   */
  HttpServer server;
  String songs;
  ServiceController<AudioCacheService> controller;
  AudioCacheService service;

  @Before
  public void startService() throws IOException {
    // Serves SONG as audio, a 500 for paths with "broken", text/html for paths ending .html, and
    // half of SONG for paths with "cut"
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The Content-Length header always announces the full SONG length, so a "cut" path sends a
    // body shorter than declared and the client sees a truncated download.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      boolean broken = path.contains("broken");
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // A length of -1 tells HttpServer there is no body, which is why nothing is written for the
      // 500 case.
      exchange.sendResponseHeaders(broken ? 500 : 200, broken ? -1 : SONG.length);
      if (!broken) {
        exchange.getResponseBody().write(SONG, 0, path.contains("cut") ? SONG.length / 2 : SONG.length);
      }
      exchange.close();
    });
    server.start();
    // Base URI for test songs; each test appends a path such as "/one.mp3" or "/broken.mp3".
    songs = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/songs";
    // FileDeleteTask's work then runs when it is executed, and its result on the next idle
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    bind();
  }

  @After
  public void stopService() {
    controller.destroy();
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private void bind() {
    // The service is only created here, not started; commands reach it through startService
    // followed by runStartedServices.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // The unchecked cast exposes the service instance through LocalBinder, so tests can call its
    // methods directly on the same object that handles commands.
    service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
  }

  private Intent command(String action) {
    return new Intent(app, AudioCacheService.class).setAction(ACTION + action);
  }

  /**
   * Queues the command and then hands it to the controller, so it has been handled before the next
   * assertion.
   */
  private void send(Intent intent) {
    app.startService(intent);
    runStartedServices(controller);
  }

  /**
   * Requires the service to accept the request and then runs the resulting download; failing
   * downloads also use this, so the name does not mean the download succeeded.
   */
  private String downloaded(String name) {
    String uri = songs + name;
    assertTrue(service.downloadFile(uri));
    runStartedServices(controller);
    return uri;
  }

  /**
   * An entry of the current map marked cached at the file, with a state change.
   */
  private void cache(String key, File file) throws IOException {
    // The parent folders are created because a file may sit in a subfolder, as in full/inside, and
    // the empty file exists so that later existence checks and deletes have something to act on.
    file.getParentFile().mkdirs();
    file.createNewFile();
    // The path is set before the entry is marked cached, so the cached entry already points at the
    // file.
    service.currentMap.setItemPath(key, file.getPath());
    service.setFileCached(key, true);
    service.setItemState(key, READY);
  }

  private static String className(Intent intent) {
    // Only valid for explicit intents, which carry a component; every intent checked here is one.
    return intent.getComponent().getClassName();
  }

  @Test
  public void startsFromManifestAndHandsDownloadToDownloader() throws Exception {
    assertTrue(app instanceof AudioSongsApplication);
    // getServiceInfo throws NameNotFoundException if the manifest does not declare the service.
    app.getPackageManager().getServiceInfo(new ComponentName(app, AudioCacheService.class), 0);

    app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", songs + "/one.mp3"));
    // startService only records the intent; taking it off the queue and calling startCommand
    // delivers it with start id 1.
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

    // The next queued start is the one the service itself issued while handling DOWNLOAD.
    Intent download = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), className(download));
    assertEquals(songs + "/one.mp3", download.getStringExtra(EXTRA + "FROM_URI"));
    // The service chooses the target file, so TO_PATH has to match its own getFilePath for the
    // URI.
    assertEquals(service.getFilePath(songs + "/one.mp3"), download.getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test
  public void downloadsSongIntoCache() throws Exception {
    List<Intent> broadcasts = listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
        BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
    List<CacheItem.State> states = new ArrayList<>();
    // Records every state change in order, so the assertion below can check the exact sequence.
    service.setCacheStatusCallback((entry, state) -> states.add(state));
    final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final List<String> shown = new ArrayList<>();
    // A receiver for the downloader's progress broadcasts reads the download notification's text
    // each time one arrives.
    IntentFilter progress =
        new IntentFilter("com.garsario.singervaali.audiosongs.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Notification notification =
            shadowOf(notifications).getNotification(R.id.audio_download_notification);
        shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      }
    }, progress);
    // Switching to "list" first makes the final save report "list" as its FILENAME.
    service.switchToFile("list", false);
    runStartedServices(controller);

    String uri = songs + "/one.mp3";
    // The service is expected to send this intent once the download completes, which the assertion
    // on the first broadcast intent checks.
    PendingIntent autoplay =
        PendingIntent.getBroadcast(app, 0, new Intent("AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    // The first flag is false, so no refresh is asked for (compare the OVERWRITE case below).
    assertTrue(service.startDownload(uri, false, true, autoplay));
    runStartedServices(controller);

    File song = new File(service.getFilePath(uri));
    assertEquals(new File(service.getCurrentCachePath()), song.getParentFile());
    assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
    assertTrue(service.isCached(uri));
    assertEquals(DOWNLOADED, service.getItem(uri).state);
    assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), states);
    List<String> seen = new ArrayList<>();
    // Each broadcast is reduced to its bare action; status changes get their STATUS appended. All
    // broadcasts other than SAVED must name the source URI and target file.
    for (Intent intent : broadcasts) {
      String action = intent.getAction().substring(BROADCAST.length());
      if (action.equals("STATUS_CHANGE")) {
        action += " " + intent.getStringExtra(EXTRA + "STATUS");
      } else if (!action.equals("SAVED")) {
        assertEquals(uri, intent.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(song.getPath(), intent.getStringExtra(EXTRA + "TO_PATH"));
      }
      seen.add(action);
    }
    // SAVED is the sixth entry, which is why index 5 carries the FILENAME.
    assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), seen);
    assertEquals("list", broadcasts.get(5).getStringExtra(EXTRA + "FILENAME"));
    // At least one progress update put the song's file name into the notification text.
    assertTrue(shown.contains(song.getName()));
    assertEquals("AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void songInCacheIsNotDownloadedAgain() {
    String uri = downloaded("/one.mp3");
    List<Intent> already = listen(BROADCAST + "ALREADY_IN_CACHE");

    // The request is still accepted but starts no downloader; idle lets the ALREADY_IN_CACHE
    // broadcast arrive.
    assertTrue(service.downloadFile(uri));
    idle();

    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(uri, already.get(0).getStringExtra(EXTRA + "FROM_URI"));
    // The repeated request leaves the entry in READY rather than DOWNLOADED.
    assertEquals(READY, service.getItem(uri).state);
    assertTrue(shadowOf(service).isForegroundStopped());

    // Unless a refresh is asked for
    assertTrue(service.startDownload(uri, true, false, null));
    Intent download = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), className(download));
    assertTrue(download.getBooleanExtra(EXTRA + "OVERWRITE", false));
  }

  @Test
  public void failedDownloadsEndInErrorWithNoFile() {
    List<Intent> errors = listen(BROADCAST + "ERROR");
    // Three kinds of failure are checked: a 500 status, an HTML content type and a body cut to
    // half its declared length.
    for (String name : new String[] {"/broken.mp3", "/page.html", "/cut.mp3"}) {
      String uri = downloaded(name);
      assertEquals(ERROR, service.getItem(uri).state);
      // The latest ERROR broadcast belongs to this URI and names it under FILE, not FROM_URI.
      Intent error = errors.get(errors.size() - 1);
      assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
      assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
    // No partial file from any failure is left behind in the cache folder.
    assertEquals(0, new File(service.getCurrentCachePath()).list().length);
    assertTrue(shadowOf(service).isForegroundStopped());

    ConnectivityManager network =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the request is refused outright and no downloader is started.
    shadowOf(network).setActiveNetworkInfo(null);
    assertFalse(service.downloadFile(songs + "/one.mp3"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void deletesCachedSongWithoutNetwork() {
    String uri = downloaded("/one.mp3");
    String path = service.getFilePath(uri);
    ConnectivityManager network =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Deleting needs no network, unlike downloading.
    shadowOf(network).setActiveNetworkInfo(null);
    List<Intent> deleted = listen(BROADCAST + "DELETED");

    send(command("DELETE").putExtra(EXTRA + "FROM_URI", uri));

    assertFalse(new File(path).exists());
    assertFalse(service.isCached(uri));
    // The entry stays in the map in state READY even though it is no longer cached.
    assertEquals(READY, service.getItem(uri).state);
    assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    // Deleting a URI that was never cached reports false.
    assertFalse(service.deleteFile(songs + "/two.mp3"));
  }

  @Test
  public void fullMapDropsLeastRecentlyUsedSongs() throws IOException {
    List<Intent> broadcasts = listen(BROADCAST + "DELETED", BROADCAST + "ERROR");
    File folder = new File(service.getCurrentCachePath());
    // A folder that is not empty can't be deleted
    File undeletable = new File(folder, "full");
    File song = new File(folder, "song.mp3");
    cache("second", song);
    cache("first", new File(undeletable, "inside"));
    service.currentMap.setItemPath("first", undeletable.getPath());
    // A use makes "second" more recent than "first"
    assertTrue(service.isCached("second"));
    // This brings the map to defaultCacheSize entries, counting "first" and "second", so each of
    // the two entries added next pushes out one of the two oldest.
    for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
      service.setItemSize("song" + i, i);
    }

    service.setItemSize("one more", 1);
    service.setItemSize("two more", 1);
    // Idling delivers the results of the delete tasks, which the overridden executor has already
    // run.
    idle();

    // The failed delete of "first" is reported before "second" is deleted, following
    // least-recently-used order.
    assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
    assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
        broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertEquals(BROADCAST + "DELETED", broadcasts.get(1).getAction());
    assertEquals("second", broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(song.exists());
    assertFalse(service.isTracked("second"));
    assertTrue(service.isTracked("song2"));
  }

  @Test
  public void savesOnRequestAndOnlyIfChanged() throws IOException {
    List<Intent> saved = listen(BROADCAST + "SAVED");
    cache("song", new File(service.getCurrentCachePath(), "song.mp3"));

    send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "list"));
    // Nothing has changed since the first save, so this one is skipped and only one SAVED arrives.
    send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "list")
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true));

    assertEquals(1, saved.size());
    assertEquals("list", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
    // A separate map reads the written file back, so the check does not depend on the service's
    // own copy.
    AudioCacheMap written = new AudioCacheMap(10, null);
    written.load(app, "list");
    assertTrue(written.isCached("song"));
  }

  @Test
  public void switchingToSavedFileLoadsItsSongs() throws IOException {
    File song = new File(service.getCurrentCachePath(), "song.mp3");
    cache("song", song);
    send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "list"));
    // As in a new process
    controller.destroy();
    AudioCacheService.registerMap("list", null);
    bind();
    List<Intent> broadcasts = listen(BROADCAST + "LOADED", BROADCAST + "ERROR");

    // Loading a file that does not exist gives the ERROR that is expected before LOADED for
    // "list".
    send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
    service.switchToFile("list", false);
    runStartedServices(controller);

    assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
    assertEquals(BROADCAST + "LOADED", broadcasts.get(1).getAction());
    assertEquals("list", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.isCached("song"));
    // The loaded entry keeps the path of the song file that was saved.
    assertEquals(song.getPath(), service.getFilePath("song"));
  }

  @Test
  public void loadAskedForDuringSaveStartsAfterIt() {
    // Marking an item changes the map, so the save that follows has something to write.
    service.setItemState("song", READY);
    service.saveCache("list");
    service.loadFile("other");

    // Only the saver has been started; the load waits for the save to finish.
    Intent saver = shadowOf(app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), className(saver));
    assertNull(shadowOf(app).getNextStartedService());
    // Running the saver to completion is what lets the queued loader start.
    run(AudioCacheSaver.class, saver);
    Intent loader = shadowOf(app).getNextStartedService();
    assertEquals(AudioCacheLoader.class.getName(), className(loader));
    assertEquals("other", loader.getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void destroyingWithUnsavedChangesSavesCurrentFile() {
    service.switchToFile("list", false);
    runStartedServices(controller);
    // A change made after switching leaves "list" with unsaved changes when the service is
    // destroyed.
    service.setItemState("song", READY);

    controller.destroy();

    Intent saver = shadowOf(app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), className(saver));
    assertEquals("list", saver.getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void mergeAddsOtherFileToCurrentAndDeletesIt() throws IOException {
    cache("old", new File(service.getCurrentCachePath(), "old.mp3"));
    send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
    controller.destroy();
    AudioCacheService.registerMap("other", null);
    bind();
    cache("new", new File(service.getCurrentCachePath(), "new.mp3"));

    // The loader is started directly, bypassing the service, with a request to merge "other" into
    // the current map and delete it.
    app.startService(new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    runStartedServices(controller);

    assertTrue(service.isCached("old"));
    assertTrue(service.isCached("new"));
    // After the merge, the "other" file is gone from the app's files directory.
    assertFalse(app.getFileStreamPath("other").exists());
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedInIt() {
    service.switchToFile("first", false);
    runStartedServices(controller);
    String uri = songs + "/one.mp3";
    service.downloadFile(uri);
    // The download is taken but not yet run, so the switch to "second" happens while it is
    // pending.
    Intent download = shadowOf(app).getNextStartedService();
    service.switchToFile("second", false);
    List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");

    run(FileDownloader.class, download);
    runStartedServices(controller);

    assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
    // The finished download is not recorded in "second", which was current when the download
    // ended.
    assertFalse(service.isCached(uri));
    assertTrue(shadowOf(service).isForegroundStopped());
    AudioCacheService.registerMap("first", null);
    service.switchToFile("first", false);
    runStartedServices(controller);
    assertTrue(service.isCached(uri));
  }
}
