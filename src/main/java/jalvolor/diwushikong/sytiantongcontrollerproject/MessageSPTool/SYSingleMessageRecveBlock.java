/*
 * Lazily created process-wide holder for one listener; SYBle_MessageTool's read thread looks it up
 * and passes it the sender number each time it stores a received SMS.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

public class SYSingleMessageRecveBlock {
    private static SYSingleMessageRecveBlock instance;
    public SYRecvMessageBlock syRecvMessageBlock;

    public static SYSingleMessageRecveBlock sharedCenter() {
        if (instance == null) {
            synchronized (SYSingleMessageRecveBlock.class) {
                if (instance == null) {
                    instance = new SYSingleMessageRecveBlock();
                }
            }
        }
        return instance;
    }


    public interface SYRecvMessageBlock{
        void callBack(String phone);
    }
}
