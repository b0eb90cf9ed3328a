/*
 * Persists one SOS phone number as a string in a private SharedPreferences file. Reading it back
 * gives an empty string when nothing has been saved yet.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class SYLocalSP {
    private String sosNumberSPKey = "sosNumberSPKey";

    public String getLoclSP_sosNumber(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Jalvolor_STbox_sosNumber", 0);
        return sharedPreferences.getString(sosNumberSPKey, "");
    }

    public void setLoclSP_sosNumber(Context context,String phoneNumber){
        SharedPreferences sharedPreferences = context.getSharedPreferences("Jalvolor_STbox_sosNumber", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(sosNumberSPKey,phoneNumber);
        // commit() writes synchronously before returning, so a read right after this call returns
        // the new number from any instance.
        edit.commit();
    }
}
