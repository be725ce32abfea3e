/*
 * Lets Robolectric tests run services the way the system would. Started intents are delivered to a
 * single service instance, and both the IntentService worker looper and the main looper are
 * drained before a test checks its results. Process-wide singletons are cleared before each test
 * so that receivers and caches do not leak from one test into the next.
 */
package com.garsario.singervaali.audiosongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs services as Android would: each started service's intent is handed on, and an
 * IntentService's worker is waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestSupport {
  static final String EXTRA = "com.garsario.singervaali.audiosongs.extra.";

  Application app;

  @Before
  public void resetProcess() {
    app = RuntimeEnvironment.getApplication();
    // Singletons of the process, which outlive a test in Robolectric
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Clears the static caches of AudioCacheService in the same way.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
  }

  /**
   * The local broadcasts of these actions, as they arrive.
   */
  List<Intent> listen(String... actions) {
    // The receiver fills this list, and it is returned live so later broadcasts still appear in
    // it.
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // An IntentFilter accepts only intents whose categories it all lists, so adding DEFAULT lets
    // broadcasts that carry that category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /**
   * Hands the commands on to one instance of an IntentService, then waits for its worker.
   */
  static <T extends IntentService> T run(Class<T> type, Intent... commands) {
    // create runs once, so every command reaches the same instance and shares its state.
    ServiceController<T> controller = Robolectric.buildService(type).create();
    for (Intent command : commands) {
      controller.withIntent(command).startCommand(0, 0);
    }
    // IntentService keeps its worker looper in mServiceLooper, and idling that looper runs every
    // queued onHandleIntent.
    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    shadowOf(worker).idle();
    // Then delivers whatever the worker posted or broadcast to the main thread.
    idle();
    return controller.get();
  }

  /**
   * Runs the services started so far, and those that they start, other than the one given.
   */
  static void runStartedServices(ServiceController<? extends Service> running) {
    Intent intent;
    // Keeps taking queued intents until none is left, including intents queued while earlier ones
    // were being handled.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        != null) {
      Class<?> type = ReflectionHelpers.loadClass(
          ServiceTestSupport.class.getClassLoader(), intent.getComponent().getClassName());
      // An intent for the running service's own class goes to that instance, and every other
      // intent is run as an IntentService.
      if (type == running.get().getClass()) {
        running.withIntent(intent).startCommand(0, 0);
      } else {
        run(type.asSubclass(IntentService.class), intent);
      }
      idle();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
