/*
 * Fills ChatFragment's three @Inject fields from Dagger providers. injectMembers sets all three
 * fields with one get() call per provider, and each static method sets a single field. Whether
 * repeated calls share an instance depends on each provider's scope.
 */
package com.torvetia.android.Frament;

import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatFragment_MembersInjector implements MembersInjector<ChatFragment> {
  private final Provider<Bus> busProvider;
  private final Provider<IDatabaseManager> databaseManagerProvider;
  private final Provider<OfflineSharedPref> offlineSharedPrefProvider;
  
  public ChatFragment_MembersInjector(
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider,
      Provider<OfflineSharedPref> offlineSharedPrefProvider) {  
    // These assertions run only when Java assertions are enabled. Otherwise a null provider
    // surfaces later, as a failure on get().
    assert busProvider != null;
    this.busProvider = busProvider;  
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;  
    assert offlineSharedPrefProvider != null;
    this.offlineSharedPrefProvider = offlineSharedPrefProvider;
  }

  public static MembersInjector<ChatFragment> create(
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider,
      Provider<OfflineSharedPref> offlineSharedPrefProvider) {  return new ChatFragment_MembersInjector(busProvider, databaseManagerProvider, offlineSharedPrefProvider);
  }

  @Override
  public void injectMembers(ChatFragment instance) {
    // A null target fails fast with an explicit message instead of failing at the first field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.bus = busProvider.get();
    instance.databaseManager = databaseManagerProvider.get();
    instance.offlineSharedPref = offlineSharedPrefProvider.get();
  }

  public static void injectBus(ChatFragment instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectDatabaseManager(ChatFragment instance, Provider<IDatabaseManager> databaseManagerProvider) {
    instance.databaseManager = databaseManagerProvider.get();
  }

  public static void injectOfflineSharedPref(ChatFragment instance, Provider<OfflineSharedPref> offlineSharedPrefProvider) {
    instance.offlineSharedPref = offlineSharedPrefProvider.get();
  }
}
