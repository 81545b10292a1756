/*
 * Creates GeoLogViewModel objects by taking a GeoLogger from its provider on each get() and
 * passing it to the view model's constructor through newInstance.
 */
package ru.torreza.blackgroup.greeenway.ui.geo;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger;

public final class GeoLogViewModel_Factory implements Factory<GeoLogViewModel> {
  private final Provider<GeoLogger> geoLoggerProvider;

  private GeoLogViewModel_Factory(Provider<GeoLogger> geoLoggerProvider) {
    this.geoLoggerProvider = geoLoggerProvider;
  }

  @Override
  public GeoLogViewModel get() {
    // No view model is cached here, so each call yields a new one.
    return newInstance(geoLoggerProvider.get());
  }

  public static GeoLogViewModel_Factory create(Provider<GeoLogger> geoLoggerProvider) {
    return new GeoLogViewModel_Factory(geoLoggerProvider);
  }

  public static GeoLogViewModel newInstance(GeoLogger geoLogger) {
    return new GeoLogViewModel(geoLogger);
  }
}
