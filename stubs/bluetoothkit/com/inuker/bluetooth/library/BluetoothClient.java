/*
 * Stand-in for the BluetoothKit library (com.inuker.bluetooth.library), which no registry here serves.
 * Only the members this app calls; the work is handed on to android.bluetooth.
 * As with the real library, the state is shared by every BluetoothClient of the process, every
 * response and listener runs on the main thread, and a device counts as connected once its
 * services are discovered.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

public class BluetoothClient {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final Map<String, Connection> connections = new HashMap<>();
    private static final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private static final List<BluetoothBondListener> bondListeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver bondReceiver;
    private static ScanCallback scanCallback;
    private static SearchResponse searchResponse;
    private static Runnable searchEnd;

    private final Context context;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // ---------------- search ----------------

    public void search(SearchRequest request, final SearchResponse response) {
        final BluetoothLeScanner scanner = adapter() == null ? null : adapter().getBluetoothLeScanner();
        if (scanner == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    response.onSearchCanceled();
                }
            });
            return;
        }
        synchronized (BluetoothClient.class) {
            stopScan();
            searchResponse = response;
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (searchResponse == response) {
                                // The result carries only the device, whereas BluetoothKit also
                                // fills in the RSSI and scan record from the scan.
                                response.onDeviceFounded(new SearchResult(result.getDevice()));
                            }
                        }
                    });
                }
            };
            searchEnd = new Runnable() {
                @Override
                public void run() {
                    synchronized (BluetoothClient.class) {
                        if (searchResponse != response) {
                            return;
                        }
                        stopScan();
                    }
                    response.onSearchStopped();
                }
            };
            scanner.startScan(scanCallback);
            // Runs one BLE scan of leDuration and then stops, whereas BluetoothKit runs each task
            // of the request in turn, including repeated BLE scans and classic searches.
            MAIN.postDelayed(searchEnd, request.leDuration);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
            }
        });
    }

    public void stopSearch() {
        final SearchResponse canceled;
        synchronized (BluetoothClient.class) {
            canceled = searchResponse;
            stopScan();
        }
        if (canceled != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    canceled.onSearchCanceled();
                }
            });
        }
    }

    private static void stopScan() {
        if (scanCallback != null && adapter() != null && adapter().getBluetoothLeScanner() != null) {
            adapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
        if (searchEnd != null) {
            MAIN.removeCallbacks(searchEnd);
        }
        scanCallback = null;
        searchResponse = null;
        searchEnd = null;
    }

    // ---------------- bonding and the adapter ----------------

    public int getBondState(String mac) {
        return adapter() == null ? BluetoothDevice.BOND_NONE : adapter().getRemoteDevice(mac).getBondState();
    }

    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        bondListeners.add(listener);
        synchronized (BluetoothClient.class) {
            if (bondReceiver != null) {
                return;
            }
            bondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (device == null) {
                        return;
                    }
                    for (BluetoothBondListener l : bondListeners) {
                        l.onBondStateChanged(device.getAddress(), state);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(bondReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(bondReceiver, filter);
            }
        }
    }

    public boolean closeBluetooth() {
        return adapter() != null && adapter().disable();
    }

    // ---------------- connection ----------------

    public int getConnectStatus(String mac) {
        synchronized (connections) {
            Connection c = connections.get(mac);
            return c != null && c.ready ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list == null) {
                list = new ArrayList<>();
                statusListeners.put(mac, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private static void broadcastStatus(final String mac, final int status) {
        final List<BleConnectStatusListener> list;
        synchronized (statusListeners) {
            List<BleConnectStatusListener> l = statusListeners.get(mac);
            list = l == null ? new ArrayList<BleConnectStatusListener>() : new ArrayList<>(l);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectStatusListener l : list) {
                    l.onConnectStatusChanged(mac, status);
                }
            }
        });
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection old;
        Connection c = new Connection(mac, options, response);
        synchronized (connections) {
            old = connections.put(mac, c);
        }
        if (old != null) {
            old.close();
        }
        c.open(context);
    }

    public void disconnect(String mac) {
        Connection c;
        synchronized (connections) {
            c = connections.remove(mac);
        }
        if (c != null) {
            c.close();
        }
    }

    // ---------------- GATT operations ----------------

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection c = connection(mac);
        if (c == null) {
            post(response, REQUEST_FAILED);
            return;
        }
        c.enqueue(c.new NotifyOp(service, character, response));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        writeWithType(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        writeWithType(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, response);
    }

    private void writeWithType(String mac, UUID service, UUID character, byte[] value, int type, BleWriteResponse response) {
        Connection c = connection(mac);
        if (c == null) {
            post(response, REQUEST_FAILED);
            return;
        }
        c.enqueue(c.new WriteOp(service, character, value, type, response));
    }

    public void requestMtu(String mac, int mtu, final BleMtuResponse response) {
        Connection c = connection(mac);
        if (c == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(REQUEST_FAILED, null);
                }
            });
            return;
        }
        c.enqueue(c.new MtuOp(mtu, response));
    }

    private static Connection connection(String mac) {
        synchronized (connections) {
            Connection c = connections.get(mac);
            return c != null && c.ready ? c : null;
        }
    }

    private static void post(final BleWriteResponse response, final int code) {
        if (response == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    private static void post(final BleNotifyResponse response, final int code) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    /** One GATT link with its queue: GATT runs one operation at a time. */
    private static class Connection extends BluetoothGattCallback {
        final String mac;
        final BleConnectOptions options;
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        volatile boolean ready;
        boolean closed;
        int connectTries;
        int discoverTries;
        final LinkedList<Op> queue = new LinkedList<>();
        Op running;
        final Map<String, BleNotifyResponse> notifies = new HashMap<>();
        private Context context;
        private final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                retryOrFail();
            }
        };
        private final Runnable discoverTimeout = new Runnable() {
            @Override
            public void run() {
                discover();
            }
        };

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.connectResponse = response;
        }

        void open(Context context) {
            this.context = context;
            BluetoothDevice device = adapter().getRemoteDevice(mac);
            MAIN.postDelayed(connectTimeout, options.connectTimeout);
            BluetoothGatt g = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            synchronized (this) {
                if (gatt == null) {
                    gatt = g;
                }
            }
        }

        synchronized void close() {
            closed = true;
            ready = false;
            MAIN.removeCallbacks(connectTimeout);
            MAIN.removeCallbacks(discoverTimeout);
            queue.clear();
            notifies.clear();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private void retryOrFail() {
            BluetoothGatt old;
            synchronized (this) {
                if (closed || ready) {
                    return;
                }
                old = gatt;
                gatt = null;
            }
            if (old != null) {
                old.close();
            }
            if (connectTries++ < options.connectRetry) {
                open(context);
            } else {
                fail();
            }
        }

        private void fail() {
            synchronized (connections) {
                if (connections.get(mac) == this) {
                    connections.remove(mac);
                }
            }
            synchronized (this) {
                closed = true;
            }
            MAIN.removeCallbacks(connectTimeout);
            final BleConnectResponse r = connectResponse;
            connectResponse = null;
            if (r != null) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        r.onResponse(REQUEST_FAILED, null);
                    }
                });
            }
        }

        private void discover() {
            BluetoothGatt g;
            synchronized (this) {
                if (closed || ready || gatt == null) {
                    return;
                }
                g = gatt;
            }
            if (discoverTries++ > options.serviceDiscoverRetry) {
                retryOrFail();
                return;
            }
            MAIN.removeCallbacks(discoverTimeout);
            MAIN.postDelayed(discoverTimeout, options.serviceDiscoverTimeout);
            if (!g.discoverServices()) {
                MAIN.removeCallbacks(discoverTimeout);
                MAIN.post(discoverTimeout);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (this) {
                if (closed) {
                    return;
                }
                if (gatt == null) {
                    gatt = g;
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                MAIN.removeCallbacks(connectTimeout);
                discoverTries = 0;
                discover();
            } else if (ready) {
                synchronized (connections) {
                    if (connections.get(mac) == this) {
                        connections.remove(mac);
                    }
                }
                close();
                broadcastStatus(mac, STATUS_DISCONNECTED);
            } else {
                MAIN.removeCallbacks(connectTimeout);
                retryOrFail();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (closed || ready) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                discover();
                return;
            }
            MAIN.removeCallbacks(discoverTimeout);
            ready = true;
            final BleConnectResponse r = connectResponse;
            connectResponse = null;
            // The profile handed to the connect response holds no services, whereas BluetoothKit
            // builds it from the discovered services.
            final BleGattProfile profile = new BleGattProfile();
            if (r != null) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        r.onResponse(REQUEST_SUCCESS, profile);
                    }
                });
            }
            broadcastStatus(mac, STATUS_CONNECTED);
        }

        void enqueue(Op op) {
            synchronized (this) {
                queue.add(op);
                if (running != null) {
                    return;
                }
            }
            next();
        }

        private void next() {
            Op op;
            synchronized (this) {
                if (running != null || queue.isEmpty() || closed) {
                    return;
                }
                op = queue.removeFirst();
                running = op;
            }
            if (!op.start(gatt)) {
                done(op, false, null);
            }
        }

        void done(Op op, boolean ok, Object data) {
            synchronized (this) {
                if (running != op) {
                    return;
                }
                running = null;
            }
            op.finish(ok, data);
            next();
        }

        private BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            Op op = running;
            if (op instanceof WriteOp) {
                done(op, status == BluetoothGatt.GATT_SUCCESS, null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            Op op = running;
            if (op instanceof NotifyOp) {
                done(op, status == BluetoothGatt.GATT_SUCCESS, null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Op op = running;
            if (op instanceof MtuOp) {
                done(op, status == BluetoothGatt.GATT_SUCCESS, mtu);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            changed(c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            changed(c, value);
        }

        private void changed(BluetoothGattCharacteristic c, byte[] value) {
            final UUID service = c.getService() == null ? null : c.getService().getUuid();
            final UUID character = c.getUuid();
            final BleNotifyResponse r;
            synchronized (this) {
                r = notifies.get(service + "/" + character);
            }
            if (r == null || value == null) {
                return;
            }
            final byte[] copy = value.clone();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    r.onNotify(service, character, copy);
                }
            });
        }

        abstract class Op {
            /** Starts the operation; false when it could not start. */
            abstract boolean start(BluetoothGatt g);

            abstract void finish(boolean ok, Object data);
        }

        class WriteOp extends Op {
            final UUID service;
            final UUID character;
            final byte[] value;
            final int type;
            final BleWriteResponse response;

            WriteOp(UUID service, UUID character, byte[] value, int type, BleWriteResponse response) {
                this.service = service;
                this.character = character;
                this.value = value;
                this.type = type;
                this.response = response;
            }

            @Override
            boolean start(BluetoothGatt g) {
                BluetoothGattCharacteristic c = find(service, character);
                if (c == null) {
                    return false;
                }
                c.setWriteType(type);
                c.setValue(value);
                return g.writeCharacteristic(c);
            }

            @Override
            void finish(boolean ok, Object data) {
                post(response, ok ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
        }

        class NotifyOp extends Op {
            final UUID service;
            final UUID character;
            final BleNotifyResponse response;

            NotifyOp(UUID service, UUID character, BleNotifyResponse response) {
                this.service = service;
                this.character = character;
                this.response = response;
            }

            @Override
            boolean start(BluetoothGatt g) {
                BluetoothGattCharacteristic c = find(service, character);
                if (c == null || !g.setCharacteristicNotification(c, true)) {
                    return false;
                }
                synchronized (Connection.this) {
                    notifies.put(service + "/" + character, response);
                }
                BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                if (d == null) {
                    // 没有 CCC 描述符的特征值: 本地打开通知即可
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            done(NotifyOp.this, true, null);
                        }
                    });
                    return true;
                }
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return g.writeDescriptor(d);
            }

            @Override
            void finish(boolean ok, Object data) {
                if (!ok) {
                    synchronized (Connection.this) {
                        notifies.remove(service + "/" + character);
                    }
                }
                post(response, ok ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
        }

        class MtuOp extends Op {
            final int mtu;
            final BleMtuResponse response;

            MtuOp(int mtu, BleMtuResponse response) {
                this.mtu = mtu;
                this.response = response;
            }

            @Override
            boolean start(BluetoothGatt g) {
                return g.requestMtu(mtu);
            }

            @Override
            void finish(final boolean ok, final Object data) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        response.onResponse(ok ? REQUEST_SUCCESS : REQUEST_FAILED, ok ? (Integer) data : null);
                    }
                });
            }
        }
    }
}
