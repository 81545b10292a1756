package ru.torreza.blackgroup.greeenway.data.remote.dadata;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class DadataModule_ProvideDadataApiFactory implements Factory<DadataApi> {
  private final Provider<Json> jsonProvider;

  private DadataModule_ProvideDadataApiFactory(Provider<Json> jsonProvider) {
    this.jsonProvider = jsonProvider;
  }

  @Override
  public DadataApi get() {
    return provideDadataApi(jsonProvider.get());
  }

  public static DadataModule_ProvideDadataApiFactory create(Provider<Json> jsonProvider) {
    return new DadataModule_ProvideDadataApiFactory(jsonProvider);
  }

  public static DadataApi provideDadataApi(Json json) {
    // A null from DadataModule.provideDadataApi throws here instead of being injected, because a
    // @Provides result may not be null.
    return Preconditions.checkNotNullFromProvides(DadataModule.INSTANCE.provideDadataApi(json));
  }
}
