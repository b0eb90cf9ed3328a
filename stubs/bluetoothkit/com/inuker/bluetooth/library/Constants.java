/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
}
