/*
 * Wraps the call-history list so Gson stores it as one JSON object.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool;

import java.util.ArrayList;

public class GsonPhoneHistoryArray {
    public ArrayList<HistoryPhoneModel> arrayList = new ArrayList<>();
}
