/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {
    public final int connectRetry;
    public final int connectTimeout;
    public final int serviceDiscoverRetry;
    public final int serviceDiscoverTimeout;

    private BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
    }

    public static class Builder {
        private int connectRetry = 0;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry = 0;
        private int serviceDiscoverTimeout = 30000;

        public Builder setConnectRetry(int retry) {
            connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            serviceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
