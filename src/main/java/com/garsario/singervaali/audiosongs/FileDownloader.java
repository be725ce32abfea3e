/*
 * Fetches one URL per queued request with HttpURLConnection and streams it into a .part file
 * beside the target. The .part file is renamed into place only after a complete transfer. Every
 * stage is a local broadcast built by reply, which copies all the request's extras: DOWNLOADING
 * first, PROGRESS along the way and at the end, then DOWNLOADED or ERROR with ERROR_MESSAGE.
 */
package com.garsario.singervaali.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on its worker thread. Every broadcast
 * carries the request's extras back.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA = "com.garsario.singervaali.audiosongs.extra.";
  private static final String BROADCAST =
      "com.garsario.singervaali.audiosongs.FileDownloader.broadcast.";
  /**
   * With 8192-byte reads, a progress broadcast goes out every 8th full read, once per 65536 bytes.
   */
  private static final long PROGRESS_STEP = 64 * 1024;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (request == null) return;
    String from = request.getStringExtra(EXTRA + "FROM_URI");
    String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
    ArrayList<String> unacceptable =
        request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
    File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
    // Written aside and moved in place once complete, so a failure leaves no partial file
    File part = new File(file.getPath() + ".part");

    // Sent before connecting, so receivers learn of the attempt even when the connection fails.
    send(reply(request, "DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from).openConnection();
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Codes of 400 and above become errors before any body is read; lower codes go on to the
      // download.
      if (code >= 400) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      // Only the media type before any parameters is compared, lowercased. Example: text/html;
      // charset=UTF-8 is checked as text/html, so list entries must be lowercase to match.
      if (type != null && unacceptable != null &&
          unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
        throw new IOException("Unacceptable content type " + type);
      }
      // getContentLength returns -1 when the length is unknown; TOTAL_BYTES then carries -1, and
      // the completeness check below is skipped.
      long total = connection.getContentLength();
      long done = 0;
      long reported = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          done += n;
          if (done - reported >= PROGRESS_STEP) {
            reported = done;
            sendProgress(request, done, total);
          }
        }
      } finally {
        in.close();
        out.close();
      }
      if (total >= 0 && done < total) {
        throw new IOException("Transfer ended after " + done + " of " + total + " bytes");
      }
      // Reports the final count, which the step rule above may have skipped.
      sendProgress(request, done, total);
      if (!part.renameTo(file)) {
        throw new IOException("Unable to move " + part + " to " + file);
      }
      send(reply(request, "DOWNLOADED"));
    } catch (IOException e) {
      // Removes any partial data so the next attempt starts fresh. String.valueOf turns a null
      // message into the text null.
      part.delete();
      send(reply(request, "ERROR")
          .putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private Intent reply(Intent request, String event) {
    Intent intent = new Intent(BROADCAST + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  private void sendProgress(Intent request, long done, long total) {
    send(reply(request, "PROGRESS")
        .putExtra(EXTRA + "PROGRESS_BYTES", done)
        .putExtra(EXTRA + "TOTAL_BYTES", total));
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
