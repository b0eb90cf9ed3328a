/*
 * One call-history entry for Gson; time defaults to the creation instant in epoch milliseconds.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool;

public class HistoryPhoneModel {
    public String phone = "";
    public String historyPhoneID = "";
    public long time = System.currentTimeMillis();

    public boolean isCallOtherFlg = false;
    public boolean isCalledFlg = false;

    public long diffMillis = 0;
}
