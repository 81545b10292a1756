/*
 * Supplies PrtoNoticeViewModel objects through Dagger's Factory interface by keeping a Context
 * provider and building a new view model from its value on each get call.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrtoNoticeViewModel_Factory implements Factory<PrtoNoticeViewModel> {
  private final Provider<Context> contextProvider;

  private PrtoNoticeViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrtoNoticeViewModel get() {
    // Whichever Context the provider returns on this call becomes the one the view model holds.
    return newInstance(contextProvider.get());
  }

  public static PrtoNoticeViewModel_Factory create(Provider<Context> contextProvider) {
    return new PrtoNoticeViewModel_Factory(contextProvider);
  }

  public static PrtoNoticeViewModel newInstance(Context context) {
    return new PrtoNoticeViewModel(context);
  }
}
