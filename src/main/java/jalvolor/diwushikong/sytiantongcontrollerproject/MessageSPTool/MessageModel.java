/*
 * One SMS record serialized by Gson; messageInfoURL_key names the per-phone preferences file,
 * filled in by MessageManger when storing it.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

public class MessageModel {
    public String phone = "";
    public String message = "";
    public String messageID = "";
    public long time = System.currentTimeMillis();

    public boolean isSendFlg = false;
    public boolean isReadFlg = false;

    public boolean isSendFinshed = false;
    public String messageInfoURL_key = "";
}
