/*
 * Runs nearby-user search over either Wi-Fi Direct or Bluetooth: peer discovery, service
 * discovery, connecting and disconnecting. Each call reads the transport from the application's
 * mode flag at that moment. Outcomes come back later, through the PublishSubjects that callers
 * pass in. The Wi-Fi Direct manager and channel, and the Bluetooth adapter used for discovery,
 * come from the application object. The Bluetooth connection service is fetched once, at
 * construction, and is used for connect and disconnect. cancelConnect, removeServiceRequest and
 * addServiceRequest always use Wi-Fi Direct, whatever the mode.
 */
package com.torvetia.android.Frament;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Service.BluetoothConnectionService;
import com.torvetia.android.Util.Log;
import com.torvetia.android.Util.PermissionManager;
import com.torvetia.db.User;

import java.lang.reflect.Method;

import rx.subjects.PublishSubject;

public class SearchInteractor {
    private static final String TAG = "SearchInteractor";
    FragmentActivity activity;
    /**
     * Set in the constructor from BluetoothConnectionService.getInstance. connect and disconnect
     * check it for null before use, and only log if it is null.
     */
    private BluetoothConnectionService bluetoothService = null;

    public SearchInteractor(FragmentActivity activity) {
        this.activity = activity;

        if (bluetoothService == null)
            bluetoothService = BluetoothConnectionService.getInstance(activity.getApplication());
    }

