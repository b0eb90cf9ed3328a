/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
