/*
 * Simulates the box through Robolectric's Bluetooth shadows. The constructor enables the adapter,
 * names the device at MAC and installs an interceptor. When the app opens GATT, connected builds
 * service ff12 and wraps the app's callback, so every write is recorded, possibly refused, and
 * then answered through push on the notify characteristic. Static helpers build frames of the form
 * 23 23 CMD LEN BODY BCC 24, together with status and location bodies. The RFCOMM helpers feed and
 * drain the message socket through its shadow streams. push and outOfReach depend on connected
 * having run.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.support;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYBle_MessageTool;

/**
 * Plays the box through Robolectric's Bluetooth shadows: advertises on the LE scanner, offers service
 * ff12 (write ff13, notify ff14), records every frame the app writes and answers as the box does.
 */
public class Box {
    public static final String MAC = "11:22:33:44:55:66";
    /**
     * Each UUID is a 16-bit id placed on the Bluetooth base UUID; 2902 is the standard client
     * characteristic configuration descriptor.
     */
    private static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff13-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    /** Firmware version in status frames; null plays an old 301 box that reports none. */
    public String version;
    /**
     * Sent as byte 13 of the long status body only; the short 301 form has no battery.
     */
    public int battery = 80;
    /** Answers by command byte: the frames the box sends back when the app writes that command. */
    public final Map<Integer, Function<byte[], byte[][]>> answers = new HashMap<>();
    /** Commands whose writes the box refuses. */
    public final Set<Integer> refused = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Filled on the app's GATT callback thread and read by the test thread, hence the synchronized
     * wrapper.
     */
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Both fields are set inside the connection interceptor and read from other threads, so they
     * are volatile.
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /**
     * Set only in connected; push before a connection has nothing to notify with.
     */
    private BluetoothGattCharacteristic notify;

    public Box(String name, String version) {
        this.version = version;
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        // Makes the app's createBond call report success; the bond state itself changes only in
        // bonded.
        shadowOf(device).setCreatedBond(true);
        // Robolectric calls connected when the app connects GATT to this device.
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // Each of these commands is answered by one frame with the same command byte f[2] and an
        // empty body.
        for (int cmd : new int[]{0x05, 0x06, 0x0B, 0x0F, 0x10, 0x17}) {
            answers.put(cmd, f -> new byte[][]{frame(f[2], new byte[0])});
        }
        // 0x0E is answered with a fixed 15-byte ASCII body.
        answers.put(0x0E, f -> new byte[][]{frame(0x0E, "860000100115488".getBytes(StandardCharsets.US_ASCII))});
        answers.put(0x21, f -> new byte[][]{frame(0x21, new byte[]{1})});
    }

    // ---------------- radio ----------------

