/*
 * Stand-in for the phone's Bluetooth radio, under Robolectric: Robolectric's adapter shadow as it
 * is, with a name as a phone's adapter has (the model's), and the socket it listens on kept so that
 * a run can connect another phone to it (ShadowBluetoothServerSocket.deviceConnected).
 */
package com.torvetia.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowBluetoothRadio extends ShadowBluetoothAdapter {
    private static BluetoothServerSocket listeningSocket;

    /** The socket the app listens on last. */
    public static BluetoothServerSocket getListeningSocket() {
        return listeningSocket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        listeningSocket = null;
    }

    @Implementation
    @Override
    protected String getName() {
        String name = super.getName();
        return name != null ? name : Build.MODEL;
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        listeningSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        return listeningSocket;
    }
}
