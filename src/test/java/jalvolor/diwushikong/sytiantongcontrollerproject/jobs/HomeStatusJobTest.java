/*
 * Drives HomeActivity from a simulated Box in three stages, with the Box as the shared state that
 * carries frames to the app. First, refused 0x0B frames must leave the main looper responsive.
 * Next, short and malformed frames are pushed, then status and location frames, and the Home
 * status text and signal icon are checked. Last, a status frame with changed trailing values must
 * bring up the SIM-card alert dialog. The refused set is cleared between the first two stages.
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

/** Job: Home status from the box's frames. */
public class HomeStatusJobTest extends JobTest {

    /**
     * Gets the resource id that the ImageView's current drawable was created from, via the
     * Robolectric shadow, so an R.mipmap id shows which icon the screen picked.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusAndLocationFramesFillHomeAndANoSimFrameRaisesTheSimAlert() {
        Box box = new Box("STbox-01", "S7C013");
        // 设备拒收连接后的 0x0B 帧: 重发前的等待不占用主线程
        box.refused.add(0x0B);
        ActivityController<HomeActivity> home = connectedHome(box);
        // idle() is called over and over for 2.5 s, and the slowest call is kept. If a retry wait
        // ran on the main thread, that one idle() would block for the whole wait and push longest
        // past 500 ms.
        long longest = 0;
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        // The failure message carries the measured worst time.
        assertTrue("main thread held for " + longest + " ms", longest < 500);
        // Once this is cleared the Box accepts again, so the frames below are handled normally.
        box.refused.clear();

        // 截短的帧被忽略, 不会打断后面的帧
        box.push(Box.frame(0x01, new byte[]{3, 1, 0}));
        // A one-byte 0x01 frame and a 0x19 frame of fifteen zero bytes come before the valid
        // frames. The assertions that follow pass only if processing goes on after them.
        box.push(Box.frame(0x01, new byte[]{3}));
        box.push(Box.frame(0x19, new byte[15]));
        // A second status frame follows the location frame, so a status update happens after the
        // coordinates have arrived; the awaited text is then checked for both.
        box.push(box.status(3, true, 0, 60, 1));
        box.push(Box.location(116.397128, 39.916527));
        box.push(box.status(3, true, 0, 60, 1));
        // Waits for the battery part, then checks the rest of the same string; each assertion
        // passes the whole string as its message.
        await("status text", () -> text(home.get(), R.id.tv_apphome_linkgps).contains("电量:80%"));
        String status = text(home.get(), R.id.tv_apphome_linkgps);
        assertTrue(status, status.contains("经度:E116.397128"));
        assertTrue(status, status.contains("纬度:N39.916527"));
        assertTrue(status, status.contains("信号强度:3"));
        assertTrue(status, status.contains("信噪比:60"));
        assertEquals(R.mipmap.app_newhome_stbox_link_rssi2, icon(home.get(), R.id.image_apphome_tiantongId));

        // Only the last two status values differ from the earlier frames. The dialog appears
        // asynchronously, so it is awaited, and its text is compared with the alertInfo_simCard
        // string resource.
        box.push(box.status(3, true, 0, 61, 2));
        await("SIM alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alertInfo_simCard), ((TextView) alert.findViewById(R.id.tv_alertdialog_infoId)).getText().toString());
    }
}
