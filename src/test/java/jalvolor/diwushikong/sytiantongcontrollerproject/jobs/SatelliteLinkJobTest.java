/*
 * Covers the satellite screen opened from Home. Leaving with back must stop the signal-refresh
 * timer. The start button writes 0x0B and shows the scanning text. A 0x08 frame with body {1} then
 * closes the screen, sets SYSingleManger's connectTT_flg and puts the rssi0 icon on Home. Pressing
 * the button while linked asks for confirmation, writes 0x0C and starts Home. After 0x08 {0}, a
 * newly opened screen with no scan running must close on 0x08 {1}.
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

/** Job: satellite link start and stop. */
public class SatelliteLinkJobTest extends JobTest {

    /**
     * Gets the resource id that the ImageView's drawable was created from, for comparison with an
     * R.mipmap id.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void satelliteStartWritesTheCommandTheLinkClosesTheScreenAndStopReturnsHome() {
        Box box = new Box("STbox-01", null);
        ActivityController<HomeActivity> home = connectedHome(box);

        // 用系统返回键离开: 信号刷新的定时器停止
        click(home.get(), R.id.ll_apphome_weixingId);
        ActivityController<SYSatelliteActivity> left = open(home.get());
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The screen is fully destroyed before the check, and a timer is detected only by its
        // thread's name.
        await("signal timer stopped", () -> !timerRunning());

        click(home.get(), R.id.ll_apphome_weixingId);
        ActivityController<SYSatelliteActivity> satellite = open(home.get());
        home.pause().stop();
        // The count is taken first, so an earlier 0x0B write cannot satisfy the await.
        int starts = box.written(0x0B).size();
        click(satellite.get(), R.id.lybtn1Id);
        await("start written", () -> box.written(0x0B).size() > starts);
        // The expected text comes from R.string.satellite_scan, not a literal.
        await("scanning", () -> text(satellite.get(), R.id.tv_linkId).equals(app.getString(R.string.satellite_scan)));

        box.push(Box.frame(0x08, new byte[]{1}));
        await("screen closes on the link", () -> satellite.get().isFinishing());
        satellite.pause().stop().destroy();
        // Home is brought back to the front and idled before its flag and icon are read.
        home.restart().start().resume();
        idle();
        assertTrue(SYSingleManger.sharedCenter().connectTT_flg);
        assertEquals(R.mipmap.app_newhome_stbox_link_rssi0, icon(home.get(), R.id.image_apphome_tiantongId));

        // 断开: 确认后写 0x0C 并回到首页
        click(home.get(), R.id.ll_apphome_weixingId);
        ActivityController<SYSatelliteActivity> again = open(home.get());
        click(again.get(), R.id.lybtn1Id);
        // Pressing the button while linked shows a dialog, and its OK button confirms the stop.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.imageview_alertdialog_okId).performClick();
        await("stop written", () -> box.written(0x0C).size() == 1);
        // peekNextStartedActivity checks without consuming, so getNextStartedActivity can still
        // take the intent.
        await("back to Home", () -> shadowOf(again.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // 卫星断开后再打开本界面, 没有搜索动画时卫星连通: 界面关闭
        box.push(Box.frame(0x08, new byte[]{0}));
        // The screen is opened after a 0x08 {0} frame, so the {1} frame arrives while no scan is
        // running.
        click(home.get(), R.id.ll_apphome_weixingId);
        ActivityController<SYSatelliteActivity> third = open(home.get());
        box.push(Box.frame(0x08, new byte[]{1}));
        await("screen closes on the link", () -> third.get().isFinishing());
    }

    /**
     * java.util.Timer names its thread Timer- followed by a number by default. Any live thread
     * with that prefix counts, whatever started it.
     */
    private static boolean timerRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                return true;
            }
        }
        return false;
    }
}
