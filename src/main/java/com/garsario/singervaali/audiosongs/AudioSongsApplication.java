/*
 * Runs once per process, before any activity, service or receiver is created, and hands
 * NetworkUtils the application.
 */
package com.garsario.singervaali.audiosongs;

import android.app.Application;

public class AudioSongsApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // NetworkUtils is called without a Context, so it keeps the application's from the start.
    NetworkUtils.init(this);
  }
}
