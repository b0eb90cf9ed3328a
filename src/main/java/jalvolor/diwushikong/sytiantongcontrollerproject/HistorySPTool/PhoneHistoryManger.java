/*
 * Keeps the call history as one JSON document in a private SharedPreferences file, read and
 * rewritten whole on each call. Each public method parses the stored string into a
 * GsonPhoneHistoryArray with Gson and changes its list. Adds and removals then serialize the
 * wrapper back with a synchronous commit. No state is held between calls beyond the key name, so
 * every method sees whatever the last commit left.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PhoneHistoryManger {
    private String phoneHistorySPKey = "phoneHistory";
    public PhoneHistoryManger() {

    }

    /**
     * Returns a freshly parsed list, newest first, so changing it does not touch storage. When
     * nothing is stored, Gson yields null for the empty default string and an empty list comes
     * back.
     */
    public ArrayList<HistoryPhoneModel> getPhoneHistory(Context context){
        SharedPreferences sharedPreferences = (context.getSharedPreferences("Jalvolor_STbox_phoneHistory", Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(phoneHistorySPKey,"");
        Gson gson = new Gson();
        GsonPhoneHistoryArray gsonPhoneHistoryArray = gson.fromJson(jsonStr, GsonPhoneHistoryArray.class);
        if (gsonPhoneHistoryArray == null){
            gsonPhoneHistoryArray = new GsonPhoneHistoryArray();
        }
        return gsonPhoneHistoryArray.arrayList;
    }

    public void addHistoryPhoneModel(Context context, HistoryPhoneModel addHistoryPhoneModel){
        SharedPreferences sharedPreferences = (context.getSharedPreferences("Jalvolor_STbox_phoneHistory", Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(phoneHistorySPKey,"");
        Gson gson = new Gson();
        GsonPhoneHistoryArray gsonPhoneHistoryArray = gson.fromJson(jsonStr, GsonPhoneHistoryArray.class);
        if (gsonPhoneHistoryArray == null){
            gsonPhoneHistoryArray = new GsonPhoneHistoryArray();
        }

        // Inserting at index 0 keeps the newest call first; no check for an existing entry is
        // made, so a repeated call is stored twice.
        gsonPhoneHistoryArray.arrayList.add(0, addHistoryPhoneModel);

        jsonStr = (new Gson()).toJson(gsonPhoneHistoryArray);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(phoneHistorySPKey, jsonStr);
        // commit writes synchronously, so a following getPhoneHistory sees the new entry.
        edit.commit();
    }

    public void rmHistoryPhoneModel(Context context, HistoryPhoneModel rmHistoryPhoneModel){
        SharedPreferences sharedPreferences = (context.getSharedPreferences("Jalvolor_STbox_phoneHistory", Context.MODE_PRIVATE));
        String jsonStr = sharedPreferences.getString(phoneHistorySPKey,"");
        Gson gson = new Gson();
        GsonPhoneHistoryArray gsonPhoneHistoryArray = gson.fromJson(jsonStr, GsonPhoneHistoryArray.class);
        if (gsonPhoneHistoryArray == null){
            return;
        }

        // Removal needs both historyPhoneID and phone to match, and only the first match is
        // removed; with no stored list or no match nothing is written.
        HistoryPhoneModel checkHistoryModel = isHaveHistoryPhoneModelId(rmHistoryPhoneModel, gsonPhoneHistoryArray);
        if (checkHistoryModel == null){
            return;
        }else {
            gsonPhoneHistoryArray.arrayList.remove(checkHistoryModel);
        }

        jsonStr = (new Gson()).toJson(gsonPhoneHistoryArray);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(phoneHistorySPKey, jsonStr);
        edit.commit();
    }

    private HistoryPhoneModel isHaveHistoryPhoneModelId(HistoryPhoneModel addHistoryPhoneModel, GsonPhoneHistoryArray gsonPhoneHistoryArray){
        for (HistoryPhoneModel item: gsonPhoneHistoryArray.arrayList) {
            if (item.historyPhoneID.equals(addHistoryPhoneModel.historyPhoneID) && item.phone.equals(addHistoryPhoneModel.phone)){
                return item;
            }
        }
        return null;
    }
}
