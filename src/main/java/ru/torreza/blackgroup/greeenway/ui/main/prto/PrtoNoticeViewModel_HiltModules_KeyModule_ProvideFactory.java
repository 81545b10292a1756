package ru.torreza.blackgroup.greeenway.ui.main.prto;

import dagger.internal.Factory;

/**
 * Holds no state, so create() always returns the one instance kept in InstanceHolder.
 */
public final class PrtoNoticeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes KeyModule's constant true.
    return provide();
  }

  public static PrtoNoticeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrtoNoticeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PrtoNoticeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrtoNoticeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
