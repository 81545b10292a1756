package ru.torreza.blackgroup.greeenway.ui.geo;

import dagger.internal.Factory;

public final class GeoLogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GeoLogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GeoLogViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class initializes the shared instance on first use. Class initialization makes this
   * thread-safe without locking.
   */
  private static final class InstanceHolder {
    static final GeoLogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GeoLogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
