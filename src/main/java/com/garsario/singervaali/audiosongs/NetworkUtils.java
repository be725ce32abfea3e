/*
 * Answers connectivity checks from static code that has no Context, using the application context
 * stored by init.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
  private static Context applicationContext;

  static void init(Context context) {
    // The application context outlives any activity or service, so holding it in a static field
    // keeps no short-lived component alive.
    applicationContext = context.getApplicationContext();
  }

  /**
   * True when the active network is connected. False before the application has started.
   */
  public static boolean isConnected() {
    if (applicationContext == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager)
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
    return network != null && network.isConnected();
  }
}
