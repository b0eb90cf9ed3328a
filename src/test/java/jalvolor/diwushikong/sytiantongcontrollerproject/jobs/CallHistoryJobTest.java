/*
 * Seeds two call records straight into the history store, then opens the Calls screen from a
 * linked home. It checks the ordering and the row texts, that tapping a row puts the number on the
 * dial pad, and that a confirmed long press deletes both the row and the stored record.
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

import android.widget.ListView;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.HistoryPhoneModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.HistorySPTool.PhoneHistoryManger;

/** Job: the call history lists calls newest first; a tap fills the pad, a long press deletes. */
public class CallHistoryJobTest extends JobTest {

    /**
     * Writes one history record; a positive duration marks the call as answered, and 0 marks it as
     * not answered.
     */
    private void call(String phone, boolean outgoing, long millis) {
        HistoryPhoneModel m = new HistoryPhoneModel();
        m.phone = phone;
        m.historyPhoneID = phone + m.time;
        m.isCallOtherFlg = outgoing;
        m.isCalledFlg = millis > 0;
        m.diffMillis = millis;
        new PhoneHistoryManger().addHistoryPhoneModel(app, m);
    }

    @Test
    public void historyListsNewestFirstATapFillsThePadAndALongPressDeletes() {
        // 时区偏移不是整小时也不影响通话时长
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        call("+86 138-0000-0000", true, 75000);
        // This record is added last, so it must show first.
        call("13900000000", false, 0);
        Box box = new Box("STbox-01", "S7C013");
        ActivityController<HomeActivity> home = linkedHome(box);
        click(home.get(), R.id.clickItem1Id);
        ActivityController<? extends Activity> calls = open(home.get());
        ListView list = calls.get().findViewById(R.id.listViewId);
        assertEquals(2, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("13900000000", ((TextView) newest.findViewById(R.id.itemt_textView1Id)).getText().toString());
        String second = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.itemt_textView2Id)).getText().toString();
        // 75000 ms is 75 s, which is 1 min 15 s, so the row must end with the duration label
        // followed by 01:15.
        assertTrue(second, second.contains(app.getString(R.string.outgoing_call)) && second.endsWith(app.getString(R.string.call_duration) + "01:15"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // The stored number +86 138-0000-0000 reaches the pad with the plus, spaces and dashes
        // removed.
        assertEquals("8613800000000", text(calls.get(), R.id.app_calling_textview_phoneId));

        // The long-press listener is called directly on the newest row; the delete also needs the
        // dialog's OK.
        list.getOnItemLongClickListener().onItemLongClick(list, newest, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageview_alertdialog_okId).performClick();
        idle();
        assertEquals(1, list.getCount());
        // Both the list and the stored history drop to the one remaining record.
        assertEquals(1, new PhoneHistoryManger().getPhoneHistory(app).size());
    }
}
