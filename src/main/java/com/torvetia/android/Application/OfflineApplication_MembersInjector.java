/*
 * Fills OfflineApplication's package-private pref field from a provider. injectMembers rejects a
 * null instance with a NullPointerException, while the static injectPref does no such check. Each
 * call asks the provider again, and with the scoped provider that DaggerAppComponent passes, every
 * call yields the same OfflineSharedPref.
 */
package com.torvetia.android.Application;

import com.torvetia.android.Store.OfflineSharedPref;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class OfflineApplication_MembersInjector
    implements MembersInjector<OfflineApplication> {
  private final Provider<OfflineSharedPref> prefProvider;

  public OfflineApplication_MembersInjector(Provider<OfflineSharedPref> prefProvider) {
    assert prefProvider != null;
    this.prefProvider = prefProvider;
  }

  public static MembersInjector<OfflineApplication> create(
      Provider<OfflineSharedPref> prefProvider) {
    return new OfflineApplication_MembersInjector(prefProvider);
  }

  @Override
  public void injectMembers(OfflineApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
  }

  public static void injectPref(
      OfflineApplication instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }
}
