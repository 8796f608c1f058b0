/*
 * Links the search screen to SearchInteractor. Each action is forwarded to the interactor along
 * with one of this object's PublishSubjects. Views subscribe to those subjects and receive results
 * on the Android main thread. Between scheduleSearchTask and stopSearchTask, a single-thread
 * scheduled executor repeats peer discovery and service discovery every five seconds. The
 * peer-list subject is static, so all presenters share it, and each new presenter registers it
 * with ConnectionService as the peer-list source.
 */
package com.torvetia.android.Frament;

import android.support.v4.app.FragmentActivity;

import com.torvetia.android.Service.ConnectionService;
import com.torvetia.db.User;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class SearchPresenter implements SearchEventHandler, SearchViewModel {
    private static final String TAG = "SearchPresenter";
    private final SearchInteractor interactor;
    private ScheduledExecutorService scheduleTaskExecutor;
    private ScheduledFuture<?> scheduledFuture;
    private PublishSubject<Boolean> discoverySubject = PublishSubject.create();
    private PublishSubject<Integer> serviceSubject = PublishSubject.create();
    private PublishSubject<Integer> connectionSubject = PublishSubject.create();
    /**
     * Static, so subscribers of any presenter receive whatever is emitted on it.
     */
    private static PublishSubject<List<User>> peerListSubject = PublishSubject.create();

    public SearchPresenter(FragmentActivity activity) {
        this.interactor = new SearchInteractor(activity);
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        ConnectionService.getInstance().setPeerListSource(peerListSubject);
    }

    /**
     * Runs on the executor's thread. Each run starts peer discovery and then service discovery.
     */
    private Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            initiateDiscovery();
            discoverServices();
        }
    };

    @Override
    public void scheduleSearchTask() {
        // A non-null future means a task is already scheduled, so repeated calls do not stack up.
        // If stopSearchTask shut the executor down, a new one is made here.
        if (scheduledFuture == null) {
            if (scheduleTaskExecutor.isShutdown()) {
                scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
            }
            // The first run happens at once (delay 0), then one every 5 seconds.
            scheduledFuture = scheduleTaskExecutor.scheduleAtFixedRate(statusChecker, 0, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void stopSearchTask() {
        if (scheduledFuture != null) {
            // Interrupts a run in progress and ends the thread; clearing the field allows a later
            // reschedule on a new one.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            scheduleTaskExecutor.shutdown();
        }
    }

    @Override
    public void initiateDiscovery() {
        interactor.initiateDiscovery(discoverySubject);
    }

    @Override
    public void discoverServices() {
        interactor.discoverServices(serviceSubject);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void connect(User contact) {
        interactor.connect(contact, connectionSubject);
    }

    @Override
    public void addServiceRequest() {
        // Goes through removeServiceRequest, which stops discovery and clears old requests before
        // adding the new one.
        interactor.removeServiceRequest();
    }

    @Override
    public void disconnect() {
        interactor.disconnect();
    }

    @Override
    public Subscription subscribeToDiscovery(Subscriber<Boolean> subscriber) {
        // observeOn only moves delivery to the main thread. Values sent before subscribing are
        // lost, since a PublishSubject does not replay them.
        return discoverySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public Subscription subscribeToService(Subscriber<Integer> subscriber) {
        return serviceSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public Subscription subscribeToConnectAction(Subscriber<Integer> subscriber) {
        return connectionSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public Subscription subscribeToPeerList(Subscriber<List<User>> subscriber) {
        return peerListSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
