package ru.torreza.blackgroup.greeenway.ui.main.documents;

import dagger.internal.Factory;

public final class DocumentNoticeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DocumentNoticeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DocumentNoticeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class initializes the single instance on first create(). Class initialization makes
   * this thread-safe, and every call returns the same factory.
   */
  private static final class InstanceHolder {
    static final DocumentNoticeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DocumentNoticeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
