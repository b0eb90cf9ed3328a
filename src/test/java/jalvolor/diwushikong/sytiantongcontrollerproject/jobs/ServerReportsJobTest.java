/*
 * Checks two server-facing results of a connected Home. The low-battery threshold served by the
 * stub server must end up both in the shared manager and in SharedPreferences. A status frame
 * followed by a location frame must produce a "login" report that names the box MAC. Both checks
 * poll, because the results come from background work.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYSatelliteActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.SYSingleManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

/** Job: server reports. */
public class ServerReportsJobTest extends JobTest {

    @Test
    public void homeFetchesTheLowBatteryThresholdAndLocationFramesReportRegistration() throws Exception {
        // The stub server is primed to answer with 15 before Home starts and fetches the
        // threshold.
        server.lowBattery(15);
        Box box = new Box("STbox-01", "S7C013");
        connectedHome(box);
        await("threshold stored", () -> SYSingleManger.sharedCenter().lowBatteryNumber == 15);
        // The preference file name and key are asserted as written, so renaming either breaks this
        // test.
        assertEquals(15, app.getSharedPreferences("Jalvolor_STbox_LowBatteryNumber", 0).getInt("lowBatteryNumber", 0));

        // The link flag is false here, which the last assertion relies on.
        box.push(box.status(3, false, 0, 60, 1));
        box.push(Box.location(116.397128, 39.916527));
        // The lambda cannot throw the checked IOException, so it is rethrown as AssertionError to
        // fail the test.
        await("registration report", () -> {
            try {
                return !server.reports("login").isEmpty();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        String report = server.reports("login").get(0);
        assertTrue(report, report.contains(Box.MAC) && report.contains("链接中"));
        // With the status frame reporting no satellite link, the flag stays false even after
        // location reporting.
        assertFalse(SYSingleManger.sharedCenter().connectTT_flg);
    }
}
