/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library.search;

public class SearchRequest {
    /** How long one LE scan lasts, in milliseconds. */
    public final int leDuration;

    private SearchRequest(int leDuration) {
        this.leDuration = leDuration;
    }

    public static class Builder {
        private int leDuration = 10000;

        /**
         * Each call replaces the scan; BluetoothKit queues another.
         */
        public Builder searchBluetoothLeDevice(int duration) {
            leDuration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(leDuration);
        }
    }
}
