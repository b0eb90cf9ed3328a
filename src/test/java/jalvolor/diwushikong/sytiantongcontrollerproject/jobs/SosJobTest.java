/*
 * Checks the SOS button on a linked Home. The first tap, with no saved number, opens a dialog
 * whose number is stored locally without any call frame. The second tap writes a 0x05 frame
 * carrying that number. A status frame with phone state 1 then opens the call screen addressed to
 * the emergency contact, and a location report has reached the server.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYCallphoneActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import jalvolor.diwushikong.sytiantongcontrollerproject.SYUtils.SYLocalSP;

/** Job: SOS asks for the emergency number once, reports the location and calls it. */
public class SosJobTest extends JobTest {

    @Test
    public void sosAsksForTheNumberThenReportsTheLocationAndCallsIt() throws Exception {
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);

        // No SOS number is saved yet, so this tap must ask for one.
        click(home.get(), R.id.click2Id);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("输入SOS紧急联系人手机号", ((TextView) ask.findViewById(R.id.tv_alertdialog_titleId)).getText().toString());
        ((EditText) ask.findViewById(R.id.tv_alertdialog_infoId)).setText("13900000000");
        ask.findViewById(R.id.imageview_alertdialog_okId).performClick();
        assertEquals("13900000000", new SYLocalSP().getLoclSP_sosNumber(app));
        // Asking only stores the number; no 0x05 call frame is written on the first tap.
        assertTrue(box.written(0x05).isEmpty());

        // With the number now saved, the same button writes the call frame.
        click(home.get(), R.id.click2Id);
        await("call written", () -> !box.written(0x05).isEmpty());
        assertEquals("13900000000", Box.body(box.written(0x05).get(0)));
        // Phone state 1 in the status frame is the event this test expects to open the call
        // screen.
        box.push(box.status(3, true, 1, 60, 1));
        await("call screen", () -> started(home.get()) != null);
        // started comes from JobTest; it is read again after the await succeeds.
        Intent call = started(home.get());
        assertEquals(SYCallphoneActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("应急联系人", call.getStringExtra("userName"));
        assertEquals("13900000000", call.getStringExtra("phoneNumber"));
        // server.reports may throw IOException, which the test method declares.
        assertFalse(server.reports("location").isEmpty());
    }
}
