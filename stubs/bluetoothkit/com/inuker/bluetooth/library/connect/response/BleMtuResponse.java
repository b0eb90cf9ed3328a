/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer data);
}
