/*
 * Keeps a low-battery threshold in SharedPreferences and mirrors it into the lowBatteryNumber
 * field of the SYSingleManger shared instance. Other code can then read the value from that field
 * without touching storage. Reading fills the field from storage, and writing updates both storage
 * and the field.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils;

import android.content.Context;
import android.content.SharedPreferences;

import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;

public class SYLowBatteryNumberUtils {
    /**
     * Copies the stored threshold into the shared field, or 20 when none was ever saved.
     */
    public void local_getLowBatteryNumber(Context context){
        SYSingleManger.sharedCenter().lowBatteryNumber = loaclSP_LowBatteryNumber(context);
    }

    public void local_setLowBatteryNumber(Context context,int lowBatteryNumber){
        // Only values from 1 to 99 are accepted. Input of 0, 100 or any negative number is ignored
        // without notice, and storage and the shared field stay unchanged.
        if(lowBatteryNumber > 0 && lowBatteryNumber < 100){
            // Storage is written before the field is set, so both hold the same value once the
            // call returns.
            loaclSP_writeLowBatteryNumber(context,lowBatteryNumber);
            SYSingleManger.sharedCenter().lowBatteryNumber = lowBatteryNumber;
        }
    }

    private int loaclSP_LowBatteryNumber(Context context){
        SharedPreferences sp = context.getSharedPreferences("Jalvolor_STbox_LowBatteryNumber",0);
        return sp.getInt("lowBatteryNumber", 20);
    }

    private void loaclSP_writeLowBatteryNumber(Context context,int lowBatteryNumber){
        SharedPreferences sp = context.getSharedPreferences("Jalvolor_STbox_LowBatteryNumber",0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("lowBatteryNumber",lowBatteryNumber);
        edit.commit();
    }
}