    /** One advertisement; the app lists a box from its second sighting on. */
    public void advertise() {
        // The callback list is copied first, because a callback that stops the scan would change
        // the shadow's list during iteration.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // Each sighting carries RSSI -45, no scan record and the current elapsed time.
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -45, SystemClock.elapsedRealtimeNanos()));
        }
    }

    public void bonded() {
        // The bond state is set before the broadcast, so receivers that query the device read
        // BOND_BONDED.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /**
     * Builds the service layout the app expects and puts a recording wrapper in front of the app's
     * callback.
     */
    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The descriptor is writable so that the app can enable notifications on ff14.
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        // Without this, setCharacteristicNotification on the shadow gatt does not succeed for
        // ff14.
        shadow.allowCharacteristicNotification(notify);
        // The app's callback is saved before it is replaced, so the wrapper can forward every
        // event to it.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned so that later writes to the same characteristic leave the recorded frame
                // unchanged.
                byte[] f = c.getValue().clone();
                written.add(f);
                // A refused write is still recorded, but the app sees GATT_FAILURE and no answer
                // follows.
                if (refused.contains(f[2] & 0xFF)) {
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                // The write result reaches the app before any answer frame, matching a box that
                // replies after the write.
                app.onCharacteristicWrite(g, c, status);
                Function<byte[], byte[][]> answer = answers.get(f[2] & 0xFF);
                if (answer != null) {
                    for (byte[] reply : answer.apply(f)) {
                        push(reply);
                    }
                }
            }
        });
        // Drives the connection state change through the wrapper to the app.
        shadow.notifyConnection(MAC);
    }

    /** The box goes out of reach: the link drops. */
    public void outOfReach() {
        // Requires an earlier connection; gatt is null until connected runs.
        shadowOf(gatt).notifyDisconnection(MAC);
    }

    /** The box sends one notification. */
    public void push(byte[] frame) {
        notify.setValue(frame);
        // Delivered synchronously on the caller's thread, with the same bytes also stored as the
        // characteristic value.
        app.onCharacteristicChanged(gatt, notify, frame);
    }

    /** Every frame written with the given command byte, oldest first. */
    public List<byte[]> written(int cmd) {
        List<byte[]> list = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, otherwise a concurrent add could
        // break the loop.
        synchronized (written) {
            for (byte[] f : written) {
                if ((f[2] & 0xFF) == cmd) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** The body of a frame the app wrote. */
    public static String body(byte[] frame) {
        // The length comes from byte 3 as unsigned, so a body of "1234" has f[3] = 4 and is taken
        // from bytes 4 to 7.
        return new String(frame, 4, frame[3] & 0xFF, StandardCharsets.US_ASCII);
    }

    // ---------------- frames ----------------

    public static byte[] frame(int cmd, byte[] body) {
        byte[] f = new byte[body.length + 6];
        f[0] = 0x23;
        f[1] = 0x23;
        f[2] = (byte) cmd;
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        byte bcc = 0;
        for (int i = 0; i < f.length - 2; i++) {
            bcc ^= f[i];
        }
        f[f.length - 2] = bcc;
        f[f.length - 1] = 0x24;
        return f;
    }

    /** A reply whose result the app reads from [3], the place of the length byte, with [4] after it. */
    public static byte[] reply(int cmd, int third, int fourth) {
        // A 7-byte frame whose bytes 3 and 4 are overwritten and whose checksum at 5 is
        // recomputed; reply(0x20, 2, 0) gives 23 23 20 02 00 22 24.
        byte[] f = frame(cmd, new byte[]{0});
        f[3] = (byte) third;
        f[4] = (byte) fourth;
        f[5] = (byte) (f[0] ^ f[1] ^ f[2] ^ f[3] ^ f[4]);
        return f;
    }

    /** 0x01 status: signal, satellite link, phone state, signal-to-noise, SIM state (1 ok, 2 none). */
    public byte[] status(int signal, boolean linked, int phoneState, int snr, int sim) {
        if (version == null) {
            // The 6-byte old form: signal, link, phone state and SNR, then two zero bytes.
            return frame(0x01, new byte[]{(byte) signal, (byte) (linked ? 1 : 0), (byte) phoneState, (byte) snr, 0, 0});
        }
        // Bytes 4 and 5 stay zero; version needs at least 6 ASCII characters, and any characters
        // beyond 6 are dropped.
        byte[] body = new byte[14];
        body[0] = (byte) signal;
        body[1] = (byte) (linked ? 1 : 0);
        body[2] = (byte) phoneState;
        body[3] = (byte) snr;
        body[6] = (byte) sim;
        System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, body, 7, 6);
        body[13] = (byte) battery;
        return frame(0x01, body);
    }

    /** 0x02 location east/north, in degrees. */
    public static byte[] location(double longitude, double latitude) {
        byte[] body = new byte[16];
        // Degrees become rounded microdegrees, for example 116.397128 becomes 116397128, written
        // big-endian at bytes 1 to 4, with latitude at 5 to 8.
        int lng = (int) Math.round(longitude * 1000000);
        int lat = (int) Math.round(latitude * 1000000);
        for (int i = 0; i < 4; i++) {
            body[1 + i] = (byte) (lng >> (24 - 8 * i));
            body[5 + i] = (byte) (lat >> (24 - 8 * i));
        }
        // Bytes 9 to 13 are fixed values, and bytes 0, 14 and 15 stay zero.
        body[9] = '1';
        body[10] = '2';
        body[11] = '3';
        body[12] = 0x11;
        body[13] = 7;
        return frame(0x02, body);
    }

    // ---------------- RFCOMM ----------------

    /** Robolectric hands out one shared RFCOMM socket; the box accepts a new one for each connection. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        /** How many more RFCOMM sockets fail to be created, as with a busy adapter. */
        public static int socketFailures;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (socketFailures > 0) {
                socketFailures--;
                throw new IOException("socket not created");
            }
            // A fresh socket per call, so each connection gets its own shadow streams.
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** The socket of the app's message channel, once it is open. */
    public static BluetoothSocket messageSocket() {
        // Reads the singleton's private syBle_messageTool field by reflection, returning null
        // until the tool has a connected socket.
        try {
            Field f = SYBleSingMangerUtils.class.getDeclaredField("syBle_messageTool");
            f.setAccessible(true);
            SYBle_MessageTool tool = (SYBle_MessageTool) f.get(SYBleSingMangerUtils.sharedCenter());
            return tool == null || tool.socket == null || !tool.socket.isConnected() ? null : tool.socket;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A frame the box sends on the message channel: 23 23 CMD LEN(BE16) DATA. */
    public static void send(BluetoothSocket socket, int cmd, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // The length is 16-bit big-endian, so {0, k} gives 00 02; no checksum or trailer is added.
        f.write(new byte[]{0x23, 0x23, (byte) cmd, (byte) (data.length >> 8), (byte) data.length});
        f.write(data);
        // Bytes written to this feeder are what the app reads from the socket.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write(f.toByteArray());
        out.flush();
    }

    /** Reads what the app wrote on the message channel, waiting up to the given time for it while the app runs. */
    public static byte[] read(BluetoothSocket socket, int atLeast, long millis) throws IOException, InterruptedException {
        // The sink returns the bytes the app wrote to the socket.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        // Stops once atLeast bytes have arrived or the time runs out; it can return fewer on
        // timeout, or more if extra bytes were already available.
        while (got.size() < atLeast && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                byte[] buf = new byte[in.available()];
                got.write(buf, 0, in.read(buf));
            } else {
                // Idling the main looper and sleeping let both the app's main thread and its
                // background writers make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        }
        return got.toByteArray();
    }
}
