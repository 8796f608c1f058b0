/*
 * Shows the People page. A SearchPresenter created in onCreate runs the search and feeds a stream
 * of user lists, which onNext merges into the SearchAdapter or uses to replace its list. The
 * search runs only while the fragment is both resumed and the visible page: onResume and
 * setUserVisibleHint start it, and onPause and a hidden hint stop it. A device event that carries
 * no device empties the list.
 */
package com.torvetia.android.Frament;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvetia.android.Adapter.SearchAdapter;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.R;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.db.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;

/**
 * The People page: the people found nearby as a list, searched for while the page is visible.
 */
public class SearchFragment extends Fragment {
    @Inject
    Bus bus;
    @Inject
    IDatabaseManager databaseManager;
    private SearchPresenter presenter;
    private SearchAdapter adapter;
    private Subscription peerListSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because setUserVisibleHint and the adapter in
        // onCreateView both need it.
        presenter = new SearchPresenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((OfflineApplication) getActivity().getApplication()).getAppComponent().inject(this);
        bus.register(this);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler, container, false);
        adapter = new SearchAdapter(new ArrayList<User>(), getContext(), databaseManager);
        // The rows report their events to the presenter.
        adapter.setEventHandler(presenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // A subscription is made with each new view and ended in onDestroyView, so a recreated
        // view gets a fresh one tied to its own adapter.
        peerListSubscription = presenter.subscribeToPeerList(new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(List<User> users) {
                // As on the Nearby page: one user is merged into the list, any other list replaces it.
                if (users.size() == 1) {
                    adapter.add(users.get(0));
                } else {
                    adapter.add(users);
                }
                adapter.notifyDataSetChanged();
            }
        });
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
        peerListSubscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ViewPager keeps the neighbouring pages resumed too, so only the visible page starts
        // searching.
        if (getUserVisibleHint()) {
            presenter.scheduleSearchTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopSearchTask();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreate, while presenter is still null, and before resume,
        // when onResume starts the search instead.
        if (presenter != null && isResumed()) {
            if (isVisibleToUser) {
                presenter.scheduleSearchTask();
            } else {
                presenter.stopSearchTask();
            }
        }
    }

    @Subscribe
    public void getMyDevice(MyDevice myDevice) {
        final Activity activity = getActivity();
        // A device event without a device means the connection or Wi-Fi Direct went away.
        if (myDevice.getDevice() == null && activity != null) {
            // Bus posts can arrive on other threads, so the adapter is cleared on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
