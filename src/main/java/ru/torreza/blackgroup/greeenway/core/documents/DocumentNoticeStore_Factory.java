/*
 * Supplies DocumentNoticeStore instances by holding a Context provider; create() wires the
 * provider in, and get() builds a store from it.
 */
package ru.torreza.blackgroup.greeenway.core.documents;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DocumentNoticeStore_Factory implements Factory<DocumentNoticeStore> {
  private final Provider<Context> contextProvider;

  private DocumentNoticeStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DocumentNoticeStore get() {
    // The Context is fetched at call time, not when the factory is created, and no store is kept,
    // so each call returns a new object.
    return newInstance(contextProvider.get());
  }

  public static DocumentNoticeStore_Factory create(Provider<Context> contextProvider) {
    return new DocumentNoticeStore_Factory(contextProvider);
  }

  public static DocumentNoticeStore newInstance(Context context) {
    return new DocumentNoticeStore(context);
  }
}
