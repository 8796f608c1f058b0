/*
 * Stand-in for the phone's Wi-Fi Direct radio, under Robolectric (whose own WifiP2pManager shadow
 * throws on the calls that go through the channel's listener map). It answers those calls at once
 * through their listeners, and knows only what a run gives it: the peers that requestPeers hands
 * on, and the DNS-SD TXT records that discoverServices finds.
 */
package com.torvetia.device;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
    private static final List<WifiP2pDevice> peers = new ArrayList<>();
    private static final List<Object[]> txtRecords = new ArrayList<>();
    private static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;

    /** The peers in range from now on. */
    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    /** A service that the next service discoveries find. */
    public static void addTxtRecord(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
        txtRecords.add(new Object[]{fullDomain, record, device});
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        txtRecords.clear();
        txtRecordListener = null;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // WifiP2pManager posts its callbacks to the channel's looper and takes a null listener.
        // This answers at once on the calling thread, and a null listener throws.
        listener.onSuccess();
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info,
            WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
            WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
            WifiP2pManager.DnsSdServiceResponseListener serviceListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // The service listener is ignored, so no DNS-SD service response is ever reported, only
        // TXT records.
        txtRecordListener = txtListener;
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
        // Every stored record is reported on each discovery, whatever service requests were added.
        for (Object[] txtRecord : txtRecords) {
            if (txtRecordListener != null) {
                txtRecordListener.onDnsSdTxtRecordAvailable((String) txtRecord[0],
                        (Map<String, String>) txtRecord[1], (WifiP2pDevice) txtRecord[2]);
            }
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
    }
}
