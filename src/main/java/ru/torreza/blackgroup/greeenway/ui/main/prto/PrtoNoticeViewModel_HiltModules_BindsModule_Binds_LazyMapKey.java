package ru.torreza.blackgroup.greeenway.ui.main.prto;

public final class PrtoNoticeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal PrtoNoticeViewModel's fully qualified name, or the keyed lookup misses.
   */
  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.main.prto.PrtoNoticeViewModel";

  static PrtoNoticeViewModel keepFieldType;
}
