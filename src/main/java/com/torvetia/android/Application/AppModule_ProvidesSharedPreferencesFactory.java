/*
 * Dagger factory for the preferences: get first obtains the Application from its provider, then
 * passes it to the module's providesSharedPreferences and turns a null result into a
 * NullPointerException. The module and the provider are both fixed at construction. The asserts
 * that check them run only with assertions enabled.
 */
package com.torvetia.android.Application;

import android.app.Application;

import com.torvetia.android.Store.OfflineSharedPref;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class AppModule_ProvidesSharedPreferencesFactory implements Factory<OfflineSharedPref> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvidesSharedPreferencesFactory(
      AppModule module, Provider<Application> applicationProvider) {
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public OfflineSharedPref get() {
    return Preconditions.checkNotNull(
        module.providesSharedPreferences(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OfflineSharedPref> create(
      AppModule module, Provider<Application> applicationProvider) {
    return new AppModule_ProvidesSharedPreferencesFactory(module, applicationProvider);
  }
}
