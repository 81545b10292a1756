/*
 * Supplies EplViewModel instances to dependency injection. create wraps an EplStore provider and a
 * GeoLogger provider, and each get call takes one value from each and passes both to newInstance,
 * which calls the constructor.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.epl.EplStore;
import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger;

public final class EplViewModel_Factory implements Factory<EplViewModel> {
  private final Provider<EplStore> storeProvider;

  private final Provider<GeoLogger> geoLoggerProvider;

  private EplViewModel_Factory(Provider<EplStore> storeProvider,
      Provider<GeoLogger> geoLoggerProvider) {
    this.storeProvider = storeProvider;
    this.geoLoggerProvider = geoLoggerProvider;
  }

  @Override
  public EplViewModel get() {
    // Both providers are queried on every call. Whether each view model gets fresh or shared
    // dependencies is decided by how those providers were set up.
    return newInstance(storeProvider.get(), geoLoggerProvider.get());
  }

  public static EplViewModel_Factory create(Provider<EplStore> storeProvider,
      Provider<GeoLogger> geoLoggerProvider) {
    return new EplViewModel_Factory(storeProvider, geoLoggerProvider);
  }

  public static EplViewModel newInstance(EplStore store, GeoLogger geoLogger) {
    return new EplViewModel(store, geoLogger);
  }
}
