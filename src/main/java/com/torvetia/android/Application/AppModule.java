package com.torvetia.android.Application;

import android.app.Application;
import android.content.Context;

import com.torvetia.android.Store.DatabaseManager;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * What the component hands out: the application, its preferences, the event bus and the database.
 */
@Module
public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides
    @Singleton
    Application providesApplication() {
        return application;
    }

    @Provides
    @Singleton
    OfflineSharedPref providesSharedPreferences(Application application) {
        // Every user of OfflineSharedPref reads this one "offline_pref" file, private to the app.
        return new OfflineSharedPref(
                application.getSharedPreferences("offline_pref", Context.MODE_PRIVATE));
    }

    /**
     * Any thread may post: the connection service's handler thread and the socket threads do, and
     * subscribers move to the UI thread themselves.
     */
    @Provides
    @Singleton
    Bus provideBus() {
        return new Bus(ThreadEnforcer.ANY);
    }

    @Provides
    @Singleton
    IDatabaseManager provideDatabaseManager() {
        // Built from the module's own application field, not from the provided one.
        return new DatabaseManager(application);
    }
}
