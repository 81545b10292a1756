package ru.torreza.blackgroup.greeenway.ui.main.prto;

public final class PrtoWindowViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal PrtoWindowViewModel's fully qualified name, or the keyed lookup misses.
   */
  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.main.prto.PrtoWindowViewModel";

  static PrtoWindowViewModel keepFieldType;
}
