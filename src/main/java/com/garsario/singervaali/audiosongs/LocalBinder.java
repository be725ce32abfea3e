/*
 * Keeps a fixed service reference; a client in the same process casts the returned IBinder to this
 * type and calls getService.
 */
package com.garsario.singervaali.audiosongs;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder {
  private final T service;

  public LocalBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
