/*
 * Fills the pref field of an OnboardActivity from a provider of OfflineSharedPref, using Dagger's
 * members-injector pattern: create builds the injector once, then injectMembers is called on each
 * new activity.
 */
package com.torvetia.android.Onboarding;

import com.torvetia.android.Store.OfflineSharedPref;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OnboardActivity_MembersInjector implements MembersInjector<OnboardActivity> {
  private final Provider<OfflineSharedPref> prefProvider;

  public OnboardActivity_MembersInjector(Provider<OfflineSharedPref> prefProvider) {
    // The assert runs only when Java assertions are enabled; otherwise a null provider is stored
    // and only fails at the first get.
    assert prefProvider != null;
    this.prefProvider = prefProvider;
  }

  public static MembersInjector<OnboardActivity> create(Provider<OfflineSharedPref> prefProvider) {
    return new OnboardActivity_MembersInjector(prefProvider);
  }

  @Override
  public void injectMembers(OnboardActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
  }

  public static void injectPref(OnboardActivity instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }
}
