/*
 * Hooks through which a view receives search results: discovery start, service discovery,
 * connection outcomes and peer lists. Unsubscribing the returned Subscription stops delivery.
 */
package com.torvetia.android.Frament;

import com.torvetia.db.User;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;

public interface SearchViewModel {

    Subscription subscribeToDiscovery(Subscriber<Boolean> subscriber);

    Subscription subscribeToService(Subscriber<Integer> subscriber);

    Subscription subscribeToConnectAction(final Subscriber<Integer> subscriber);

    Subscription subscribeToPeerList(Subscriber<List<User>> subscriber);
}
