package ru.torreza.blackgroup.greeenway.ui.main.prto;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrtoNoticeViewModel_HiltModules {
  private PrtoNoticeViewModel_HiltModules() {
  }

  /**
   * Adds PrtoNoticeViewModel to the ViewModel map, keyed by its class name.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrtoNoticeViewModel.class)
    public abstract ViewModel binds(PrtoNoticeViewModel vm);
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
    @LazyClassKey(PrtoNoticeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
