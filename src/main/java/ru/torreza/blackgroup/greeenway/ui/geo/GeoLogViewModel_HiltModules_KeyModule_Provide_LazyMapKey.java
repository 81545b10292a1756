package ru.torreza.blackgroup.greeenway.ui.geo;

public final class GeoLogViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GeoLogViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.geo.GeoLogViewModel";
}
