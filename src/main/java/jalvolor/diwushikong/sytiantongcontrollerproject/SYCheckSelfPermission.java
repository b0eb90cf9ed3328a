/*
 * Checks and requests runtime permissions in named groups for Bluetooth, location, audio, storage
 * and contacts, and can ask the system to turn Bluetooth on. Each check reports true only when
 * every permission in its group is granted. Each request asks only for the missing ones, under a
 * fixed request code that activities match in onRequestPermissionsResult. On Android 12 and later
 * the Bluetooth group adds BLUETOOTH_SCAN and BLUETOOTH_CONNECT to location.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的检查与申请; 只申请还没有授予的权限.
 */
public class SYCheckSelfPermission {

    private static final int REQUEST_CODE_bleLow = 1; //坐标权限
    private static final int REQUEST_CODE_bleOpen = 2; //蓝牙开关
    private static final int REQUEST_CODE_audioAndGPS = 4; //录音+gps权限
    private static final int REQUEST_CODE_phoneUser = 5; //通讯录权限

    /**
     * Fine and coarse location are always requested together, so a check fails if either one is
     * missing.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};
    private static final String[] FILE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //蓝牙开关
    public static boolean checkSelfPermission_bleIsEnabled() {
        // False when the device has no Bluetooth adapter as well as when it is switched off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void getBleOpen(Activity activity) {
        // Android 12 起没有 BLUETOOTH_CONNECT 时请求会抛 SecurityException; 权限应答后 Home 再请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT})) {
            return;
        }
        // The user's answer arrives in the activity's onActivityResult with code 2.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_bleOpen);
    }

    //蓝牙扫描用的位置权限
    public static boolean checkSelfPermission_bleLow(Context context) {
        // Same group as checkSelfPermission_Gps_sbXiaoMi; the two methods return the same result.
        return granted(context, ble());
    }

    public static void getBleLow(Context context, Activity activity) {
        request(context, activity, ble(), REQUEST_CODE_bleLow);
    }

    public static boolean checkSelfPermission_Gps_sbXiaoMi(Context context) {
        return granted(context, ble());
    }

    public static void getGPS_sbXiaoMi(Context context, Activity activity) {
        // Same group and code as getBleLow, so callers cannot tell the two requests apart by
        // result code.
        request(context, activity, ble(), REQUEST_CODE_bleLow);
    }

    //录音 + 位置
    public static boolean checkSelfPermission_recodeAndGps(Context context) {
        // Audio plus both location permissions; all three must be granted.
        return granted(context, join(AUDIO, LOCATION));
    }

    public static void getAudioAndGPS(Context context, Activity activity) {
        request(context, activity, join(AUDIO, LOCATION), REQUEST_CODE_audioAndGPS);
    }

    //录音 + 位置 + 存储
    public static boolean checkSelfPermission_recodeAndGpsAndFile(Context context) {
        return granted(context, join(AUDIO, LOCATION, FILE));
    }

    public static void getAudioAndGPSAndFile(Context context, Activity activity) {
        // Reuses code 4 from getAudioAndGPS, so a result handler sees the same code for both
        // requests.
        request(context, activity, join(AUDIO, LOCATION, FILE), REQUEST_CODE_audioAndGPS);
    }

    //通讯录
    public static boolean checkSelfPermission_phoneUser(Context context) {
        return granted(context, new String[]{Manifest.permission.READ_CONTACTS});
    }

    public static void getPhoneUser(Context context, Activity activity) {
        request(context, activity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_phoneUser);
    }

    /** 位置; Android 12 起蓝牙扫描和连接另有自己的权限 */
    private static String[] ble() {
        // From API 31 the group grows from 2 to 4 permissions; below that only location is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return join(LOCATION, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
        }
        return LOCATION;
    }

    /**
     * Flattens the groups in order, keeping duplicates; for example AUDIO and LOCATION give
     * RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION.
     */
    private static String[] join(String[]... groups) {
        List<String> all = new ArrayList<>();
        for (String[] g : groups) {
            for (String p : g) {
                all.add(p);
            }
        }
        return all.toArray(new String[0]);
    }

    private static boolean granted(Context context, String[] permissions) {
        // An empty permission array counts as granted.
        return missing(context, permissions).length == 0;
    }

    /**
     * Keeps input order, so the requested array lists permissions in the same order as the group.
     */
    private static String[] missing(Context context, String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    private static void request(Context context, Activity activity, String[] permissions, int requestCode) {
        String[] need = missing(context, permissions);
        // When nothing is missing no request is made, so the activity gets no
        // onRequestPermissionsResult callback for this call.
        if (need.length > 0) {
            ActivityCompat.requestPermissions(activity, need, requestCode);
        }
    }
}
