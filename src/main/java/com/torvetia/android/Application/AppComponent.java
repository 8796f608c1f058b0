/*
 * Declares the app-wide Dagger component, singleton-scoped, whose bindings come from AppModule.
 * Each inject method fills the @Inject fields of the given activity, fragment, service or
 * application object. DaggerAppComponent implements it, and OfflineApplication builds one in
 * onCreate and exposes it through getAppComponent.
 */
package com.torvetia.android.Application;

import com.torvetia.android.Activity.MainActivity;
import com.torvetia.android.Activity.SignUpActivity;
import com.torvetia.android.Frament.ChatFragment;
import com.torvetia.android.Frament.ChatSessionFragment;
import com.torvetia.android.Frament.SearchFragment;
import com.torvetia.android.Frament.SearchNearbyFragment;
import com.torvetia.android.Onboarding.OnboardActivity;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.android.Service.ConnectionService;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class})
public interface AppComponent {
    void inject(MainActivity mainActivity);
    void inject(SignUpActivity signUpActivity);
    void inject(OfflineApplication offlineApplication);
    void inject(ChatFragment chatFragment);
    void inject(ChatSessionFragment chatSessionFragment);
    void inject(SearchFragment searchFragment);
    void inject(SearchNearbyFragment searchNearbyFragment);
    void inject(OnboardActivity onboardActivity);
    void inject(BluetoothConnectionService bluetoothConnectionService);
    void inject(ConnectionService connectionService);
}
