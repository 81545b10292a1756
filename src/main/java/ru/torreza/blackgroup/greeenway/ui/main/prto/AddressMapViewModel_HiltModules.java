package ru.torreza.blackgroup.greeenway.ui.main.prto;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddressMapViewModel_HiltModules {
  private AddressMapViewModel_HiltModules() {
  }

  /**
   * Adds AddressMapViewModel to the ViewModel map, keyed by its class name.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddressMapViewModel.class)
    public abstract ViewModel binds(AddressMapViewModel vm);
  }

  /**
   * Lists the class in the key set. The value is always true.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddressMapViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
