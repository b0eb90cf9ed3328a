/*
 * Checks the SMS PDU built for a message: a local mobile number gets the country code in the
 * destination field, and Chinese text goes out as UCS-2.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDUCodeToolTest {

    private String pdu(String phone, String text) {
        MessageModel model = new MessageModel();
        model.phone = phone;
        model.message = text;
        return new PDUCodeTool().pduCode(model);
    }

    @Test
    public void submitPduForALocalNumberGetsTheCountryCodeAndUcs2Body() {
        // SMSC 00, SUBMIT 11 00, 13 位号码 0D 91 683108000000F0, PID 00 DCS 08 VP AA, UDL 04, "你好" = 4F60 597D
        assertEquals("0011000D91683108000000F00008AA044F60597D", pdu("13800000000", "你好"));
        // A number that already carries +86 must produce exactly the same PDU as the bare local
        // number.
        assertEquals(pdu("13800000000", "你好"), pdu("+8613800000000", "你好"));
    }
}
