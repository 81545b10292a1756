/*
 * Supplies AddressMapViewModel objects through Dagger's Factory interface. create stores a
 * provider for the address repository and one for the location provider. Each get call asks both
 * providers for a value and passes them to newInstance, which calls the view model constructor.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.location.LocationProvider;
import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository;

public final class AddressMapViewModel_Factory implements Factory<AddressMapViewModel> {
  private final Provider<AddressRepository> addressesProvider;

  private final Provider<LocationProvider> locationProvider;

  private AddressMapViewModel_Factory(Provider<AddressRepository> addressesProvider,
      Provider<LocationProvider> locationProvider) {
    this.addressesProvider = addressesProvider;
    this.locationProvider = locationProvider;
  }

  @Override
  public AddressMapViewModel get() {
    // The providers are asked on every call, so whether two view models share a repository or
    // location provider depends on how those providers are bound.
    return newInstance(addressesProvider.get(), locationProvider.get());
  }

  public static AddressMapViewModel_Factory create(
      Provider<AddressRepository> addressesProvider,
      Provider<LocationProvider> locationProvider) {
    return new AddressMapViewModel_Factory(addressesProvider, locationProvider);
  }

  /**
   * Callers that already hold both dependencies can use this instead of get.
   */
  public static AddressMapViewModel newInstance(AddressRepository addressesRepository,
      LocationProvider locationProvider) {
    return new AddressMapViewModel(addressesRepository, locationProvider);
  }
}
