/*
 * Keeps app-wide connection state in one lazily created instance, so every caller that reads or
 * sets these public fields sees the same values.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.bluetooth.BluetoothDevice;

/**
 * 全局状态单例: 蓝牙/天通连接标志, 当前设备, 低电量阈值.
 */
public class SYSingleManger {

    private static SYSingleManger instance;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; every later
     * call returns the first one.
     */
    public static synchronized SYSingleManger sharedCenter() {
        if (instance == null) {
            instance = new SYSingleManger();
        }
        return instance;
    }

    public SYApplication syApplication;

    public boolean connectBLE_flg = false; //蓝牙已连接
    public boolean isloadingBLE_flg = false; //蓝牙连接中
    public boolean connectTT_flg = false; //天通卫星已入网
    public boolean isloadingTT_flg = false; //天通搜星中
    public boolean isSearchActivty_flg = false; //搜索界面打开时首页不自动重连

    public BluetoothDevice selectBluetoothDevice; //RFCOMM 连接用的设备
    public BluetoothDevice miBluetoothDevice;

    public int lowBatteryNumber = 20; //低电量阈值, 与本地存储的默认值一致
}
