/*
 * Fills the bus, database manager and preference fields of a SearchNearbyFragment from three
 * providers held since construction. injectMembers calls get() on each provider once per fragment,
 * in the order bus, database manager, preferences. Each static inject method sets a single field
 * from a provider passed in. Whether a fragment receives a new or a shared object depends on each
 * provider.
 */
package com.torvetia.android.Frament;

import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchNearbyFragment_MembersInjector implements MembersInjector<SearchNearbyFragment> {
    private final Provider<Bus> busProvider;

    private final Provider<IDatabaseManager> databaseManagerProvider;

    private final Provider<OfflineSharedPref> prefProvider;

    public SearchNearbyFragment_MembersInjector(Provider<Bus> busProvider, Provider<IDatabaseManager> databaseManagerProvider, Provider<OfflineSharedPref> prefProvider) {
        // These null checks run only when the JVM has assertions enabled. Otherwise a null
        // provider shows up later as a NullPointerException in injectMembers.
        assert busProvider != null;
        this.busProvider = busProvider;
        assert databaseManagerProvider != null;
        this.databaseManagerProvider = databaseManagerProvider;
        assert prefProvider != null;
        this.prefProvider = prefProvider;
    }

    public static MembersInjector<SearchNearbyFragment> create(Provider<Bus> busProvider, Provider<IDatabaseManager> databaseManagerProvider, Provider<OfflineSharedPref> prefProvider) {
        return new SearchNearbyFragment_MembersInjector(busProvider, databaseManagerProvider, prefProvider);
    }

    @Override
    public void injectMembers(SearchNearbyFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.bus = busProvider.get();
        instance.databaseManager = databaseManagerProvider.get();
        instance.pref = prefProvider.get();
    }

    public static void injectBus(SearchNearbyFragment instance, Provider<Bus> busProvider) {
        instance.bus = busProvider.get();
    }

    public static void injectDatabaseManager(SearchNearbyFragment instance, Provider<IDatabaseManager> databaseManagerProvider) {
        instance.databaseManager = databaseManagerProvider.get();
    }

    public static void injectPref(SearchNearbyFragment instance, Provider<OfflineSharedPref> prefProvider) {
        instance.pref = prefProvider.get();
    }
}
