/*
 * Sends an SOS phone number to the connected box through the BLE helper, but only when the box's
 * version resolves to type S7C. The number's bytes are sent five times, one second apart, on a
 * background thread. Afterwards the progress HUD and the input dialog are dismissed, and a
 * read-back of the stored SOS number is started.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils;

import com.kaopiz.kprogresshud.KProgressHUD;

import jalvolor.diwushikong.sytiantongcontrollerproject.Ble_HFP.SYBleSingMangerUtils;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYVisonTool;
import jalvolor.diwushikong.sytiantongcontrollerproject.View.SYInputAlerDialogUtils_SOSnumber;

public class SYS7CSOSNumberUtils {
    public void sendSetSOSNumber(KProgressHUD hud, String codebody, SYInputAlerDialogUtils_SOSnumber syInputAlerDialogUtils_soSnumber){
      // Accepts 1 to 18 characters. An empty or longer string returns at once, without sending
      // anything or showing the HUD.
      if(codebody.length() > 0 && codebody.length() <= 18){
          byte[] body = codebody.getBytes();

          SYVisonTool visonTool = new SYVisonTool();
          String visonType = visonTool.getVisonType(SYBleSingMangerUtils.sharedCenter().sTbox_virsonNumber);
          // Any other version type returns here, and nothing is sent.
          if(visonType.equals("S7C")){
              // The HUD is shown only for the S7C sends, whose thread dismisses it.
              hud.show();
              new Thread(new Runnable() {
                  @Override
                  public void run() {
                      // Five sends with a one-second pause after each, so the loop takes about
                      // five seconds. The per-send callback result is ignored, so no single
                      // attempt is confirmed.
                      for (int i = 0; i < 5; i++) {
                          SYBleSingMangerUtils.sharedCenter().sendData_testCode_block(SYBleSingMangerUtils.CodeEnum.Code_testSettingPhone_Enum,body, new SYBleSingMangerUtils.OnSendTestCodeBlock() {
                              @Override
                              public void callBack(boolean flg) {

                              }
                          });

                          try {
                              // An interrupt only prints the stack trace, and the loop goes on
                              // with the next send.
                              Thread.sleep(1000);
                          } catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      }
                      if(hud != null){
                          hud.dismiss();
                      }
                      if(syInputAlerDialogUtils_soSnumber != null){
                          syInputAlerDialogUtils_soSnumber.dismiss();
                      }
                      // Runs after the last of the five writes and after both dialogs are
                      // dismissed, so the read-back follows the writes.
                      SYBleSingMangerUtils.sharedCenter().sendGetS7CSOSNumberThread();
                  }
              }).start();
          }
      }
    }
}
