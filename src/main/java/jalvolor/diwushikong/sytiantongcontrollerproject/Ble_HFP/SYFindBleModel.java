/*
 * Holds one library scan result together with a long time value.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP;

import com.inuker.bluetooth.library.search.SearchResult;

public class SYFindBleModel {
    public SearchResult searchResult;
    public long time;

}
