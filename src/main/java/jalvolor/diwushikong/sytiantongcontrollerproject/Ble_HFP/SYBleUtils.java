/*
 * Scans for Bluetooth LE devices whose names contain a given text, connects to one over GATT,
 * writes byte packets to a fixed characteristic and reports the values read back. findBleByName
 * gathers devices, unique by address, and reports the growing list through onfindBlesBlock until
 * relessFindBle stops the scan. connectBle opens the link; connection changes set connectBLE_flg
 * on SYSingleManger's shared center and call onconnectBlock. sendData writes to the write
 * characteristic, and each successful write triggers a read whose value reaches sendDataBlock.
 * runTime_sendTTinfo sends a fixed three-byte packet every ten seconds while connectBLE_flg stays
 * true.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

import android.annotation.SuppressLint;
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
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;

public class SYBleUtils {
    /**
     * Set to the device of each new connection; a disconnect leaves it unchanged.
     */
    public BluetoothDevice selectBluetoothDevice = null;
    public interface OnfindBlesBlock {
        public void callBack(ArrayList<BluetoothDevice> bleFindesList);
    }
    public interface OnconnectBlock {
        public void callback(boolean successFlg);
    }
    /**
     * callBack_message receives read-back values, and callBack_error is called when sendData finds
     * no open handle.
     */
    public interface OnSendDataBlock {
        public void callBack_message(byte[] readValue);
        public void callBack_ok();
        public void callBack_failed();
        public void callBack_error();
    }

    public OnfindBlesBlock onfindBlesBlock;
    public OnconnectBlock onconnectBlock;
    public OnSendDataBlock sendDataBlock;
    /**
     * Devices found by the current scan; the same list object is passed to onfindBlesBlock, so
     * holders of it see later additions.
     */
    private ArrayList<BluetoothDevice> arrayList = new ArrayList<>();


    /**
     * Service and characteristic that sendData looks up on the connected GATT.
     */
    private final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private final UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private ScanCallback scanCallback;
    public void findBleByName(String name){
        // Each scan starts a fresh list, so devices from an earlier scan are not counted as
        // already found.
        arrayList = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns without any callback, so a caller waiting on onfindBlesBlock hears nothing.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // 蓝牙不可用或未开启
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanCallback =  new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice bluetoothDevice = result.getDevice();
                // 处理扫描到的蓝牙设备

                if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(name)) {
                    // The scanner reports the same device repeatedly; checking the address means
                    // the callback fires only when a new device joins the list.
                    if (isContainsBluetoothDevice(bluetoothDevice.getAddress()) == false) {
                        arrayList.add(bluetoothDevice);
                        if (onfindBlesBlock != null) {
                            onfindBlesBlock.callBack(arrayList);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // 处理扫描失败
                Log.e("TAG", "扫描失败，错误码：" + errorCode);
            }
        };
        bluetoothLeScanner.startScan(scanCallback);

    }
    public void relessFindBle() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // 蓝牙不可用或未开启
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Stops only the scan of the latest findBleByName; clearing the field makes a repeat call
        // a no-op.
        if (scanCallback != null) {
            bluetoothLeScanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }
    private boolean isContainsBluetoothDevice(String mac) {
        boolean flg = false;
        // Linear search by address; the loop runs to the end even after a match.
        for (BluetoothDevice bluetoothDevice : arrayList) {
            if (bluetoothDevice.getAddress().equals(mac)) {
                flg = true;
            }
        }
        return flg;
    }
    private BluetoothGatt bluetoothGatt;
    public void connectBle(BluetoothDevice bluetoothDevice, Context context) {
        // autoConnect is false, so this makes a single direct attempt; the result arrives in
        // onConnectionStateChange. An earlier handle is closed first, freeing its client slot.
        closeBluetoothGatt();
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("TAG", "Connected to GATT server");
                // Discovery is only started here, so callback(true) fires before services are
                // known and an immediate sendData may find no service.
                gatt.discoverServices();
                SYSingleManger.sharedCenter().connectBLE_flg = true;
                selectBluetoothDevice = gatt.getDevice();
                if (onconnectBlock != null) {
                    onconnectBlock.callback(true);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("TAG", "Disconnected from GATT server");
                // Closing drops the handle, so later sendData calls see no connection and a later
                // connectBle starts from a fresh handle.
                closeBluetoothGatt();
                SYSingleManger.sharedCenter().connectBLE_flg = false;
                if (onconnectBlock != null) {
                    onconnectBlock.callback(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("TAG", "数据写入successfully");
                // Reading the written characteristic back is what turns each successful write into
                // a callBack_message delivery.
                gatt.readCharacteristic(characteristic);
            } else {
                Log.d("TAG", "数据写入failed");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (sendDataBlock != null) {
                // A null value produces no callback at all.
                if (characteristic.getValue() != null) {
                   sendDataBlock.callBack_message(characteristic.getValue());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

        }
    };

    /**
     * A callback replaces any earlier one, so only the most recent sender receives read results;
     * a send without one, such as the heartbeat, keeps the earlier callback.
     */
    public void sendData(byte[] data, OnSendDataBlock sendDataBlockN) {
        if (sendDataBlockN != null) {
            sendDataBlock = sendDataBlockN;
        }
        // The handle is read once, as a disconnect on another thread may null the field.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // getService returns null until discovery completes; nothing is written then.
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_WRITE_UUID);
            if (characteristic != null) {
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
            }
        } else if (sendDataBlockN != null) {
            sendDataBlockN.callBack_error();
        }
    }

    private void closeBluetoothGatt() {
        // Nulling after close is what sendData checks to tell that there is no connection.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }



    /**
     * Each call starts a new thread; if connectBLE_flg is false when it starts, the thread ends at
     * once without sending.
     */
    public void runTime_sendTTinfo() { //异步
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked before each wait, so one more send can follow a disconnect;
                // with a null callback and no open handle that send does nothing.
                while (SYSingleManger.sharedCenter().connectBLE_flg == true) {
                    try {
                        Thread.sleep(10000); // 10秒
                        byte[] sendData = new byte[]{(byte)0x02,(byte)0x02,(byte)0x02};
                        // Passing null keeps the current sendDataBlock, so the heartbeat's
                        // read-back goes to the last sender's callback.
                        sendData(sendData, null);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the current wait short; the loop goes on while
                        // the flag holds.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
