/*
 * Supplies PrtoWindowViewModel objects through Dagger's Factory interface. create keeps providers
 * for the auth repository and the address repository. Each get call asks both providers for a
 * value and passes the pair to newInstance, which calls the view model constructor.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository;
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository;

public final class PrtoWindowViewModel_Factory implements Factory<PrtoWindowViewModel> {
  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<AddressRepository> addressesProvider;

  private PrtoWindowViewModel_Factory(Provider<AuthRepository> repositoryProvider,
      Provider<AddressRepository> addressesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.addressesProvider = addressesProvider;
  }

  @Override
  public PrtoWindowViewModel get() {
    // Arguments follow the constructor's order, auth repository first, then address repository.
    // Both are asked for on every call.
    return newInstance(repositoryProvider.get(), addressesProvider.get());
  }

  public static PrtoWindowViewModel_Factory create(Provider<AuthRepository> repositoryProvider,
      Provider<AddressRepository> addressesProvider) {
    return new PrtoWindowViewModel_Factory(repositoryProvider, addressesProvider);
  }

  /**
   * Lets callers that already hold both repositories build the view model without going through
   * the providers.
   */
  public static PrtoWindowViewModel newInstance(AuthRepository repository,
      AddressRepository addressesRepository) {
    return new PrtoWindowViewModel(repository, addressesRepository);
  }
}
