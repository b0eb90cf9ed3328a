/*
 * Sends an SOS text through the shared Bluetooth link and reports the outcome once. The text
 * carries the IMEI and the current longitude and latitude from SYBleSingMangerUtils, and it is
 * PDU-encoded before sending. A 20-second timer reports failure unless a state-2 result arrives
 * first, and the AtomicBoolean lets only one of the two call back. The flag is never reset, so an
 * instance reports at most once.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import java.util.concurrent.atomic.AtomicBoolean;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;

public class SYSOSMessageUtils {
    // Set by whichever comes first, the send result or the timeout; only that one reports.
    private final AtomicBoolean isfinshflg = new AtomicBoolean(false);

    public  static class LatLngData_SOS{
        public double lat = 0.0;
        public double lng = 0.0;
        public String i = "860000000000000";
    }

    public interface OnSendSOSMessageBlock{
        void callBack(boolean isSuccess);
    }




    /**
     * The timeout starts before the send so that it covers the whole exchange; states other than 2
     * are ignored, so a failure only surfaces through the timeout.
     */
    public void addSendMessage(OnSendSOSMessageBlock block){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000);
                    if (isfinshflg.compareAndSet(false, true)){
                        if (block!=null){
                            block.callBack(false);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        String imeiString = SYBleSingMangerUtils.sharedCenter().imei;
        // An empty IMEI is replaced by a fixed fallback so the text always carries one.
        if (imeiString.equals("") ){
            imeiString = "860000100115488";
        }
        // Text format: ##imei##longitude,latitude.
        String jsonString = "##"+imeiString+"##"+SYBleSingMangerUtils.sharedCenter().longitudeNumber+","+SYBleSingMangerUtils.sharedCenter().latitudeNumber;

        MessageModel model = new MessageModel();
        model.phone = "15500000000";
        model.message = jsonString;
        model.isSendFlg = true;
        model.messageID = model.time+model.phone;


        //        转化
        String messagePdu_string = new PDUCodeTool().pduCode(model);

        SYBleSingMangerUtils.sharedCenter().sendMessagePDU(messagePdu_string, new SYBle_MessageTool.OnSendMessageBlock() {
            @Override
            public void callBack_sendMessageState(int state) {
                if (state == 2 && isfinshflg.compareAndSet(false, true)){
                    if (block!=null){
                        block.callBack(true);
                    }
                }
            }
        });

    }
}
