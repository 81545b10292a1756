package ru.torreza.blackgroup.greeenway.ui.geo;

public final class GeoLogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GeoLogViewModel keepFieldType;

  /**
   * Must match GeoLogViewModel's fully qualified name. Moving or renaming the class requires this
   * string to change.
   */
  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.geo.GeoLogViewModel";
}
