/*
 * Assembles an AuthRepository from eight collaborators: the app Context, the remote MobileApi,
 * token, profile and offline storage, EplStore, device info and the GeoPointQueue. Each dependency
 * sits behind its own Provider, which create() captures and leaves unresolved until get(). get()
 * then asks every provider for a value and forwards all eight to newInstance, the only constructor
 * call in this class.
 */
package ru.torreza.blackgroup.greeenway.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.device.DeviceInfoProvider;
import ru.torreza.blackgroup.greeenway.core.epl.EplStore;
import ru.torreza.blackgroup.greeenway.core.geo.GeoPointQueue;
import ru.torreza.blackgroup.greeenway.core.storage.OfflineCache;
import ru.torreza.blackgroup.greeenway.core.storage.ProfileCache;
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage;
import ru.torreza.blackgroup.greeenway.data.remote.MobileApi;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<MobileApi> apiProvider;

  private final Provider<SecureTokenStorage> tokenStorageProvider;

  private final Provider<ProfileCache> profileCacheProvider;

  private final Provider<OfflineCache> offlineCacheProvider;

  private final Provider<EplStore> eplStoreProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  /**
   * The GeoPointQueue type is also injected into GeoLogger, and whether both receive one shared
   * queue depends only on what this provider returns.
   */
  private final Provider<GeoPointQueue> geoPointQueueProvider;

  /**
   * Private so instances come only through create(); the eight fields keep the providers, not
   * their values.
   */
  private AuthRepository_Factory(Provider<Context> contextProvider, Provider<MobileApi> apiProvider,
      Provider<SecureTokenStorage> tokenStorageProvider,
      Provider<ProfileCache> profileCacheProvider, Provider<OfflineCache> offlineCacheProvider,
      Provider<EplStore> eplStoreProvider, Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<GeoPointQueue> geoPointQueueProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.tokenStorageProvider = tokenStorageProvider;
    this.profileCacheProvider = profileCacheProvider;
    this.offlineCacheProvider = offlineCacheProvider;
    this.eplStoreProvider = eplStoreProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.geoPointQueueProvider = geoPointQueueProvider;
  }

  @Override
  public AuthRepository get() {
    // Arguments are resolved left to right in constructor order, one get() per provider per call,
    // so whether repositories share a collaborator depends only on what each provider hands back.
    return newInstance(contextProvider.get(), apiProvider.get(), tokenStorageProvider.get(), profileCacheProvider.get(), offlineCacheProvider.get(), eplStoreProvider.get(), deviceInfoProvider.get(), geoPointQueueProvider.get());
  }

  public static AuthRepository_Factory create(Provider<Context> contextProvider,
      Provider<MobileApi> apiProvider, Provider<SecureTokenStorage> tokenStorageProvider,
      Provider<ProfileCache> profileCacheProvider, Provider<OfflineCache> offlineCacheProvider,
      Provider<EplStore> eplStoreProvider, Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<GeoPointQueue> geoPointQueueProvider) {
    return new AuthRepository_Factory(contextProvider, apiProvider, tokenStorageProvider, profileCacheProvider, offlineCacheProvider, eplStoreProvider, deviceInfoProvider, geoPointQueueProvider);
  }

  /**
   * Adding or removing a dependency means changing this signature, the field list, the private
   * constructor, create() and get() together so the eight positions stay aligned.
   */
  public static AuthRepository newInstance(Context context, MobileApi api,
      SecureTokenStorage tokenStorage, ProfileCache profileCache, OfflineCache offlineCache,
      EplStore eplStore, DeviceInfoProvider deviceInfoProvider, GeoPointQueue geoPointQueue) {
    return new AuthRepository(context, api, tokenStorage, profileCache, offlineCache, eplStore, deviceInfoProvider, geoPointQueue);
  }
}
