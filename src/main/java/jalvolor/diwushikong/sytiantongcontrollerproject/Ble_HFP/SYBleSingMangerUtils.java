/*
 * Runs one BLE link between the phone and a box found by name: it scans, bonds, connects, enables
 * notifications, writes framed commands to one characteristic and parses notification frames into
 * public fields. Work starts at sharedCenter() and then initAndFindBle or connectBle. From there
 * the bond listener and the connection-status listener take over. On connect, the MAC is saved in
 * SharedPreferences and a repeating 0x0B frame starts. Each notification then goes through
 * analsisy, which updates state and sends follow-up requests. The three frame senders read the
 * saved MAC, require SYSingleManger's connectBLE_flg, and build frames in order on one
 * single-thread executor. A disconnect resets the state through initTianTongInfo.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.inuker.bluetooth.library.BluetoothClient;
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
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.SYBle_MessageTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYHttpUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLocalSP;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;

import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

/**
 * Keeps both the link state and the latest values reported by the box on the one shared instance,
 * so callers read public fields after the callbacks fire rather than receiving the values as
 * return values.
 */
public class SYBleSingMangerUtils {

    //服务
    private final UUID SERVICE_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    //写入
    private final UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000ff13-0000-1000-8000-00805f9b34fb");

    //Notify
    private final UUID CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb");
    /**
     * Progress dialog: created in initAndFindBle, shown by the connect methods only if it already
     * exists, and dismissed on any connection-status change or when bonding drops to none.
     */
    private KProgressHUD hud;
    /**
     * Created by initBle from contextNow. isBondEd and stopFindBle check it for null, and the
     * connect methods call initBle first when it is null; the other paths use it directly.
     */
    BluetoothClient mClient;
    /**
     * Last context handed to initAndFindBle or a connect method. SharedPreferences, the message
     * tool, the network check and toasts all read it, so it must be set before the first
     * notification arrives.
     */
    Context contextNow;


    /**
     * The single shared instance, created lazily by sharedCenter.
     */
    private static SYBleSingMangerUtils instance;

    /**
     * Checks for null once outside and once inside the class lock, so only the first caller
     * creates the instance and every later call returns that same object.
     */
    public static SYBleSingMangerUtils sharedCenter() {
        if (instance == null) {
            synchronized (SYBleSingMangerUtils.class) {
                if (instance == null) {
                    instance = new SYBleSingMangerUtils();
                }
            }
        }
        return instance;
    }


