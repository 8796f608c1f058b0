/*
 * Runs the nearby-peer search screen: a ripple animation, a status bar, three slots for the first
 * found peers, and a bottom sheet that switches between Bluetooth and Wi-Fi Direct mode. One
 * SearchPresenter serves as both viewModel, which supplies four RxJava streams, and eventHandler,
 * which takes commands such as search, connect and disconnect. onCreate makes the presenter.
 * onCreateView injects dependencies and registers on the Otto bus. onResume calls
 * setUserVisibleHint(true), which schedules searching and subscribes the streams; hiding the
 * fragment or destroying its view clears them. Peer lists go into the SearchAdapter, and
 * updateDeviceStatus copies its contacts into the slots. Tapping a slot connects or opens
 * ChatActivity, and bus events restart discovery or open a chat.
 */
package com.torvetia.android.Frament;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.Adapter.SearchAdapter;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.R;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.Log;
import com.torvetia.android.Util.MediaUtil;
import com.torvetia.android.View.CircleTransformation;
import com.torvetia.db.ChatSession;
import com.torvetia.db.User;
import com.skyfishjy.library.RippleBackground;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Search for peers near by this device.
 * This fragment contains the UI that is interacting with other peers, such as
 * discovering services, searching for peers, connecting and disconnecting from
 * services.
 **/
public class SearchNearbyFragment extends Fragment {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "SearchNearbyFragment";
    /**
     * newInstance stores its two strings in the fragment arguments under these keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach and null before it; Picasso, Installation.id and openChatActivity(String,
     * Long) all use it.
     */
    private Context context;
    private RippleBackground rippleBackground;
    private ImageView phoneImage;
    private View statusLayout;
    private TextView statusTextView;
    private ProgressBar statusProgressBar;
    /**
     * Position in the three-step searching message cycle, kept in 0..2 by subscribeToDiscovery.
     */
    private int searchingMod = 0;
    private ImageView helpImageView;
    /**
     * Three slots for the first three adapter contacts, shown with VISIBLE and hidden with GONE by
     * updateDeviceStatus and clearPeers.
     */
    private View foundDevice1;
    private View foundDevice2;
    private View foundDevice3;
    private ImageView foundDevice1Image;
    private ImageView foundDevice2Image;
    private ImageView foundDevice3Image;
    private TextView foundDevice1Name;
    private TextView foundDevice2Name;
    private TextView foundDevice3Name;
    private TextView foundDevice1AboutMe;
    private TextView foundDevice2AboutMe;
    private TextView foundDevice3AboutMe;
    /**
     * Text is set by the MyDevice bus event in getMyDevice.
     */
    private TextView myDeviceStatus;
    /**
     * Created empty in each onCreateView, so the peers it holds do not outlive the view.
     */
    private SearchAdapter adapter;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * The most recently shown connecting dialog; showProgressDialog replaces it on each call.
     */
    private ProgressDialog progressDialog;
    /**
     * viewModel and eventHandler both refer to the same presenter and are assigned in onCreate, so
     * they are null until then.
     */
    private SearchViewModel viewModel;
    private SearchEventHandler eventHandler;
    private ImageView statusConnectionModeImageView;
    /**
     * Null means the streams are not subscribed; setUserVisibleHint uses this test so it does not
     * subscribe twice.
     */
    private CompositeSubscription compositeSubscription;
    /**
     * The only SearchPresenter the fragment uses; onCreate creates it only when the field is still
     * null.
     */
    private SearchPresenter presenter;

    /**
     * The three injected fields are filled in onCreateView, so pref, bus and databaseManager must
     * not be used before that.
     */
    @Inject
    IDatabaseManager databaseManager;
    @Inject
    OfflineSharedPref pref;
    @Inject
    Bus bus;

