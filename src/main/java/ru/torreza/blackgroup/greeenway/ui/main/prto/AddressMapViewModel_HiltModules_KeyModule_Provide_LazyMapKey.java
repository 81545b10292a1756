package ru.torreza.blackgroup.greeenway.ui.main.prto;

public final class AddressMapViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal AddressMapViewModel's fully qualified name, or the keyed lookup misses.
   */
  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.main.prto.AddressMapViewModel";

  static AddressMapViewModel keepFieldType;
}
