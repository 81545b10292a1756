package ru.torreza.blackgroup.greeenway.ui.main.prto;

import dagger.internal.Factory;

/**
 * Holds no state, so create() always returns the one instance kept in InstanceHolder.
 */
public final class PrtoWindowViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes KeyModule's constant true.
    return provide();
  }

  public static PrtoWindowViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrtoWindowViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PrtoWindowViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrtoWindowViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
