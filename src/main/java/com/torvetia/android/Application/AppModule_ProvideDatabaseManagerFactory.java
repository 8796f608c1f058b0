/*
 * Supplies the IDatabaseManager binding by calling AppModule.provideDatabaseManager on every get;
 * a null result throws a NullPointerException with the given message. DaggerAppComponent wraps
 * this factory in a ScopedProvider, so provideDatabaseManager runs once per component.
 */
package com.torvetia.android.Application;

import com.torvetia.android.Store.IDatabaseManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class AppModule_ProvideDatabaseManagerFactory implements Factory<IDatabaseManager> {
  private final AppModule module;

  public AppModule_ProvideDatabaseManagerFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IDatabaseManager get() {
    return Preconditions.checkNotNull(
        module.provideDatabaseManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IDatabaseManager> create(AppModule module) {
    return new AppModule_ProvideDatabaseManagerFactory(module);
  }
}
