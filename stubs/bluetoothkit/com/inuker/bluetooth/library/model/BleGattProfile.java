/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library.model;

/** Handed to the connect response once the device's services are found; the app reads nothing of it. */
public class BleGattProfile {
}
