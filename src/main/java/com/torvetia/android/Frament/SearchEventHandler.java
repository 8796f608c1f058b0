/*
 * Contract of eight void operations, only connect taking a User, for an implementing search
 * handler.
 */
package com.torvetia.android.Frament;

import com.torvetia.db.User;

public interface SearchEventHandler {
    void onLoad();

    void initiateDiscovery();

    void discoverServices();

    void scheduleSearchTask();

    void stopSearchTask();

    void addServiceRequest();

    void connect(User user);

    void disconnect();
}
