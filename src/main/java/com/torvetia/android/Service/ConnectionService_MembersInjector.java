/*
 * Injects pref, bus and databaseManager into a ConnectionService in the same way as the Bluetooth
 * variant. The providers are captured once at construction. Each injectMembers call then asks
 * every provider for a value and writes the three fields in order. The static helpers let a caller
 * set any one field alone.
 */
package com.torvetia.android.Service;

import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionService_MembersInjector
    implements MembersInjector<ConnectionService> {
  private final Provider<OfflineSharedPref> prefProvider;

  private final Provider<Bus> busProvider;

  private final Provider<IDatabaseManager> databaseManagerProvider;

  public ConnectionService_MembersInjector(
      Provider<OfflineSharedPref> prefProvider,
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {
    // The null checks depend on assertions being enabled at run time; if they are off,
    // construction succeeds with a null provider.
    assert prefProvider != null;
    this.prefProvider = prefProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
  }

  public static MembersInjector<ConnectionService> create(
      Provider<OfflineSharedPref> prefProvider,
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {
    return new ConnectionService_MembersInjector(prefProvider, busProvider, databaseManagerProvider);
  }

  @Override
  public void injectMembers(ConnectionService instance) {
    // Checking first means a null target fails with this message instead of partway through the
    // assignments.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
    instance.bus = busProvider.get();
    instance.databaseManager = databaseManagerProvider.get();
  }

  public static void injectPref(
      ConnectionService instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }

  /**
   * Pulls a fresh value from busProvider on each call; there is no null check on instance.
   */
  public static void injectBus(ConnectionService instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectDatabaseManager(
      ConnectionService instance, Provider<IDatabaseManager> databaseManagerProvider) {
    instance.databaseManager = databaseManagerProvider.get();
  }
}