    /**
     * Tells discoverySubject whether discovery started. It sends true when the Wi-Fi Direct
     * request succeeds or Bluetooth discovery is started. It sends false on failure, or when there
     * is no manager, channel or adapter. If a Bluetooth scan is already running, it returns
     * without sending anything, so subscribers cannot count on one value per call.
     */
    public void initiateDiscovery(final PublishSubject<Boolean> discoverySubject) {
//checking whether Wi-Fi Direct mode is on or not
        OfflineApplication application = (OfflineApplication) activity.getApplication();
        if (isWifiDirectMode()) {

            WifiP2pManager p2pManager = application.getmP2pManager();
            WifiP2pManager.Channel channel = application.getmP2pChannel();
            if (p2pManager != null && channel != null) {

                /*
                 * request for discovering peers
                 */
                Log.d(TAG, "discoverPeers calling");
                // The result arrives later on this listener, so onNext is called from the
                // callback, not before discoverPeers returns.
                p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        discoverySubject.onNext(true);
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        // The reason code is dropped here; subscribers only see false.
                        discoverySubject.onNext(false);
                    }
                });
            } else {
                Log.e("Tag", "p2pManager or channel is null.  Nothing to do");
                discoverySubject.onNext(false);
            }

        } else {
            BluetoothAdapter bluetoothAdapter = application.getBluetoothAdapter();
            if (bluetoothAdapter == null) {
                Log.d(TAG, "bluetoothAdapter is null. Not supported");
                discoverySubject.onNext(false);
            } else {
                // Returning here also skips the enable, permission and discoverability steps
                // below.
                if (bluetoothAdapter.isDiscovering()) {
                    Log.d(TAG, "bt: already discovering, so just return");
                    return;
                }

                //if bluetooth is disabled, enable it
                checkBluetoothEnabled();
                // None of these steps waits for the radio or the user to respond, so
                // startDiscovery below runs straight after them.
                checkBluetoothSearchPermission();

                ensureBluetoothDiscoverable(bluetoothAdapter);
                /*
                 * Request for discovering peers using bluetooth adapter
                 */
                Log.d(TAG, "bt: calling start bluetooth discovery");
                bluetoothAdapter.startDiscovery();
                // True is sent whatever the boolean result of startDiscovery.
                discoverySubject.onNext(true);
            }
        }
    }

    /**
     * Uses the default adapter, not the application's one. enable() only begins switching the
     * radio on and returns before it is on.
     */
    private void checkBluetoothEnabled() {

        //if bluetooth is disabled, enable it
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * The runtime check only applies from API 23 (M), where location permission is granted at run
     * time. The request is handed to PermissionManager and its answer is not awaited.
     */
    private void checkBluetoothSearchPermission() {
        //checking permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            PermissionManager.requestBTPermissions(activity);
        }
    }

    /**
     * Only acts when the adapter is not already both connectable and discoverable.
     */
    private void ensureBluetoothDiscoverable(BluetoothAdapter bluetoothAdapter) {

        /*
         * Making app discoverable
         */
        if (bluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            try {
                // setScanMode is looked up by name at run time, taking a mode and a duration as
                // ints. If the lookup or the call throws, the catch falls back to the system
                // screen that asks the user to make the device discoverable.
                Method method = bluetoothAdapter.getClass().getMethod(
                        "setScanMode", int.class, int.class);
                method.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 300);
                Log.e(TAG, "reflection method setScanMode successfully");
            } catch (Exception exception) {
                Log.e(TAG, "reflection method setScanMode failed doing normal way");
                Intent discoverableIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // 300 is the requested discoverable time in seconds, the same duration passed to
                // setScanMode above.
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                activity.startActivity(discoverableIntent);
                // In this fallback any running scan is cancelled. initiateDiscovery starts a new
                // scan right after this method returns.
                bluetoothAdapter.cancelDiscovery();
            }
        }

    }

    /**
     * Only acts in Wi-Fi Direct mode; in Bluetooth mode it does nothing. serviceSubject receives
     * only the framework's failure reason codes. Success is just logged, and services that are
     * found are not delivered through this method.
     */
    public void discoverServices(final PublishSubject<Integer> serviceSubject) {

        if (isWifiDirectMode()) {
            OfflineApplication application = (OfflineApplication) activity.getApplication();
            WifiP2pManager p2pManager = application.getmP2pManager();
            WifiP2pManager.Channel channel = application.getmP2pChannel();
            if (p2pManager != null && channel != null) {
                p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "discoverServices success: " + application.getmP2pChannel().toString());
                    }

                    @Override
                    public void onFailure(int code) {
                        serviceSubject.onNext(code);
                    }
                });
            } else {
                Log.e(TAG, "p2pManager is null.  Nothing to do");
            }
        }
    }

    /**
     * In Bluetooth mode, if already connected to a different user, it sends 2 and stops. Otherwise
     * it hands the device and connectionSubject to the connection service. In Wi-Fi Direct mode it
     * sends 1 when the connect request is accepted and 0 when it fails. If the adapter, service,
     * manager or channel is missing, nothing is sent.
     */
    public void connect(final User contact, final PublishSubject<Integer> connectionSubject) {
        if (!isWifiDirectMode()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null && bluetoothService != null) {


                if (bluetoothService.getState() == BluetoothConnectionService.STATE_CONNECTED) {
                    User connectedUser = bluetoothService.getConnectedUser();
                    // Only a different user is refused. Connecting to the user who is already
                    // connected falls through and calls connect again. Sameness follows
                    // User.equals.
                    if (connectedUser != null && !contact.equals(connectedUser)) {
                        connectionSubject.onNext(2);
                        return;
                    }
                }

                // getRemoteDevice throws IllegalArgumentException unless the address is a valid
                // Bluetooth hardware address.
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(contact.getAddress());
                bluetoothService.connect(bluetoothDevice, false, connectionSubject);
            } else {
                Log.d(TAG, "bluetoothAdapter is null or bluetoothConnectionService is null");
            }
        } else {
            final OfflineApplication application = (OfflineApplication) activity.getApplication();

            WifiP2pManager p2pManager = application.getmP2pManager();
            WifiP2pManager.Channel channel = application.getmP2pChannel();
            if (p2pManager != null && channel != null) {

                WifiP2pConfig config = new WifiP2pConfig();
                // The same User address field serves as the Wi-Fi Direct device address, so in
                // this mode it must be the peer's P2P address.
                config.deviceAddress = contact.getAddress();
                // Push-button setup, so no PIN is exchanged.
                config.wps.setup = WpsInfo.PBC;
                // 15 is the top of the 0 to 15 group-owner intent range, so this device asks to
                // become the group owner.
                config.groupOwnerIntent = 15;

                Log.d(TAG, "connect : connect to server : " + config.deviceAddress);

                p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {

                        // 1 only means the framework accepted the request, not that the group has
                        // formed. The socket server for the contact is started right after the
                        // value is sent.
                        connectionSubject.onNext(1);

                        application.startSocketServer(contact);
                    }

                    @Override
                    public void onFailure(int reason) {
                        // The switch only chooses a log message. Every reason, including unknown
                        // ones, ends in sending 0.
                        switch (reason) {
                            case WifiP2pManager.ERROR:
                                Log.d(TAG, "Connect failed... Error");
                                break;
                            case WifiP2pManager.BUSY:
                                Log.d(TAG, "Connect failed... Busy");
                                break;
                            case WifiP2pManager.P2P_UNSUPPORTED:
                                Log.d(TAG, "Connect failed... Unsupported");
                                break;
                            default:
                                break;
                        }

                        connectionSubject.onNext(0);

                    }
                });
            } else {
                Log.e("Tag", "p2pManager is null.  Nothing to do");
            }
        }
    }

    /**
     * In Bluetooth mode a live connection (STATE_CONNECTED) is dropped by restarting the service;
     * other states are left alone.
     */
    public void disconnect() {
        if (!isWifiDirectMode()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null && bluetoothService != null) {

                if (bluetoothService.getState() == BluetoothConnectionService.STATE_CONNECTED) {
                    bluetoothService.start();
                }
            } else {
                Log.d(TAG, "bluetoothAdapter is null or bluetoothConnectionService is null");
            }
        } else {
            // In Wi-Fi Direct mode the whole P2P group is removed. The result is only logged,
            // never reported to callers.
            Log.d(TAG, "disconnect : removeGroup ");
            OfflineApplication application = (OfflineApplication) activity.getApplication();
            WifiP2pManager p2pManager = application.getmP2pManager();
            WifiP2pManager.Channel channel = application.getmP2pChannel();
            if (p2pManager != null && channel != null) {
                p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int reasonCode) {
                        Log.d(TAG, "Disconnect failed. Reason : 1=error, 2=busy; " + reasonCode);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Disconnect succeed. ");
                    }
                });
            } else {
                Log.e("Tag", "p2pManager is null.  Nothing to do");
            }
        }
    }

    /**
     * Cancels a pending Wi-Fi Direct connect whatever the current mode. The result is only logged.
     */
    public void cancelConnect() {
        OfflineApplication application = (OfflineApplication) activity.getApplication();
        WifiP2pManager p2pManager = application.getmP2pManager();
        WifiP2pManager.Channel channel = application.getmP2pChannel();
        if (p2pManager != null && channel != null) {
            p2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "cancelConnect : success canceled...");
                }

                @Override
                public void onFailure(int reasonCode) {
                    Log.d(TAG, "cancelConnect : cancel connect request failed..." + reasonCode);
                }
            });
        } else {
            Log.e("Tag", "p2pManager is null.  Nothing to do");
        }
    }

    /**
     * Resets service discovery as a chain in which each step runs in the previous step's callback.
     * First it stops peer discovery. Then it clears all service requests, whether or not the stop
     * succeeded. Only on a successful clear does it add a fresh request, so the new request is
     * never added before the old ones are gone. A failed clear ends the chain with just a log.
     */
    public void removeServiceRequest() {

        OfflineApplication application = (OfflineApplication) activity.getApplication();
        // Declared final so the nested listeners can use them.
        final WifiP2pManager p2pManager = application.getmP2pManager();
        final WifiP2pManager.Channel channel = application.getmP2pChannel();
        if (p2pManager != null && channel != null) {
            p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            addServiceRequest();
                        }

                        @Override
                        public void onFailure(int reasonCode) {
                            Log.d(TAG, "FAILED to clear service requests ");
                        }


                    });
                }

                @Override
                public void onFailure(int reasonCode) {
                    Log.d(TAG, "FAILED to stop discovery");
                    p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            addServiceRequest();
                        }

                        @Override
                        public void onFailure(int clearReasonCode) {
                            Log.d(TAG, "FAILED to clear service requests ");
                        }
                    });


                }
            });

        } else {
            Log.e(TAG, "p2pManager is null.  Nothing to do");
        }
    }

    /**
     * Registers a DNS-SD request built with newInstance() and no type filter, which asks for all
     * DNS-SD services. removeServiceRequest calls it once old requests are cleared.
     */
    public void addServiceRequest() {
        OfflineApplication application = (OfflineApplication) activity.getApplication();
        WifiP2pManager p2pManager = application.getmP2pManager();
        WifiP2pManager.Channel channel = application.getmP2pChannel();
        if (p2pManager != null && channel != null) {
            /*
             * add a DNS-SD service request
             */

            //get the corresponding service request
            WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest
                    .newInstance();

            // Fetches the manager from the application again instead of using the local checked
            // above; both come from the same getter.
            application.getmP2pManager().addServiceRequest(channel, serviceRequest,
                    new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "addServiceRequest success");

                        }

                        @Override
                        public void onFailure(int code) {
                            // Command failed.  Check for P2P_UNSUPPORTED, ERROR, or BUSY
                            Log.d(TAG, "addServiceRequest failed: " + code);

                        }
                    }
            );
        } else {
            Log.e(TAG, "p2pManager is null.  Nothing to do");
        }
    }

    /**
     * Read fresh on every call, so a mode change in the application takes effect on the next call
     * without rebuilding this object.
     */
    private boolean isWifiDirectMode() {
        OfflineApplication application = (OfflineApplication) activity.getApplication();
        return application.isWifiDirectMode();
    }
}
