/*
 * Process-wide application object. On start it builds the Dagger component, injects its own
 * preferences, starts Fabric with Answers and Crashlytics, then starts ConnectionService. It also
 * holds Wi-Fi P2P and Bluetooth state (manager, channel, peer list, group info, connected and
 * server flags, own address) that other components store and read through setters and getters.
 * startSocketServer and startSocketClient pass requests to ConnectionService's handler as
 * messages, and feature flags are read from OfflineSharedPref.
 */
package com.torvetia.android.Application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.torvetia.android.Constant.Constants;
import com.torvetia.android.Service.ConnectionService;
import com.torvetia.android.Store.OfflineSharedPref;
import com.torvetia.android.Util.Log;
import com.torvetia.db.User;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class OfflineApplication extends Application {

    private static final String TAG = "OfflineApplication";
    /**
     * Assigned in onCreate and null before then.
     */
    private AppComponent appComponent;

    @Inject
    OfflineSharedPref pref;

    /**
     * device and p2pInfo stay null until their setters run; getDeviceName returns an empty string
     * while device is null.
     */
    private WifiP2pDevice device = null;
    private WifiP2pInfo p2pInfo = null;
    private WifiP2pManager mP2pMan;
    private WifiP2pManager.Channel mP2pChannel;
    private String mMyAddr;

    private boolean p2pConnected;
    private boolean isServer = false;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Package-private and returned as-is by getPeers, so whoever fills the peer list edits this
     * object, and getConnectedPeer scans whatever it holds at that moment.
     */
    List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();

    @Override
    public void onCreate() {
        super.onCreate();

        // The component must exist and inject pref before anything reads pref, as isP2pEnabled and
        // isWifiDirectMode do. The service is started only after injection.
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        appComponent.inject(this);

        initializeFabric();
        startConnectionService();
    }

    private void startConnectionService() {
        Log.d(TAG, "starting connection service...");
        // Start Connection Service for background connections
        Intent serviceIntent = new Intent(this, ConnectionService.class);
        startService(serviceIntent);
    }

    private void initializeFabric() {
        Fabric.with(this, new Answers(), new Crashlytics());
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public boolean isP2pEnabled() {
        String value =  pref.getString("P2P_ENABLED_KEY");
        // Only "1", ignoring surrounding whitespace, counts as enabled: " 1 " gives true, while
        // "true" or a missing value gives false.
        return value != null && "1".equals(value.trim());
    }

    public void startSocketServer(User msgMe) {
        // Needs ConnectionService.getInstance() to be set, or this throws; MSG_STARTSERVER
        // carries a User, MSG_STARTCLIENT a host name string.
        Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
        msg.what = Constants.MSG_STARTSERVER;
        msg.obj = msgMe;
        ConnectionService.getInstance().getHandler().sendMessage(msg);
    }

    /**
     * Takes the same handler path as startSocketServer, with the host name string as msg.obj.
     */
    public void startSocketClient(String hostname) {
        Log.d(TAG, "startSocketClient : client connect to group owner : " + hostname);
        Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
        msg.what = Constants.MSG_STARTCLIENT;
        msg.obj = hostname;
        ConnectionService.getInstance().getHandler().sendMessage(msg);
    }

    /**
     * Scans every peer and keeps the last one whose status is CONNECTED. Peers [A available, B
     * connected, C connected] give C, and no connected peer gives null. Each peer's name and
     * status text is logged along the way.
     */
    public WifiP2pDevice getConnectedPeer() {
        WifiP2pDevice connectedDevice = null;
        for(WifiP2pDevice d : mPeers) {
            Log.d(TAG, "getConnectedPeer : device : " + d.deviceName + " status: " + ConnectionService.getDeviceStatus(d.status));
            if (d.status == WifiP2pDevice.CONNECTED) {
                connectedDevice = d;
            }
        }

        return connectedDevice;
    }

    public void setMyAddr(String s) {
        mMyAddr = s;
    }

    public WifiP2pManager getmP2pManager() {
        return mP2pMan;
    }

    public void setP2PManager(WifiP2pManager manager) {
        this.mP2pMan = manager;
    }

    public WifiP2pManager.Channel getmP2pChannel() {
        return mP2pChannel;
    }

    public void setP2PChannel(WifiP2pManager.Channel channel) {
        this.mP2pChannel = channel;
    }

    public List<WifiP2pDevice> getPeers() {
        return mPeers;
    }

    public WifiP2pInfo getP2pInfo() {
        return p2pInfo;
    }

    public void setP2pInfo(WifiP2pInfo p2pInfo) {
        this.p2pInfo = p2pInfo;
    }

    public boolean isServer() {
        return isServer;
    }

    public void setIsServer(boolean isServer) {
        this.isServer = isServer;
    }

    public boolean isP2pConnected() {
        return p2pConnected;
    }

    public void setP2pConnected(boolean p2pConnected) {
        this.p2pConnected = p2pConnected;
    }

    public WifiP2pDevice getDevice() {
        return device;
    }

    public void setDevice(WifiP2pDevice device) {
        this.device = device;
    }

    public String getDeviceName() {
        return device != null ? device.deviceName : "";
    }

    public String getMyAddress() {
        return mMyAddr;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public boolean isWifiDirectMode() {
        // Reads WIFI_DIRECT_MODE_KEY as a boolean; what an absent key gives depends on
        // OfflineSharedPref.getBoolean.
        return pref.getBoolean("WIFI_DIRECT_MODE_KEY");
    }
}
