/*
 * Dagger's injector for SignUpActivity sets the activity's pref field from its provider.
 * injectMembers throws a NullPointerException for a null activity, while the static injectPref
 * skips that check. The constructor's assert takes effect only when assertions are enabled.
 */
package com.torvetia.android.Activity;

import com.torvetia.android.Store.OfflineSharedPref;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignUpActivity_MembersInjector implements MembersInjector<SignUpActivity> {
  private final Provider<OfflineSharedPref> prefProvider;

  public SignUpActivity_MembersInjector(Provider<OfflineSharedPref> prefProvider) {
    assert prefProvider != null;
    this.prefProvider = prefProvider;
  }

  public static MembersInjector<SignUpActivity> create(Provider<OfflineSharedPref> prefProvider) {
    return new SignUpActivity_MembersInjector(prefProvider);
  }

  @Override
  public void injectMembers(SignUpActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
  }

  public static void injectPref(SignUpActivity instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }
}
