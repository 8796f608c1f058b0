/*
 * Implements AppComponent by wiring AppModule's providers into one members injector per injectable
 * class. The Builder must receive an AppModule before build; the constructor then runs initialize
 * once, creating each provider before the injectors that take it. The Application, shared
 * preferences, Bus and IDatabaseManager providers are wrapped in ScopedProvider, so each object is
 * made on first use and then shared by every injection from this component. For example,
 * ConnectionService and SearchFragment get the same Bus and the same database manager. Each inject
 * method passes its argument to the matching injector.
 */
package com.torvetia.android.Application;

import android.app.Application;

import com.torvetia.android.Activity.MainActivity;
import com.torvetia.android.Activity.MainActivity_MembersInjector;
import com.torvetia.android.Activity.SignUpActivity;
import com.torvetia.android.Activity.SignUpActivity_MembersInjector;
import com.torvetia.android.Frament.ChatFragment;
import com.torvetia.android.Frament.ChatFragment_MembersInjector;
import com.torvetia.android.Frament.ChatSessionFragment;
import com.torvetia.android.Frament.ChatSessionFragment_MembersInjector;
import com.torvetia.android.Frament.SearchFragment;
import com.torvetia.android.Frament.SearchFragment_MembersInjector;
import com.torvetia.android.Frament.SearchNearbyFragment;
import com.torvetia.android.Frament.SearchNearbyFragment_MembersInjector;
import com.torvetia.android.Onboarding.OnboardActivity;
import com.torvetia.android.Onboarding.OnboardActivity_MembersInjector;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.android.Service.BluetoothConnectionService_MembersInjector;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Service.ConnectionService_MembersInjector;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Every field is assigned only in initialize and read by the inject methods afterwards.
   */
  private Provider<Application> providesApplicationProvider;
  private Provider<OfflineSharedPref> providesSharedPreferencesProvider;
  private MembersInjector<OfflineApplication> offlineApplicationMembersInjector;
  private MembersInjector<MainActivity> mainActivityMembersInjector;
  private MembersInjector<SignUpActivity> signUpActivityMembersInjector;
  private Provider<Bus> provideBusProvider;
  private Provider<IDatabaseManager> provideDatabaseManagerProvider;
  private MembersInjector<ConnectionService> connectionServiceMembersInjector;
  private MembersInjector<OnboardActivity> onboardActivityMembersInjector;
  private MembersInjector<SearchFragment> searchFragmentMembersInjector;
  private MembersInjector<ChatFragment> chatFragmentMembersInjector;
  private MembersInjector<SearchNearbyFragment> searchNearbyFragmentMembersInjector;
  private MembersInjector<ChatSessionFragment> chatSessionFragmentMembersInjector;
  private MembersInjector<BluetoothConnectionService> bluetoothConnectionServiceMembersInjector;

  /**
   * Private, so a component can be made only through Builder.build, which has already checked that
   * the module is set. The assert runs only when Java assertions are enabled.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: the shared preferences factory takes providesApplicationProvider, and each
   * injector takes providers assigned above it. Moving a line above a provider it reads would pass
   * that field's default null instead.
   */
  private void initialize(final Builder builder) {
    this.providesApplicationProvider =
        ScopedProvider.create(
            AppModule_ProvidesApplicationFactory.create(builder.appModule));
    // Built from the scoped Application provider, so the Application and the OfflineSharedPref are
    // each created once per component.
    this.providesSharedPreferencesProvider =
        ScopedProvider.create(
            AppModule_ProvidesSharedPreferencesFactory.create(
                builder.appModule, providesApplicationProvider));
    // The application, the activities, the services and two fragments share
    // providesSharedPreferencesProvider, so all of them receive one OfflineSharedPref instance.
    this.offlineApplicationMembersInjector =
        OfflineApplication_MembersInjector.create(providesSharedPreferencesProvider);
    this.mainActivityMembersInjector =
        MainActivity_MembersInjector.create(providesSharedPreferencesProvider);
    this.signUpActivityMembersInjector =
        SignUpActivity_MembersInjector.create(providesSharedPreferencesProvider);
    // The Bus and database manager providers depend only on the module. They must come before the
    // first injector that takes them, which is ConnectionService's.
    this.provideBusProvider =
        ScopedProvider.create(AppModule_ProvideBusFactory.create(builder.appModule));
    this.provideDatabaseManagerProvider =
        ScopedProvider.create(AppModule_ProvideDatabaseManagerFactory.create(builder.appModule));
    // BluetoothConnectionService's injector takes these same three providers, so both services
    // share preferences, Bus and database manager.
    this.connectionServiceMembersInjector =
        ConnectionService_MembersInjector.create(
            providesSharedPreferencesProvider,
            provideBusProvider,
            provideDatabaseManagerProvider);
    this.onboardActivityMembersInjector =
        OnboardActivity_MembersInjector.create(providesSharedPreferencesProvider);
    this.searchFragmentMembersInjector =
        SearchFragment_MembersInjector.create(provideBusProvider, provideDatabaseManagerProvider);
    this.chatFragmentMembersInjector =
        ChatFragment_MembersInjector.create(
            provideBusProvider,
            provideDatabaseManagerProvider,
            providesSharedPreferencesProvider);
    this.searchNearbyFragmentMembersInjector =
        SearchNearbyFragment_MembersInjector.create(
            provideBusProvider,
            provideDatabaseManagerProvider,
            providesSharedPreferencesProvider);
    this.chatSessionFragmentMembersInjector =
        ChatSessionFragment_MembersInjector.create(
            provideBusProvider, provideDatabaseManagerProvider);
    this.bluetoothConnectionServiceMembersInjector =
        BluetoothConnectionService_MembersInjector.create(
            providesSharedPreferencesProvider,
            provideBusProvider,
            provideDatabaseManagerProvider);
  }

  /**
   * Each inject call goes straight to its injector. For OfflineApplication, a null argument makes
   * the injector throw a NullPointerException.
   */
  @Override
  public void inject(OfflineApplication offlineApplication) {
    offlineApplicationMembersInjector.injectMembers(offlineApplication);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SignUpActivity signUpActivity) {
    signUpActivityMembersInjector.injectMembers(signUpActivity);
  }

  @Override
  public void inject(ConnectionService connectionService) {
    connectionServiceMembersInjector.injectMembers(connectionService);
  }

  @Override
  public void inject(OnboardActivity onboardActivity) {
    onboardActivityMembersInjector.injectMembers(onboardActivity);
  }

  @Override
  public void inject(SearchFragment searchFragment) {
    searchFragmentMembersInjector.injectMembers(searchFragment);
  }

  @Override
  public void inject(ChatFragment chatFragment) {
    chatFragmentMembersInjector.injectMembers(chatFragment);
  }

  @Override
  public void inject(SearchNearbyFragment searchNearbyFragment) {
    searchNearbyFragmentMembersInjector.injectMembers(searchNearbyFragment);
  }

  @Override
  public void inject(ChatSessionFragment chatSessionFragment) {
    chatSessionFragmentMembersInjector.injectMembers(chatSessionFragment);
  }

  @Override
  public void inject(BluetoothConnectionService bluetoothConnectionService) {
    bluetoothConnectionServiceMembersInjector.injectMembers(bluetoothConnectionService);
  }

  /**
   * Calling appModule(null) fails in checkNotNull, and calling build without appModule throws
   * IllegalStateException naming the module class. Example: builder().build() throws, while
   * builder().appModule(new AppModule(app)).build() returns a component. A second appModule call
   * replaces the first module.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
