/*
 * Runs as a sticky background service that finds nearby peers over Wi-Fi Direct or Bluetooth,
 * chosen by the WIFI_DIRECT_MODE_KEY preference, and carries chat traffic with them. At creation
 * it starts a worker thread, binds a Wi-Fi P2P channel to that thread's looper, advertises this
 * user over DNS-SD and registers a Bluetooth receiver. Later, Wi-Fi P2P broadcast intents arrive
 * through onStartCommand and lead to peer, connection and device callbacks. Peers reach
 * subscribers through a PublishSubject. Socket events arrive as Messages on the worker handler and
 * end up in the database, notifications and bus events.
 */
package com.torvetia.android.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.torvetia.android.Activity.ChatActivity;
import com.torvetia.android.Application.AppComponent;
import com.torvetia.android.Application.OfflineApplication;
import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Model.MyDevice;
import com.torvetia.android.Multithread.WorkerHandler;
import com.torvetia.android.Network.ConnectionManager;
import com.torvetia.android.NetworkV2.EchoBase;
import com.torvetia.android.R;
import com.torvetia.android.Store.IDatabaseManager;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.ActivityManagerUtil;
import com.torvetia.android.Util.Installation;
import com.torvetia.android.Util.IntentUtil;
import com.torvetia.android.Util.Log;
import com.torvetia.android.Util.MessageJSONHelper;
import com.torvetia.db.ChatSession;
import com.torvetia.db.User;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.subjects.PublishSubject;

/**
 * Implements the three Wi-Fi P2P listener interfaces so the service itself is passed as the
 * callback to requestPeers and requestConnectionInfo; because the channel is initialised with the
 * worker looper, those callbacks run on the worker thread.
 */
