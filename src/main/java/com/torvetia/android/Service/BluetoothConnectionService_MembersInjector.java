/*
 * Sets the pref, bus and databaseManager fields of a BluetoothConnectionService from three
 * providers, using Dagger's members-injector pattern. The constructor, or create, stores the
 * providers. injectMembers then pulls one value from each provider and assigns them in that order.
 * Each static injectX method sets a single field.
 */
package com.torvetia.android.Service;

import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BluetoothConnectionService_MembersInjector
    implements MembersInjector<BluetoothConnectionService> {
  private final Provider<OfflineSharedPref> prefProvider;

  private final Provider<Bus> busProvider;

  private final Provider<IDatabaseManager> databaseManagerProvider;

  public BluetoothConnectionService_MembersInjector(
      Provider<OfflineSharedPref> prefProvider,
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {
    // These asserts act only when assertions are enabled, so without them a null provider is kept
    // and surfaces as a NullPointerException at get time.
    assert prefProvider != null;
    this.prefProvider = prefProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
  }

  public static MembersInjector<BluetoothConnectionService> create(
      Provider<OfflineSharedPref> prefProvider,
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {
    return new BluetoothConnectionService_MembersInjector(
        prefProvider, busProvider, databaseManagerProvider);
  }

  @Override
  public void injectMembers(BluetoothConnectionService instance) {
    // A null service is rejected before any provider is asked, so no get call runs for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pref = prefProvider.get();
    instance.bus = busProvider.get();
    instance.databaseManager = databaseManagerProvider.get();
  }

  /**
   * Sets only the pref field and skips the null check that injectMembers makes, so a null instance
   * fails on the assignment itself.
   */
  public static void injectPref(
      BluetoothConnectionService instance, Provider<OfflineSharedPref> prefProvider) {
    instance.pref = prefProvider.get();
  }

  public static void injectBus(BluetoothConnectionService instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectDatabaseManager(
      BluetoothConnectionService instance, Provider<IDatabaseManager> databaseManagerProvider) {
    instance.databaseManager = databaseManagerProvider.get();
  }
}
