/*
 * Reads firmware and app versions. Firmware strings such as S7C013 split into a three-letter model
 * and a numeric level, and server file names lose their extension first. App versions are compared
 * part by part against the installed version name. Every parse failure becomes -1, "" or false
 * rather than an exception.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 版本工具. 设备固件版本如 "S7B001": 前三位是型号, 后面的数字是功能级别.
 */
public class SYVisonTool {

    /** 固件功能级别是否达到 minLevel; 空的或读不出的版本为 false */
    public boolean isBig_minimumVersion(String ver, int minLevel) {
        int number = getVisonNumber(ver);
        // getVisonNumber returns -1 for anything unreadable, so an unknown version fails even a
        // minLevel of 0; S7C013 with minLevel 13 passes, S7B001 with 2 fails.
        return number >= 0 && number >= minLevel;
    }

    /** 型号前缀 S7T/S7B/S7C/S7D/S7H/S7W, 未知时为 "" */
    public String getVisonType(String ver) {
        // A type is reported only when the level after it also parses, so a three-letter prefix
        // followed by non-digits also gives "".
        if (ver == null || ver.length() < 4 || getVisonNumber(ver) < 0) {
            return "";
        }
        return ver.substring(0, 3);
    }

    public boolean isS7TBox(String ver) {
        return getVisonType(ver).equals("S7T");
    }

    /** 设备固件的数字版本, 读不出时为 -1 */
    public int getVisonNumber(String ver) {
        if (ver == null || ver.length() < 4) {
            return -1;
        }
        try {
            // Everything after the third character is the level, so S7B006 gives 6 and S7C013
            // gives 13.
            return Integer.parseInt(ver.substring(3).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 服务器固件文件名中的数字版本, 如 "S7B006.bin" 为 6 */
    public int getNetWorkVisonNumber(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int dot = fileName.lastIndexOf('.');
        // Only the last dot is cut, and a name whose only dot is at the start is parsed whole;
        // S7C014.bin becomes S7C014 and then 14.
        return getVisonNumber(dot > 0 ? fileName.substring(0, dot) : fileName);
    }

    public String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** 服务器安装包名如 "第五时空v2.4.37.apk" 的版本是否比本机安装的新 */
    public boolean netWorkAppVersionIsBigLoacl(Context context, String serverApkName) {
        if (serverApkName == null) {
            return false;
        }
        int v = serverApkName.lastIndexOf('v');
        int end = serverApkName.toLowerCase().lastIndexOf(".apk");
        if (v < 0 || end <= v) {
            return false;
        }
        // The version lies between the last 'v' and the last .apk, with .apk matched
        // case-insensitively, so 第五时空v2.4.37.apk yields the parts 2, 4, 37.
        String[] net = serverApkName.substring(v + 1, end).split("\\.");
        String[] local = getAppVersionName(context).split("\\.");
        try {
            // Missing parts count as 0 and the first differing part decides: 2.10.0 beats 2.4.36
            // because 10 > 4, and equal versions fall through to false.
            for (int i = 0; i < Math.max(net.length, local.length); i++) {
                int n = i < net.length ? Integer.parseInt(net[i].trim()) : 0;
                int l = i < local.length && local[i].length() > 0 ? Integer.parseInt(local[i].trim()) : 0;
                if (n != l) {
                    return n > l;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
