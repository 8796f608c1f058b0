/*
 * Stand-in for a Bluetooth phone nearby, under Robolectric: Robolectric's device shadow as it is,
 * with its insecure RFCOMM socket the same one that it hands out for the secure kind, so that a
 * run can reach it through createRfcommSocketToServiceRecord and play the other side.
 */
package com.torvetia.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothRadioDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
