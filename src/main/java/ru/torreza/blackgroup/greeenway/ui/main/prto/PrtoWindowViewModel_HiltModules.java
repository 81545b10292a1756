package ru.torreza.blackgroup.greeenway.ui.main.prto;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrtoWindowViewModel_HiltModules {
  private PrtoWindowViewModel_HiltModules() {
  }

  /**
   * Adds PrtoWindowViewModel to the ViewModel map, keyed by its class name.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrtoWindowViewModel.class)
    public abstract ViewModel binds(PrtoWindowViewModel vm);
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
    @LazyClassKey(PrtoWindowViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
