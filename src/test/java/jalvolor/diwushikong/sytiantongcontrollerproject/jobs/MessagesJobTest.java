/*
 * Sends a new text message through the compose screen, with the first RFCOMM socket creation
 * forced to fail, then checks the reply path. Navigation goes from Home to the message list,
 * compose, the contact picker and search. Picking the match fills its number into compose and
 * closes both picker screens. An empty body shows a toast. Text is written on the message socket
 * as an ASCII PDU, and a 0x13 frame marks it sent. A 0x07 frame carrying a reply PDU is stored in
 * the same thread, which the list then shows with the contact's name.
 */
package jalvolor.diwushikong.sytiantongcontrollerproject.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.HomeActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.Activity.SYPhoneUserActivity;
import jalvolor.diwushikong.sytiantongcontrollerproject.R;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Box;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.Contacts;
import jalvolor.diwushikong.sytiantongcontrollerproject.support.JobTest;

import android.bluetooth.BluetoothSocket;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageManger;
import jalvolor.diwushikong.sytiantongcontrollerproject.MessageSPTool.MessageModel;
import jalvolor.diwushikong.sytiantongcontrollerproject.SIngleMangerPhoneUser;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job: the message list, a new message through the contact picker, the box's reply stored in the thread. */
public class MessagesJobTest extends JobTest {

    @Test
    public void aNewMessageGoesOutAsAPduAndTheReplyLandsInItsThread() throws Exception {
        Contacts.install("张三", "13800000000");
        Box box = new Box("STbox-01", "S7C013");
        // 第一次没能创建 RFCOMM socket: 没有线程因此崩溃, 之后的状态帧再连, 短信通道照样打开
        List<Throwable> crashes = recordCrashes();
        // recordCrashes collects uncaught throwables; socketFailures = 1 makes only the first
        // socket creation fail.
        Box.DeviceShadow.socketFailures = 1;
        ActivityController<HomeActivity> home = linkedHome(box);
        await("contacts loaded", () -> SIngleMangerPhoneUser.sharedCenter().isFinshedRedFlg);
        // While no socket exists, each check pushes one more status frame to give the app another
        // chance to connect; the loop ends as soon as a socket appears.
        await("message channel open", () -> {
            if (Box.messageSocket() == null) {
                box.push(box.status(3, true, 0, 60, 1));
            }
            return Box.messageSocket() != null;
        });
        // The collected throwables form the failure message.
        assertTrue(crashes.toString(), crashes.isEmpty());
        BluetoothSocket channel = Box.messageSocket();

        click(home.get(), R.id.clickItem2Id);
        ActivityController<? extends Activity> messages = open(home.get());
        click(messages.get(), R.id.image_addMessageId);
        ActivityController<? extends Activity> compose = open(messages.get());

        click(compose.get(), R.id.ll_utilsUsersId);
        ActivityController<? extends Activity> picker = open(compose.get());
        click(picker.get(), R.id.imageView);
        ActivityController<? extends Activity> search = open(picker.get());
        ((EditText) search.get().findViewById(R.id.inputIphoneId)).setText("张");
        ListView found = search.get().findViewById(R.id.listViewId);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue(search.get().isFinishing() && picker.get().isFinishing());
        assertEquals("13800000000", ((EditText) compose.get().findViewById(R.id.inputIphoneId)).getText().toString());

        EditText text = compose.get().findViewById(R.id.inputMessageId);
        text.setText("");
        click(compose.get(), R.id.image_sendBtnId);
        assertEquals("请输入短信内容", ShadowToast.getTextOfLatestToast());
        text.setText("你好");
        click(compose.get(), R.id.image_sendBtnId);
        // out[5] holds the PDU length and the ASCII PDU starts at offset 6. Offset 6 plus the
        // 40-character PDU reaches 46, leaving two bytes inside the 48 read; out[4] must be 0x07.
        byte[] out = Box.read(channel, 48, 5000);
        String pdu = "0011000D91683108000000F00008AA044F60597D";
        assertEquals(pdu, new String(out, 6, out[5] & 0xFF, StandardCharsets.US_ASCII));
        assertEquals(0x07, out[4]);

        Box.send(channel, 0x13, new byte[]{1});
        // The thread is stored under message_info_ followed by the number. It must hold one
        // message, marked sent after the 0x13 frame with body {1}.
        await("marked sent", () -> {
            List<MessageModel> thread = new MessageManger().getMessageInfo(app, "message_info_13800000000");
            return thread.size() == 1 && thread.get(0).isSendFinshed;
        });

        // 对方回复 "回复"
        Box.send(channel, 0x07, "00040D91683108000000F000085201215123000004 56DE590D".replace(" ", "").getBytes(StandardCharsets.US_ASCII));
        // The reply PDU is sent with its spaces removed. Once it is stored, the thread holds two
        // entries: the sent message and the reply.
        await("reply stored", () -> new MessageManger().getMessageInfo(app, "message_info_13800000000").size() == 2);
        compose.pause().stop().destroy();
        // Compose is destroyed and the list goes through restart, start and resume before its
        // ListView is read.
        messages.restart().start().resume();
        idle();
        ListView threads = messages.get().findViewById(R.id.listViewId);
        assertEquals(1, threads.getCount());
        // The list has one row for this number, and it shows the reply, not the sent text.
        assertEquals("回复", ((MessageModel) threads.getAdapter().getItem(0)).message);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        ActivityController<? extends Activity> thread = open(messages.get());
        // The opened thread shows both messages, with the contact's name in place of the number.
        assertEquals(2, ((ListView) thread.get().findViewById(R.id.listViewId)).getCount());
        assertEquals("张三", ((TextView) thread.get().findViewById(R.id.tv_phoneNumberId)).getText().toString());
    }
}