public class ConnectionService extends Service implements
        WifiP2pManager.ChannelListener,
        WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener {

    private static final String TAG = "ConnectionService";

    /**
     * Set in initialize and cleared in onDestroy; it doubles as the already-initialised guard and
     * is what getInstance and the static status helpers read, so it is null before onCreate and
     * after onDestroy.
     */
    private static ConnectionService connectionService = null;


    /**
     * Holds the DNS-SD request that addServiceRequest adds to the channel.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    @Inject
    OfflineSharedPref pref;
    @Inject
    IDatabaseManager databaseManager;
    @Inject
    Bus bus;
    /**
     * Receives peer lists from the Bluetooth receiver, onPeersAvailable and onChannelDisconnected;
     * it stays null until setPeerListSource is called, and each of those emitters checks for null,
     * so lists found earlier are dropped rather than buffered.
     */
    private PublishSubject<List<User>> peerListSource;

    // multi-thread safe handler
    private MessageHandler handler;
    /**
     * Owns the background thread whose looper runs both the message handler and the Wi-Fi P2P
     * channel callbacks; it is quit in onDestroy.
     */
    private WorkerHandler workHandler;
    /**
     * Allows a single channel re-initialisation in onChannelDisconnected; once true, the next
     * disconnect stops the service.
     */
    boolean retryChannel = false;
    private BluetoothAdapter bluetoothAdapter;
    
    /**
     * Cached in initialize and used as the shared store for the P2P manager, channel, peers,
     * connection info and the socket start calls.
     */
    private OfflineApplication application;

    /**
     * Handles Bluetooth discovery broadcasts only while Wi-Fi Direct mode is off; onPeersAvailable
     * has the opposite check, so the two discovery paths do not both publish peers at once.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pref.getBoolean("WIFI_DIRECT_MODE_KEY")) {
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "BluetoothAdapter: ACTION=" + action);
            // Each found device is published on its own as a one-element list, so subscribers
            // receive Bluetooth peers one at a time rather than as a full snapshot.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                List<User> buddyList = new ArrayList<>();
                // Only devices whose name carries the [_..._] tag that setBluetoothDeviceName
                // writes are treated as app users; other names are ignored.
                if (device.getName() != null &&
                        device.getName().contains("[_")
                        && device.getName().contains("_]")) {
                    Log.d(TAG, "Bluetooth Name: " + device.getName()
                            + ", address: " + device.getAddress());
                    // Takes the text between the first [_ and the first _]; for the name Pixel
                    // [_alice_] this gives Id alice, and the next line removes [_alice_] to leave
                    // UserName as Pixel with its trailing space.
                    String Id = device.getName().substring(device.getName().indexOf("[_")+2,device.getName().indexOf("_]"));
                    String UserName = device.getName().replace("[_" + Id + "_]","");
                    // The device address fills two constructor arguments and the status starts as
                    // AVAILABLE; it is raised below when this is the device the Bluetooth service
                    // is connected to.
                    User myBeacon = new User(device.getAddress(),
                            Id,
                            UserName,
                            device.getAddress(),
                            WifiP2pDevice.AVAILABLE,
                            "");


                    BluetoothConnectionService connectionService = BluetoothConnectionService
                            .getInstance(application);

                    // A connected match is marked CONNECTED and, when the Bluetooth service knows
                    // the remote user, takes that user's id in place of the one parsed from the
                    // name.
                    if(connectionService.getState() == BluetoothConnectionService.STATE_CONNECTED){
                        BluetoothDevice connectedDevice = connectionService.getConnectedDevice();
                        if(connectedDevice != null && connectedDevice.equals(device)){
                            myBeacon.setStatus(WifiP2pDevice.CONNECTED);
                            if(connectionService.getConnectedUser()!= null){
                                myBeacon.setUserId(connectionService.getConnectedUser().getUserId());
                            }
                            Log.d(TAG, "Found Connected Bluetooth Name: ("+myBeacon.getUserId()+") "+ device.getName()
                            + ", address: " + device.getAddress());
                        }
                    }

                    buddyList.add(myBeacon);

                    if (peerListSource != null) {
                        peerListSource.onNext(buddyList);
                    }
                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // After each discovery run the local adapter name is checked again, so the tag
                // gets written once a username has been stored.
                Log.d(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
                setBluetoothDeviceName();
            } else {
                Log.d(TAG, "BluetoothAdapter: OTHER=" + action);
            }
        }
    };

    /**
     * Runs from both onCreate and onStartCommand; the static instance acts as the guard, so only
     * the first call does the setup. Injection has to come before bus.register and the preference
     * reads, and the channel must exist before registerWifiP2PService, which uses it for the local
     * service, the listeners and the request.
     */
    private void initialize(){
        if (connectionService != null) {
            Log.d(TAG, "initialize, already initialized, do nothing.");
            return;
        }

        AppComponent appComponent = ((OfflineApplication) getApplication()).getAppComponent();
        appComponent.inject(this);
        bus.register(this);

        connectionService = this;
        // The worker thread is started first because both the handler and the P2P channel below
        // are bound to its looper.
        workHandler = new WorkerHandler("ConnectionService");
        //looper-based handler, send message means post on event to MessageQueue (doesn't care about thread info)
        handler = new MessageHandler(workHandler.getLooper());

        //get p2p service, init p2p channel to framework
        application= ((OfflineApplication) getApplication());
        WifiP2pManager manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

        // The manager and channel are stored on the application, where the other methods here read
        // them back through getmP2pManager and getmP2pChannel.
        application.setP2PManager(manager);
        WifiP2pManager.Channel channel = manager
                .initialize(this, workHandler.getLooper(), null);
        application.setP2PChannel(channel);

        Log.d(TAG, "initialize, get p2p service and init channel !!!");

        //create socket connection manager
        connectionManager = new ConnectionManager(this);

        //register service request and get service listener callbacks
        registerWifiP2PService();

        // Besides found and finished, the two state-change actions reach only the receiver's
        // logging fallback branch.
        IntentFilter bfil = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bfil.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bfil.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bfil.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver,bfil);

        //setup bluetooth
        setBluetoothDeviceName();

    }

    /**
     * Order matters: the local service advertises this user, and the response listeners are set on
     * the channel before the service request is added, so that replies to the request reach them.
     */
    public void registerWifiP2PService(){
        startRegistration();
        setDnsSdResponseListeners();
        addServiceRequest(application.getmP2pChannel());
    }

    /**
     * Returns null before creation and after onDestroy, so callers have to check the result.
     */
    public static ConnectionService getInstance() {
        return connectionService;
    }

    private ConnectionManager connectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        Log.d(TAG, "onCreate : done");
    }

    /**
     * Wi-Fi P2P broadcast intents arrive here. START_STICKY asks the system to recreate the
     * service after it is killed, in which case the intent can be null; processIntent ignores a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();

        processIntent(intent);

        return START_STICKY;
    }

    /**
     * Clears the static instance first, so getInstance returns null while the bus, worker thread,
     * database, discovery and receiver are torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        connectionService = null;

        if (bus != null) {
            bus.unregister(this);
        }
        // The worker thread ends before the database it uses is closed.
        workHandler.quit();
        if (databaseManager != null) {
            databaseManager.closeDbConnections();
        }
        if(bluetoothAdapter!=null){
            bluetoothAdapter.cancelDiscovery();
        }

        // Pairs with the registerReceiver call in initialize.
        unregisterReceiver(bluetoothReceiver);

    }


    /**
     * Called when the user removes the app's task; any sockets and the P2P group are torn down
     * before the service stops itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved. Disconnect any connection...");
        disconnect();
        stopSelf();
    }

    /**
     * Closes the socket server and client first, then asks the framework to remove the P2P group;
     * the removal is asynchronous and both outcomes are only logged, so the method returns before
     * the group is gone.
     */
    public void disconnect() {
        //close client socket that may pending connect method.
        if (connectionManager != null) {
            connectionManager.closeServer();
            connectionManager.closeClient();
        }

        //remove group from p2p
        Log.d(TAG, "disconnect : removeGroup ");
        WifiP2pManager manager = application.getmP2pManager();
        if (manager != null && application.getmP2pChannel() != null) {
            manager.removeGroup(application.getmP2pChannel(), new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    Log.d(TAG, "Disconnect failed. Reason : " + "1=error, 2=busy; " + reason);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "Disconnect succeed. ");
                }
            });
        }
    }

    /**
     * Dispatches each of the four Wi-Fi P2P broadcast actions to its own handler; a null intent, a
     * null action or any other action is ignored.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "processIntent: " + action);

                switch (action) {
                    case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                        handleWiFiDirectEnabled(intent);
                        break;
                    case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                        handleDiscoverPeers();
                        break;
                    case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                        handleConnectionChanged(intent);
                        break;
                    case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                        handleDeviceChanged(intent);
                        break;
                }
            }//end action
        }//end intent
    }

    /**
     * Stores this device's P2P details on the application and posts them on the bus wrapped in
     * MyDevice so listeners can refresh.
     */
    private void handleDeviceChanged(Intent intent) {
        WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        application.setDevice(device);
        Log.d(TAG, "processIntent: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION " + application.getDeviceName());
        bus.post(new MyDevice(device));
    }

    /**
     * On connect it asks for group info, which arrives in onConnectionInfoAvailable; on disconnect
     * it clears the stored connection state, closes both sockets and posts MyDevice(null). Nothing
     * happens when no manager is stored.
     */
    private void handleConnectionChanged(Intent intent) {
        if (application.getmP2pManager() != null) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION : "
                    + networkInfo.getReason() + " : " + networkInfo.toString());

            if (networkInfo.isConnected()) {

                //we are connected with the other device, request connection
                // info to find group owner IP

                Log.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION: p2p connected ");
                application.getmP2pManager().requestConnectionInfo(application.getmP2pChannel(),this);
            } else {

                Log.d(TAG, "processIntent: WIFI_P2P_CONNECTION_CHANGED_ACTION: p2p disconnected, mP2pConnected = false..closeClient..");
                application.setP2pConnected(false);
                application.setP2pInfo(null);


                connectionManager.closeClient();
                connectionManager.closeServer();

                bus.post(new MyDevice(null));
            }
        }
    }      

    private void handleDiscoverPeers() {
        // request available peers from the wifi p2p manager. This is an
        // asynchronous call and this service is notified via onPeersAvailable().
        Log.d(TAG, "processIntent: WIFI_P2P_PEERS_CHANGED_ACTION: call requestPeers() to get list of peers");
        if (application.getmP2pManager() != null) {
            application.getmP2pManager().requestPeers(application.getmP2pChannel(), this);
        }
    }

    /**
     * A missing state extra reads as -1 and falls into the disabled branch. On enable, the channel
     * is rebuilt on the worker looper and P2P_ENABLED_KEY is stored as 1. Otherwise the device,
     * channel and peer list are cleared, MyDevice(null) is posted and the key becomes 0.
     */
    private void handleWiFiDirectEnabled(Intent intent) {

        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        Log.d(TAG, "processIntent: state=" + state);
        if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            WifiP2pManager.Channel channel = application.getmP2pManager().initialize(this, workHandler.getLooper(), null);
            application.setP2PChannel(channel);
            pref.setString("P2P_ENABLED_KEY", "1");
            Log.d(TAG, "processIntent : WIFI_P2P_STATE_CHANGED_ACTION : enabled, re-init p2p channel to framework ");
        } else {
            application.setDevice(null);
            application.setP2PChannel(null);
            application.getPeers().clear();
            Log.d(TAG, "processIntent : WIFI_P2P_STATE_CHANGED_ACTION : disabled, null p2p channel to framework ");
            bus.post(new MyDevice(null));
            pref.setString("P2P_ENABLED_KEY", "0");
        }

    }

    @Override
    public void onChannelDisconnected() {
        // we will try once more (reinitialize the wifi p2p channel).
        if (!retryChannel) {
            Log.d(TAG, "onChannelDisconnected : retry initialize() ");
            // Along with the new channel, an empty list is published so subscribers drop peers
            // found over the lost channel.
            application.setP2PChannel(application.getmP2pManager().initialize(this, workHandler.getLooper(), null));
            if (peerListSource != null) {
                peerListSource.onNext(Collections.<User>emptyList());
            } else {
                Log.d(TAG, "onChannelDisconnected: peerListSource is null");
            }
            retryChannel = true;
        } else {
            // retry already used, the user has to re-enable wifiP2P
            Log.d(TAG, "onChannelDisconnected : stop self, ask user to re-enable.");
            stopSelf();
        }
    }

    /**
     * Runs only in Wi-Fi Direct mode. It replaces the application's peer list with the new
     * snapshot and restarts the socket server when this device owned the group of the last
     * connection. It then publishes only the peers that already have a user record, which
     * setDnsSdResponseListeners fills from their TXT records.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        if (pref.getBoolean("WIFI_DIRECT_MODE_KEY") == false) {
            return;
        }

        //peers nearby
        application.getPeers().clear();
        application.getPeers().addAll(peerList.getDeviceList());

        Log.d(TAG, "onPeersAvailable : update peer list... " + peerList.getDeviceList().size());

        // restart the socket server if this device owns the group of a previous connection
        final WifiP2pInfo p2pInfo = application.getP2pInfo();
        WifiP2pDevice previouslyConnectedDevice = application.getConnectedPeer();
        if(p2pInfo!=null && previouslyConnectedDevice!=null) {

            // Only the group owner side restarts here; a client with a stored group gets no
            // reconnect from this method.
            if (p2pInfo.groupFormed && p2pInfo.isGroupOwner) {
                application.startSocketServer(databaseManager.getUserByAddress(previouslyConnectedDevice.deviceAddress));
            } else if (p2pInfo.groupFormed && previouslyConnectedDevice != null) {
                // no clean way to connect to where we previously connected.
            }
        }

        // Peers with no stored user are left out, so a device whose TXT record has not arrived
        // does not appear; for three peers of which one is known, a one-user list is emitted
        // carrying that peer's current status.
        List<User> buddyList = new ArrayList<>(peerList.getDeviceList().size());
        for (WifiP2pDevice device : peerList.getDeviceList()) {
            User user = databaseManager.getUserByAddress(device.deviceAddress);

            if (user != null) {
                user.setStatus(device.status);
                buddyList.add(user);
            }
        }
        if (peerListSource != null) {
            peerListSource.onNext(buddyList);
        } else {
            Log.d(TAG, "onPeersAvailable: peerListSource is null");
        }
    }

    /**
     * Result of requestConnectionInfo. When a group is formed and this device is a client, it
     * opens a socket to the group owner's IP; the group owner does nothing here. The info and the
     * connected flag are stored whatever the role.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        if (info.groupFormed && info.isGroupOwner) {
        } else if (info.groupFormed) {
            // this device is a client, connect to the group owner.
            Log.d(TAG, "onConnectionInfoAvailable: device is client, connect to group owner: startSocketClient ");
            application.startSocketClient(info.groupOwnerAddress.getHostAddress());
        }

        application.setP2pConnected(true);
        application.setP2pInfo(info);
    }

    /**
     * Reached from MSG_FINISH_CONNECT. The user looked up by the connected peer's address takes
     * priority, and the user carried in the message is used only when no connected peer is stored;
     * if a peer is stored but has no database record, nothing is posted.
     */
    private void enableChatActivity(User entity) {
        Log.d(TAG, "enableChatActivity : nio channel ready, enable start chat!");
        //notify the UI that necessary preparation's done.
        WifiP2pDevice connectedPeer = application.getConnectedPeer();

        if (connectedPeer != null) {
            User targetUser = databaseManager.getUserByAddress(connectedPeer.deviceAddress);
            if (targetUser != null) {
                bus.post(new OnConnectionInfoAvailable(targetUser));
            }
        } else if(entity!=null){
            bus.post(new OnConnectionInfoAvailable(entity));
        } else{
            Log.d(TAG, "enableChatActivity: but no connected peer");
        }
    }

    /**
     * Bus event carrying the user whose socket channel has just become ready.
     */
    public static class OnConnectionInfoAvailable {
        public User user;

        public OnConnectionInfoAvailable(User entity) {
            user = entity;
        }
    }

    /**
     * Returns null, so the service cannot be bound; other code reaches it through getInstance and
     * getHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Bound to the worker looper, so every processMessage call runs in turn on that one thread,
     * whichever thread sent the message.
     */
    final class MessageHandler extends Handler {

        public MessageHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }//end MessageHandler

    /**
     * Exposes the worker handler; messages sent through it reach processMessage and are routed by
     * their what code.
     */
    public Handler getHandler() {
        return handler;
    }


    /**
     * Each case casts msg.obj to a fixed type, so senders must match: a User for server start and
     * finish-connect, a String address for client start, an EchoBase with a DATA bundle for
     * incoming data, and a chat Message for outgoing data.
     */
    private void processMessage(Message msg) {
        int ret;
        switch (msg.what) {
            case Constants.MSG_STARTSERVER: {
                //start the server side selector for the given user
                Log.d(TAG, "processMessage: startServerSelector...");
                // A negative result from the selector start means failure and is only logged.
                if (connectionManager.startServerSelector((User) msg.obj) < 0) {
                    Log.d(TAG, "startServerSelector failed...");
                }
                break;
            }//end server selector
            case Constants.MSG_STARTCLIENT: {
                //start the client side selector towards the given address
                Log.d(TAG, "processMessage: startClientSelector...");
                if (connectionManager.startClientSelector((String) msg.obj) < 0) {
                    Log.d(TAG, "startClientSelector failed...");
                }
                break;
            }//end client selector
            case Constants.MSG_FINISH_CONNECT: {
                Log.d(TAG, "processMessage:  onFinishConnect...");
                enableChatActivity((User) msg.obj);

                break;
            }//end connect_res
            case Constants.MSG_PULLIN_DATA: {

                Log.d(TAG, "processMessage:  onPullIndata ...");
                EchoBase channel = (EchoBase) msg.obj;
                onPullInData(channel, msg.getData());

                break;
            }//end data_in
            case Constants.MSG_PULLIN_PROFILE_DATA: {

                Log.d(TAG, "processMessage:  onPullInProfileData ...");
                EchoBase channel = (EchoBase) msg.obj;
                onPullInProfileData(channel, msg.getData());

                break;
            }//end profile

            case Constants.MSG_PUSHOUT_DATA: {
                Log.d(TAG, "processMessage: onPushOutData...");
                ret = onPushOutData((com.torvetia.db.Message) msg.obj);
                //if failed, mark the message and retry connect according to group owner info.
                if (ret < 0) {
                    // The message is saved with status FAILED before any reconnect, so the failure
                    // is recorded even when no peer or group info is stored.
                    com.torvetia.db.Message chatMessage = (com.torvetia.db.Message) msg.obj;
                    chatMessage.setMessageStatus("FAILED");
                    databaseManager.insertOrUpdateMessage(chatMessage);

                    // in case is lost
                    if (application.getConnectedPeer() != null && application.getP2pInfo() != null) {
                        User connectedUser = databaseManager.getUserByAddress(application.getConnectedPeer().deviceAddress);

                        // Reconnects in the role held before: the server side restarts its socket
                        // server for the connected user, and the client side reconnects to the
                        // group owner's address.
                        if (application.isServer()) {
                            Log.d(TAG, "processMessage: onPushOutData failed, so RETRYING SERVER");
                            application.startSocketServer(connectedUser);
                        } else {
                            Log.d(TAG, "processMessage: onPushOutData failed, so RETRYING CLIENT");
                            WifiP2pInfo p2pInfo = application.getP2pInfo();

                            String peerAddress = p2pInfo.groupOwnerAddress.getHostAddress();

                            if (peerAddress != null) {
                                application.startSocketClient(peerAddress);
                            }
                        }
                    }
                }
                break;
            }//end data_out

            case Constants.MSG_BROKEN_CONN: {
                // A broken connection is only logged; no connection state is reset in this case.
                Log.d(TAG, "processMessage: onBrokenConn...");
            }
            break;
        }
    }

    /**
     * Returns the connection manager's result unchanged; processMessage treats any negative value
     * as a failed send.
     */
    private int onPushOutData(com.torvetia.db.Message data) {
        Log.d(TAG, "onPushOutData : " + data);
        return connectionManager.pushOutData(data);
    }

    /**
     * Parses the DATA string as a chat message and copies only its URI onto the sender's stored
     * user; a sender with no stored record is ignored. The raw string is returned.
     */
    private String onPullInProfileData(EchoBase channel, Bundle msgBund) {
        String msg = msgBund.getString("DATA");
        Log.d(TAG, "onPullInProfileData : recvd msg : " + msg);

        com.torvetia.db.Message chatMessage = MessageJSONHelper.parseMessage(msg);

        User user = databaseManager.getUserById(chatMessage.getUserId());

        if(user!=null){
            user.setUri(chatMessage.getUri());
            databaseManager.updateUser(user);
        }
        return msg;
    }

    /**
     * The message is saved first so that its session id exists for the notification intent; the
     * notification and the bus post follow.
     */
    private String onPullInData(EchoBase channel, Bundle msgBund) {
        String msg = msgBund.getString("DATA");
        Log.d(TAG, "onDataIn : recvd msg : " + msg);

        /*
            parse message from source, add to DB, show in chat activity
            push message to DB, show alerts to notification just like chat apps, etc..
        */
        com.torvetia.db.Message chatMessage = MessageJSONHelper.parseMessage(msg);
        long sessionId = saveDBMessageToSession(chatMessage);
        showNotification(chatMessage, sessionId);
        showInActivity(chatMessage);

        return msg;
    }

    /**
     * Finds the one-to-one session keyed by the sender's id and this installation's id, creating
     * it with group type 0 when absent. The id read after insertOrUpdateChatSession links the
     * message, so that call has to leave the id set on the session object.
     */
    private long saveDBMessageToSession(com.torvetia.db.Message chatMessage) {
        ChatSession session = databaseManager
                .getChatSessionByFromAndToId(chatMessage.getUserId(), Installation.id(application));

        if (session == null) {
            session = new ChatSession();
            session.setFromUserId(chatMessage.getUserId());
            session.setToEntityId(Installation.id(application));
            session.setGroupType(0);
            databaseManager.insertOrUpdateChatSession(session);
        }


        chatMessage.setSessionId(session.getId());
        databaseManager.insertOrUpdateMessage(chatMessage);
        return session.getId();
    }

    /**
     * Posts a notification only while the app is in the background; in the foreground this method
     * does nothing.
     */
    public void showNotification(com.torvetia.db.Message chatMessage, long fromSessionId) {
        if(ActivityManagerUtil.isAppInBackground(this.getApplicationContext())){
            Intent notificationIntent = IntentUtil.getLaunchActivityIntent(getBaseContext(),
                    ChatActivity.class,
                    chatMessage.getUserName(),
                    fromSessionId);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
            // extras of the earlier pending intent, so a tap opens the latest sender's session;
            // FLAG_ONE_SHOT lets the intent be used once.
            PendingIntent intent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.push_notification_body)
                            + "(" + chatMessage.getUserName() + "): "
                            + chatMessage.getMessageText())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(intent)
                    .setAutoCancel(true);
            Notification notification = builder.build();
            // A fixed id makes each new message notification replace the previous one rather than
            // stack.
            int notificationId = 0;
            notificationManager.notify(notificationId, notification);
            Log.d(TAG, "showNotification: " + chatMessage.getMessageText());
        }
    }

    /**
     * Posts the message object on the bus; by now it carries the session id set in
     * saveDBMessageToSession.
     */
    private void showInActivity(com.torvetia.db.Message chatMessage) {
        Log.d(TAG, "showInActivity : " + chatMessage.getMessageText());
        bus.post(chatMessage);
    }

    /**
     * Maps a WifiP2pDevice status code to its label, with unknown codes getting the unavailable
     * label. Strings are read through the static instance, so the service must be running when
     * this is called.
     */
    public static String getDeviceStatus(int deviceStatus) {
        String ret;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                ret = connectionService.getString(R.string.device_status_available);
                break;
            case WifiP2pDevice.INVITED:
                ret = connectionService.getString(R.string.device_status_invited);
                break;
            case WifiP2pDevice.CONNECTED:
                ret = connectionService.getString(R.string.device_status_connected);
                break;
            case WifiP2pDevice.FAILED:
                ret = connectionService.getString(R.string.device_status_failed);
                break;
            case WifiP2pDevice.UNAVAILABLE:
                ret = connectionService.getString(R.string.device_status_unavailable);
                break;
            default:
                ret = connectionService.getString(R.string.device_status_unavailable);
                break;
        }
        return ret;
    }

    /**
     * Maps a status to a coloured dot: blue for available, orange invited, green connected, red
     * failed, and grey for unavailable or any other code.
     */
    public static int getDeviceStatusResourceId(int deviceStatus) {
        int idRet = R.drawable.ic_fiber_manual_record_grey_10dp;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                idRet = R.drawable.ic_fiber_manual_record_blue_10dp;
                break;
            case WifiP2pDevice.INVITED:
                idRet = R.drawable.ic_fiber_manual_record_orange_10dp;
                break;
            case WifiP2pDevice.CONNECTED:
                idRet = R.drawable.ic_fiber_manual_record_green_10dp;
                break;
            case WifiP2pDevice.FAILED:
                idRet = R.drawable.ic_fiber_manual_record_red_10dp;
                break;
            case WifiP2pDevice.UNAVAILABLE:
                idRet = R.drawable.ic_fiber_manual_record_grey_10dp;
                break;
        }
        return idRet;
    }

    /**
     * Advertises this user over DNS-SD with a TXT record of listenport, id, username and aboutme;
     * the id, username and aboutme keys are the ones the TXT listener on other devices reads back.
     * The user's own record is also saved locally.
     */
    private void startRegistration() {
        //  Create a string map containing information about your service.
        Map<String, String> record = new HashMap<>();
        String servPort = String.valueOf(1090);
        String offlineIdKey = Installation.id(getApplicationContext());
        String usernameKey = pref.getString("USER_NAME_KEY");
        String aboutmeKey = pref.getString("USER_ABOUT_ME_KEY");
        record.put("listenport", servPort);
        record.put("id", offlineIdKey);
        record.put("username", usernameKey);
        record.put("aboutme", aboutmeKey);

        // save the user's own information into database
        User user = new User(offlineIdKey, usernameKey, aboutmeKey, "", WifiP2pDevice.CONNECTED, null);
        databaseManager.insertOrReplace(user);

        // Service information.  Pass it an instance name, service type
        // and the map containing information other devices will want once they connect to this one.
        WifiP2pDnsSdServiceInfo serviceInfo =
                WifiP2pDnsSdServiceInfo.newInstance("_offlinechat", "_presence._tcp", record);

        // Add the local service, sending the service info, network channel,
        // and listener that will be used to indicate success or failure of
        // the request.
        application.getmP2pManager().addLocalService(application.getmP2pChannel(), serviceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "added local service success");
            }

            @Override
            public void onFailure(int arg0) {
                // Command failed.  Check for P2P_UNSUPPORTED, ERROR, or BUSY
                Log.d(TAG, "added local service failed: " + arg0);
            }
        });
    }

    public void setPeerListSource(PublishSubject<List<User>> peerListSubject) {
        peerListSource = peerListSubject;
    }

    /**
     * Stores or replaces a user for each matching TXT record, using the fields set in
     * startRegistration plus the sending device's address and status; those stored users are what
     * onPeersAvailable later resolves peers against.
     */
    private void setDnsSdResponseListeners() {
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            /* Callback includes:
             * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
             * record: TXT record data as a map of key/value pairs.
             * device: The device running the advertised service.
             */

            public void onDnsSdTxtRecordAvailable(
                    String fullDomain, Map record, WifiP2pDevice device) {
                Log.d(TAG, "DnsSdTxtRecord available -" + record.toString());

                //expect record._offlinechat._presence._tcp.local.
                if (fullDomain.equals("_offlinechat._presence._tcp.local.")) {

                    User user = new User();
                    user.setUserId((String) record.get("id"));
                    user.setName((String) record.get("username"));
                    user.setAboutMe((String) record.get("aboutme"));
                    user.setAddress(device.deviceAddress);
                    user.setStatus(device.status);
                    databaseManager.insertOrReplace(user);
                }

            }
        };

        // The service listener only logs; user data comes from the TXT listener.
        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
                Log.d(TAG, "onBonjourServiceAvailable " + instanceName);

                if (instanceName.endsWith("_offlinechat")) {
                    Log.d(TAG, "offlinechat:  " + device.toString());
                }
            }

        };
        application.getmP2pManager().setDnsSdResponseListeners(application.getmP2pChannel(), servListener, txtListener);

        // A generic service response listener is also set on the channel and only logs what
        // arrives.
        application.getmP2pManager().setServiceResponseListener(application.getmP2pChannel(),
                new WifiP2pManager.ServiceResponseListener() {
                    @Override
                    public void onServiceAvailable(int protocolType, byte[] responseData, WifiP2pDevice srcDevice) {
                        Log.d(TAG, "onServiceAvailable: protocolType: " + protocolType);
                        Log.d(TAG, "onServiceAvailable: responseData: " + responseData);
                        Log.d(TAG, "onServiceAvailable: srcDevice: " + srcDevice.deviceName);

                    }
                });
    }

    /**
     * A request built by newInstance with no arguments asks for all DNS-SD services; replies reach
     * the listeners set just before this call.
     */
    private void addServiceRequest(WifiP2pManager.Channel channel) {
        // After attaching listeners, create a service request and initiate
        // discovery.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        application.getmP2pManager().addServiceRequest(channel, serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "addServiceRequest success");
                    }

                    @Override
                    public void onFailure(int arg0) {
                        Log.d(TAG, "addServiceRequest failed: " + arg0);
                    }
                });
    }

    /**
     * Appends a [_username_] tag to the device name so other devices' receivers can recognise this
     * one. Renaming is skipped when there is no adapter, the name already contains [_ or no
     * username is stored, so the tag is written once and a later username change does not update
     * it.
     */
    private void setBluetoothDeviceName() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application.setBluetoothAdapter(bluetoothAdapter);
        //BluetoothName = deviceName [_"name"_]
        String usernameKey = pref.getString("USER_NAME_KEY");
        if(bluetoothAdapter!=null &&
                !bluetoothAdapter.getName().contains("[_") &&
                usernameKey != null &&
                !usernameKey.isEmpty()){
            bluetoothAdapter.setName(Installation.getDeviceName()
                    + " [_"+usernameKey+"_]");
            Log.d(TAG, "updating bluetooth device name");

        }
        
    }
}
