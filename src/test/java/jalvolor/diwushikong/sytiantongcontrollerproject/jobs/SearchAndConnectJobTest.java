/*
 * Runs the search-and-connect job against a simulated box in two phases. First, a search screen
 * opened from Home is left with the back key. The test checks that LE scanning stops and waits for
 * the first Home's polling thread to end after that Home is destroyed. Then a connected Home is
 * built and checked for the saved MAC, the link state and the linked icon. Finally the box drops
 * out of reach and a newly created Home is expected to relink without any tap.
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

/** Job: search and connect the box; Home reconnects by itself. */
public class SearchAndConnectJobTest extends JobTest {

    /**
     * Compares icons by the resource id Robolectric's shadow recorded when the drawable was
     * created, not by pixels; it throws ClassCastException if the id is not an ImageView.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether a thread runs Home's status polling loop. */
    private static boolean homePolling() {
        // Matches a run frame in any nested or anonymous class of HomeActivity, since its name
        // starts with "HomeActivity$"; the first match on any live thread returns true.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(HomeActivity.class.getName() + "$") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void searchListsTheBoxATapBondsAndConnectsAndANewHomeReconnectsByItself() {
        Box box = new Box("STbox-01", "S7C013");
        // 用系统返回键离开搜索界面: 搜索停止; 首页关闭后它的轮询线程结束
        agreed();
        ActivityController<HomeActivity> first = home();
        click(first.get(), R.id.ll_apphome_701Id);
        ActivityController<? extends Activity> search = open(first.get());
        // The back key alone does not destroy the activity, so the lifecycle is driven to destroy
        // by hand before the scanner is checked.
        search.get().onBackPressed();
        search.pause().stop().destroy();
        // An empty callback list on the shadow scanner means the search screen stopped its LE
        // scan.
        assertTrue(shadowOf(box.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        first.pause().stop().destroy();
        // Polls until no thread is inside a Home inner run method, so the later phases start
        // without the first Home's loop still running.
        await("Home's polling ends", () -> !homePolling());

        ActivityController<HomeActivity> home = connectedHome(box);

        // The MAC the connect flow saved is read back through the manager's own reader, named as
        // it stands.
        assertEquals(Box.MAC, manager().loaclSP_readMAC(app));
        assertTrue(linked());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.ll_apphome_linkeokId).getVisibility());
        assertEquals(R.mipmap.app_newhome_tt_link2, icon(home.get(), R.id.image_apphome_701Id));

        // 设备断开, 重新打开应用: 首页按保存的地址自动重连; 断开时短信通道随之关闭
        box.push(box.status(3, true, 0, 60, 1));
        // The status frame reporting a satellite link is what this wait expects to bring up the
        // RFCOMM message channel.
        await("message channel open", () -> Box.messageSocket() != null);
        // The socket is captured now because messageSocket returns null once the channel is no
        // longer connected.
        android.bluetooth.BluetoothSocket channel = Box.messageSocket();
        home.pause().stop().destroy();
        box.outOfReach();
        await("link dropped", () -> !linked());
        // The socket opened before the drop must now be closed.
        assertFalse(channel.isConnected());
        // No search or tap happens here; the new Home has only the saved MAC to reconnect with.
        ActivityController<HomeActivity> again = home();
        await("reconnected", () -> linked());
        await("Home shows the link", () -> again.get().findViewById(R.id.ll_apphome_linkeokId).getVisibility() == View.VISIBLE);
    }
}
