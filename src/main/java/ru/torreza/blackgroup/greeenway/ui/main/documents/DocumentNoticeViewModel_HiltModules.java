package ru.torreza.blackgroup.greeenway.ui.main.documents;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DocumentNoticeViewModel_HiltModules {
  private DocumentNoticeViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters here. The true value is never read.
     */
    @Provides
    @IntoMap
    @LazyClassKey(DocumentNoticeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Places DocumentNoticeViewModel in the ViewModel map under its class key, so it can be looked
     * up as a plain ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DocumentNoticeViewModel.class)
    public abstract ViewModel binds(DocumentNoticeViewModel vm);
  }
}