    /**
     * Starts a 10 s BLE scan and collects devices whose name contains the stbox text or "Sbox".
     * Results reach the caller through onFindBleBlock, and lookBle fires when the scan stops.
     */
    public void initAndFindBle(Context ct, String stbox, OnFindBleBlock onFindBleBlock) {
        contextNow = ct;
        // A fresh list for each call, so repeated sightings are matched only within this one scan.
        ArrayList<SYFindBleModel> deviceList = new ArrayList<>();
        // If a dialog is already showing, it is replaced by a new one that is shown at once.
        // Otherwise a new dialog is only created, and it is shown later by connectBle when
        // isShowHud is true.
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
            hud = KProgressHUD.create(ct);
            hud.show();
        } else {
            hud = KProgressHUD.create(ct);
        }
        // initBle builds the client from contextNow, which is why contextNow is assigned above
        // before this check.
        if (mClient == null) {
            initBle();
        }

        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(10000)   // 扫描BLE设备10s
                .build();

        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Devices with no advertised name are skipped before the name filter, so
                // getName().contains never runs on null.
                if (device != null && device.device != null && device.device.getName() != null) {
                    if (device.device.getName().contains(stbox) || device.device.getName().contains("Sbox")) {

                        // Sighting time is stored in whole seconds since the epoch. For example, 1
                        // 700 000 123 456 ms becomes 1 700 000 123.
                        long foundTime = System.currentTimeMillis() / 1000;
                        SYFindBleModel model = new SYFindBleModel();
                        model.searchResult = device;
                        model.time = foundTime;

                        // A result equal to one already in the list replaces that entry, which
                        // refreshes its time; a new result is appended.
                        if (getSearchResult_Number(model, deviceList) == -1) {
                            deviceList.add(model);
                        } else {
                            int index = getSearchResult_Number(model, deviceList);
                            if (index != -1) {
                                deviceList.set(index, model);
                            }
                            if (onFindBleBlock != null) {
                                onFindBleBlock.addBle(model);
                            }
                        }
                    }
                }
            }

            @Override
            public void onSearchStopped() {
                // Fires when the 10 s scan ends on its own.
                if (onFindBleBlock != null) {
                    onFindBleBlock.lookBle();
                }
            }

            @Override
            public void onSearchCanceled() {
                // A cancelled scan also tells the client to stop searching.
                stopFindBle();
            }
        });
    }

    /**
     * Does nothing when no client has been created yet.
     */
    public void stopFindBle() {
        if (mClient != null) {
            mClient.stopSearch();
        }
    }

    /**
     * Linear search using SearchResult.equals; returns the first matching index, or -1 when
     * nothing matches or the list is empty. For example, with a match in the third entry it
     * returns 2.
     */
    private int getSearchResult_Number(SYFindBleModel syFindBleModel, ArrayList<SYFindBleModel> deviceList) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (syFindBleModel.searchResult.equals(deviceList.get(i).searchResult)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns -1 when no client exists yet, 1 when the MAC is bonded, and 0 otherwise, including
     * while bonding is still in progress.
     */
    public int isBondEd(String mac, Context ct) {
        if (mClient == null) {
            return -1;
        } else {
            if (mClient.getBondState(mac) == BluetoothDevice.BOND_BONDED) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Fired only on the special-model path of the bond listener, after the MAC has been stored and
     * the client rebuilt.
     */
    public interface OnBindFinshedBlock {
        void callBack();
    }

    public OnBindFinshedBlock onBindFinshedBlock;

    /**
     * Each call replaces mClient with a new BluetoothClient and registers a new bond listener on
     * it. The listener finishes the connect that connectBle started by calling createBond.
     */
    public void initBle() {
        mClient = new BluetoothClient(contextNow);
        mClient.registerBluetoothBondListener(new BluetoothBondListener() {
            @Override
            public void onBondStateChanged(String mac, int bondState) {
                // Only bond events for the MAC that connectBle asked to bond are handled; all
                // others are ignored.
                if (mac.equals(boundIngMac)) {
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        SYSingleManger.sharedCenter().isloadingBLE_flg = true;
                        String Phone = Build.MODEL;
                        // Because && binds tighter than ||, this is true when the model equals
                        // either of the two strings. Those phones store the MAC and stop here
                        // instead of connecting.
                        if (Phone != null && Phone.equals("BVL-AN16") || Phone != null && Phone.equals("REA-AN00")) {
                            // The MAC is saved before the client is rebuilt so that a later
                            // connectBle can compare against it; closeBluetooth is then called on
                            // the fresh client.
                            loaclSP_write(contextNow, boundIngMac);
                            initBle();
                            mClient.closeBluetooth();
                            if (onBindFinshedBlock != null) {
                                onBindFinshedBlock.callBack();
                            }
                        } else {
                            // On other phones the connect is retried now that the bond exists, so
                            // connectBle gets past its bond checks this time.
                            connectBle(mac, contextNow, true);
                        }
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                        if (hud != null && hud.isShowing()) {
                            hud.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * MAC of the device whose bond was last requested; empty until connectBle calls createBond.
     */
    private String boundIngMac = "";

    /**
     * Connects to a MAC in stages: it checks the adapter, makes sure a bond exists (requesting one
     * and returning if not), reuses a live link, tears down any link tracked in preferences, then
     * registers the status listener and connects. Success is reported later by
     * mBleConnectStatusListener, not by this method.
     */
    public void connectBle(String mac, Context ct, boolean isShowHud) {
        contextNow = ct;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // With Bluetooth switched off, it returns without any callback and only clears the
            // loading flag.
            if (!mBluetoothAdapter.isEnabled()) {
                SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                return;
            }
            if (mClient == null) {
                initBle();
            }
            if (isShowHud) {
                if (hud != null && !hud.isShowing()) {
                    hud.show();
                }
            }
            // While bonding is already running it returns; the bond listener resumes the connect
            // once bonding finishes.
            if (mClient.getBondState(mac) == BluetoothDevice.BOND_BONDING) {
                return;
            }
            // An unbonded device is bonded first. The MAC is recorded so the bond listener
            // recognises the event, and the connect continues from there.
            if (mClient.getBondState(mac) != BluetoothDevice.BOND_BONDED) {
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
                bluetoothDevice.createBond();
                boundIngMac = mac;
                return;
            }
            // If the link is already up and the shared flag agrees, the caller is told it is
            // connected and no new connect is started.
            if (mClient.getConnectStatus(mac) == BluetoothProfile.STATE_CONNECTED && SYSingleManger.sharedCenter().connectBLE_flg) {
                if (onConnectStateBlock != null) {
                    onConnectStateBlock.connectState(true, mac);
                }
                return;
            }

            // Reads the MAC saved on the last successful connect; it is "" when none is saved.
            String nowMac = loaclSP_readMAC(ct);
            // Reconnecting to the same device disconnects it and resets all device state first, so
            // the old listener registration and stale values are gone before the new attempt.
            if (nowMac.equals(mac)) {
                unregisterConnectStatusListener(mac);
            }
            // A different saved device is disconnected and the preferences are cleared, so the
            // saved MAC is rewritten only when the new link connects.
            if (!mac.equals("") && !nowMac.equals("") && !nowMac.equals(mac)) {
                unregisterConnectStatusListener(nowMac);
                removeMACSP(ct);
            }
            // The listener is registered before connect so the first status change of this attempt
            // is delivered to it.
            mClient.registerConnectStatusListener(mac, mBleConnectStatusListener);
            BleConnectOptions options = new BleConnectOptions.Builder()
                    .setConnectRetry(3)   // 连接如果失败重试3次
                    .setConnectTimeout(30000)   // 连接超时30s
                    .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                    .setServiceDiscoverTimeout(20000)  // 发现服务超时20s
                    .build();

            // The response is ignored; connection success and failure are handled through the
            // status listener registered above.
            mClient.connect(mac, options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {

                }
            });
        }
    }

    /**
     * Same sequence as connectBle but without the bonding checks, so it connects straight away
     * even if no bond exists.
     */
    public void connectBle_home(String mac, Context ct, boolean isShowHud) {
        contextNow = ct;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                return;
            }
            if (mClient == null) {
                initBle();
            }
            if (isShowHud) {
                if (hud != null && !hud.isShowing()) {
                    hud.show();
                }
            }
            // Same shortcut as in connectBle: a live link is reported as connected without
            // reconnecting.
            if (mClient.getConnectStatus(mac) == BluetoothProfile.STATE_CONNECTED && SYSingleManger.sharedCenter().connectBLE_flg) {
                if (onConnectStateBlock != null) {
                    onConnectStateBlock.connectState(true, mac);
                }
                return;
            }
            // Saved-MAC handling matches connectBle: the same device is reset before reconnecting,
            // and a different one is disconnected and the preferences cleared.
            String nowMac = loaclSP_readMAC(ct);
            if (nowMac.equals(mac)) {
                unregisterConnectStatusListener(mac);
            }
            if (!mac.equals("") && !nowMac.equals("") && !nowMac.equals(mac)) {
                unregisterConnectStatusListener(nowMac);
                removeMACSP(ct);
            }
            mClient.registerConnectStatusListener(mac, mBleConnectStatusListener);
            BleConnectOptions options = new BleConnectOptions.Builder()
                    .setConnectRetry(3)   // 连接如果失败重试3次
                    .setConnectTimeout(30000)   // 连接超时30s
                    .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                    .setServiceDiscoverTimeout(20000)  // 发现服务超时20s
                    .build();

            mClient.connect(mac, options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {

                }
            });
        }
    }

    /**
     * Uses commit, which writes synchronously, so worker threads started right after this call
     * already read the new MAC.
     */
    private void loaclSP_write(Context cxt, String mac) {
        SharedPreferences mySharedPreferences = cxt.getSharedPreferences("Jalvolor_STbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("mac", mac);
        editor.commit();
    }

    /**
     * Returns "" when no MAC is saved; the senders treat an empty value as "no device" and drop
     * the frame.
     */
    public String loaclSP_readMAC(Context cxt) {
        SharedPreferences mySharedPreferences = cxt.getSharedPreferences("Jalvolor_STbox", Context.MODE_PRIVATE);
        return mySharedPreferences.getString("mac", "");
    }

    /**
     * clear() empties every key in this preferences file, not only the MAC, and apply updates
     * memory at once while writing to disk in the background.
     */
    public void removeMACSP(Context cxt) {
        SharedPreferences preferences = cxt.getSharedPreferences("Jalvolor_STbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("mac");
        editor.clear();
        editor.apply();
    }

    //蓝牙状态监听
    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // The dialog is dismissed on every status change, whether the link connected or
            // dropped.
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            if (status == STATUS_CONNECTED) {
                // MTU and notifications are requested first so that replies to the frames sent
                // below can be received.
                changeMTU(mac);
                notifyCharacteristic(mac);
                // The MAC is saved and connectBLE_flg is set before the 0x0B loop starts, because
                // sendData_301BK_block returns early when the flag is false and its worker reads
                // the MAC from preferences.
                loaclSP_write(contextNow, mac);
                SYSingleManger.sharedCenter().connectBLE_flg = true;
                SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                // An empty body gives a 6-byte frame: three header bytes, length 0, the check byte
                // and the trailer.
                byte[] code = new byte[0];
                sendData_301BK_block(code);
                // selectBluetoothDevice is set only for a well-formed address; connectBleMessage
                // needs it to open the message socket.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
                    SYSingleManger.sharedCenter().selectBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
                    SYSingleManger.sharedCenter().miBluetoothDevice =  mBluetoothAdapter.getRemoteDevice("70:BB:E9:96:50:6E");
                }
                if (onConnectStateBlock != null) {
                    onConnectStateBlock.connectState(true, mac);
                }
            } else if (status == STATUS_DISCONNECTED) {
                // On disconnect all loading and connect flags are cleared. initTianTongInfo then
                // resets every value reported by the box before listeners are told, so they never
                // see stale data.
                SYSingleManger.sharedCenter().connectBLE_flg = false;
                SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                SYSingleManger.sharedCenter().isloadingTT_flg = false;
                initTianTongInfo();
                if (onConnectStateBlock != null) {
                    onConnectStateBlock.connectState(false, mac);
                }
            }
        }
    };

    /**
     * Unsigned value of byte 4 from the last 0x01 status frame.
     */
    public int tiantongStateNumber = 0;
    /**
     * Latitude and longitude in degrees, updated only by 0x02 frames with a valid fix and positive
     * values; otherwise the previous values stay.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Raw integer coordinates before scaling by 0.000001.
     */
    public int longitudeNumber = 0;
    public int latitudeNumber = 0;
    /**
     * Hemisphere letters, set only from byte 16 of 0x02 frames and only when the version check at
     * level 5 passes.
     */
    public String longitudeTypeStr = "";
    public String latitudeTypeStr = "";
    /**
     * Unsigned byte 17 of 0x02 frames, read when the version check at level 9 passes.
     */
    public int satellite_Number = 0;
    /**
     * Unsigned byte 18 of 0x02 frames; the value 5 makes the login report send the WIFI flag as
     * true.
     */
    public int isNottiantong_e1004 = 0;
    public boolean error_701Flg = false;
    /**
     * Filled from a 0x0E reply; while it is empty, every full status frame asks for it again.
     */
    public String imei = "";
    public String bleVerison = "";
    /**
     * Each non-empty notification is handed to analsisy as one whole frame; nothing joins frames
     * that are split across notifications.
     */
    private void notifyCharacteristic(String mac) {
        mClient.notify(mac, SERVICE_UUID, CHARACTERISTIC_NOTIFY_UUID, new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (value != null && value.length > 0) {
                    analsisy(value);
                }
            }
        });
    }



    /**
     * Writes without response and ignores the result, so sendData_code gets no success or failure
     * signal.
     */
    private void writeCharacteristic(String mac, byte[] code) {
        mClient.writeNoRsp(mac, SERVICE_UUID, CHARACTERISTIC_WRITE_UUID, code, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }

    /**
     * Resets all box state (which also closes the message socket), then disconnects the MAC and
     * removes the shared status listener for it. That removal keeps a later registration for the
     * same MAC from stacking a second listener.
     */
    public void unregisterConnectStatusListener(String mac) {
        initTianTongInfo();
        mClient.disconnect(mac);
        if (mBleConnectStatusListener != null) {
            mClient.unregisterConnectStatusListener(mac, mBleConnectStatusListener);
        }
    }

    /**
     * Fired with true when a link comes up or is already up, and with false on disconnect.
     */
    public interface OnConnectStateBlock {
        void connectState(boolean isConnected, String mac);
    }

    public OnConnectStateBlock onConnectStateBlock;


    /**
     * Names the commands. The command byte for each value is set in the switch statements below:
     * sendData_code maps 10 of these 22 values and sendData_testCode_block maps 21, every one
     * except Code_s7cSOSNum_Enum.
     */
    public enum CodeEnum {
        Code_tiantongState_Enum,
        Code_latlng_Enum,
        Code_SOS_Enum,
        Code_phoneState_Enum,
        Code_callPhone_Enum,
        Code_discallPhone_Enum,
        Code_message_Enum,
        Code_testNetWork_Enum,
        Code_testPin_Enum,
        Code_testRestar_Enum,
        Code_testStar301_Enum,
        Code_testStop301_Enum,
        Code_testSettingPhone_Enum,
        Code_testImei_Enum,
        Code_testpush_Enum,
        Code_teststarAndroidIIS_Enum,
        Code_test122_Enum,
        Code_changeBleName_Enum,
        Code_getBleVerison_Enum,
        Code_s7cSOSNum_Enum,
        Code_upDataMCU_Enum,
        Code_mcuFlsh_Enum,
    }

    /**
     * Single worker thread, so frames are built and handed to the client in the order they were
     * submitted.
     */
    ExecutorService executorService_sendCode = Executors.newSingleThreadExecutor();

    /**
     * Set by a 0x0b notification and consumed by the success path of the 0x0B loop, which stops
     * that loop once.
     */
    boolean wsHomeStar_301 = false;
    /**
     * Queues a frame for one of the 10 codes it maps and writes it without response. Any other
     * code builds no header and sends nothing.
     */
    public void sendData_code(final CodeEnum codeEnum, final byte[] body) {
        // The flag is checked here and again on the worker, because the link can drop between
        // queueing and running.
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            return;
        }
        // While an MCU upgrade state is set, only the upgrade command may pass.
        if (upDataMcuState != 0&&codeEnum!= CodeEnum.Code_upDataMCU_Enum) {
            return;
        }
        // The Thread is used only as a Runnable: the executor calls its run() on the single worker
        // and never starts it as a thread of its own.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The MAC is read from preferences rather than passed in, so frames always go to
                // the last device that connected.
                String mac = loaclSP_readMAC(contextNow);
                if (!SYSingleManger.sharedCenter().connectBLE_flg || mac.length() <= 0) {
                    return;
                }
                byte[] header = null;
                switch (codeEnum) {
                    case Code_tiantongState_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x01;
                        break;
                    case Code_latlng_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x02;
                        break;
                    case Code_SOS_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x03;
                        break;
                    case Code_phoneState_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x04;
                        break;
                    case Code_callPhone_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x05;
                        break;
                    case Code_discallPhone_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x06;
                        break;
                    case Code_message_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x07;
                        break;
                    case Code_testNetWork_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x08;
                        break;
                    case Code_testImei_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0E;
                        break;
                    case Code_s7cSOSNum_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x1A;
                        break;
                }
                // Worked example with a 2-byte body: the array has 3+1+2+2 = 8 bytes. Bytes 0–2
                // hold the header, byte 3 holds 2, bytes 4–5 hold the body, byte 6 is the check
                // byte over bytes 0–5, and byte 7 is 0x24.
                if (header != null) {
                    // 帧: 头(3) + 长度(1) + 数据 + BCC(1) + 0x24
                    byte[] frame = new byte[header.length + 1 + body.length + 2];
                    // The cast keeps only the low 8 bits, so a body of 300 bytes would record 44
                    // here.
                    frame[header.length] = (byte) body.length;
                    System.arraycopy(header, 0, frame, 0, header.length);
                    if (body.length > 0) {
                        System.arraycopy(body, 0, frame, header.length + 1, body.length);
                    }
                    frame[header.length + 1 + body.length + 1] = 0x24;
                    // The check byte is computed by SYAddBCCUtils.bcc over every byte before it,
                    // so it must be written after the header, length and body are in place.
                    byte[] bccBytes = new byte[header.length + 1 + body.length];
                    System.arraycopy(frame, 0, bccBytes, 0, bccBytes.length);
                    byte BCCByte = SYAddBCCUtils.bcc(bccBytes);
                    frame[header.length + 1 + body.length] = BCCByte;
                    writeCharacteristic(mac, frame);
                }
            }
        });
        executorService_sendCode.execute(thread);
    }

    /**
     * Like sendData_code, but it covers 21 codes and uses a write with response, so
     * onSendTestCodeBlock reports the write result. It reports false at once when not connected.
     * During an upgrade, when no MAC is saved, or for the unmapped code it returns without calling
     * back.
     */
    public void sendData_testCode_block(final CodeEnum codeEnum, final byte[] body, final OnSendTestCodeBlock onSendTestCodeBlock) {
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            if (onSendTestCodeBlock != null) {
                onSendTestCodeBlock.callBack(false);
            }
            return;
        }
        if (upDataMcuState != 0&&codeEnum!= CodeEnum.Code_upDataMCU_Enum) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String mac = loaclSP_readMAC(contextNow);
                if (!SYSingleManger.sharedCenter().connectBLE_flg || mac.length() <= 0) {
                    return;
                }
                byte[] header = null;
                switch (codeEnum) {
                    case Code_tiantongState_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x01;
                        break;
                    case Code_latlng_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x02;
                        break;
                    case Code_SOS_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x03;
                        break;
                    case Code_phoneState_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x04;
                        break;
                    case Code_callPhone_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x05;
                        break;
                    case Code_discallPhone_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x06;
                        break;
                    case Code_message_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x07;
                        break;
                    case Code_testNetWork_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x08;
                        break;
                    case Code_testPin_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x09;
                        break;
                    case Code_testRestar_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0A;
                        break;
                    case Code_testStar301_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0B;
                        break;
                    case Code_testStop301_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0C;
                        break;
                    case Code_testSettingPhone_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0D;
                        break;
                    case Code_testImei_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0E;
                        break;
                    case Code_testpush_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x0F;
                        break;
                    case Code_teststarAndroidIIS_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x10;
                        break;
                    case Code_test122_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x17;
                        break;
                    case Code_changeBleName_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x18;
                        break;
                    case Code_getBleVerison_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x19;
                        break;
                    // The upgrade state becomes 1 as soon as this frame is built, before the write
                    // completes. From then on every other send is refused until a reset.
                    case Code_upDataMCU_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x20;
                        upDataMcuState = 1;
                        break;
                    case Code_mcuFlsh_Enum:
                        header = new byte[3];
                        header[0] = 0x23;
                        header[1] = 0x23;
                        header[2] = 0x21;
                        break;
                }
                if (header != null) {
                    // 帧: 头(3) + 长度(1) + 数据 + BCC(1) + 0x24
                    byte[] frame = new byte[header.length + 1 + body.length + 2];
                    frame[header.length] = (byte) body.length;
                    System.arraycopy(header, 0, frame, 0, header.length);
                    if (body.length > 0) {
                        System.arraycopy(body, 0, frame, header.length + 1, body.length);
                    }
                    frame[header.length + 1 + body.length + 1] = 0x24;
                    byte[] bccBytes = new byte[header.length + 1 + body.length];
                    System.arraycopy(frame, 0, bccBytes, 0, bccBytes.length);
                    byte BCCByte = SYAddBCCUtils.bcc(bccBytes);
                    frame[header.length + 1 + body.length] = BCCByte;
                    // Result code 0 means the write succeeded; any other code reports false.
                    mClient.write(mac, SERVICE_UUID, CHARACTERISTIC_WRITE_UUID, frame, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            boolean okFlg = true;
                            if (code != 0) {
                                okFlg = false;
                            }
                            if (onSendTestCodeBlock != null) {
                                onSendTestCodeBlock.callBack(okFlg);
                            }
                        }
                    });
                }
            }
        });
        executorService_sendCode.execute(thread);
    }

    /**
     * Sends the 0x0B frame and, after each write, waits one second and sends it again. The loop
     * ends once a 0x0b notification has set wsHomeStar_301, when the connect flag drops, or when
     * any upgrade state is set.
     */
    public void sendData_301BK_block(final byte[] body) {
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            return;
        }
        // Unlike the other senders, this one has no exception for the upgrade command: any nonzero
        // state stops the loop.
        if (upDataMcuState != 0) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String mac = loaclSP_readMAC(contextNow);
                if (!SYSingleManger.sharedCenter().connectBLE_flg || mac.length() <= 0) {
                    return;
                }
                byte[] header = new byte[3];
                header[0] = 0x23;
                header[1] = 0x23;
                // The same command byte that sendData_testCode_block uses for
                // Code_testStar301_Enum.
                header[2] = 0x0B;
                if (header != null) {
                    // 帧: 头(3) + 长度(1) + 数据 + BCC(1) + 0x24
                    byte[] frame = new byte[header.length + 1 + body.length + 2];
                    frame[header.length] = (byte) body.length;
                    System.arraycopy(header, 0, frame, 0, header.length);
                    if (body.length > 0) {
                        System.arraycopy(body, 0, frame, header.length + 1, body.length);
                    }
                    frame[header.length + 1 + body.length + 1] = 0x24;
                    byte[] bccBytes = new byte[header.length + 1 + body.length];
                    System.arraycopy(frame, 0, bccBytes, 0, bccBytes.length);
                    byte BCCByte = SYAddBCCUtils.bcc(bccBytes);
                    frame[header.length + 1 + body.length] = BCCByte;

                    mClient.write(mac, SERVICE_UUID, CHARACTERISTIC_WRITE_UUID, frame, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            if (code == 0) {
                                // The delay runs on a new thread so the client's callback thread
                                // is not blocked for a second.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                            // The flag is cleared as it is read, so one 0x0b reply
                                            // stops exactly one running loop and leaves the next
                                            // loop free to run.
                                            if (wsHomeStar_301) {
                                                wsHomeStar_301 = false;
                                            } else {
                                                sendData_301BK_block(body);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            } else {
                                // On a failed write this waits on a thread of its own, not the
                                // library's callback thread, and then retries. Unlike the success
                                // path, there is no stop flag here, so failures retry until the
                                // connect flag drops or an upgrade starts.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                            sendData_301BK_block(body);

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            }
                        }
                    });

                }
            }
        });
        executorService_sendCode.execute(thread);
    }


    /**
     * Queues an IMEI request only while imei is empty. It is called on each full status frame, so
     * requests repeat until a 0x0E reply fills the value.
     */
    private void sendGetImeiThread() {
        if (imei != null && imei.length() > 0 && !imei.equals("")) {
            return;
        }
        byte[] code = new byte[0];
        sendData_code(CodeEnum.Code_testImei_Enum, code);
    }

    /**
     * Set by a 0x10 notification; while false, every full status frame sends the 0x10 request
     * again.
     */
    boolean sendStarAndroidPCMFlg = false;

    /**
     * When the box version is known and passes the level-0 check, it waits 500 ms on a new thread
     * and then sends 0x10 with the body {0x01}. The write result is ignored.
     */
    private void sendStarAndroidPCM() {
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            return;
        }
        SYVisonTool syVisonTool = new SYVisonTool();
        if (sTbox_virsonNumber.length() > 0 && syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 0) && !sendStarAndroidPCMFlg) {
            Thread thread1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        byte[] code = new byte[]{(byte) 0x01};
                        sendData_testCode_block(CodeEnum.Code_teststarAndroidIIS_Enum, code, new OnSendTestCodeBlock() {
                            @Override
                            public void callBack(boolean isOk) {

                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread1.start();
        }
    }

    /**
     * STbox_301 is the value after a reset; a status frame of 15 bytes or more switches it to
     * STbox_701.
     */
    public enum STboxVirsonNumberEnum {
        STbox_301,
        STbox_701,
    }

    /**
     * Unsigned byte 6 of status frames.
     */
    public int phoneSate = 0;
    public int recvSSRI = 0;
    /**
     * Push-call state, read from byte 8 of status frames when the level-1 check fails and from
     * byte 6 of 0x12 frames when it passes.
     */
    public int ispushCallSate = 0;
    public String pushPhoneNumber = "";
    /**
     * Stays -1 until a status frame of at least 10 bytes supplies byte 9.
     */
    public int jalvolorPhoneCardN = -1;
    public int isSimCar = 0;
    /**
     * Six-character text from status bytes 11–16. Every version gate goes through it, so most
     * level checks depend on a full status frame having arrived first.
     */
    public String sTbox_virsonNumber = "";
    public STboxVirsonNumberEnum sTboxVirsonNumberEnum = STboxVirsonNumberEnum.STbox_301;
    public String pin_stbox = "";
    public boolean lowBatteryFlg = false;
    public int batteryNumber = 0;
    /**
     * Counts zero battery readings since the last reset; it is not cleared by non-zero readings.
     */
    public int battery0_time = 0;
    /**
     * When true, the message socket is reported unavailable and connectBleMessage does not open
     * it.
     */
    public boolean isIISPCMFlg = false;

    /**
     * Returns every value reported by the box to its starting state and clears the shared link
     * flags, so a later connection starts from scratch.
     */
    private void initTianTongInfo() {
        // The socket is closed first because closeBleMessage checks the version stored in
        // sTbox_virsonNumber, which is cleared below. Called after the clear, it would skip the
        // close.
        closeBleMessage();
        tiantongStateNumber = 0;
        latitude = 0;
        longitude = 0;
        latitudeNumber = 0;
        longitudeNumber = 0;
        longitudeTypeStr = "";
        latitudeTypeStr = "";

        phoneSate = 0;
        recvSSRI = 0;
        ispushCallSate = 0;
        pushPhoneNumber = "";
        imei = "";
        jalvolorPhoneCardN = -1;
        isSimCar = 0;
        sendStarAndroidPCMFlg = false;
        sTbox_virsonNumber = "";
        pin_stbox = "";
        imei = "";
        bleVerison = "";
        lowBatteryFlg = false;
        batteryNumber = 0;
        battery0_time = 0;
        sTboxVirsonNumberEnum = STboxVirsonNumberEnum.STbox_301;
        isLoading_jingdianBTFlg = false;
        isSOSMessageFlg = false;
        upDataMcuState = 0;
        s7cSOSNumber = "";
        notfy_mcu_updata_net = 0;
        satellite_Number = 0;
        isNottiantong_e1004 = 0;
        httpEndFlg = false;
        httpTime = 0;
        mcuFlishState = 0;
        error_701Flg = false;
        error_701NoCareFlg = false;
        bootErrorNumber = 0;
        sendMessageTimeOutFlg = false;
        // Clearing connectBLE_flg here makes every queued or running sender drop its frame when it
        // next checks the flag.
        SYSingleManger.sharedCenter().connectBLE_flg = false;
        SYSingleManger.sharedCenter().connectTT_flg = false;
        SYSingleManger.sharedCenter().selectBluetoothDevice = null;
        // The application object may not exist yet, hence the null check before the flag is set.
        if (SYSingleManger.sharedCenter().syApplication != null) {
            SYSingleManger.sharedCenter().syApplication.isOkShowPushFlg = true;
        }

    }

    /**
     * Fired on each 0x06 notification.
     */
    public interface OnPhoneGuaDuanBlock {
        void callBack();
    }

    /**
     * Fired after each full status frame and after each 0x08 frame.
     */
    public interface OnTianTongConnectBlock {
        void message_tiantongStateChange();
    }

    public interface OnFindBleBlock {
        void addBle(SYFindBleModel syFindBleModel);

        void lookBle();
    }

    /**
     * 每收到一帧设备数据都会回调,code 为该帧的命令字节.
     */
    public interface OnSendCodeBackOkBlock {
        void callBack(byte code);
    }

    /**
     * Receives true only when a write with response returns code 0.
     */
    public interface OnSendTestCodeBlock {
        void callBack(boolean isOk);
    }

    public OnPhoneGuaDuanBlock onPhoneGuaDuanBlock;
    public OnTianTongConnectBlock onTianTongConnectBlock;
    public OnSendCodeBackOkBlock onSendCodeBackOkBlock;
    public boolean isSOSMessageFlg = false;
    /**
     * Set to 1 when the upgrade frame is built, and to 2 or 3 by a 0x20 reply. The senders test
     * only for nonzero, so 2 and 3 also keep blocking until initTianTongInfo resets it to 0.
     */
    public int upDataMcuState = 0;//0升不了级.1:已经在升级了,不支持任何命令.2.升级完成.3升级失败
    public String s7cSOSNumber = "";
    /**
     * 0 means not yet checked (or the check failed), 1 means the server has a newer MCU build, and
     * 2 means it does not.
     */
    public int notfy_mcu_updata_net = 0;

    /**
     * Dispatches on byte 2 of a frame and reads fields at fixed offsets, with each field guarded
     * by a length check. Frames shorter than 3 bytes are dropped. Unknown types change nothing but
     * are still passed to onSendCodeBackOkBlock.
     */
    private void analsisy(byte[] headByte) {
        if (headByte.length < 3) {
            return;
        }
        // A signed byte widens to a signed int, but every case value here is below 0x80, so the
        // matching works unchanged.
        int type = headByte[2];
        switch (type) {
            case 0x01:
                // A status frame needs at least 8 bytes, because index 7 is read.
                if (headByte.length > 7) {
                    int isTiantongState;
                    byte isServerState;
                    int recvSSRI_add;
                    // Any well-formed status frame marks the BLE link as up and loading as
                    // finished.
                    SYSingleManger.sharedCenter().connectBLE_flg = true;
                    SYSingleManger.sharedCenter().isloadingBLE_flg = false;
                    // Masking with 0xFF reads the byte as 0–255, so 0xC8 gives 200 rather than
                    // -56.
                    isTiantongState = headByte[4] & 0xFF;
                    // A value of 1 in byte 5 marks the second link as connected; any other value
                    // marks it disconnected without touching its loading flag.
                    if (headByte[5] == 1) {
                        SYSingleManger.sharedCenter().connectTT_flg = true;
                        SYSingleManger.sharedCenter().isloadingTT_flg = false;
                    } else {
                        SYSingleManger.sharedCenter().connectTT_flg = false;
                    }

                    isServerState = headByte[6];

                    recvSSRI_add = headByte[7] & 0xFF;
                    // Counts consecutive status frames whose byte 4 and byte 7 both match the
                    // previous frame, resetting to 0 on any change. It stops at 501, because 500
                    // still passes the check and is incremented once more.
                    if (isTiantongState == tiantongStateNumber && recvSSRI_add == recvSSRI) {
                        if (bootErrorNumber <= 500) {
                            bootErrorNumber++;
                        }
                    } else {
                        bootErrorNumber = 0;
                    }
                    tiantongStateNumber = isTiantongState;
                    phoneSate = isServerState & 0xff;
                    recvSSRI = recvSSRI_add;
                    if (headByte.length >= 10) {
                        jalvolorPhoneCardN = headByte[9] & 0xff;
                    }
                    // Frames of 15 bytes or more mark the 701 layout. From 17 bytes the version
                    // text is read and the follow-up requests run on every such frame, each
                    // guarded so it repeats only until it gets its answer.
                    if (headByte.length >= 15) {
                        sTboxVirsonNumberEnum = STboxVirsonNumberEnum.STbox_701;
                        if (headByte.length >= 17) {
                            byte[] virson = new byte[6];
                            System.arraycopy(headByte, 11, virson, 0, 6);
                            String virsonstr = new String(virson);
                            // Version text containing "BX002" is stored as "S7B001", so every
                            // later version check treats that box as that version.
                            if (virsonstr.contains("BX002")){
                                sTbox_virsonNumber = "S7B001";
                            }else {
                                sTbox_virsonNumber = virsonstr;
                            }

                            sendStarAndroidPCM();
                            connectBleMessage();
                            sendGetImeiThread();
                            sendSOSPhonenUmber();
                            getNetModel_mcu();
                        }
                    }
                    // Older boxes, which fail the level-1 check, report the push-call state here
                    // in byte 8; newer boxes send it in 0x12 frames instead.
                    if (headByte.length >= 9 && !new SYVisonTool().isBig_minimumVersion(sTbox_virsonNumber, 1)) {
                        ispushCallSate = headByte[8] & 0xff;
                        SYSingleManger.sharedCenter().syApplication.pushCalling(ispushCallSate);
                    }

                    if (headByte.length >= 17) {
                        isSimCar = headByte[10] & 0xff;
                    }

                    //电池
                    if (headByte.length >= 18) {
                        byte batteryByte = headByte[17];

                        SYVisonTool syVisonTool = new SYVisonTool();
                        String virsonTypeStr = syVisonTool.getVisonType(sTbox_virsonNumber);
                        if (!virsonTypeStr.equals("S7T") && !syVisonTool.isS7TBox(sTbox_virsonNumber)) {
                            batteryNumber = batteryByte & 0xff;
                            // Values above 100 are clamped, except 0xFE. For example, 150 becomes
                            // 100, while 254 is kept as is.
                            if (batteryNumber > 100 && batteryNumber != 0xFE) {
                                batteryNumber = 100;
                            }
                            // A reading of exactly 1 always sets the low flag. Other readings
                            // clear it first, then may set it again under the level-5 rules below.
                            if (batteryNumber == 1) {
                                lowBatteryFlg = true;
                            } else {
                                lowBatteryFlg = false;
                                // For level-5 boxes, readings from 2 up to SYSingleManger's
                                // lowBatteryNumber count as low.
                                if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 5) && batteryNumber > 1 && batteryNumber <= SYSingleManger.sharedCenter().lowBatteryNumber) {
                                    lowBatteryFlg = true;
                                }
                                // The counter is tested before it is incremented, so the flag
                                // first turns on at the twelfth zero reading (counter 11 > 10). It
                                // stays on for later zeros until a reset.
                                if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 5) && batteryNumber == 0) {
                                    if (battery0_time > 10) {
                                        lowBatteryFlg = true;
                                    }
                                    battery0_time++;
                                }
                            }
                        }
                    }

                    if (onTianTongConnectBlock != null) {
                        onTianTongConnectBlock.message_tiantongStateChange();
                    }
                }
                break;
            case 0x02:
                // A location frame needs at least 13 bytes: byte 4 is the flag byte, bytes 5–8
                // hold longitude and bytes 9–12 hold latitude, all copied into latlng as offsets
                // 0, 1–4 and 5–8.
                if (headByte.length >= 13) {
                    byte[] latlng = new byte[9];
                    System.arraycopy(headByte, 4, latlng, 0, latlng.length);
                    // The last bit (bit 0) of the first location byte must be 0 for the fix to
                    // be used.
                    boolean isFixValid = SYbyteGBKUtils.bigPort_byteToBitArray(latlng[0])[7] == 0;
                    byte[] longi = new byte[4];
                    byte[] latti = new byte[4];
                    System.arraycopy(latlng, 1, longi, 0, longi.length);
                    System.arraycopy(latlng, latlng.length - 4, latti, 0, latti.length);
                    longitudeNumber = SYbyteGBKUtils.bigPort_bytesToInt2(longi, 0);
                    latitudeNumber = SYbyteGBKUtils.bigPort_bytesToInt2(latti, 0);

                    double a, b;
                    a = longitudeNumber;
                    b = latitudeNumber;
                    // Raw values are millionths of a degree; for example, 116397128 scales to
                    // 116.397128.
                    a = a * 0.000001;
                    b = b * 0.000001;
                    // Only a valid fix with both values positive replaces the stored coordinates;
                    // otherwise the previous ones are kept.
                    if (isFixValid && a > 0 && b > 0) {
                        // The pattern rounds to at most six decimal places and drops trailing
                        // zeros before the text is parsed back to a double.
                        DecimalFormat df = new DecimalFormat("#.######");
                        longitude = Double.parseDouble(df.format(a));
                        latitude = Double.parseDouble(df.format(b));
                    }

                    // Bytes 13–15 become the three-character text in pin_stbox.
                    if (headByte.length >= 16) {
                        byte[] pin = new byte[3];
                        System.arraycopy(headByte, 13, pin, 0, pin.length);
                        pin_stbox = new String(pin);
                    }

                    Log.e("TAG", "analsisy: ==========>>"+SYPrintBytesHexUtils.hexToHexstring(headByte)+headByte.length);
                    // Byte 16 picks the hemisphere pair. Values other than the four listed leave
                    // the previous letters unchanged.
                    if (headByte.length >= 17 && new SYVisonTool().isBig_minimumVersion(sTbox_virsonNumber, 5)) {
                        switch (headByte[16]) {
                            case 0x11:
                                longitudeTypeStr = "E";
                                latitudeTypeStr = "N";
                                break;
                            case 0x12:
                                longitudeTypeStr = "W";
                                latitudeTypeStr = "N";
                                break;
                            case 0x21:
                                longitudeTypeStr = "E";
                                latitudeTypeStr = "S";
                                break;
                            case 0x22:
                                longitudeTypeStr = "W";
                                latitudeTypeStr = "S";
                                break;
                        }
                    }
                    if (headByte.length >= 18 && new SYVisonTool().isBig_minimumVersion(sTbox_virsonNumber, 9)) {
                        satellite_Number = (headByte[17] & 0xff);
                        Log.e("TAG", "analsisy: ===========>>>"+satellite_Number);
                    }
                    if (headByte.length >= 19 && new SYVisonTool().isBig_minimumVersion(sTbox_virsonNumber, 11)) {
                        isNottiantong_e1004 = (headByte[18] & 0xff);
                    }
                    // For level-13 boxes that are not S7T, byte 19 equal to 2 sets error_701Flg
                    // and any other value clears it.
                    if (headByte.length >= 20) {
                        SYVisonTool syVisonTool = new SYVisonTool();
                        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 13)) {
                            if (!syVisonTool.isS7TBox(sTbox_virsonNumber)) {
                                if ((headByte[19] & 0xFF) == 2) {
                                    error_701Flg = true;
                                } else {
                                    error_701Flg = false;
                                }
                            }
                        }

                    }
                    // Every location frame may ask for the MCU flash state again, and it keeps
                    // asking until a 0x21 reply stores a nonzero state.
                    sendMCUFlshIsOk();

                    // Every location frame also sends a login report until one is sent while the
                    // second link is connected.
                    httpNetWork_userLogin();
                }
                break;
            case 0x10:
                // The reply to the 0x10 request stops sendStarAndroidPCM from sending it again.
                sendStarAndroidPCMFlg = true;
                break;
            case 0x20:
                // An upgrade reply ends state 1: byte 4 equal to 3 gives 3, anything else gives 2.
                // Byte 3 is passed to the callback as an unsigned number.
                if (headByte.length > 4) {
                    upDataMcuState = 2;
                    if (headByte[4] == 0x03) {
                        upDataMcuState = 3;
                    }
                    int number = (headByte[3] & 0xFF);
                    if (onUpDataFinshedStateBlock != null) {
                        onUpDataFinshedStateBlock.callBack(number);
                    }
                }
                break;
            case 0x21:
                if (headByte.length > 3) {
                    // Stores the unsigned byte 3; a nonzero value stops sendMCUFlshIsOk from
                    // asking again.
                    mcuFlishState = (headByte[3] & 0xFF);
                }
                break;
            case 0x12:
                // Needs at least 8 bytes. The push-call fields are read only when the level-1
                // check passes, which is the reverse of the status-frame case.
                if (headByte.length >= 8) {
                    SYVisonTool syVisonTool = new SYVisonTool();
                    if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 1)) {
                        byte ispush = headByte[6];
                        ispushCallSate = ispush & 0xff;
                        if (ispushCallSate == 1) {
                            byte phoneNumber_number_byte = headByte[7];
                            // Byte 7 gives the length of the number that starts at byte 8. Because
                            // the byte is signed, only 1–127 pass, and the length must fit in the
                            // bytes that remain; for example, a 20-byte frame allows up to 12.
                            if (phoneNumber_number_byte > 0 && phoneNumber_number_byte <= headByte.length - 8) {
                                byte[] phoneByte = new byte[phoneNumber_number_byte];
                                System.arraycopy(headByte, 8, phoneByte, 0, phoneByte.length);
                                String callNumber = new String(phoneByte);
                                // A number containing "FF" is replaced with a fixed placeholder
                                // text.
                                if (callNumber.contains("FF")) {
                                    callNumber = "未知来电号码";
                                }
                                pushPhoneNumber = callNumber;
                            }
                        } else {
                            // Any push state other than 1 clears the stored number.
                            pushPhoneNumber = "";
                        }
                        SYSingleManger.sharedCenter().syApplication.pushCalling(ispushCallSate);
                    }

                    if (headByte[5] == 1) {
                        Log.e("TAG", "analsisy: ==========>>>");
                        // The toast is posted to the main looper because this code runs on the
                        // client's callback thread and toasts are shown from the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SYSingleManger.sharedCenter().syApplication, contextNow.getString(R.string.reconnect_network), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Only a 1 sets this flag; nothing here clears it except initTianTongInfo.
                    if (headByte[4] == 1) {
                        error_701NoCareFlg = true;
                    }
                }


                break;
            case 0x0E:
                // Needs at least 20 bytes: the 15 bytes from index 4 become the IMEI text, decoded
                // with the platform default charset.
                if (headByte.length > 19) {
                    byte[] next = new byte[15];
                    System.arraycopy(headByte, 4, next, 0, 15);
                    String imeiStr = new String(next);
                    if (imeiStr.length() > 0) {
                        sharedCenter().imei = imeiStr;
                    } else {
                        sharedCenter().imei = "";
                    }
                }
                break;
            case 0x08:
                // Updates the second link's flags from byte 4 the same way status byte 5 does,
                // then notifies the listener.
                if (headByte.length > 4) {
                    if (headByte[4] == 1) {
                        SYSingleManger.sharedCenter().connectTT_flg = true;
                        SYSingleManger.sharedCenter().isloadingTT_flg = false;
                    } else {
                        SYSingleManger.sharedCenter().connectTT_flg = false;
                    }

                    if (onTianTongConnectBlock != null) {
                        onTianTongConnectBlock.message_tiantongStateChange();
                    }
                }
                break;
            case 0x1A:
                // Byte 3 is the length of the text that starts at byte 4. A length of 0 stores
                // "error", which counts as non-empty and so ends the SOS-number polling. Negative
                // lengths and lengths that do not fit leave the value unchanged.
                if (headByte.length > 3) {
                    byte headDataLength = headByte[3];
                    if (headDataLength == 0) {
                        s7cSOSNumber = "error";
                    } else if (headDataLength > 0 && headDataLength <= headByte.length - 4) {
                        byte[] messageData = new byte[headDataLength];
                        System.arraycopy(headByte, 4, messageData, 0, headDataLength);
                        String str = new String(messageData);
                        if (str.length() > 0) {
                            s7cSOSNumber = str;
                            Log.e("TAG", "analsisy: ============>>0x1A:=="+s7cSOSNumber );
                        } else {
                            s7cSOSNumber = "error";
                        }
                    }
                }
                break;
            case 0x06:
                if (onPhoneGuaDuanBlock != null) {
                    onPhoneGuaDuanBlock.callBack();
                }
                break;
            case 0x0b:
                // Ends the running 0x0B loop once and marks the second link as loading.
                wsHomeStar_301 = true;
                SYSingleManger.sharedCenter().isloadingTT_flg = true;
                break;
            case 0x19:
                // The version is the 18 bytes from index 4 and needs at least 22 bytes.
                if (headByte.length > 21) {
                    byte[] next = new byte[18];
                    System.arraycopy(headByte, 4, next, 0, 18);
                    String verisonStr = new String(next);
                    if (verisonStr.length() > 0) {
                        bleVerison = verisonStr;
                    }
                }
                break;
        }
        // Runs for every frame of 3 or more bytes, including unknown types, after that frame's
        // fields have been stored.
        if (onSendCodeBackOkBlock != null) {
            onSendCodeBackOkBlock.callBack((byte) type);
        }
    }


    /**
     * Prevents a second message-tool start while one is still connecting; cleared by that tool's
     * connect-state callback and by initTianTongInfo.
     */
    private boolean isLoading_jingdianBTFlg = false;


    /**
     * True only when the BLE link is up, isIISPCMFlg is false and the message tool's socket exists
     * and is connected.
     */
    public boolean isOkStateConnectMessage() {
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            return false;
        }
        if (isIISPCMFlg) {
            return false;
        }
        if (syBle_messageTool == null || syBle_messageTool.socket == null || !syBle_messageTool.socket.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Opens the message socket to selectBluetoothDevice for boxes that pass the level-2 check,
     * unless a socket is already connected or a start is still pending. Each full status frame
     * calls it, so a dropped socket is reopened on the next frame.
     */
    public void connectBleMessage() {
        if (!SYSingleManger.sharedCenter().connectBLE_flg) {
            return;
        }
        if (isIISPCMFlg) {
            return;
        }
        SYVisonTool syVisonTool = new SYVisonTool();
        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 2) && SYSingleManger.sharedCenter().selectBluetoothDevice != null && contextNow != null) {
            if (syBle_messageTool == null || syBle_messageTool.socket == null || !syBle_messageTool.socket.isConnected()) {
                if (isLoading_jingdianBTFlg) {
                    return;
                }
                isLoading_jingdianBTFlg = true;
                syBle_messageTool = new SYBle_MessageTool(SYSingleManger.sharedCenter().selectBluetoothDevice, contextNow);
                // Incoming messages are ignored here; only the connect-state result is used, to
                // allow the next attempt.
                syBle_messageTool.onBlock = new SYBle_MessageTool.OnBlock() {
                    @Override
                    public void callBack_message(String phonenumber, String message) {

                    }

                    @Override
                    public void callBack_connectState(boolean isOkFlg) {
                        isLoading_jingdianBTFlg = false;
                    }
                };
                syBle_messageTool.start();
            }
        }
    }

    private SYBle_MessageTool syBle_messageTool;

    /**
     * Closes the socket only for boxes that pass the level-2 check, which is why initTianTongInfo
     * calls it before clearing the version.
     */
    public void closeBleMessage() {
        SYVisonTool syVisonTool = new SYVisonTool();
        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 2)) {
            if (syBle_messageTool != null && syBle_messageTool.socket != null) {
                syBle_messageTool.closeSocket();
            }
        }
    }

    /**
     * Returns true when the PDU was handed to a connected socket, and false without calling
     * onSendMessageBlockN otherwise.
     */
    public boolean sendMessagePDU(String pduStr, final SYBle_MessageTool.OnSendMessageBlock onSendMessageBlockN) {
        SYVisonTool syVisonTool = new SYVisonTool();
        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 2)) {
            if (syBle_messageTool != null && syBle_messageTool.socket != null && syBle_messageTool.socket.isConnected()) {
                syBle_messageTool.sendMessage(pduStr, onSendMessageBlockN);
                return true;
            }
        }
        return false;
    }

    public boolean sendMessageTimeOutFlg = false;

    /**
     * Installs the log listener only when the socket is usable; otherwise the call is ignored.
     */
    public void onBlock_logInfo701(SYBle_MessageTool.OnLogInfo_701 onLogInfo_701) {
        if (!isOkStateConnectMessage()) {
            return;
        }
        syBle_messageTool.onLogInfo_701 = onLogInfo_701;
    }

    /**
     * Sends the start or stop log command through the socket; it does nothing unless the socket is
     * usable.
     */
    public void sendLogInfo701_sendOrColse(boolean isStarFlg) {
        if (!isOkStateConnectMessage()) {
            return;
        }
        if (isStarFlg) {
            syBle_messageTool.sendStarLog();
        } else {
            syBle_messageTool.sendColseLog();
        }
    }

    /**
     * Passes the text command through the socket only when the socket is usable.
     */
    public void sendLogCode701_AT(String atCode) {
        if (!isOkStateConnectMessage()) {
            return;
        }
        syBle_messageTool.sendAt(atCode);
    }

    /**
     * Hands the file and progress callback straight to the message tool, with no state check of
     * its own.
     */
    public void sendUpData(File file, OnLoadNumberBlcok onLoadNumberBlcok) {
        syBle_messageTool.sendUpData(file, onLoadNumberBlcok);
    }


    /**
     * Requests the SOS number, then starts a new polling thread 2 s later. Polling continues until
     * s7cSOSNumber is non-empty, and "error" counts as non-empty.
     */
    public void sendGetS7CSOSNumberThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (s7cSOSNumber != null && s7cSOSNumber.length() > 0 && !s7cSOSNumber.equals("")) {

                } else {
                    byte[] code = new byte[0];
                    sendData_code(CodeEnum.Code_s7cSOSNum_Enum, code);
                    try {
                        Thread.sleep(2000);
                        sendGetS7CSOSNumberThread();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }



    /**
     * For level-7 boxes, when a locally saved SOS number exists and differs from the box's, one
     * thread writes it after 1 s. A second thread asks for the current number at once and starts
     * polling after 1.5 s, so the stored value ends up reflecting the box's reply.
     */
    private void sendSOSPhonenUmber() {
        SYVisonTool syVisonTool = new SYVisonTool();
        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 7)) {
            SYLocalSP syLocalSP = new SYLocalSP();
            String loclSP_sosNumber = syLocalSP.getLoclSP_sosNumber(contextNow);
            if (loclSP_sosNumber.length() > 0 && s7cSOSNumber != null && !loclSP_sosNumber.equals(s7cSOSNumber)) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            byte[] code = loclSP_sosNumber.getBytes();
                            sendData_testCode_block(CodeEnum.Code_testSettingPhone_Enum, code, new OnSendTestCodeBlock() {
                                @Override
                                public void callBack(boolean isOk) {

                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                Thread thread1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] code = new byte[0];
                        sendData_code(CodeEnum.Code_s7cSOSNum_Enum, code);
                        try {
                            Thread.sleep(1500);
                            sendGetS7CSOSNumberThread();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread1.start();
            }
        }
    }
    public interface OnUpDataFinshedStateBlock {
        void callBack(int numberVue);
    }
    public OnUpDataFinshedStateBlock onUpDataFinshedStateBlock;

    public interface OnLoadNumberBlcok {
        void callBack(int number, boolean flg);
    }
    public int mcuFlishState = 0;

    public boolean error_701NoCareFlg = false;

    public int bootErrorNumber = 0;

    /**
     * For level-12 boxes, asks for the MCU flash state while mcuFlishState is still 0; the write
     * result is ignored.
     */
    private void sendMCUFlshIsOk() {
        SYVisonTool syVisonTool = new SYVisonTool();
        if (syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 12)) {
            if (mcuFlishState == 0) {
                byte[] code = new byte[0];
                sendData_testCode_block(CodeEnum.Code_mcuFlsh_Enum, code, new OnSendTestCodeBlock() {
                    @Override
                    public void callBack(boolean isOk) {

                    }
                });
            }
        }
    }


    /**
     * Asks the server once per connection whether a newer MCU build exists for this box type. It
     * leaves 0 in place if the request fails, so the next full status frame tries again.
     */
    private void getNetModel_mcu() {
        if (notfy_mcu_updata_net > 0) {
            return;
        }
        // The early returns cover: no version yet, a type outside the six handled prefixes, a box
        // failing the level-4 check, and no network.
        if (sTbox_virsonNumber.length() <= 0) {
            return;
        }
        String file_name = sTbox_virsonNumber + ".bin";
        if (file_name.length() <= 0) {
            return;
        }
        SYVisonTool syVisonTool = new SYVisonTool();
        String visonType = syVisonTool.getVisonType(sTbox_virsonNumber);
        if (visonType.length() <= 0) {
            return;
        }
        String v_type = "";
        if (visonType.equals("S7T")) {
            v_type = "stbox";
        }
        if (visonType.equals("S7B")) {
            v_type = "sbox";
        }
        if (visonType.equals("S7C")) {
            v_type = "scbox";
        }
        //S7D
        if (visonType.equals("S7D")) {
            v_type = "sdbox";
        }
        //S7H
        if (visonType.equals("S7H")) {
            v_type = "shbox";
        }
        //S7W
        if (visonType.equals("S7W")) {
            v_type = "swbox";
        }
        if (v_type.length() <= 0) {
            return;
        }


        if (!syVisonTool.isBig_minimumVersion(sTbox_virsonNumber, 4)) {
            return;
        }

        int version_nowNumber = syVisonTool.getVisonNumber(sTbox_virsonNumber);
        if (!isNetworkAvailable()) {
            return;
        }
        SYHttpUtils syHttpUtils = new SYHttpUtils();
        syHttpUtils.lookVrison("mcu", v_type, new SYHttpUtils.OnLookVrisonBlock() {
            @Override
            public void callBack(boolean isOkFlg, SYHttpUtils.VrisonModel vrisonModel) {
                if (isOkFlg) {
                    // A strictly greater server number marks an update as available; an equal or
                    // lower one marks it as not needed.
                    int version_netWorkNumber = syVisonTool.getNetWorkVisonNumber(vrisonModel.file_name);

                    if (version_netWorkNumber > version_nowNumber) {
                        notfy_mcu_updata_net = 1;
                    } else {
                        notfy_mcu_updata_net = 2;
                    }
                }
            }
        });
    }

    /**
     * True only when the active network reports itself connected; a missing ConnectivityManager or
     * no active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) contextNow.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts login reports sent in this connection and is sent as text with each one.
     */
    private int httpTime = 0;
    private boolean httpEndFlg = false;

    /**
     * Reports the saved MAC with a connecting or connected label on every location frame. Once a
     * report goes out while the second link is connected, httpEndFlg stops further reports until a
     * reset.
     */
    private void httpNetWork_userLogin() {
        if (httpEndFlg) {
            return;
        }
        httpTime++;
        SYHttpUtils utils = new SYHttpUtils();
        String typeStr = "";
        if (SYSingleManger.sharedCenter().connectTT_flg) {
            typeStr = "已入网";
            httpEndFlg = true;
        }else{
            typeStr = "链接中";
        }
        boolean isWIFI = false;
        if (isNottiantong_e1004 == 5) {
            isWIFI = true;
        }
        utils.sboxUserLogin(loaclSP_readMAC(contextNow), typeStr, isWIFI,httpTime+"");
    }

    /**
     * Asks for a 512-byte MTU; the result is only logged, so the link keeps whatever size the
     * phone and box agree on.
     */
    private void changeMTU(String mac) {
        mClient.requestMtu(mac, 512, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                Log.e("TAG", "onResponse: =============>>>>code:" + code + "===data:" + data);
            }
        });
    }
}
