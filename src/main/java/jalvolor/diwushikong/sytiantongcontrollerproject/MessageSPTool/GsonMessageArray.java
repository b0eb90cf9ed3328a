/*
 * Wraps a message list so Gson stores it as one JSON object.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import java.util.ArrayList;

public class GsonMessageArray {
    public ArrayList<MessageModel> arrayList = new ArrayList<>();
}
