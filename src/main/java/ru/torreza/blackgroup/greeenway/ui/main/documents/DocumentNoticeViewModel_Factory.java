/*
 * Creates DocumentNoticeViewModel objects that wrap a DocumentNoticeStore. create() records the
 * store provider, and get() resolves it and calls newInstance, the only path to the constructor in
 * this class.
 */
package ru.torreza.blackgroup.greeenway.ui.main.documents;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.torreza.blackgroup.greeenway.core.documents.DocumentNoticeStore;

public final class DocumentNoticeViewModel_Factory implements Factory<DocumentNoticeViewModel> {
  private final Provider<DocumentNoticeStore> storeProvider;

  private DocumentNoticeViewModel_Factory(Provider<DocumentNoticeStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public DocumentNoticeViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static DocumentNoticeViewModel_Factory create(
      Provider<DocumentNoticeStore> storeProvider) {
    return new DocumentNoticeViewModel_Factory(storeProvider);
  }

  /**
   * Usable directly when a store is already at hand, bypassing the provider.
   */
  public static DocumentNoticeViewModel newInstance(DocumentNoticeStore store) {
    return new DocumentNoticeViewModel(store);
  }
}
