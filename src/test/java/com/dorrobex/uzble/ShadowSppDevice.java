/*
 * Makes a device's insecure RFCOMM socket come from the same call as its secure one, so tests
 * reach the module's socket.
 */
package com.dorrobex.uzble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The remote device: its insecure RFCOMM socket is Robolectric's shared shadow socket. */
@Implements(BluetoothDevice.class)
public class ShadowSppDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Delegating here means tests that call the secure method with the module's UUID get the
        // socket the module writes to.
        return createRfcommSocketToServiceRecord(uuid);
    }
}