    /**
     * Puts both strings into a Bundle and attaches it with setArguments before returning the
     * fragment.
     */
    public static SearchNearbyFragment newInstance(String param1, String param2) {
        SearchNearbyFragment fragment = new SearchNearbyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fresh set of the four stream subscriptions. It needs viewModel to be non-null, and
     * callers only reach it when compositeSubscription is null, so an active set is never
     * overwritten.
     */
    private void subscribe() {
        compositeSubscription = new CompositeSubscription();
        compositeSubscription.add(subscribeToDiscovery());
        compositeSubscription.add(subscribeToService());
        compositeSubscription.add(subscribeToConnectAction());
        compositeSubscription.add(subscribeToPeerList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields when the activity is recreated.
        setRetainInstance(true);
        // Reuses an existing presenter when there is one.
        if (presenter == null) {
            presenter = new SearchPresenter(getActivity());
        }
        viewModel = presenter;
        eventHandler = presenter;
    }

    /**
     * Wires the bottom sheet's collapse behaviour and the two mode buttons inside it, and paints
     * the current mode before any click can change it.
     */
    private void setupBottomSheet(View view) {
        // init the bottom sheet behavior
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet));

        // set callback for changes
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Each time the sheet collapses, its peek height is set to 60 dp, converted to
                // pixels by MediaUtil.dpToPx.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setPeekHeight(MediaUtil.dpToPx(60));
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // Declared final so the click listeners below can pass them back to
        // updateConnectionModeUI.
        final ImageView bluetoothImageView = (ImageView) view.findViewById(R.id.bluetoothImageView);
        final ImageView wifiImageView = (ImageView) view.findViewById(R.id.wifiImageView);
        final TextView bluetoothTextView = (TextView) view.findViewById(R.id.bluetoothTitleTextView);
        final TextView wifiTextView = (TextView) view.findViewById(R.id.wifiTitleTextView);
        updateConnectionModeUI(bluetoothImageView, wifiImageView, bluetoothTextView, wifiTextView);

        bluetoothImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false WIFI_DIRECT_MODE_KEY means Bluetooth is already the mode, so the tap
                // does nothing; otherwise the flag is cleared, the buttons are repainted, the
                // peers are dropped, and the service disconnects.
                if (!pref.getBoolean("WIFI_DIRECT_MODE_KEY")) {
                    Log.d(TAG, "same bluetooth mode, so ignore");
                } else {
                    pref.setBoolean("WIFI_DIRECT_MODE_KEY", false);
                    updateConnectionModeUI(bluetoothImageView, wifiImageView, bluetoothTextView, wifiTextView);
                    // The adapter is cleared before updateDeviceStatus so that it sees zero
                    // contacts and hides all three slots.
                    adapter.clear();
                    updateDeviceStatus();
                    ConnectionService.getInstance().disconnect();
                }
            }
        });

        wifiImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the Bluetooth branch: a tap is ignored when Wi-Fi Direct is already
                // set; otherwise the flag is stored, the peers are cleared, and the Wi-Fi P2P
                // service is registered.
                if (pref.getBoolean("WIFI_DIRECT_MODE_KEY")) {
                    Log.d(TAG, "same wifi mode, so ignore");
                } else {
                    pref.setBoolean("WIFI_DIRECT_MODE_KEY", true);
                    updateConnectionModeUI(bluetoothImageView, wifiImageView, bluetoothTextView, wifiTextView);
                    adapter.clear();
                    updateDeviceStatus();
                    ConnectionService.getInstance().registerWifiP2PService();
                }
            }
        });
    }

    /**
     * The active mode gets the blue icon and a colorPrimaryDark title, and the other mode gets
     * black. Both icons are 120x120 circles. The status bar icon shows the white version of the
     * active mode, which requires statusConnectionModeImageView to be bound already, as
     * onCreateView does before calling setupBottomSheet.
     */
    private void updateConnectionModeUI(final ImageView bluetoothImageView, final ImageView wifiImageView, final TextView bluetoothTextView, final TextView wifiTextView) {
        if (pref.getBoolean("WIFI_DIRECT_MODE_KEY")) {
            Picasso.with(context).load(R.drawable.bluetooth_icon_black).resize(120, 120).centerInside().transform(new CircleTransformation()).into(bluetoothImageView);
            Picasso.with(context).load(R.drawable.wifi_icon_blue).resize(120, 120).centerInside().transform(new CircleTransformation()).into(wifiImageView);
            bluetoothTextView.setTextColor(ContextCompat.getColor(context, R.color.black));
            wifiTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            statusConnectionModeImageView.setImageResource(R.drawable.wifi_icon_white);
        } else {
            Picasso.with(context).load(R.drawable.bluetooth_icon_blue).resize(120, 120).centerInside().transform(new CircleTransformation()).into(bluetoothImageView);
            Picasso.with(context).load(R.drawable.wifi_icon_black).resize(120, 120).centerInside().transform(new CircleTransformation()).into(wifiImageView);
            bluetoothTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            wifiTextView.setTextColor(ContextCompat.getColor(context, R.color.black));
            statusConnectionModeImageView.setImageResource(R.drawable.bluetooth_icon_white);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bus.unregister(this);
        // The subscribers touch this view, so they end with it; onResume subscribes again.
        if (compositeSubscription != null) {
            compositeSubscription.clear();
            compositeSubscription = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        eventHandler.stopSearchTask();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d(TAG, "setUserVisibleHint: isVisibleToUser");
            if (eventHandler != null) {
                eventHandler.scheduleSearchTask();
            }
            // The viewModel check keeps subscribe from running before onCreate has set the
            // presenter.
            if (compositeSubscription == null && viewModel != null) {
                subscribe();
            }
        } else {
            Log.d(TAG, "setUserVisibleHint: NotVisibleToUser");
            if (eventHandler != null) {
                eventHandler.stopSearchTask();
            }
            if (compositeSubscription != null) {
                compositeSubscription.clear();
                compositeSubscription = null;
            }
        }
    }

    /**
     * Posts the text and spinner visibility (a View visibility constant) to the UI thread. Nothing
     * happens when the fragment has no activity or the activity is finishing.
     */
    private void updateStatusBar(final String statusMessage, final int statusProgressBarVisibility) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Since this can be called asynchronously
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(statusMessage);
                    statusProgressBar.setVisibility(statusProgressBarVisibility);
                }
            });
        }
    }

    /**
     * On true, the status text steps through three searching messages; on false, the peer slots
     * are hidden and a failure message is shown with the spinner gone. Errors and completion are
     * ignored.
     */
    private Subscription subscribeToDiscovery() {
        return viewModel.subscribeToDiscovery(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Boolean isDiscovered) {
                // Set directly before the branch; the false branch then hides the spinner again
                // through updateStatusBar.
                statusProgressBar.setVisibility(View.VISIBLE);
                if (isDiscovered) {
                    // The modulo keeps the index in 0..2. Successive true events starting from 0
                    // show searching1, searching2, searching3, then searching1 again, because case
                    // 2 resets the index to 0.
                    searchingMod = searchingMod % 3;
                    switch (searchingMod) {
                        case 0:
                            updateStatusBar(getString(R.string.searching1), View.VISIBLE);
                            searchingMod++;
                            break;
                        case 1:
                            updateStatusBar(getString(R.string.searching2), View.VISIBLE);
                            searchingMod++;
                            break;
                        case 2:
                            updateStatusBar(getString(R.string.searching3), View.VISIBLE);
                            searchingMod = 0;
                            break;
                    }
                } else {
                    clearPeers();
                    updateStatusBar(getString(R.string.search_failed), View.GONE);
                }
            }
        });
    }

    private Subscription subscribeToService() {
        // Turns WifiP2pManager failure codes into status messages with the spinner hidden. Any
        // other code is ignored.
        return viewModel.subscribeToService(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer code) {
                if (code == WifiP2pManager.P2P_UNSUPPORTED) {
                    Log.d(TAG, "P2P isn't supported on this device.");
                    updateStatusBar(getString(R.string.error_discovering_services_unsupported), View.GONE);
                } else if (code == WifiP2pManager.ERROR) {
                    Log.d(TAG, "P2P error on this device.");
                    updateStatusBar(getString(R.string.error_discovering_services_error), View.GONE);
                } else if (code == WifiP2pManager.BUSY) {
                    Log.d(TAG, "P2P is busy on this device.");
                    updateStatusBar(getString(R.string.error_discovering_services_busy), View.GONE);
                } else if (code == WifiP2pManager.NO_SERVICE_REQUESTS) {
                    Log.d(TAG, "P2P no service requests are added.");
                    // For this code, a service request is added through the presenter before the
                    // message is shown.
                    eventHandler.addServiceRequest();
                    updateStatusBar(getString(R.string.error_discovering_services_no_service_request), View.GONE);
                }
            }
        });
    }

    public Subscription subscribeToConnectAction() {
        // A value of 1 shows connecting in the status bar, opens the progress dialog and pauses
        // searching. A value of 2 asks whether to disconnect. Any other value reports failure,
        // closes the dialog and resumes searching. Errors are only logged.
        return viewModel.subscribeToConnectAction(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "subscribeToConnectAction onError", e);
            }

            @Override
            public void onNext(Integer isConnecting) {
                if (isConnecting == 1) {
                    updateStatusBar(getString(R.string.connecting), View.VISIBLE);
                    showProgressDialog();
                    Log.d(TAG, "showing progress dialog");
                    // Searching is paused so it does not run while a connection is being set up.
                    eventHandler.stopSearchTask();
                } else if (isConnecting == 2) {
                    showDisconnectConfirmDialog();
                } else {
                    updateStatusBar(getString(R.string.connection_failed), View.GONE);
                    dismissProgressDialog();
                    // Searching, stopped while connecting, goes on again.
                    eventHandler.scheduleSearchTask();
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((OfflineApplication) getActivity().getApplication()).getAppComponent().inject(this);
        bus.register(this);
        final View view = inflater.inflate(R.layout.fragment_search_nearby, container, false);
        rippleBackground = (RippleBackground) view.findViewById(R.id.ripple_background);
        // Starts the ripple animation; tapping the phone image below stops and restarts it and
        // opens the tutorial.
        rippleBackground.startRippleAnimation();
        phoneImage = (ImageView) view.findViewById(R.id.centerImage);
        phoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rippleBackground.stopRippleAnimation();
                rippleBackground.startRippleAnimation();
                showTutorialDialog();
            }
        });
        myDeviceStatus = (TextView) view.findViewById(R.id.myDeviceStatus);

        statusLayout = view.findViewById(R.id.statusLayout);
        statusConnectionModeImageView = (ImageView) view.findViewById(R.id.statusConnectionModeImageView);
        statusTextView = (TextView) view.findViewById(R.id.statusText);
        statusProgressBar = (ProgressBar) view.findViewById(R.id.statusProgressBar);
        // Tint the progress spinner
        statusProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.iron), PorterDuff.Mode.SRC_IN);

        helpImageView = (ImageView) view.findViewById(R.id.helpImageView);
        helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialDialog();
            }
        });

        foundDevice1 = view.findViewById(R.id.foundDevice1);
        foundDevice2 = view.findViewById(R.id.foundDevice2);
        foundDevice3 = view.findViewById(R.id.foundDevice3);

        foundDevice1Image = (ImageView) view.findViewById(R.id.foundDevice1Image);
        foundDevice2Image = (ImageView) view.findViewById(R.id.foundDevice2Image);
        foundDevice3Image = (ImageView) view.findViewById(R.id.foundDevice3Image);

        foundDevice1Name = (TextView) view.findViewById(R.id.foundDevice1Name);
        foundDevice2Name = (TextView) view.findViewById(R.id.foundDevice2Name);
        foundDevice3Name = (TextView) view.findViewById(R.id.foundDevice3Name);

        foundDevice1AboutMe = (TextView) view.findViewById(R.id.foundDevice1AboutMe);
        foundDevice2AboutMe = (TextView) view.findViewById(R.id.foundDevice2AboutMe);
        foundDevice3AboutMe = (TextView) view.findViewById(R.id.foundDevice3AboutMe);

        // Starts with an empty list, so no slot is filled until the peer stream delivers users.
        adapter = new SearchAdapter(new ArrayList<User>(), getContext(), databaseManager);
        // Runs after statusConnectionModeImageView is bound and the adapter exists, because
        // updateConnectionModeUI and the mode click handlers use both.
        setupBottomSheet(view);
        // Shows the tutorial only the first time, then stores the flag so later views skip it.
        if (!pref.getBoolean("TUTORIAL_DIALOG_VIEWED_KEY")) {
            showTutorialDialog();
            pref.setBoolean("TUTORIAL_DIALOG_VIEWED_KEY", true);
        }
        return view;
    }

    private void showTutorialDialog() {
        // Shows the tutorial through the activity's support FragmentManager under the tag
        // "TutorialDialogFragment".
        FragmentManager fm = getActivity().getSupportFragmentManager();
        TutorialDialogFragment.newInstance().show(fm, "TutorialDialogFragment");
    }

    @NonNull
    private AlertDialog showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dark_Dialog);
        builder.setTitle(R.string.dialog_title_search_help);
        builder.setMessage(getString(R.string.dialog_message_search_help));
        builder.setCancelable(true)
                .setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @NonNull
    private ProgressDialog showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.show();
        return progressDialog;
    }

    @NonNull
    private AlertDialog showDisconnectConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog);
        builder.setTitle(R.string.disconnect_dialog_title).setMessage(R.string.disconnect_dialog_message)
                .setPositiveButton(android.R.string.yes, disconnectDialogClickListener)
                .setNegativeButton(android.R.string.no, disconnectDialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts searching and the stream subscriptions each time the fragment resumes.
        setUserVisibleHint(true);
        // Moves the status bar up by its own current height, then after 1000 ms makes it visible
        // at zero alpha and animates it down into place while it fades in.
        statusLayout.setTranslationY(-statusLayout.getHeight());
        statusLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusLayout.setVisibility(View.VISIBLE);
                statusLayout.setAlpha(0f);
                statusLayout.animate().translationY(0).alpha(1);
            }
        }, 1000L);
    }


    /**
     * Only the positive button disconnects through the presenter; the negative button just lets
     * the dialog close.
     */
    DialogInterface.OnClickListener disconnectDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    eventHandler.disconnect();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Makes the image visible, then scales it on both axes together from 0 up to 1.2 and back to 1
     * over 400 ms with ease-in-out timing.
     */
    private void animateFoundDevice(ImageView foundDeviceImage) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(foundDeviceImage, "ScaleX", 0f, 1.2f, 1f);
        animatorList.add(scaleXAnimator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(foundDeviceImage, "ScaleY", 0f, 1.2f, 1f);
        animatorList.add(scaleYAnimator);
        animatorSet.playTogether(animatorList);

        foundDeviceImage.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    public Subscription subscribeToPeerList() {
        // A one-element list goes to the single-user add, and any other list goes to the list add.
        // The slots are then refreshed from the adapter's contacts. Completion and errors are only
        // logged.
        return viewModel.subscribeToPeerList(new Subscriber<List<User>>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "subscribeToPeerList, onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "subscribeToPeerList, onError", e);
            }

            @Override
            public void onNext(List<User> users) {
                if (users.size() == 1) {
                    adapter.add(users.get(0));
                } else {
                    adapter.add(users);
                }
                updateDeviceStatus();
            }
        });
    }

    @Subscribe
    public void onConnectionInfoAvailable(ConnectionService.OnConnectionInfoAvailable connInfo) {
        Log.d(TAG, "onConnectionInfoAvailable called. Dismissing progress dialog");
        dismissProgressDialog();
        updateStatusBar(getString(R.string.connected), View.GONE);
        User user = connInfo.user;
        ChatSession session = databaseManager.getChatSessionByFromAndToId(user.getUserId(), Installation.id(context));
        if (session == null) {
            session = new ChatSession(null, user.getUserId(), Installation.id(context), 0, 0L);
            databaseManager.insertOrUpdateChatSession(session);
        }
        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra("ARG_OTHER_NAME", user.getName());
        intent.putExtra("ARG_SESSION_ID", session.getId());
        startActivity(intent);
        Log.d(TAG, "onConnectionInfoAvailable: socket connection established, opening chat activity");
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog has been created yet or the last one is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Subscribe
    public void getMyDevice(MyDevice myDevice) {
        if (myDevice.getDevice() != null) {
            myDeviceStatus.setText(ConnectionService.getDeviceStatus(myDevice.getDevice().status));
        } else {
            dismissProgressDialog();
            myDeviceStatus.setText("");
            adapter.clear();
        }
        eventHandler.initiateDiscovery();
        eventHandler.discoverServices();
    }


    private void updateDeviceStatus() {
        // Fills the slots from the adapter's contacts and hides the unused ones.
        final List<User> contacts = adapter.getContacts();
        // With four or more contacts, nothing changes, so the slots keep whatever they showed
        // before.
        if (contacts.size() <= 3) {
            for (int i = 0; i < contacts.size(); i++) {
                final User contact = contacts.get(i);
                if (i == 0) {
                    setupDeviceVisibility(foundDevice1, foundDevice1Image, foundDevice1Name, foundDevice1AboutMe, contact);
                } else if (i == 1) {
                    setupDeviceVisibility(foundDevice2, foundDevice2Image, foundDevice2Name, foundDevice2AboutMe, contact);
                } else if (i == 2) {
                    setupDeviceVisibility(foundDevice3, foundDevice3Image, foundDevice3Name, foundDevice3AboutMe, contact);
                }
            }
            // Hides the slots past the contact count. For example, with two contacts slots one and
            // two are filled and slot three is set to GONE; with zero contacts all three are
            // hidden.
            switch (contacts.size()) {
                case 3:
                    break;
                case 2:
                    foundDevice3.setVisibility(View.GONE);
                    break;
                case 1:
                    foundDevice3.setVisibility(View.GONE);
                    foundDevice2.setVisibility(View.GONE);
                    break;
                case 0:
                    foundDevice3.setVisibility(View.GONE);
                    foundDevice2.setVisibility(View.GONE);
                    foundDevice1.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void setupDeviceVisibility(View foundDevice, ImageView foundDeviceImage, TextView foundDeviceName, TextView foundDeviceAboutMe, final User contact) {
        // Plays the pop-in animation only when the slot was hidden, so refreshing a visible slot
        // does not replay it.
        if (foundDevice.getVisibility() != View.VISIBLE) {
            foundDevice.setVisibility(View.VISIBLE);
            animateFoundDevice(foundDeviceImage);
        }
        foundDeviceName.setText(contact.getName());
        foundDeviceAboutMe.setText(contact.getAboutMe());
        // The listener is replaced on every refresh, and it acts on the contact's status as read
        // at tap time from the contact captured here.
        foundDeviceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CONNECTED opens the chat. INVITED, FAILED and AVAILABLE all ask the presenter to
                // connect. UNAVAILABLE and any other status are only logged.
                switch (contact.getStatus()) {
                    case WifiP2pDevice.CONNECTED:
                        openChatActivity(contact);
                        Log.d(TAG, "connected. opening chat activity");
                        break;
                    case WifiP2pDevice.INVITED:
                        eventHandler.connect(contact);
                        Log.d(TAG, "invited... connecting");
                        break;
                    case WifiP2pDevice.FAILED:
                        eventHandler.connect(contact);
                        Log.d(TAG, "failed... connecting");
                        break;
                    case WifiP2pDevice.AVAILABLE:
                        eventHandler.connect(contact);
                        Log.d(TAG, "available... connecting");
                        break;
                    case WifiP2pDevice.UNAVAILABLE:
                        Log.d(TAG, "unavailable....");
                        break;
                    default:
                        Log.d(TAG, "unknown connect status....");
                        break;
                }
            }
        });
        // The URI is parsed to a file path so its existence and size can be checked. A missing or
        // empty file, or no URI at all, falls back to the phone2 drawable. Every case renders a
        // 120x120 circle without a fade.
        if (contact.getUri() != null) {
            File file = new File(Uri.parse(contact.getUri()).getPath());
            if (file.exists() && file.length() > 0) {
                Picasso.with(context).load(contact.getUri()).noFade().resize(120, 120).centerInside().transform(new CircleTransformation()).into(foundDeviceImage);
            } else {
                Picasso.with(context).load(R.drawable.phone2).noFade().resize(120, 120).centerInside().transform(new CircleTransformation()).into(foundDeviceImage);
            }
        } else {
            Picasso.with(context).load(R.drawable.phone2).noFade().resize(120, 120).centerInside().transform(new CircleTransformation()).into(foundDeviceImage);
        }
    }

    private void openChatActivity(User contact) {
        // Looks up the session by the contact's id and this installation's id. When no session
        // exists, nothing opens and a log line is written.
        ChatSession session = databaseManager.getChatSessionByFromAndToId(contact.getUserId(), Installation.id(context));
        if (session != null) {
            openChatActivity(contact.getName(), session.getId());
        } else {
            Log.d(TAG, "openChatActivity: no session found using contact: " + contact.toString());
        }
    }

    private void openChatActivity(String senderName, Long chatSessionId) {
        // Starts ChatActivity through the attached context with the same two extras that
        // onConnectionInfoAvailable uses.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("ARG_OTHER_NAME", senderName);
        intent.putExtra("ARG_SESSION_ID", chatSessionId);
        context.startActivity(intent);
    }

    private void clearPeers() {
        // Hides the three slots on the UI thread but leaves the adapter's contacts untouched; it
        // is skipped when there is no activity.
        if (getActivity() != null) {
            // Since this can be called asynchronously
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    foundDevice1.setVisibility(View.GONE);
                    foundDevice2.setVisibility(View.GONE);
                    foundDevice3.setVisibility(View.GONE);
                }
            });
        }
    }
}
