package ru.torreza.blackgroup.greeenway.ui.main.prto;

import dagger.internal.Factory;

/**
 * Holds no state, so create() always returns the one instance kept in InstanceHolder.
 */
public final class AddressMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes KeyModule's constant true.
    return provide();
  }

  public static AddressMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddressMapViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AddressMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddressMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
