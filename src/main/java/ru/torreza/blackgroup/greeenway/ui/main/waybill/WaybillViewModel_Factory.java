/*
 * Supplies WaybillViewModel instances to dependency injection. create stores five providers. Each
 * get call reads one value from every provider and hands them to newInstance, which forwards them
 * to the constructor. The factory holds no state besides these final provider references, so one
 * instance can serve repeated get calls.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger;
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider;
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore;
import ru.torreza.blackgroup.greeenway.core.upload.ExamUploadManager;
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository;

public final class WaybillViewModel_Factory implements Factory<WaybillViewModel> {
  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<ExamUploadManager> uploadManagerProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<GeoLogger> geoLoggerProvider;

  /**
   * The constructor is private so instances come only through create, which takes the same five
   * providers in the same order.
   */
  private WaybillViewModel_Factory(Provider<AuthRepository> repositoryProvider,
      Provider<ExamUploadManager> uploadManagerProvider,
      Provider<LocationProvider> locationProvider, Provider<SettingsStore> settingsProvider,
      Provider<GeoLogger> geoLoggerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.locationProvider = locationProvider;
    this.settingsProvider = settingsProvider;
    this.geoLoggerProvider = geoLoggerProvider;
  }

  @Override
  public WaybillViewModel get() {
    // Every provider is read once per call, in constructor-argument order: repository, upload
    // manager, location, settings, geo logger. Each call builds a new view model, while sharing of
    // its dependencies depends on the providers.
    return newInstance(repositoryProvider.get(), uploadManagerProvider.get(), locationProvider.get(), settingsProvider.get(), geoLoggerProvider.get());
  }

  public static WaybillViewModel_Factory create(Provider<AuthRepository> repositoryProvider,
      Provider<ExamUploadManager> uploadManagerProvider,
      Provider<LocationProvider> locationProvider, Provider<SettingsStore> settingsProvider,
      Provider<GeoLogger> geoLoggerProvider) {
    return new WaybillViewModel_Factory(repositoryProvider, uploadManagerProvider, locationProvider, settingsProvider, geoLoggerProvider);
  }

  /**
   * Being static, this lets callers that already hold concrete dependencies build the view model
   * without any providers.
   */
  public static WaybillViewModel newInstance(AuthRepository repository,
      ExamUploadManager uploadManager, LocationProvider locationProvider,
      SettingsStore settingsStore, GeoLogger geoLogger) {
    return new WaybillViewModel(repository, uploadManager, locationProvider, settingsStore, geoLogger);
  }
}
