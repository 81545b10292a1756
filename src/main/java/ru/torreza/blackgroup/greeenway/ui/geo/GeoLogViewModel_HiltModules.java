package ru.torreza.blackgroup.greeenway.ui.geo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GeoLogViewModel_HiltModules {
  private GeoLogViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value is never inspected. The entry only registers GeoLogViewModel's class as a key
     * in the map.
     */
    @Provides
    @IntoMap
    @LazyClassKey(GeoLogViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Places GeoLogViewModel in the ViewModel map under its class key, so it can be looked up as a
     * plain ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(GeoLogViewModel.class)
    public abstract ViewModel binds(GeoLogViewModel vm);
  }
}
