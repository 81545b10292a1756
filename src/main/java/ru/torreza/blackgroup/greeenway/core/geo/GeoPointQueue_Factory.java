/*
 * Produces a GeoPointQueue on each get() call by reading the Context provider at that moment and
 * handing the Context to the queue's constructor through newInstance.
 */
package ru.torreza.blackgroup.greeenway.core.geo;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GeoPointQueue_Factory implements Factory<GeoPointQueue> {
  private final Provider<Context> contextProvider;

  private GeoPointQueue_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GeoPointQueue get() {
    return newInstance(contextProvider.get());
  }

  public static GeoPointQueue_Factory create(Provider<Context> contextProvider) {
    return new GeoPointQueue_Factory(contextProvider);
  }

  /**
   * Lets callers that already hold a Context build a queue without going through the provider.
   */
  public static GeoPointQueue newInstance(Context context) {
    return new GeoPointQueue(context);
  }
}
