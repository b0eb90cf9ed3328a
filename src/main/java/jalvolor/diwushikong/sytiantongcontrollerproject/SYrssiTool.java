/*
 * Maps the shared recvSSRI value to a level from 0 to 4 by fixed thresholds, reading it fresh on
 * each call.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;

/**
 * 信噪比分档 0..4, 与卫星界面的信号图标分档相同.
 */
public class SYrssiTool {

    public int getWifiNumber() {
        int ssri = SYBleSingMangerUtils.sharedCenter().recvSSRI;
        if (ssri >= 100) {
            return 4;
        }
        if (ssri >= 80) {
            return 3;
        }
        if (ssri >= 55) {
            return 2;
        }
        // Every threshold is inclusive except the lowest: 35 gives 0, 36 gives 1, 55 gives 2, and
        // 100 or more gives 4.
        if (ssri > 35) {
            return 1;
        }
        return 0;
    }
}
