/*
 * Builds GeoLogger objects from three providers: a location source, a GeoPointQueue and an
 * AuthRepository. create() only stores the providers, and nothing is resolved until get(), which
 * takes one value from each and passes them to newInstance, the single place that calls the
 * constructor.
 */
package ru.torreza.blackgroup.greeenway.core.geo;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.location.LocationProvider;
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository;

public final class GeoLogger_Factory implements Factory<GeoLogger> {
  private final Provider<LocationProvider> locationProvider;

  private final Provider<GeoPointQueue> queueProvider;

  private final Provider<AuthRepository> repositoryProvider;

  private GeoLogger_Factory(Provider<LocationProvider> locationProvider,
      Provider<GeoPointQueue> queueProvider, Provider<AuthRepository> repositoryProvider) {
    this.locationProvider = locationProvider;
    this.queueProvider = queueProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GeoLogger get() {
    // Java evaluates arguments left to right, so the location provider is asked first, then the
    // queue, then the repository; every call yields a new GeoLogger.
    return newInstance(locationProvider.get(), queueProvider.get(), repositoryProvider.get());
  }

  public static GeoLogger_Factory create(Provider<LocationProvider> locationProvider,
      Provider<GeoPointQueue> queueProvider, Provider<AuthRepository> repositoryProvider) {
    return new GeoLogger_Factory(locationProvider, queueProvider, repositoryProvider);
  }

  public static GeoLogger newInstance(LocationProvider locationProvider, GeoPointQueue queue,
      AuthRepository repository) {
    return new GeoLogger(locationProvider, queue, repository);
  }
}
