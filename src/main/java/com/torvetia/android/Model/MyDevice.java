/*
 * Wraps the WifiP2pDevice given at construction and hands that same reference back from getDevice.
 */
package com.torvetia.android.Model;

import android.net.wifi.p2p.WifiP2pDevice;

public class MyDevice {
    private WifiP2pDevice device;

    public MyDevice(WifiP2pDevice connectedPeer) {
        device = connectedPeer;
    }

    public WifiP2pDevice getDevice() {
        return device;
    }
}
