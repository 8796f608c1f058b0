/*
 * Dagger's injector for MainActivity sets the activity's pref field from the provider it was
 * created with. injectMembers refuses a null activity with a NullPointerException, and the static
 * injectPref does no null check. The assert in the constructor runs only when assertions are
 * enabled.
 */
package com.torvetia.android.Activity;

import com.torvetia.android.Store.OfflineSharedPref;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<OfflineSharedPref> prefProvider;

  public MainActivity_MembersInjector(Provider<OfflineSharedPref> prefProvider) {
    assert prefProvider != null;
    this.prefProvider = prefProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<OfflineSharedPref> prefProvider) {
    return new MainActivity_MembersInjector(prefProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
  }

  public static void injectPref(MainActivity instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }
}
