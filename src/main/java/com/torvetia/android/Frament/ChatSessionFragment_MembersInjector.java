/*
 * Fills ChatSessionFragment's bus and databaseManager fields from Dagger providers. injectMembers
 * sets both fields, and each static method sets one field from a fresh get() call. The
 * constructor's null checks are assertions, so they apply only when Java assertions are enabled; a
 * null target instance always throws a NullPointerException.
 */
package com.torvetia.android.Frament;

import com.torvetia.android.Store.IDatabaseManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatSessionFragment_MembersInjector implements MembersInjector<ChatSessionFragment> {
  private final Provider<Bus> busProvider;
  private final Provider<IDatabaseManager> databaseManagerProvider;
  
  public ChatSessionFragment_MembersInjector(
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {  
    assert busProvider != null;
    this.busProvider = busProvider;  
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
  }

  public static MembersInjector<ChatSessionFragment> create(
      Provider<Bus> busProvider,
      Provider<IDatabaseManager> databaseManagerProvider) {  return new ChatSessionFragment_MembersInjector(busProvider, databaseManagerProvider);
  }

  @Override
  public void injectMembers(ChatSessionFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.bus = busProvider.get();
    instance.databaseManager = databaseManagerProvider.get();
  }

  public static void injectBus(ChatSessionFragment instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectDatabaseManager(ChatSessionFragment instance, Provider<IDatabaseManager> databaseManagerProvider) {
    instance.databaseManager = databaseManagerProvider.get();
  }
}
