package ru.torreza.blackgroup.greeenway.ui.main.documents;

public final class DocumentNoticeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DocumentNoticeViewModel keepFieldType;

  /**
   * Must match DocumentNoticeViewModel's fully qualified name. Moving or renaming the class
   * requires this string to change.
   */
  public static String lazyClassKeyName = "ru.torreza.blackgroup.greeenway.ui.main.documents.DocumentNoticeViewModel";
}
