/*
 * Runs file deletions in AsyncTask's background thread and passes one combined result to a
 * callback on the main thread.
 */
package com.garsario.singervaali.audiosongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome back on it: true when none of them is
 * left on disk.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteResultCallback {
    void onResult(boolean deleted);
  }

  private final DeleteResultCallback callback;

  public FileDeleteTask(DeleteResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // &= still runs the delete for every path after a failure. An empty paths array gives true.
      deleted &= file.delete() || !file.exists();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // The callback must be non-null, because it is called without a check.
    callback.onResult(deleted);
  }
}
